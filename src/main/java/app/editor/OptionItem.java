package app.editor;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import graph.util.Logger2;
import app.convert.Converters;

/**
* A default implementation of an option item.
* Changes are propagated to bound and vetoable property listeners and,
* through {@link OptionChange change events}, to the registered option listeners.
*/
public abstract class OptionItem implements Key, VetoableChangeSource {
  /**
   * Name of this item; combined with the CONTEXT property to form the qualified name used for
   * localization keys.
   */
  protected String name;
  boolean valueUndefined;
  boolean enabled;
  private ListenerList optionListeners;
  /**
   * Holds both the listener support and the generic property map read by getProperty and
   * putProperty.
   */
  private final Graph2D propertyChangeSupport;
  private String tipText;
  private Class classType;

  /**
  * A default color.
  */
  public static final Color DEFAULT_COLOR = Color.lightGray;

  /**
  * A default object indicating an undefined value.
  */
  public static final Object UNDEFINED_VALUE = "y.option.OptionItem.UNDEFINED";

  /**
  * Property key for the context that prefixes this item's name in its qualified name.
  */
  public static final String CONTEXT = "OptionItem.context";

  /**
  * Property key for the groups of this OptionItem.
  */
  public static final String GROUPS = "OptionItem.groups";

  /**
  * Returns a property to provide a verbose description of this OptionItem.
  */
  public static final String LONG_DESCRIPTION
      = "OptionItem.longDescription";

  /**
  * Property that indicates whether this OptionItem is enabled.
  */
  public static final String ENABLED = "enabled";

  public static final String VALUE = "value";
  public static final String VALUE_UNDEFINED
      = "valueUndefined";
  public static final String CLASS_TYPE = "classType";
  public static final String TIP_TEXT = "tipText";

  protected OptionItem() {
    this((Class)null);
  }

  protected OptionItem(Class type) {
    this(type, "");
  }

  protected OptionItem(String name) {
    this(null, name);
  }

  protected OptionItem(Class classType, String name) {
    this.classType = classType;
    this.name = name;
    this.enabled = true;
    this.optionListeners = null;
    // Must be created before putProperty below, which stores into it.
    this.propertyChangeSupport = new Graph2D(this);
    // Every item starts with this property set to TRUE; subclasses or callers may overwrite it
    // after construction.
    putProperty("ItemEditor.autoAdopt", Boolean.TRUE);
  }

  protected void setClassType(Class classType) {
    Class oldClassType = this.classType;
    // Null-aware comparison, so setting an equal or both-null type fires no event.
    if (OptionUtils.isDifferent(oldClassType, classType)) {
      this.classType = classType;
      firePropertyChange(CLASS_TYPE, oldClassType, classType);
    }
  }

  public Class getClassType() {
    return classType;
  }

  public String getName() {
	return name;
  }

  /**
  * Sets a tool tip for this OptionItem.
  * @param tipText the new tip text.
  */
  public void setTipText(String tipText) {
    String oldTipText = this.tipText;
    if (OptionUtils.isDifferent(oldTipText, tipText)) {
      this.tipText = tipText;
      firePropertyChange(TIP_TEXT, oldTipText, tipText);
    }
  }

  public String getTipText() {
    return tipText;
  }

  public boolean isEnabled() {
	return enabled;
  }

  public void setEnabled(boolean enabled) {
    boolean oldEnabled = this.enabled;
    // Bound and option listeners are notified only on an actual change, property event first, then
    // the option change event.
    if (oldEnabled != enabled) {
      this.enabled = enabled;
      firePropertyChange(ENABLED, OptionUtils.toBooleanObject(oldEnabled),
          OptionUtils.toBooleanObject(enabled));
      fireEnabledChanged(enabled);
    }
  }

  public boolean isEditable() {
	return true;
  }

  /**
  * Gets this OptionItem's value as text.
  * The default implementation of this method is useful for {@link #setClassType class types}
  * that support
  * {@link app.convert.Converter#convertToString}. Otherwise, a subclass should overwrite this method.
  * @return the OptionItem's value as text or <code>null</code>.
  * @see #setText
  */
  public String getText() {
    // A null value is written as the marker "<null/>", which setText maps back to null.
    if (getValue() == null) {
      return "<null/>";
    } else if (classType != null) {
      // Conversion failures are swallowed, so a type the converter cannot handle yields null
      // rather than an exception.
      try {
        return Converters.getDefault().convertToString(getValue(),
            classType);
      } catch (IllegalArgumentException iae) {
        // ignore
      }
    }
    return null;
  }

  /**
  * Sets this OptionItem's value as text.
  * The default implementation of this method is useful for {@link #setClassType class types}
  * that support
  * {@link app.convert.Converter#convertToObject}. Otherwise, a subclass should overwrite this method.
  * @param text the text from which to generate an object that will be stored as value.
  * @see #getText
  */
  public void setText(String text) {
    // The marker "<null/>" round-trips to a null value; without a class type any other text is
    // ignored.
    if ("<null/>".equals(text)) {
      setValue(null);
    } else if (classType != null) {
      try {
        setValue(
            Converters.getDefault().convertToObject(text, classType));

      } catch (IllegalArgumentException iae) {
        // An unconvertible text is logged and the current value is left unchanged.
        Logger2.log((Object) iae);
      }
    }
  }

  /**
  * Returns a component that can be used to edit the option item value,
  * created by the shared editor factory.
  */
  public JComponent getEditorComponent() {
    // A new editor is built on every call from the one shared factory.
    return editorFactory.createNodeEditor(this).getComponent();
  }

  /**
  * Creates an editor component.
  * The default implementation returns the editor of {@link #getEditorComponent()}.
  * @return an editor component.
  */
  public JComponent createEditorComponent(Messages editor,
      String context) {
    return getEditorComponent();
  }

