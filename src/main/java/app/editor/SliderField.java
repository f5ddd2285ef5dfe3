package app.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * SliderField is a UI component combining a horizontal slider with an editable text field
 * displaying the slider's value.
 * 
 */
class SliderField extends JPanel {
	/** Main UI components */
	JSlider slider;

	JTextField textField;

	/**
	 * Both bounds are in value units; toSliderPosition maps min to position 0 and max to position
	 * span.
	 */
	double min, max; // Slider range.

	double offset; // Slider position of the minimum, always zero.

	/**
	 * Slider maximum in integer positions; e.g. min 0, max 1.5 with two decimals gives span 150.
	 */
	double span; // (max - min) * scale

	/**
	 * Equals 10 to the power of decimals, so one slider step is one unit in the last shown
	 * decimal; integer mode uses 1.
	 */
	double scale; // Integer to floating point scaling.

	boolean allowExtendMax, allowExtendMin;

	boolean integerMode;

	boolean paintLabels = true;

	boolean empty;

	public SliderField(int min, int max, int value) {
		initialize(min, max, value, 0, true);
	}

	public SliderField(int min, int max, int value, int sliderWidth, int fieldWidth) {
		initialize(min, max, value, 0, true);
		slider.setPreferredSize(new Dimension(sliderWidth, slider.getPreferredSize().height));
		textField.setPreferredSize(new Dimension(fieldWidth, textField.getPreferredSize().height));
	}

	public SliderField(double min, double max, double value, int decimals) {
		initialize(min, max, value, decimals, false);
	}

	public SliderField(double min, double max, double value, int sliderWidth, int fieldWidth) {
		this(min, max, value, sliderWidth, fieldWidth, 2);
	}

	public SliderField(double min, double max, double value, int sliderWidth, int fieldWidth, int decimals) {
		initialize(min, max, value, decimals, false);
		slider.setPreferredSize(new Dimension(sliderWidth, slider.getPreferredSize().height));
		textField.setPreferredSize(new Dimension(fieldWidth, textField.getPreferredSize().height));
	}

	public void setAllowExtendMin(boolean allow) {
		this.allowExtendMin = allow;
	}

	public void setAllowExtendMax(boolean allow) {
		this.allowExtendMax = allow;
	}

	public void setPaintLabels(boolean paint) {
		paintLabels = paint;
		// The label table is rebuilt by setRange, so the range is reapplied with the current value
		// to pick up the new flag.
		setRange(min, max, fromSliderPosition(slider.getValue()));
	}

	/**
	 * Returns the current value, committing the text field first.
	 */
	public double getDoubleValue() {
		// Pending text that was typed but not confirmed with Enter is applied before the value is
		// read.
		commitText();
		return fromSliderPosition(slider.getValue());
	}

	public int getIntValue() {
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (int) getDoubleValue();
	}

	public Object getValue() {
		if (integerMode) {
			return new Integer(getIntValue());
		} else {
			return new Double(getDoubleValue());
		}
	}

	/**
	 * Sets the current value, keeping the current range.
	 */

	public void setDoubleValue(double value) {
		setRange(min, max, value);
	}

	public void setIntValue(int value) {
		setDoubleValue(value);
	}

	public JTextField getTextField() {
		return textField;
	}

	public JSlider getSlider() {
		return slider;
	}

	private void initialize(double min, double max, double value, int decimals, boolean integer) {
		integerMode = integer;
		scale = 1.0;
		// Two decimals gives scale 100, three gives 1000; a negative or zero count leaves scale at
		// 1.
		for (int i = 0; i < decimals; i++)
			scale *= 10.0;

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// Create slider.
		slider = new JSlider();
		// The range must be set before the change listener is attached, and before textField
		// exists, because the listener calls refreshText, which uses textField.
		setRange(min, max, value);
		slider.addChangeListener(new SliderListener());

		// Create text field with maximum size so that glues behave properly.
		textField = new JTextField(4);
		// A bounded maximum size stops BoxLayout from stretching the field to fill the glue around
		// it.
		Dimension dimension = new Dimension(500, 28);
		textField.setMaximumSize(dimension);

		// Give the slider a default preferred width.
		Dimension d = slider.getPreferredSize();
		d.width = 100;
		slider.setPreferredSize(d);

		// Refresh text and attach events.
		refreshText();
		textField.setEditable(true);
		textField.addActionListener(new FieldListener());

		// Center text field vertically.
		Box textBox = new Box(BoxLayout.Y_AXIS);
		textBox.add(Box.createGlue());
		textBox.add(textField);
		textBox.add(Box.createGlue());

		// Assemble components.
		add(slider);
		add(Box.createHorizontalStrut(10));
		add(textBox);
	}

	/**
	 * Translates a value in the field's range to a slider position.
	 */
	int toSliderPosition(double value) {
		// Rounds to the nearest position; e.g. min 0, scale 100, value 0.456 gives position 46.
		return (int) Math.round(value * scale - scale * min);
	}

