/*
 * Edits an option by choosing from an item array shown in a JComboBox, keeping its own copy of the
 * items and the selected index so getValue reads from that copy. User selections arrive through
 * SelectionHandler and go through setValue, where listeners can veto them; programmatic changes to
 * the combo box mute that handler so they do not loop back. A null-selected state stands for an
 * undefined value and shows as an empty combo selection. Three bindings registered on the option
 * follow later changes to its items, renderer and extra item listener.
 */
package app.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.ref.WeakReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;

class ComboBoxItemEditor extends BaseEditor implements ItemArrayHolder {
  public static final String ENUM_PROPERTY = "enum";
  public static final String RENDERER_PROPERTY = "renderer";
  /**
   * Holds the items in the same order as the combo box, so an index into one is valid for the
   * other.
   */
  private ValueArray model;
  /**
   * Index into model of the current value; -1 until something is selected, and left unchanged
   * while null-selected.
   */
  private int selectedIndex;
  private JComboBox comboBox;
  private SelectionHandler itemListener;
  private boolean nullSelected;

  public ComboBoxItemEditor(OptionItem option, Messages labels) {
    super(option);

    Object[] items = null;

    if (option instanceof ItemArrayHolder) {
      items = ((ItemArrayHolder) option).getItems();
      initialize(option, labels, items);
    } else {
      initialize(option, labels, null);
    }
  }

  public ComboBoxItemEditor(OptionItem option, Messages labels, Object[] items) {
    super(option);
    initialize(option, labels, items);
  }

  private void initialize(OptionItem option, Messages labels, Object[] items) {
    model = new ValueArray(items);
    selectedIndex = -1;

    // Installs a wrapper renderer so RendererListener can later change the delegate without
    // replacing the combo box's renderer.
    DelegatingRenderer renderer = new DelegatingRenderer();
    comboBox = (items != null ? new JComboBox(items) : new JComboBox());
    comboBox.setRenderer(renderer);

    Object rendererObject = option.getProperty(ListOption.RENDERER_KEY);

    if (rendererObject instanceof ListCellRenderer) {
      renderer.setDelegate((ListCellRenderer) rendererObject);
    } else {
      renderer.setDelegate(new OptionCellRenderer(option, labels));
    }

    // Bind items and renderer

    new ItemsListener(this);
    // Each binding registers itself on the option in its constructor, so the option's listener
    // list keeps it reachable without a field here.
    new RendererListener(this);
    new ItemListenerBinding(this);

    // Initialize

    itemListener = new SelectionHandler();

    // The handler must exist by now because setNullSelected mutes it whenever the state changes.
    nullSelected = false;
    setNullSelected(option.isValueUndefined());
    setEnabled(option.isEnabled());

    if (!isNullSelected()) {
      setValue(option.getValue());
    }

    // Attached only after the initial selection, so setting it up does not run through the
    // handler.
    comboBox.addItemListener(itemListener);

    Object itemListenerObject = option.getProperty(ListOption.ITEM_LISTENER_KEY);

    if (itemListenerObject instanceof ItemListener) {
      comboBox.addItemListener((ItemListener) itemListenerObject);
    }
  }

  public Object getValue() {
    return model.get(selectedIndex);
  }

  public void setValue(Object object) {
    Object oldValue = getValue();

    if (OptionUtils.isDifferent(oldValue, object)) {
      try {
        fireVetoableChange(VALUE, oldValue, object);
      } catch (PropertyVetoException ignore) {
        // Reselects the current index so the combo box shows the value still held instead of the
        // rejected choice.
        setSelectedIndex(selectedIndex);
        return;
      }

      int index = model.indexOf(object);

      // A value absent from the items puts the editor in the null state without firing a value
      // change and keeps selectedIndex.
      if (index < 0) {
        setNullSelected(true);
        return;
      } else {
        setNullSelected(false);
      }

      setSelectedIndex(index);
      fireValueChanged(oldValue, object);
    }

    // Covers the case the block above skips: an equal value set while null-selected, e.g.
    // setValue("b") with "b" still at selectedIndex, clears the null state and reselects "b".
    if (isNullSelected()) {
      int index = model.indexOf(object);

      if (index > -1) {
        setNullSelected(false);
        setSelectedIndex(index);
      }
    }
  }

