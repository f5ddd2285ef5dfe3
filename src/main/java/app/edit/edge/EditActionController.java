package app.edit.edge;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;

import layout.geom.Point;
import app.graph.GraphListener;
import graph.base.NodeCursor;
import layout.edge.SelectionBounds;

/**
 * Dispatcher for the EndUser accessible editing actions.  Holds the set of
 * internal Actions implementing the cut/copy/paste operations.  This also
 * serves as the placeholder for the clipboard contents. Actions can be acquired
 * through {@link #getCutAction()}, {@link #getCopyAction()}, and {@link
 * #getPasteAction()} accessors.
 *
 */
public class EditActionController
{
    /**
     * Listener setup order matters: the graph listener must exist before attachGraph uses it, and
     * the property listener before attachView registers it.
     */
    public EditActionController(EditorContext view)
    {
        this.view = view;
        graphListener = new GraphMarks.BatchingListener() {
	        @Override
	        public void onGraphChanged(Graph hint)
	        {
                updateSelectionState();
	        }
	    };
        attachGraph(getCurrentGraph());
        currentView = view.getView();
        graphPropertyListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if ("Graph2D".equals(evt.getPropertyName()))
                {
                    Graph oldGraph = (Graph) evt.getOldValue();
                    Graph newGraph = (Graph) evt.getNewValue();
                    if (oldGraph != null)
                    {
                        detachGraph(oldGraph);
                    }
                    attachGraph(newGraph);
                    updateSelectionState();
                }
            }
        };
        attachView(currentView);
        editorListener = new EditorEvent() {
            // While inactive the new view is only remembered, so setActive(true) later attaches
            // the right view.
            public void onViewChanged(EditorView cb)
            {
                if (active)
                {
                    detachView(currentView);
                    attachView(cb);
                }
                currentView = cb;
            }
        };
        view.onEdgeChanged(editorListener);
    }

    /**
     * Sets the clipboard strategy associated with the clipboard actions.
     *
     * @param cs the clipboard strategy to set.
     */
    public void setClipboardStrategy(app.graph.ClipboardStrategy cs)
    {
        this.clipboardStrategy = cs;
    }

    /**
     * Returns the clipboard strategy associated with the clipboard actions.
     *
     * @return the active clipboard strategy.
     */
    public app.graph.ClipboardStrategy getClipboardStrategy()
    {
        return clipboardStrategy;
    }
    
    /**
     * Returns the graph instance that is currently used for the cut/paste
     * actions to operate on. 
     *
     * @return a graph instance.
     */
    protected graph.base.Graph getGraph()
    {
        return graph;
    }

    /**
     * Determines whether or not this clipboard is empty.
     *
     * @return true if the graph stored in this clipboard is empty, false
     * otherwise.
     */
    public boolean isEmpty()
    {
        return null == graph || graph.isEmpty();
    }

    /**
     * Determines whether or not nodes are currently percieved to be selected.
     * This percieved selection is calculated through the 
     * {@link GraphMarks#hasNoMarkedNodes(Graph) 
     * GraphMarks.hasNoMarkedNodes(Graph)} helper method. 
     *
     * @return true if no node is selected, false otherwise.
     */
    public boolean isSelectionEmpty()
    {
        return selectionEmpty;
    }

    /**
     * Replaces the contents of this clipboard with the specified graph
     * instance. The specified node collection should reference the selected
     * nodes within that graph instance.
     *
     * @param g the graph instance to store.
     * @param selectedNodes the node collection that represents the selection
     * within the graph that we will be storing.
     */
    public void replaceContents(graph.base.Graph g, graph.base.NodeCursor selectedNodes)
    {
        boolean oldEmptyState = isEmpty();
        this.graph = (Graph) clipboardStrategy.createGraph(null);
        copySelection(g, this.graph, selectedNodes);
        if(oldEmptyState != isEmpty())
        {
            changeSupport.firePropertyChange("empty", oldEmptyState,
                                             !oldEmptyState);
        }
    }

    /**
     * Returns the graph of the current view.
     *
     * @return the current graph instance that the edit actions affect.
     */
    protected Graph getCurrentGraph()
    {
        return view.getView().getGraph();
    }

    /**
     * Helper method that copies the selected items contained in
     * <code>selectedNodes</code> from <code>srcGraph</code> to
     * <code>dstGraph</code>.
     *
     * @param srcGraph the graph instance that acts as the origin of this copy
     * operation.
     * @param dstGraph the graph instance that acts as the target of this copy
     * operation.
     * @param selectedNodes the node collection that represents the selection
     * to be copied from the source to the target.
     *
     * @return the copied nodes.
     */
    protected graph.base.NodeList copySelection(graph.base.Graph srcGraph, graph.base.Graph dstGraph, graph.base.NodeCursor selectedNodes)
    {
        dstGraph.beginUpdate();
        HashMap nodeMap = new HashMap<>();
        graph.base.NodeList copiedNodes = new graph.base.NodeList();

        graph.base.NodeCursor nc = selectedNodes;
        for (; nc.hasNext(); nc.next())
        {
            graph.base.Node origin = nc.current();
            graph.base.Node copy = clipboardStrategy.copyNode(dstGraph, origin);
            nodeMap.put(origin, copy);
            copiedNodes.add(copy);
        }

        // only edges whose both ends were copied are carried over
        graph.base.EdgeCursor ec = srcGraph.edges();
        for (; ec.hasNext(); ec.next())
        {
            graph.base.Edge origin = ec.current();
            graph.base.Node source = origin.getSource();
            graph.base.Node target = origin.getTarget();
            graph.base.Node v = (graph.base.Node)nodeMap.get(source);
            graph.base.Node w = (graph.base.Node)nodeMap.get(target);
            if (v != null && w != null)
            {
                clipboardStrategy.copyEdge(dstGraph, v, w, origin);
            }
        }
        dstGraph.clearSelection();

        return copiedNodes;
    }

    /**
     * Copies the selected items from the graph instance associated with this
     * clipboard to the given graph instance.
     *
     * @param g the graph instance that acts as the target of this copy
     * operation.
     * 
     * @return the new nodes in the target graph.
     */
    public graph.base.NodeList copyItems(graph.base.Graph g)
    {
        if(this.graph == null)
            return new graph.base.NodeList();
        return copySelection(this.graph, g, this.graph.nodes());
    }

    /**
     * Copies the selected Items from the Graph instance associated with this
     * clipboard to the given Graph instance <code>g</code> and moves them 
     * to (px, py), snapped to the grid spacing of the current diagram.
     *
     * @param g the graph instance that acts as the target of this copy
     * operation.
     * 
     * @param px the x coordinate to which the copied items should be moved.
     *
     * @param py the y coordinate to which the copied items should be moved.
     * 
     * @return the new nodes in the target graph.
     */
    public graph.base.NodeList pasteAt(graph.base.Graph g, double px, double py)
    {
        if(this.graph == null)
            return new graph.base.NodeList();
        Rectangle logicalCoords = graph.getLayoutBounds();       
        double offsetX = px - logicalCoords.x;
        double offsetY = py - logicalCoords.y; 
        double snappedX = offsetX;
        double snappedY = offsetY;
        if (getView().getView() instanceof Diagram)
        {
            Diagram diagram = (Diagram) getView().getView();
            snappedX = diagram.getGridSpacing() * (int) (offsetX / diagram.getGridSpacing());
            snappedY = diagram.getGridSpacing() * (int) (offsetY / diagram.getGridSpacing());
        }
        graph.moveTo(logicalCoords.x + snappedX, logicalCoords.y + snappedY);
        return copyItems(g);
    }

    /**
     * Returns the action for the cut operation.
     *
     * @return an action for cutting the selection of the current graph and
     * moves it to this clipboard.
     */
    public Action getCutAction()
    {
        if (cutAction == null)
        {
            cutAction = new CutAction();
        }
        return cutAction;
    }

    /**
     * Returns the action for the copy operation.
     *
     * @return an action for copying the selection of the current graph to
     * this clipboard.
     */
    public Action getCopyAction()
    {
        if (copyAction == null)
        {
            copyAction = new CopyAction();
        }
        return copyAction;
    }

    /**
     * Returns the action for the paste operation.
     *
     * @return an action for duplicating the contents of this clipboard and
     * adding it to the current graph.
     */
    public Action getPasteAction()
    {
        if (pasteAction == null)
        {
            pasteAction = new PasteAction();
        }
        return pasteAction;   
    }

    /**
     * Adds the specified listener for <code>PropertyChangeEvents</code>. This
     * listener will be notified when the clipboard changes its <i>empty</i>
     * state, as well as when the selection of the <i>current graph</i> changes
     * its <i>empty </i> state
     * @param listener the <code>PropertyChangeListener</code> that is
     * being registered.
     */
    public void addChangeListener(PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes the specified listener currently registered for
     * <code>PropertyChangeEvents</code>.
     * @param listener the <code>PropertyChangeListener</code> that is
     * to be removed.
     * @see #addChangeListener
     */
    public void removeChangeListener(PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Returns the editor context.
     * @return the editor context of this controller
     */
    public EditorContext getView()
    {
        return view;
    }

    /**
     * Shifts a location by one grid step, or 10 without a Diagram, so repeated pastes land beside
     * rather than on top of each other.
     */
    Point offsetLocation(double px, double py)
    {
        if (view.getView() instanceof Diagram)
        {
            Diagram diagram = (Diagram) view.getView();
            return new Point(
					 px + diagram.getGridSpacing(),
					 py + diagram.getGridSpacing());
        }
        else
        {
            return new Point(
					 px + 10.0,
					 py + 10.0);
        }
    }

    /**
     * Updates the percieved state of selected nodes in the associated
     * <code>Editor</code>. This is done through {@link
     * GraphMarks#hasNoMarkedNodes(Graph)}. Updates the state of
     * the actions that operate on the selection.
     */
    public void updateSelectionState()
    {
        boolean noMarkedNodes = 
	    GraphMarks.hasNoMarkedNodes(getCurrentGraph());
        if (noMarkedNodes != selectionEmpty)
        {
            selectionEmpty = noMarkedNodes;
            changeSupport.firePropertyChange("selectionEmpty", !noMarkedNodes,
                                             noMarkedNodes);          
        }
    }

    /**
     * De-attaches a graph instance from this clipboard.
     */
    void detachGraph(Graph h)
    {
        h.removeGraphListener((GraphListener) graphListener);
        h.removeChangeListener((StateChangeListener) graphListener);
    }

    /**
     * Attaches a graph instance to this clipboard.
     */
    void attachGraph(Graph h)
    {
        detachGraph(h);
        h.addGraphListener((GraphListener) graphListener);
        h.addChangeListener((StateChangeListener) graphListener);
        updateSelectionState();
    }

    /**
     * De-attaches a Graph from this clipboard.
     * Removes the GraphPropertyListener from the Editor and calls detachGraph
     * through.
     */
    void detachView(EditorView cb)
    {
        if(cb.getComponent() != null)
        {
            cb.getComponent().removePropertyChangeListener(graphPropertyListener);
        }

        detachGraph(cb.getGraph());
    }

    /**
     * Attaches a Graph to this clipboard.
     * Adds the GraphPropertyListener to the Editor and calls attachGraph
     * through.
     */
    void attachView(EditorView cb)
    {
        detachView(cb);

        if (cb.getComponent() != null)
        {
            cb.getComponent().addPropertyChangeListener(graphPropertyListener);
        }

        attachGraph(cb.getGraph());
    }

    /**
     * Returns whether or not this controller tracks the graph of the current
     * view.
     *
     * @return true if the current view is tracked, false otherwise.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Sets whether this controller tracks the graph of the current view.
     *
     * @param active true attaches to the current view, false detaches from it.
     */
    public void setActive(boolean active)
    {
        this.active = active;
        if (!active)
        {
            selectionEmpty = true;
            changeSupport.firePropertyChange ("selectionEmpty", !selectionEmpty,
					      selectionEmpty);
            detachView(view.getView());
        }
        else
        {
            attachView(view.getView());
        }
    }

      private Graph graph;

      private app.graph.ClipboardStrategy clipboardStrategy =
            new DefaultClipboardStrategy();

    protected PropertyChangeSupport changeSupport =
        new PropertyChangeSupport(this);
  
    // the edit context of this instance
    private EditorContext view;
    private CopyAction copyAction;
    private PasteAction pasteAction;
    private CutAction cutAction;
    
    private GraphMarks.BatchingListener graphListener;  
    private PropertyChangeListener graphPropertyListener;
    private EditorEvent editorListener;
      private boolean selectionEmpty = true;
      private boolean active = true;
      private EditorView currentView;

 
    /**
     * Swing action which moves the nodes of the current Graph that are currently
     * selected onto this Clipboard.
     */
    private final class CutAction extends AbstractAction 
    implements PropertyChangeListener
    {
        CutAction()
        {
            super("Cut");
            setEnabled(!isSelectionEmpty());
            addChangeListener(this);
        }
        
        /**
         * The selection is copied before the nodes are removed, so the clipboard keeps the cut
         * items.
         */
        public void actionPerformed(ActionEvent e)
        {
            Graph h = getCurrentGraph();
            h.beginUpdate();
            replaceContents(h, h.selectedNodes());
            for (NodeCursor n = h.selectedNodes(); n.hasNext(); n.next())
            {
                h.removeNode(n.current());
            }
            h.clearSelection();
            h.endUpdate();
        }
        
        public void propertyChange(PropertyChangeEvent evt)
        {
            if(evt.getPropertyName().equals("selectionEmpty"))
            {
                setEnabled(evt.getNewValue().equals(Boolean.FALSE));
            }
        }
    }
    
    /**
     * Swing action which pastes the contents of this Clipboard onto the current
     * Graph.
     */
    private final class PasteAction extends AbstractAction 
    implements PropertyChangeListener
    {
        PasteAction()
        {
            super("Paste");
            setEnabled(!isEmpty());
            addChangeListener(this);
        }
 
        /**
         * Falls back to the origin when no location is stored and to the view center when the
         * location is off screen. Then selects newly added nodes one by one until the node count
         * is reached, and stores the next location shifted by one grid step. The update is ended
         * here, matching the begin in copySelection.
         */
        public void actionPerformed(ActionEvent e)
        {
            final Graph h = getCurrentGraph();
            Point loc = (Point) getValue ("PASTE_LOCATION");
	    
            if (loc == null)
            {
                loc = new Point ();
            }
	    
            if (view.getView() instanceof Diagram)
            {
                Diagram diagram = (Diagram) view.getView();
                if (!diagram.getVisibleRect ().contains (loc.x, loc.y))
                {
                    loc = new Point (diagram.getViewCenter().getX(),
				      diagram.getViewCenter().getY());
                }
            }

            final int preCount = h.nodeCount();
            graph.base.NodeList pasted = pasteAt (h, loc.getX(), loc.getY());
            h.unselectAll();
            NodeCursor cursor = pasted.nodes ();
            cursor.toFirst ();
            int currentCount = preCount;
            // select every newly pasted node together with its sibling
            while (h.nodeCount () > currentCount)
            {
                h.setSelected(cursor.current (), true);
                currentCount += 1;
                cursor.next ();
            }
            
            
            loc = offsetLocation(loc.x, loc.y);
            putValue("PASTE_LOCATION", loc);
            h.endUpdate();
        }
        
        public void propertyChange(PropertyChangeEvent evt)
        {
            if(evt.getPropertyName().equals("empty"))
            {
                setEnabled(!isEmpty());
            }
        }
    }
    
    
    
    /**
     * Swing action which copies the nodes of the current Graph that are currently
     * selected onto this Clipboard.
     */
    private final class CopyAction extends AbstractAction
    implements PropertyChangeListener
    {
        
        CopyAction()
        {
            super("Copy");
            setEnabled(!isSelectionEmpty());
            addChangeListener(this);
        }
        
        public void actionPerformed(ActionEvent e)
        {
            Graph h = getCurrentGraph();
            h.beginUpdate();
            NodeCursor nc = h.selectedNodes();
            replaceContents(h, nc);
            // replaceContents consumed the cursor; rewinding lets the selection bounds be computed
            // from the same nodes.
            nc.rewind();
            Rectangle2D rb = SelectionBounds.boundsOf(h,nc);
            getPasteAction().putValue("PASTE_LOCATION",
				      offsetLocation(rb.getX(), rb.getY()));
            h.clearSelection();
            h.endUpdate();
        }
        
        public void propertyChange(PropertyChangeEvent evt)
        {
            if(evt.getPropertyName().equals("selectionEmpty"))
            {
                setEnabled(evt.getNewValue().equals(Boolean.FALSE));
            }
        }
    }
}
