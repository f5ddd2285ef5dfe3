package app.editor;

import java.beans.PropertyVetoException;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits a {@link RangeValue} with a spinner bounded by the option's minimum and maximum.
 */
class RangeEditor extends BaseEditor {
  private final JSpinner spinner;
  private Integer value;
  private boolean updating;

  RangeEditor(RangeValue item, Messages messages) {
    super(item);
    Object min = item.getProperty(Descriptor.MINIMUM_KEY);
    Object max = item.getProperty(Descriptor.MAXIMUM_KEY);
    int lo = min instanceof Integer ? ((Integer) min).intValue() : Integer.MIN_VALUE;
    int hi = max instanceof Integer ? ((Integer) max).intValue() : Integer.MAX_VALUE;
    Object v = item.getValue();
    int start = v instanceof Integer ? ((Integer) v).intValue() : Math.max(lo, Math.min(hi, 0));
    spinner = new JSpinner(new SpinnerNumberModel(start, lo, hi, 1));
    value = Integer.valueOf(start);
    setEnabled(item.isEnabled());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (!updating) {
          setValue(spinner.getValue());
          setNullSelected(false);
        }
      }
    });
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object object) {
    Integer newValue = (Integer) object;
    Integer oldValue = value;
    if (OptionUtils.isDifferent(oldValue, newValue)) {
      try {
        fireVetoableChange(VALUE, oldValue, newValue);
      } catch (PropertyVetoException e) {
        show(oldValue);
        return;
      }
      value = newValue;
      show(newValue);
      fireValueChanged(oldValue, newValue);
    }
  }

  private void show(Integer v) {
    if (v != null) {
      updating = true;
      spinner.setValue(v);
      updating = false;
    }
  }

  public boolean isEnabled() {
    return spinner.isEnabled();
  }

  public void setEnabled(boolean enabled) {
    boolean old = spinner.isEnabled();
    if (old != enabled) {
      spinner.setEnabled(enabled);
      fireEnabledChanged(old, enabled);
    }
  }

  public JComponent getComponent() {
    return spinner;
  }
}