  public Object[] getItems() {
    return model.getItems();
  }

  public void setItems(Object[] newItems) {
    Object obj = getValue();
    Object[] oldItems = model.getItems();

    if (OptionUtils.isDifferent(oldItems, newItems)) {
      model.setItems(newItems);
      // Muted so the item events from clearing and refilling the combo box do not reach setValue.
      itemListener.setActive(false);
      comboBox.removeAllItems();

      if (newItems != null) {
        for (int i = 0; i < newItems.length; i++) {
          comboBox.addItem(newItems[i]);
        }
      }

      itemListener.setActive(true);

      firePropertyChange(ENUM_PROPERTY, oldItems, newItems);

      // While the editor is applying, new items that differ from the option's are pushed to it
      // together with the value captured above.
      if (isApplying() && option instanceof ListOption) {
        if (OptionUtils.isDifferent(newItems, ((ItemArrayHolder) option).getItems())) {
          ((ListOption) option).applyItems(newItems, obj);
        }
      }

      // Reselects the earlier value by its position in the new list, e.g. "b" from [a, b, c]
      // becomes index 1 in [c, b]; if the new list lacks it, the editor goes null-selected.
      int i = model.indexOf(obj);

      if (i < 0) {
        setNullSelected(true);
      } else {
        setNullSelected(false);
        setSelectedIndex(i);
      }
    }
  }

  public boolean isEnabled() {
    return comboBox.isEnabled();
  }

  public void setEnabled(boolean isEnabled) {
    boolean wasEnabled = comboBox.isEnabled();

    if (wasEnabled != isEnabled) {
      comboBox.setEnabled(isEnabled);
      fireEnabledChanged(wasEnabled, isEnabled);
    }
  }

  public boolean isNullSelected() {
    return nullSelected;
  }

  public void setNullSelected(boolean newState) {
    if (nullSelected != newState) {
      boolean wasNullSelected = nullSelected;
      nullSelected = newState;
      // Muted because selecting null raises an item event, and the handler would answer it by
      // clearing the null state again.
      itemListener.setActive(false);

      if (newState) {
        comboBox.setSelectedItem(null);
      }

      itemListener.setActive(true);
      fireNullSelectedChanged(wasNullSelected, newState);
    }
  }

  public JComponent getComponent() {
    return comboBox;
  }

  public ListCellRenderer getRenderer() {
    return comboBox.getRenderer();
  }

  public void setRenderer(ListCellRenderer renderer) {
    ListCellRenderer rendererBack = getRenderer();

    if (OptionUtils.isDifferent(rendererBack, renderer)) {
      comboBox.setRenderer(renderer);
      firePropertyChange(RENDERER_PROPERTY, rendererBack, renderer);
    }
  }

  @Override
  public void apply() {
    if (option instanceof ListOption) {
      if (OptionUtils.isDifferent(getItems(), ((ItemArrayHolder) option).getItems())) {
        if (!isNullSelected()) {
          ((ListOption) option).applyItems(getItems(), getValue());
        } else {
          ((ListOption) option).applyItems(getItems());
        }

        // This branch copies the undefined state and enabled flag to the option itself instead of
        // calling the base apply.
        option.setValueUndefined(isNullSelected());
        option.setEnabled(isEnabled());
      } else {
        super.apply();
      }
    } else {
      super.apply();
    }
  }

  @Override
  public void refresh() {
    if (option instanceof ItemArrayHolder) {
      Object[] options = ((ItemArrayHolder) option).getItems();

      if (OptionUtils.isDifferent(getItems(), options)) {
        setItems(options);
      }
    }

    super.refresh();
  }