  public boolean isSelectable() {
	return true;
  }

  public abstract void refresh();

  public boolean isSortable() {
	return true;
  }

  public boolean isValueUndefined() {
	return valueUndefined;
  }

  public void setValueUndefined(boolean valueUndefined) {
    boolean oldValueUndefined = this.valueUndefined;
    // Same order as setEnabled: property event, then option change event, and only when the flag
    // changes.
    if (oldValueUndefined != valueUndefined) {
      this.valueUndefined = valueUndefined;
      firePropertyChange(VALUE_UNDEFINED,
          OptionUtils.toBooleanObject(oldValueUndefined),
          OptionUtils.toBooleanObject(valueUndefined));
      fireValueUndefinedChanged(valueUndefined);
    }
  }

  public Object getProperty(String index) {
    return propertyChangeSupport.getProperty(index);
  }

  public void setContext(String context) {
    propertyChangeSupport.setProperty(CONTEXT, context);
  }

  public void putProperty(String index, Object value) {
    propertyChangeSupport.setProperty(index, value);
  }

  public abstract String getLabel();

  public abstract Object getValue();

  public abstract void setValue(Object value);

  /** Hands the current value to the registered editors again. */
  public void commitValue() {
    fireValueChanged(getValue());
  }

  protected void fireValueChanged(Object value) {
    fireChange(new ValueChange(value));
  }

  protected void fireValueUndefinedChanged(boolean undefined) {
    fireChange(new ValueUndefinedChange(undefined));
  }

  protected void fireEnabledChanged(boolean enabled) {
    fireChange(new EnabledChange(enabled));
  }

  /**
   * The listener list is created lazily on first registration; the listener is returned to allow
   * chaining.
   */
  public OptionTarget addOptionListener(OptionTarget listener) {
    if (optionListeners == null) {
      optionListeners = new ListenerList(this, 1);
    }
    optionListeners.add(listener);
    return listener;
  }

  /**
   * Removing before any listener was added is a no-op.
   */
  public void removeOptionListener(OptionTarget item) {
    if (optionListeners == null) {
      return;
    }
    optionListeners.remove(item);
  }

  public List getOptionListeners() {
    // The shared immutable empty list is returned when no listener was ever added, so callers must
    // not modify the result.
    return optionListeners == null ? Collections.EMPTY_LIST
        : optionListeners.getList();
  }

  /**
   * Change listeners share the same list as option listeners and receive the same change events.
   */
  public void addChangeListener(EditableItem.ActionEventListener listener) {
    if (optionListeners == null) {
      optionListeners = new ListenerList(this, 1);
    }
    optionListeners.add(listener);
  }

  public void removeChangeListener(EditableItem.ActionEventListener listener) {
    if (optionListeners == null) {
      return;
    }
    optionListeners.remove(listener);
  }

  /**
   * Events fired before any listener was registered are dropped.
   */
  void fireChange(OptionChange change) {
    if (optionListeners != null) {
      optionListeners.fire(change);
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(String propertyName,
      PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public void removePropertyChangeListener(String propertyName,
      PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
  }

  protected void firePropertyChange(String propertyName, Object oldValue,
      Object newValue) {
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  protected void firePropertyChange(PropertyChangeEvent event) {
    propertyChangeSupport.firePropertyChange(event);
  }

  public void addVetoableListener(VetoableChangeListener listener) {
    propertyChangeSupport.addVetoableListener(listener);
  }

  public void removeVetoableListener(VetoableChangeListener listener) {
    propertyChangeSupport.removeVetoableListener(listener);
  }

  public void removeNamedVetoableListener(String name,
      VetoableChangeListener listener) {
    propertyChangeSupport.removeNamedVetoableListener(name, listener);
  }

  public void addNamedVetoableListener(String name,
      VetoableChangeListener listener) {
    propertyChangeSupport.addNamedVetoableListener(name, listener);
  }

  protected void fireVetoableChange(String propertyName, Object oldValue,
      Object newValue) throws PropertyVetoException {
    propertyChangeSupport.fireVetoableChange(propertyName, oldValue, newValue);
  }

  protected void fireVetoableChange(PropertyChangeEvent event)
      throws PropertyVetoException {
    propertyChangeSupport.fireVetoableChange(event);
  }

  private static final DefaultEditorFactory editorFactory =
      new DefaultEditorFactory();

  /**
   * A change event replayed on each registered target; the EditableItem overload casts, so every
   * target must be an OptionTarget.
   */
  abstract static class OptionChange implements ListenerList.Listener {
    public void apply(EditableItem editable) {
      apply((OptionTarget)editable);
    }

    public abstract void apply(OptionTarget target);
  }

  private static final class ValueChange extends OptionChange {
    private Object value;

    public ValueChange(Object value) {
      this.value = value;
    }

    @Override
    public void apply(OptionTarget option) {
      // Targets that report themselves not applicable are skipped, for all three change kinds.
      if (option.isApplicable()) {
        option.setValue(this.value);
      }
    }
  }

  private static final class EnabledChange extends OptionChange {
    private boolean enabled;

    public EnabledChange(boolean enabled) {
      this.enabled = enabled;
    }

    @Override
    public void apply(OptionTarget option) {
      if (option.isApplicable()) {
        option.setEnabled(this.enabled);
      }
    }
  }

  private static final class ValueUndefinedChange extends OptionChange {
    private boolean undefined;

    public ValueUndefinedChange(boolean undefined) {
      this.undefined = undefined;
    }

    @Override
    public void apply(OptionTarget option) {
      if (option.isApplicable()) {
        option.setValueUndefined(this.undefined);
      }
    }
  }

}
