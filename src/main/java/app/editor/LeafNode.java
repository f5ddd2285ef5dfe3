package app.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;

import app.convert.Converter;
import app.convert.Converters;

/**
 * LeafNode represents an option editor.
 */
class LeafNode extends BaseEditor implements OptionModel { 
  
  private Object value;       // current value
  private boolean enabled;    // enabled state
  private boolean derived;    // additional derived state info
  private boolean edited;     // value set since the last apply, refresh or reset
  
  // leaf object value converter
  private final Converter converter = Converters.getDefault();
  
  /**
   * Creates a default editor. 
   */
  LeafNode(OptionItem item) {
    super(item);
    
    // set default value if item defined
    if (!item.isValueUndefined())
      this.value = item.getValue();
    
    this.enabled = item.isEnabled();
    // An undefined item leaves the value null and starts the editor as derived.
    this.derived = item.isValueUndefined();
    }
  
  /**
   * Returns the current value.
   */
  public Object getValue() { return(value); }
  
  /**
   * Sets the current value. 
   * 
   * @throws IllegalArgumentException if type does not match.
   */
  public void setValue(Object object) {
    
    // A string for a non-string type is parsed first. For example, "42" for an Integer item
    // becomes 42. If parsing fails the call is ignored, and the derived flag is left unchanged.
    if (object instanceof String && !isCompatibleWith(object.getClass())) {
      try {
        // convert non-string item values to map properly
        object = converter.parse((String)object, item.getClassType());
        }
      catch (Exception ex) {
        // unsupported
        return;
        }
      }
    
    else if (object != null && !isCompatibleWith(object.getClass())) {
      // A non-string value of the wrong type is rejected. A null value always passes.
      throw new IllegalArgumentException("arguement type mismatch");
      }
    
    Object oval = value;
    if (OptionUtils.isDifferent(oval, object)) {
      
      // fire veto event
      try { 
        fireVetoableChange(VALUE_PROPERTY, oval, object); }
      catch (PropertyVetoException ex) { 
        // A vetoed change keeps the old value and the derived flag.
        return;
        }
      
      this.value = object;
      this.edited = true;
      fireValueChanged(oval, value);
      }
    
    // clear derived value
    setDerived(false);
    }
  
  /**
   * Reads the option's state unless an edit waits for apply.
   */
  @Override
  public void refresh() {
    if (!edited) {
      super.refresh();
      edited = false;
      }
    }
  
  @Override
  public void apply() {
    super.apply();
    edited = false;
    }
  
  @Override
  public void reset() {
    super.reset();
    edited = false;
    }
  
  /**
   * Returns the enabled state.
   */
  public boolean isChanged() { return(isEnabled()); }
  
  /**
   * Returns the enable state.
   */
  public boolean isEnabled() { return(enabled); }
  
  /**
   * Sets the enable state.
   */
  public void setEnabled(boolean state) {
    boolean old = this.enabled;
    if (old != state) {
      this.enabled = state;
      fireEnabledChanged(old, enabled);
      }
    }
  
  /**
   * Returns true if component represents a derived attribute.
   * 
   * @see #setDerived
   */
  public boolean isDerived() { return(derived); }
  
  /**
   * Sets the derived state.
   */
  public void setDerived(boolean b) { 
    boolean old = this.derived;
    if (old != b) {
      this.derived = b;
      fireDerivedChanged(old, this.derived);
      }
    }
  
  /**
   * LeafNode has no editor component.
   * 
   * @throws UnsupportedOperationException
   */
  public JComponent getComponent() { 
    // A leaf has no UI component of its own.
    throw(new UnsupportedOperationException());
    }

  /**
   * LeafNode is never required.
   * @return false
   */
  public boolean isRequired() { return(false); }
  
  /**
   * LeafNode is always hidden.
   * @return true
   */
  public boolean isHidden() { return(true); }
  
  /**
   * Returns the item name.
   */
  public String getKind() { 
    return(item.getName());    
    }
  
  /**
   * Returns the specified attribute.
   */
  public Object getAttribute(String key) { 
    return(item.getProperty(key));
    }
  
  /*
   * Returns true if value is of specified type.
   */
  boolean isCompatibleWith(Class type) {
    Class clazz = item.getClassType();
    // Items with no class type accept values of any type.
    if (clazz == null) return(true);
    
    // substitute primitives with corresponding types
    if (clazz.isPrimitive()) {
      // Primitive types are mapped to their wrappers, so an int item accepts an Integer.
      if (boolean.class.equals(clazz)) clazz = Boolean.class;
      else if (int.class.equals(clazz)) clazz = Integer.class;
      else if (double.class.equals(clazz)) clazz = Double.class;
      else if (byte.class.equals(clazz)) clazz = Byte.class;
      else if (short.class.equals(clazz)) clazz = Short.class;
      else if (long.class.equals(clazz)) clazz = Long.class;
      else if (float.class.equals(clazz)) clazz = Float.class;
      }
    
    // compare against source type
    return(clazz.isAssignableFrom(type));
    }
  