	/**
	 * Translates a slider position to a value in the field's range.
	 */
	double fromSliderPosition(int value) {
		// Inverse of toSliderPosition; offset is always zero, so this reduces to value / scale +
		// min.
		return ((double) value) / scale + min - ((double) offset) / scale;
	}

	/**
	 * Sets the pickable domain of this slider and its current value. Attached events are triggered
	 * if the slider position changes.
	 */
	void setRange(double min, double max, double value) {
		// Calculate range for slider and offset.
		this.max = max;
		this.min = min;
		this.span = (max - min) * scale;
		this.offset = 0;

		// Setup slider.
		slider.setPaintLabels(paintLabels);
		Hashtable labels = new Hashtable(5);
		if (integerMode) {
			// Labels are keyed by slider position: min at position 0 and max at position span.
			labels.put(new Integer((int) offset), new JLabel("" + (int) min, SwingConstants.RIGHT));
			labels.put(new Integer((int) span), new JLabel("" + (int) max, SwingConstants.LEFT));
		} else {
			labels.put(new Integer((int) offset), new JLabel("" + min, SwingConstants.RIGHT));
			labels.put(new Integer((int) span), new JLabel("" + max, SwingConstants.LEFT));
		}
		slider.setMaximum((int) span);
		// The value is not clamped here; JSlider itself limits the position to its range, so an
		// out-of-range value lands on an end.
		slider.setValue(toSliderPosition(value));
		slider.setLabelTable(labels);
	}

	/**
	 * Parses the text field and moves the slider to its value. Values outside the range extend it
	 * where allowed; otherwise the text is reset.
	 */
	void commitText() {
		String string = textField.getText();
		// The old value is computed but never read.
		@SuppressWarnings("unused")
		double oldValue = fromSliderPosition(slider.getValue());
		try {
			double value;
			if (integerMode) {
				// A decimal point makes parseInt throw, and the catch below resets the text.
				value = Integer.parseInt(string);
			} else {
				value = Double.parseDouble(string);
			}
			if (value < min) {
				if (allowExtendMin) {
					// The new minimum becomes the typed value, so the range grows to include it
					// and the slider sits at the new left end.
					setRange(value, max, value);
				} else {
					refreshText();
				}
			} else if (value > max) {
				if (allowExtendMax) {
					setRange(min, value, value);
				} else {
					refreshText();
				}
			} else {
				slider.setValue(toSliderPosition(value));
			}
		} catch (Exception e) {
			// Invalid input, so just reset the text.
			refreshText();
		}
	}

	/**
	 * Update the text displayed, rounding the actual value to the configured decimals. The
	 * listeners are not alerted.
	 */
	void refreshText() {
		// Rounds to the configured decimals to hide scaling error; e.g. scale 100 and 0.4999999
		// shows 0.5.
		double value = (Math.round(fromSliderPosition(slider.getValue()) * scale)) / scale;
		if (integerMode) {
			textField.setText("" + (int) value);
		} else {
			textField.setText("" + value);
		}
		// Showing a value always clears the empty marker and restores the white background.
		setEmpty(false);
	}

	/**
	 * Returns whether this field is marked as empty. SliderFields start with an initial value and
	 * are therefore non-empty by default.
	 */
	public boolean isEmpty() {
		return empty;
	}

	/**
	 * Set the empty state of this field.
	 */
	public void setEmpty(boolean empty) {
		this.empty = empty;
		if (this.empty) {
			textField.setText("");
			// Empty fields show blank text on the shared default background color.
			textField.setBackground(OptionItem.DEFAULT_COLOR);
		} else {
			textField.setBackground(Color.white);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Swing constructors can call these overrides before initialize has created the child
		// components, so both are null-checked.
		if (slider != null) {
			slider.setEnabled(enabled);
			Color color = UiDefaults.getColor(enabled ? "Label.foreground" : "Label.disabledForeground");
			Dictionary<?, ?> labels = slider.getLabelTable();
			if (labels != null) {
				// Label colors are set by hand to match the enabled state of the slider.
				for (Enumeration<?> e = labels.keys(); e.hasMoreElements();) {
					Object label = labels.get(e.nextElement());
					if (label instanceof JComponent) {
						((JComponent) label).setForeground(color);
					}
				}
			}
		}
		if (textField != null) {
			textField.setEnabled(enabled);
		}
	}

	@Override
	public void setBackground(Color c) {
		super.setBackground(c);
		if (slider != null) {
			slider.setBackground(c);
		}
	}

	/**
	 * SliderListener listens to the slider, updating the text field so it agrees with the value of
	 * the slider.
	 */
	class SliderListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			refreshText();
		}
	}

	/**
	 * FieldListener listens to the text field and commits its text to the slider.
	 */
	class FieldListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			commitText();
		}
	}
}
