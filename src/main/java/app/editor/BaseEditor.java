package app.editor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Base of the editors bound to one option. It keeps the listener support and the undefined state
 * the subclasses report through the fire methods. {@link #apply} writes value, undefined state
 * and enabled state to the option; {@link #refresh} reads them from it, {@link #reset} reads the
 * option's default value instead. With auto-commit each reported change goes to the option at
 * once; with auto-adopt the editor takes over the changes its option pushes.
 */
abstract class BaseEditor implements ItemEditor, ListenerBinder, Observable {
  /**
   * All three value names are the option's value key, so editor and option events share one
   * property name.
   */
  public static final String VALUE = OptionItem.VALUE;
  public static final String VALUE_PROPERTY = VALUE;
  public static final String VALUE_KEY = VALUE;
  public static final String ENABLED_PROPERTY = OptionItem.ENABLED;
  public static final String SELECTED_PROPERTY = "selected";

  /** The edited option; {@code option} and {@code key} name the same object. */
  final OptionItem item;
  final OptionItem option;
  final Key key;
  /** The property name value changes are reported under. */
  final String target = VALUE_PROPERTY;

  /**
   * Events from this support carry the editor as their source.
   */
  private final Graph2D support = new Graph2D(this);
  private boolean undefined;
  private boolean autoCommit;
  private boolean autoAdopt;
  private boolean selectTextOnFocusGained;
  private boolean applying;
  private boolean adopting;

  /**
   * A flag is on only when its property is Boolean.TRUE; a missing property or any other value
   * leaves it off.
   */
  BaseEditor(OptionItem item) {
    this.item = item;
    this.option = item;
    this.key = item;
    this.undefined = item.isValueUndefined();
    this.autoCommit = Boolean.TRUE.equals(item.getProperty(AUTO_COMMIT));
    this.autoAdopt = Boolean.TRUE.equals(item.getProperty(AUTO_ADOPT));
    this.selectTextOnFocusGained =
        Boolean.TRUE.equals(item.getProperty(SELECT_TEXT_ON_FOCUS_GAINED));
  }

  /**
   * key must be an OptionItem, or the cast throws ClassCastException.
   */
  BaseEditor(Key key) {
    this((OptionItem) key);
  }

  public OptionItem getNode() {
    return item;
  }

  public OptionItem getOption() {
    return item;
  }

  public OptionItem getOptionItem() {
    return item;
  }

  /** The option, whose properties give the editing context. */
  public OptionItem getContext() {
    return item;
  }

  public abstract Object getValue();

  public abstract void setValue(Object value);

  public abstract boolean isEnabled();

  public abstract void setEnabled(boolean enabled);

  public boolean isValueUndefined() {
    return undefined;
  }

  /**
   * Goes through setNullSelected so that editors which override it also update their display.
   */
  public void setValueUndefined(boolean b) {
    setNullSelected(b);
  }

  /** Shows or leaves the undefined state; editors with a display of it override this. */
  public void setNullSelected(boolean b) {
    // Only a real change fires; fireNullSelectedChanged stores the new state.
    if (undefined != b) {
      fireNullSelectedChanged(undefined, b);
    }
  }

  /** Same as the undefined state, as for editors working on the option directly. */
  public boolean isEditable() {
    return isValueUndefined();
  }

  public void setEditable(boolean b) {
    setNullSelected(b);
  }

  public boolean isFieldEnabled() {
    return isEnabled();
  }

  /** Sets the enabled state of the editor's fields when it is read from the option. */
  public void setFieldEnabled(boolean b) {
    setEnabled(b);
  }

  /** Enables or disables the editor, as asked for a whole editor tree. */
  public void setCollapsed(boolean b) {
    setFieldEnabled(b);
  }

  /** Shows or hides the editor's component. */
  public void setExpanded(boolean b) {
    getComponent().setVisible(b);
  }

  public boolean isAttached() {
    return item.getOptionListeners().contains(this);
  }

  public boolean isActive() {
    return isAttached();
  }

  public boolean isApplying() {
    return applying;
  }

  /**
   * False during a commit, so the option's echo of the editor's own write is not taken back.
   */
  public boolean isApplicable() {
    return autoAdopt && !applying;
  }

  public Key getKey() {
    return key;
  }

  public OptionItem getConstants() {
    return item;
  }

  public boolean isAutoCommit() {
    return autoCommit;
  }

  public void setAutoCommit(boolean b) {
    autoCommit = b;
  }

  public boolean isAutoAdopt() {
    return autoAdopt;
  }

  public void setAutoAdopt(boolean b) {
    autoAdopt = b;
  }

  public boolean isSelectTextOnFocusGained() {
    return selectTextOnFocusGained;
  }

  public void setSelectTextOnFocusGained(boolean b) {
    selectTextOnFocusGained = b;
  }

  public void apply() {
    commit();
  }

  public void reset() {
    revert();
  }

  /** Writes value, undefined state and enabled state to the option. */
  public void commit() {
    // applying stays true until the writes end, even when one throws, so auto-commit and
    // isApplicable ignore their echoes.
    applying = true;
    try {
      // An undefined editor leaves the option's value as it is and only marks it undefined.
      if (!isValueUndefined()) {
        item.setValue(getValue());
      }
      item.setValueUndefined(isValueUndefined());
      item.setEnabled(isEnabled());
    } finally {
      applying = false;
    }
  }

  /** Reads the option's current state. */
  public void refresh() {
    adopt(item.getValue());
  }

  /** Reads the option's state with its default value, where it has one. */
  public void revert() {
    // An option without a default takes its current value, as in refresh.
    adopt(item instanceof DefaultValueProvider
        ? ((DefaultValueProvider) item).getDefaultValue() : item.getValue());
  }

  /**
   * adopting keeps the fire methods from writing these values back to the option under
   * auto-commit. When the option is undefined, value is not shown and the editor keeps its own;
   * the enabled state is read in both cases.
   */
  private void adopt(Object value) {
    adopting = true;
    try {
      if (item.isValueUndefined()) {
        setNullSelected(true);
      } else {
        // Value goes first: editors such as the check box show their kept value when the undefined
        // state is cleared.
        setValue(value);
        setNullSelected(false);
      }
      setFieldEnabled(item.isEnabled());
    } finally {
      adopting = false;
    }
  }

  /** Whether a change the editor reports now goes to the option at once. */
  private boolean commitsChange() {
    // A change made while committing or adopting is already the option's, so it is not written
    // again.
    return autoCommit && !applying && !adopting;
  }

  protected void fireValueChanged(Object oldValue, Object newValue) {
    // Listeners hear of the change before the option gets it.
    support.firePropertyChange(VALUE_PROPERTY, oldValue, newValue);
    if (commitsChange()) {
      // applying keeps the option's echo of this write from being written back.
      applying = true;
      try {
        item.setValue(newValue);
      } finally {
        applying = false;
      }
    }
  }

  protected void fireEnabledChanged(boolean oldValue, boolean newValue) {
    support.firePropertyChange(ENABLED_PROPERTY, Boolean.valueOf(oldValue),
        Boolean.valueOf(newValue));
    if (commitsChange()) {
      applying = true;
      try {
        item.setEnabled(newValue);
      } finally {
        applying = false;
      }
    }
  }

  protected void fireNullSelectedChanged(boolean oldValue, boolean newValue) {
    // The state is stored before listeners are told, so isValueUndefined gives the new state
    // inside their handlers.
    undefined = newValue;
    support.firePropertyChange(OptionItem.VALUE_UNDEFINED, Boolean.valueOf(oldValue),
        Boolean.valueOf(newValue));
    if (commitsChange()) {
      applying = true;
      try {
        item.setValueUndefined(newValue);
      } finally {
        applying = false;
      }
    }
  }

  protected void fireNullValueChanged(boolean oldValue, boolean newValue) {
    fireNullSelectedChanged(oldValue, newValue);
  }

  protected void fireDerivedChanged(boolean oldValue, boolean newValue) {
    fireNullSelectedChanged(oldValue, newValue);
  }

  protected void fireSelectedChanged(boolean oldValue, boolean newValue) {
    support.firePropertyChange(SELECTED_PROPERTY, Boolean.valueOf(oldValue),
        Boolean.valueOf(newValue));
  }

  protected void firePropertyChange(String name, Object oldValue, Object newValue) {
    support.firePropertyChange(name, oldValue, newValue);
  }

  /** A change of the edited value. */
  protected void firePropertyChange(Object oldValue, Object newValue) {
    fireValueChanged(oldValue, newValue);
  }

  /**
   * A veto from any vetoable listener reaches the caller as PropertyVetoException.
   */
  protected void fireVetoableChange(String name, Object oldValue, Object newValue)
      throws PropertyVetoException {
    support.fireVetoableChange(name, oldValue, newValue);
  }

  /**
   * The bridge listens to the option, not to the editor.
   */
  public void bind(ModelBridge bridge) {
    item.addPropertyChangeListener(bridge);
  }

  public void unbind(ModelBridge bridge) {
    item.removePropertyChangeListener(bridge);
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    support.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    support.removePropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String property, PropertyChangeListener l) {
    support.addPropertyChangeListener(property, l);
  }

  public void removePropertyChangeListener(String property, PropertyChangeListener l) {
    support.removePropertyChangeListener(property, l);
  }

  public void addNamedPropertyChangeListener(String property, PropertyChangeListener l) {
    addPropertyChangeListener(property, l);
  }

  public void removeNamedPropertyChangeListener(String property, PropertyChangeListener l) {
    removePropertyChangeListener(property, l);
  }

  public void addNamedListener(String property, PropertyChangeListener l) {
    addPropertyChangeListener(property, l);
  }

  public void removeNamedListener(String property, PropertyChangeListener l) {
    removePropertyChangeListener(property, l);
  }

  public void addListener(PropertyChangeListener l) {
    addPropertyChangeListener(l);
  }

  public void removeListener(PropertyChangeListener l) {
    removePropertyChangeListener(l);
  }

  public void addVetoableChangeListener(VetoableChangeListener l) {
    support.addVetoableChangeListener(l);
  }

  public void removeVetoableChangeListener(VetoableChangeListener l) {
    support.removeVetoableChangeListener(l);
  }

  public void addNamedVetoableChangeListener(String property, VetoableChangeListener l) {
    support.addVetoableChangeListener(property, l);
  }

  public void removeNamedVetoableChangeListener(String property, VetoableChangeListener l) {
    support.removeVetoableChangeListener(property, l);
  }
}