  @Override
  public void reset() {
    if (option instanceof ListOption) {
      Object[] items = ((ListOption) option).loadItems();

      if (OptionUtils.isDifferent(getItems(), items)) {
        setItems(items);
      }
    }

    super.reset();
  }

  private void setSelectedIndex(int index) {
    // Stored before the combo box changes, so the item event it raises finds getValue already
    // equal to that item and setValue does nothing more.
    selectedIndex = index;
    comboBox.setSelectedIndex(index);
  }

  private static final class ItemListenerBinding extends PropertyBinding {
    public ItemListenerBinding(ComboBoxItemEditor owner) {
      super(ListOption.ITEM_LISTENER_KEY, owner);
    }

    @Override
    void onValueChanged(ComboBoxItemEditor owner, PropertyChangeEvent e) {
      if (owner.isAttached()) {
        ItemListener oldValue = (ItemListener) e.getOldValue();

        if (oldValue != null) {
          owner.comboBox.removeItemListener(oldValue);
        }

        if ((ItemListener) e.getNewValue() != null) {
          owner.comboBox.addItemListener((ItemListener) e.getNewValue());
        }
      }
    }
  }

  private static final class RendererListener extends PropertyBinding {
    public RendererListener(ComboBoxItemEditor owner) {
      super(ListOption.RENDERER_KEY, owner);
    }

    @Override
    void onValueChanged(ComboBoxItemEditor owner, PropertyChangeEvent e) {
      if (owner.isAttached()) {
        DelegatingRenderer renderer = (DelegatingRenderer) owner.getRenderer();
        Object newValue = e.getNewValue();

        if (newValue instanceof ListCellRenderer) {
          renderer.setDelegate((ListCellRenderer) newValue);
        }
      }
    }
  }

  private static final class ItemsListener extends PropertyBinding {
    public ItemsListener(ComboBoxItemEditor owner) {
      super(ListOption.ITEMS_KEY, owner);
    }

    @Override
    void onValueChanged(ComboBoxItemEditor owner, PropertyChangeEvent e) {
      if (owner.isAttached()) {
        // Read before setItems, which can change the selection or null state, so the option's
        // value is reapplied to the new list.
        Object selection = owner.getOption().getValue();
        owner.setItems((Object[]) e.getNewValue());
        owner.setValue(selection);
      }
    }
  }

  private final class SelectionHandler implements ItemListener {
    private boolean enabled = true;

    public SelectionHandler() {
    }

    public boolean isActive() {
      return enabled;
    }

    public void setActive(boolean isActive) {
      this.enabled = isActive;
    }

    public void itemStateChanged(ItemEvent e) {
      if (enabled) {
        setNullSelected(false);
        setValue(comboBox.getSelectedItem());
      }
    }
  }

  private static abstract class PropertyBinding implements PropertyChangeListener {
    private final String propertyName;
    /**
     * Weak, so the option's listener list does not keep the editor alive.
     */
    private final WeakReference owner;

    PropertyBinding(String propertyName, ComboBoxItemEditor owner) {
      this.propertyName = propertyName;
      this.owner = new WeakReference(owner);

      owner.option.addPropertyChangeListener(propertyName, this);
    }

    public void propertyChange(PropertyChangeEvent e) {
      ComboBoxItemEditor owner = (ComboBoxItemEditor) this.owner.get();

      // Once the editor has been collected, the binding removes itself from the source if that is
      // a ListenerBinder, instead of forwarding the event.
      if (owner == null) {
        Object obj = e.getSource();

        if (obj instanceof ListenerBinder) {
          ((ListenerBinder) obj).removePropertyChangeListener(propertyName, this);
        }
      } else {
        onValueChanged(owner, e);
      }
    }

    abstract void onValueChanged(ComboBoxItemEditor owner, PropertyChangeEvent e);
  }
}
