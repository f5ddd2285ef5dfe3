package app.edit.edge;

import graph.base.ItemIterator;
import graph.base.ItemList;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Stack;

public class ModeManager  implements EditorEvent  {
   private Stack modeStack;
   private AbstractEditMode mode;
   private Diagram tool;
   private ItemList modeRegistry;
   protected EditorContext owner;
   private PropertyChangeSupport changes;

   public ModeManager() {
      modeStack = new Stack();
      modeRegistry = new ItemList();
      mode = null;
      changes = new PropertyChangeSupport( this );
   }

   /**
    * Creates this class and sets the {@link EditorContext}
    * to which it will attach itself.
    */
   public ModeManager( EditorContext context ) {
      this();
      setOwner( context );
   }

   /**
    * Gets the graph editor context this modemanager controls.
    */
   public EditorContext getOwner ( ) {
      return owner;
   }

   /**
    * Sets the graph editor context this modemanager is to control.
    */
   public void setOwner( EditorContext context ) {
      // The old context is detached first so its view drops the current mode before the new one
      // takes it.
      if (owner != null) detach();
      if ( context != null ) {
         context.setModeManager( this );
         owner = context;
         tool = null;
         EditorView view = owner.getView();
         if ( view != null
               && view instanceof Diagram )
            tool = ( Diagram ) view;
         // An existing mode is reattached to the new view by switching to it again.
         if ( tool != null
               && mode != null )
            switchMode( mode );
      }
   }

   /**
    * Detaches this manager from the graph editor context.
    */
   public void detach() {
      owner = null;
      if ( tool != null && mode != null ) {
         tool.removeMode( mode );
      }
   }

   /**
    * Replaces the current mode with the top mode on the stack.
    * The current mode is discarded.
    */
   public void popMode() {
      // Throws EmptyStackException when no mode was pushed.
      switchMode( ( AbstractEditMode ) modeStack.pop() );
   }

   /**
    * Pushes the current mode onto the mode stack and
    * activates the specified mode.
    * @param mode the new mode that is to be activated.
    */
   public void pushMode( AbstractEditMode mode ) {
      mode.setPushed( true );
      // The outgoing mode may be null and is pushed anyway, so popping back can restore a null
      // mode.
      modeStack.push( this.mode );
      switchMode( mode );
   }

   /**
    * Discards the whole mode stack and switches to a different mode.
    * @param mode the new mode that is to be activated.
    */
   public void setMode ( AbstractEditMode mode ) {
      modeStack.clear();
      switchMode( mode );
   }

   /**
    * Replaces the currently active mode.
    */
   protected void switchMode( AbstractEditMode mode ) {
      // The old mode leaves the view before listeners hear of the change, and the new one joins
      // afterwards.
      if (this.mode != null) detachTool( tool, this.mode );
      changes.firePropertyChange( "Mode", this.mode, mode );
      this.mode = mode;
      attachTool( tool, this.mode );
   }

   public AbstractEditMode getMode() {
      return mode;
   }

   /**
    * Registers a mode that is used by this manager.
    */
   public void registerMode( AbstractEditMode mode ) {
      modeRegistry.append( mode );
   }
   /**
    * Unregisters a mode that is used by this manager.
    */
   public void unregisterMode( AbstractEditMode mode ) {
      modeRegistry.remove( mode );
   }

   /**
    * Returns the available modes.
    */
   public ItemIterator getModeItems() {
      return modeRegistry.items();
   }

   public void setTool ( EditorView tool ) {
      // detachTool does nothing for a null view but is called even when mode is null.
      detachTool( this.tool, mode );
      if ( tool instanceof Diagram )
         this.tool = ( Diagram) tool;
      else
         this.tool = null;
      attachTool( this.tool, mode );
   }

   protected static void attachTool( Diagram tool, AbstractEditMode mode ) {
      if ( tool == null || mode == null ) return;
      mode.setDiagram( tool );
      tool.addMode( mode );
   }

   protected static void detachTool( Diagram tool, AbstractEditMode mode ) {
      if ( tool == null ) return;
      tool.removeMode( mode );
   }

   public void onViewChanged( EditorView view ) {
      setTool( view );
   }

   public void addChangeListener ( PropertyChangeListener c ) {
      changes.addPropertyChangeListener( c );
   }

}