  /**
   * Editor factory - returns a leaf node for the specified item.
   */
  static LeafNode create(OptionItem item) {
    // List options get an editor that also tracks their enumeration.
    if (item instanceof ListOption)
      return (new EnumOptionItem((ListOption)item));
    
    return(new LeafNode(item));
    }

  /**
   * EnumOptionItem lists and manages enumerated values.
   */
  private final static class EnumOptionItem extends LeafNode implements ItemArrayHolder {
    
    // property changes
    public static final String ENUM_NAME = "enum";
    
    // enumerated item collection
    private ValueArray valueArray ;   // merged item collection
    
    /**
     * Creates a default enumerated value holder.
     */
    EnumOptionItem(ListOption item) {
      super(item);
      this.valueArray  = new ValueArray(item.getItems());
      // Registers itself on the item, holding this editor only through a weak reference.
      new WeakValuesListener(this);
      }
    
    /**
     * Commits edited changes. During commit, the collection of 
     * enumerations is compared to the one being adapted and the option 
     * updated accordingly. 
     */
    @Override
    public void commit() {
      // check for enum changes
      if (OptionUtils.isDifferent(
            this.getItems(), 
            ((ItemArrayHolder)item).getItems())) {

        ((ListOption)item).updateItems(this.getItems(), this.getValue());
        
        // updateItems replaces a normal commit here, so the derived and enabled states are copied
        // over by hand.
        item.setValueUndefined(isDerived());
        item.setEnabled(isEnabled());
        }
      
      else super.commit();
      }
    
    /**
     * Reverts to default value. During revert, the merged enumeration 
     * collection is flushed to its managed collection.
     */
    @Override
    public void revert() {
      // The items are restored before super.revert, so the reverted value is checked against the
      // item's own list.
      Object[] values = ((ItemArrayHolder)item).getItems();
      
      // check for enum changes
      if (OptionUtils.isDifferent(this.getItems(), values))
        this.setItems(values);

      super.revert();
      }
    
    /**
     * Refreshes the controller's managed item collection.
     */
    @Override
    public void refresh() {
      Object[] values = ((ListOption)item).fetchItems();
      
      // check for enum changes
      if (OptionUtils.isDifferent(this.getItems(), values))
        this.setItems(values);

      super.refresh();
      }
    
    /**
     * Returns the enumeration array.
     */
    public Object[] getItems() { 
      return(this.valueArray.getItems());
      }
    
    /**
     * Sets the enumeration list. The editor is marked as derived
     * if the current value does not match any in the new list.
     */
    public void setItems(Object[] items) {
      // save current value
      Object oval = getValue();
      Object[] ovals = this.valueArray.getItems();

      if (OptionUtils.isDifferent(ovals, items)) {
        // update item values
        this.valueArray.setItems(items);
        // Event fires before the derived check below.
        firePropertyChange(
            ENUM_NAME, ovals, items);
        
        // check for enum changes
        if (isAutoCommit() && 
            OptionUtils.isDifferent(items, ((ItemArrayHolder)item).getItems()))
          ((ListOption)item).updateItems(items, oval);
        
        // revert to default if necessary
        setDerived((valueArray.indexOfValue(oval) < 0));
        }
      }
    
    /**
     * Overriden to support additional enumeration types.
     */
    @Override
    boolean isCompatibleWith(Class type) {
      // Accepting every type means setValue never parses strings or throws for this editor.
      return(true);  // string or objects supported
      }
    
    /**
     * Manages weak bindings to the controlled option item.
     */
    private final static class WeakValuesListener 
        implements PropertyChangeListener {
      
      private static final String valuesProperty = 
        ListOption.VALUES_PROPERTY;
      
      /**
       * The item's listener list would otherwise keep the editor alive for as long as the item
       * lives.
       */
      private final WeakReference ownerRef;
      
      // weak binding listener
      WeakValuesListener(EnumOptionItem owner) {
        this.ownerRef = new WeakReference(owner);
        owner.item.addPropertyChangeListener(valuesProperty, this);
        }
      
      /**
       * Values property change dispatcher.
       */
      public void propertyChange(PropertyChangeEvent e) {
        EnumOptionItem owner = (EnumOptionItem)ownerRef.get();
        
        // option component was garbage collected
        if (owner == null) {
          // Once the editor is collected, the listener removes itself on the next event, and only
          // if the source is a ListenerBinder.
          Object src = e.getSource();
          
          // trivial support for property binders
          if (src instanceof ListenerBinder)
            ((ListenerBinder)src).removePropertyChangeListener(valuesProperty, this);
          }
        
        else updateValues(owner, e);
        }
      
      // updates editor value if auto adopt is enabled
      private void updateValues(EnumOptionItem owner, PropertyChangeEvent e) {
        if (owner.isAutoAdopt()) {
          // The item's value is read before setItems, then set again afterwards. That call also
          // clears any derived flag setItems set.
          Object val = owner.item.getValue();
          owner.setItems((Object[])e.getNewValue());
          owner.setValue(val);
          }
        }
      }
    }

  }  // end LeafNode
