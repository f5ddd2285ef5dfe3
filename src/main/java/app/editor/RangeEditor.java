/*
 * Edits an integer option in a spinner bounded by its Integer minimum and maximum, or by the int
 * limits where either is absent. Spinner changes go to setValue and clear the undefined state;
 * show sets the spinner under the updating flag so that change is not fed back.
 */
package app.editor;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits a {@link RangeValue} with a spinner bounded by the option's minimum and maximum.
 */
class RangeEditor extends ControlEditor {
  private final JSpinner spinner;
  private boolean updating;

  RangeEditor(RangeValue item, Messages messages) {
    super(item);
    Object min = item.getProperty(Descriptor.MINIMUM_KEY);
    Object max = item.getProperty(Descriptor.MAXIMUM_KEY);
    int lo = min instanceof Integer ? ((Integer) min).intValue() : Integer.MIN_VALUE;
    int hi = max instanceof Integer ? ((Integer) max).intValue() : Integer.MAX_VALUE;
    Object v = item.getValue();
    // Without an Integer value the start is zero clamped into the bounds: lo 5 and hi 9 give 5, lo
    // -9 and hi -3 give -3.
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

  public void setValue(Object object) {
    super.setValue((Integer) object);
  }

  void show(Object v) {
    if (v != null) {
      updating = true;
      spinner.setValue(v);
      updating = false;
    }
  }

  JComponent control() {
    return spinner;
  }

  public JComponent getComponent() {
    return spinner;
  }
}
