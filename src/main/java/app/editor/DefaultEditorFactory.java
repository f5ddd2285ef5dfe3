package app.editor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;

import app.convert.Converter;
import app.convert.Converters;

/**
 * <code>DefaultEditorFactory</code> is a factory for creating editors
 * for editor hosts and option items.
 */
public class DefaultEditorFactory implements EditorFactory, EditorSource {
	
	/**
	 * Property that specifies enum alignment; may be one of the <code>LEFT_ALIGNMENT</code>
	 * or <code>RIGHT_ALIGNMENT</code>.
	 */
	public static final String ENUM_ALIGNMENT_KEY = "DefaultEditorFactory.enumAlignment";
	/**
	 * Property that specifies enum style; may be one of <code>DEFAULT_STYLE_MARKER</code>
	 * or <code>ALTERNATE_STYLE_MARKER</code>.
	 */
	public static final String ENUM_STYLE_KEY = "DefaultEditorFactory.enumStyle";
	/**
	 * Property that specifies string style; may be one of <code>ON_MARKER</code> or
	 * <code>OFF_MARKER</code>. <code>ON_MARKER</code> shows the item in a text area,
	 * <code>OFF_MARKER</code> in a text field; otherwise the rows property decides.
	 */
	public static final String STRING_STYLE_KEY = "DefaultEditorFactory.stringStyle";
	/**
	 * Key for the controller component id.
	 */
	public static final String CONTROLLER_ID_KEY = "DefaultEditorFactory.controllerId";
	/**
	 * Key for the label text shown at the maximum value.
	 */
	public static final String MAX_VALUE_LABEL_KEY = "DefaultEditorFactory.maxValueLabelText";
	/**
	 * Key for the label text shown at the minimum value.
	 */
	public static final String MIN_VALUE_LABEL_KEY = "DefaultEditorFactory.minValueLabelText";
	/**
	 * Key for the weight used to fill free space.
	 */
	public static final String FILL_SPACE_WEIGHT_KEY = "DefaultEditorFactory.fillSpaceWeight";
	/**
	 * Key for a card id.
	 */
	public static final String CARD_ID_KEY = "DefaultEditorFactory.cardId";
	
	public static final Object DEFAULT_STYLE_MARKER = Markers.EnumMarkers.DEFAULT_STYLE;
	public static final Object ALTERNATE_STYLE_MARKER = Markers.EnumMarkers.ALTERNATE_STYLE;
	public static final Object ON_MARKER = Markers.BooleanMarkers.ON;
	public static final Object OFF_MARKER = Markers.BooleanMarkers.OFF;
	public static final Object LEFT_ALIGNMENT = RadioButtonGroupEditor.HORIZONTAL;
	public static final Object RIGHT_ALIGNMENT = RadioButtonGroupEditor.VERTICAL;
	
	private Messages context;
	
	public DefaultEditorFactory() {
	}
	
	/**
	 * @return the editor creation context.
	 */
	public Messages getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(Messages context) {
		this.context = context;
	}

	/**
	 * Creates the editor for specified host and sets it on the host.
	 */
	public EditableItem createEditor(EditorGroup host) {
		return createEditor(host, null);
	}
	
	/**
	 * Creates the editor for specified host and sets it on the host. If no context
	 * is set, the messages of the host serve as context while the editor is created.
	 * The map argument is not used.
	 */
	public EditableItem createEditor(EditorGroup host, Map attr) {
		final GroupEditor hostEditor;
		// Without a context, the host's messages are borrowed only while the editor is built; the
		// finally block resets the context to null even when construction throws, so the next call
		// borrows again.
		if (getContext() == null) {
			setContext(host.getMessages());
			try {
				hostEditor = new GroupEditor(host, this);
			} finally {
				setContext(null);
			}
		} else {
			hostEditor = new GroupEditor(host, this);
		}
		host.setEditor(hostEditor);
		
		return hostEditor;
	}
	
	/**
	 * Creates the default editor for the item and registers it with the item.
	 */
	public ItemEditor createNodeEditor(OptionItem node) {
		return createNodeEditor(node, null);
	}
	
	/**
	 * Creates the default editor for the item according to its type and registers
	 * it with the item.
	 */
	public ItemEditor createNodeEditor(OptionItem item, Map settings) {
		ItemEditor editor;
		if (item instanceof BooleanValue) {
			editor = new CheckBoxEditor(item);
		} else if (item instanceof GroupValue) {
			editor = new ComponentEditor((GroupValue) item);
		} else if (item instanceof RangeValue) {
			editor = new RangeEditor((RangeValue) item, getContext());
		} else if (item instanceof ComponentItem) {
			editor = new ComponentEditor((ComponentItem) item);
		} else if (item instanceof Options) {
			Object min = item.getProperty(Options.MINIMUM_KEY);
			Object max = item.getProperty(Options.MAXIMUM_KEY);
			// Both bounds as Double give a slider; one Double bound gives a clamping decimal
			// field; no Double bound gives a plain decimal field with no range.
			if ((min instanceof Double) && (max instanceof Double)) {
				editor = SliderEditor.create((Options) item, settings, getContext());
			} else if ((min instanceof Double) || (max instanceof Double)) {
				editor = NumberEditor.createDecimalEditor(item, settings);
			} else {
				DecimalFilter filter = new DecimalFilter();
				filter.setDecimalSeparator('.');
				Object o = item.getProperty(Options.ALLOW_NEGATIVE_KEY);
				if (Boolean.TRUE.equals(o)) {
					filter.setAllowNegative(true);
				}
				TextFieldEditor fieldEditor = new TextFieldEditor(item, settings);
				fieldEditor.setDocument(filter);
				editor = fieldEditor;
			}
		} else if (item instanceof Descriptor) {
			Object min = item.getProperty(Descriptor.MINIMUM_KEY);
			Object max = item.getProperty(Descriptor.MAXIMUM_KEY);
			// Same choice for whole numbers: both bounds Integer give a slider, one gives a
			// clamping integer field, none a plain digit field.
			if ((min instanceof Integer) && (max instanceof Integer)) {
				editor = SliderEditor.create((Descriptor) item, settings, getContext());
			} else if ((min instanceof Integer) || (max instanceof Integer)) {
				editor = NumberEditor.createIntegerEditor(item, settings);
			} else {
				TextFieldEditor fieldEditor = new TextFieldEditor(item, settings);
				DigitFilter digits = new DigitFilter();
				Object o = item.getProperty(Descriptor.ALLOW_NEGATIVE_KEY);
				if (Boolean.TRUE.equals(o)) {
					digits.setAllowNegative(true);
				}
				fieldEditor.setDocument(digits);
				editor = fieldEditor;
			}
		} else if (item instanceof MultilineOption) {
			editor = new TextAreaEditor(item, settings, false);
		} else if (item instanceof ListValue) {
			editor = new ListEditor(item, settings);
		} else if (item instanceof SetValue) {
			editor = new ListEditor(item, settings);
		} else if (item instanceof PasswordOption) {
			final String text = (String) item.getValue();
			editor = new TextFieldEditor(item, settings, new JPasswordField(text));
		} else if (item instanceof StringOptionItem) {
			Object s = item.getProperty(STRING_STYLE_KEY);
			Object n = item.getProperty(MultilineOption.ROWS_KEY);
			// An explicit style marker wins over the rows property; without one, only a row count
			// above 1 gives a text area, so 1, 0 or a non-Integer value gives a text field.
			if (ON_MARKER.equals(s)) {
				editor = new TextAreaEditor(item, settings);
			} else if (OFF_MARKER.equals(s)) {
				editor = new TextFieldEditor(item, settings);
			} else {
				if ((n instanceof Integer) && ((Integer) n).intValue() > 1) {
					editor = new TextAreaEditor(item, settings);
				} else {
					editor = new TextFieldEditor(item, settings);
				}
			}
		} else if (item instanceof ListOption) {
			Object value = item.getProperty(ENUM_STYLE_KEY);
			// The alignment is copied into the editor's own key before the editor is built; an
			// unrecognised alignment leaves any existing value under that key untouched.
			if (ALTERNATE_STYLE_MARKER.equals(value)) {
				value = item.getProperty(ENUM_ALIGNMENT_KEY);
				if (LEFT_ALIGNMENT.equals(value)) {
					item.putProperty(RadioButtonGroupEditor.ALIGNMENT_KEY, RadioButtonGroupEditor.HORIZONTAL);
				} else if (RIGHT_ALIGNMENT.equals(value)) {
					item.putProperty(RadioButtonGroupEditor.ALIGNMENT_KEY, RadioButtonGroupEditor.VERTICAL);
				}
				editor = new RadioButtonGroupEditor(item, getContext());
			} else {
				editor = new ComboBoxItemEditor(item, getContext());
			}
		} else if (item instanceof ColorOption) {
			editor = new ColorEditor((ColorOption) item, getContext());
		} else {
			editor = new NodeEditor(item);
		}
		// Every editor, of any type, is registered as a listener on its item before being
		// returned.
		item.addOptionListener(editor);

		return editor;
	}
	
	/**
	 * Creates the editor for specified typed host.
	 */
	protected EditableItem createTypedEditor(DataItem source) {
		return new OptionPanelBuilder(source, this);
	}
	
	/**
	 * <code>NumberEditor</code> is a text field editor whose text is normalized
	 * through its converter.
	 */
	private static final class NumberEditor extends TextFieldEditor {
		
		private NumberEditor(OptionItem item, Map settings) {
			super(item, settings);
		}
		
		@Override
		void setText(final String text, boolean fireChange) {
			// Text is parsed and re-rendered so the field shows the clamped value; with a range of
			// 0 to 10, typing "25" shows "10".
			Object value = converter.parseValue(text, item.getClassType());
			String newText = converter.valueToString(value, 
				value != null? value.getClass(): Object.class);
			super.setText(newText, fireChange);
			// The field is set directly only when the normalized text still differs from what it
			// shows.
			if (!textField.getText().equals(newText)) {
				textField.setText(newText);
			}
		}
		
		/**
		 * Creates a <code>NumberEditor</code> whose converter clamps parsed values to the
		 * item's minimum and maximum and returns <code>Double</code> values; the text
		 * document accepts decimal numbers only.
		 */
		public static NumberEditor createDecimalEditor(OptionItem item, Map settings) {
			Object min = item.getProperty(Options.MINIMUM_KEY);
			Object max = item.getProperty(Options.MAXIMUM_KEY);
			// A missing or non-Double bound falls back to the full double range, so only the given
			// side is clamped.
			BigDecimal mi = (min instanceof Double) 
					? new BigDecimal(min.toString()): DecimalFormatter.MIN_VALUE;
			BigDecimal ma = (max instanceof Double) 
					? new BigDecimal(max.toString()): DecimalFormatter.MAX_VALUE;
			final DecimalFormatter original = new DecimalFormatter(mi, ma);
			// the formatter is set on the item only while the editor is constructed
			Object old = item.getProperty(StringOptionItem.CONVERTER_KEY);
			// The clamping formatter is put under the formatter key while the editor is built; the
			// old value, null included, is put back afterwards. An exception in between leaves the
			// clamping formatter on the item.
			item.putProperty(StringOptionItem.CONVERTER_KEY, original);
			NumberEditor numberEditor = new NumberEditor(item, settings);
			DecimalFilter numericDocument = new DecimalFilter();
			numericDocument.setDecimalSeparator('.');
			Object o = item.getProperty(Options.ALLOW_NEGATIVE_KEY);
			if (Boolean.TRUE.equals(o)) {
				numericDocument.setAllowNegative(true);
			}		
			numberEditor.setDocument(numericDocument);
			item.putProperty(StringOptionItem.CONVERTER_KEY, old);
			
			return numberEditor;
		}
		
		/**
		 * Creates a <code>NumberEditor</code> whose converter clamps parsed values to the
		 * item's minimum and maximum and returns <code>Integer</code> values; the text
		 * document accepts digits only.
		 */
		public static NumberEditor createIntegerEditor(OptionItem item, Map settings) {
			Object min = item.getProperty(Descriptor.MINIMUM_KEY);
			Object max = item.getProperty(Descriptor.MAXIMUM_KEY);
			// A missing or non-Integer bound falls back to the int range, so values always fit in
			// an Integer.
			BigInteger mi = (min instanceof Integer) 
					? new BigInteger(min.toString()): IntegerFormatter.MIN_VALUE;
			BigInteger ma = (max instanceof Integer) 
					? new BigInteger(max.toString()): IntegerFormatter.MAX_VALUE;
			final IntegerFormatter original = new IntegerFormatter(mi, ma);
			// the formatter is set on the item only while the editor is constructed
			Object old = item.getProperty(StringOptionItem.CONVERTER_KEY);
			item.putProperty(StringOptionItem.CONVERTER_KEY, original);
			NumberEditor numberEditor = new NumberEditor(item, settings);
			DigitFilter digits = new DigitFilter();
			Object o = item.getProperty(Descriptor.ALLOW_NEGATIVE_KEY);
			if (Boolean.TRUE.equals(o)) {
				digits.setAllowNegative(true);
			}		
			numberEditor.setDocument(digits);
			item.putProperty(StringOptionItem.CONVERTER_KEY, old);
			
			return numberEditor;
		}

		
		/**
		 * Converter that clamps parsed integers to a range.
		 */
		private static final class IntegerFormatter implements Converter {

			private static final BigInteger MIN_VALUE = new BigInteger(Integer.toString(Integer.MIN_VALUE));
			private static final BigInteger MAX_VALUE = new BigInteger(Integer.toString(Integer.MAX_VALUE));
			private static final Converter STRING_CONVERTER = Converters.stringConverter();
			private final BigInteger minimum, maximum;

			public IntegerFormatter(BigInteger min, BigInteger max) {
				this.minimum = min; this.maximum = max;
			}

			public String valueToString(Object value, Class cl) throws IllegalArgumentException {
				return STRING_CONVERTER.valueToString(value, cl);
			}

			public Object parseValue(String str, Class cl) throws IllegalArgumentException {
				if ((str == null) || (str.length() == 0)) return null;
				// Parsing is done as BigInteger so text too long for an int is clamped instead of
				// overflowing; "99999999999" becomes Integer.MAX_VALUE when no maximum is given.
				// Text that is not an integer, such as a lone "-", throws NumberFormatException.
				BigInteger i = new BigInteger(str);
				if (i.compareTo(maximum) > 0) {
					i = maximum;
				}
				// The minimum is checked after the maximum, so if minimum exceeds maximum the
				// result is the minimum.
				if (i.compareTo(minimum) < 0) {
					i = minimum;
				}
				// Empty or null text gives null, not zero.
				return new Integer(i.intValue());
			}
		}
		
		/**
		 * Converter that clamps parsed decimals to a range.
		 */
		private static final class DecimalFormatter implements Converter {

			private static final BigDecimal MIN_VALUE = 
					new BigDecimal(-Double.MAX_VALUE);
			private static final BigDecimal MAX_VALUE = 
					new BigDecimal(Double.MAX_VALUE);
			private static final Converter STRING_CONVERTER = Converters.stringConverter();
			private final BigDecimal minimum, maximum;

			public DecimalFormatter(BigDecimal min, BigDecimal max) {
				this.minimum = min; this.maximum = max;
			}

			public String valueToString(Object value, Class cl) throws IllegalArgumentException {
				return STRING_CONVERTER.valueToString(value, cl);
			}

			public Object parseValue(String str, Class cl) throws IllegalArgumentException {
				if ((str == null) || (str.length() == 0)) return null;
				// BigDecimal keeps the typed text exact while clamping; converting to double may
				// still round the stored value.
				BigDecimal i = new BigDecimal(str);
				if (i.compareTo(maximum) > 0) {
					i = maximum;
				}
				if (i.compareTo(minimum) < 0) {
					i = minimum;
				}
				return new Double(i.doubleValue());
			}
		}
	}
	
	/**
	 * The markers are distinct instances with no fields, so they compare only by identity.
	 */
	private static final class Markers {
		/**
		 * Markers for <code>ON</code> and <code>OFF</code>.
		 */
		private static final class BooleanMarkers {
			/**
			 * Marker that denotes <i>ON</i> state.
			 */
			public static final BooleanMarkers ON = new BooleanMarkers();
			/**
			 * Marker that denotes <i>OFF</i> state.
			 */
			public static final BooleanMarkers OFF = new BooleanMarkers();
		}
		
		/**
		 * Markers for enumerated styles.
		 */
		private static final class EnumMarkers {
			/**
			 * Marker for default style.
			 */
			public static final EnumMarkers DEFAULT_STYLE = new EnumMarkers();
			/**
			 * Marker for alternate style.
			 */
			public static final EnumMarkers ALTERNATE_STYLE = new EnumMarkers();
		}
	}
	
	/**
	 * Editor for an item that provides its own component.
	 */
	static final class ComponentEditor extends BaseEditor {
		
		private JComponent component;
		
		public ComponentEditor(ComponentItem componentValue) {
			super(componentValue);
			// The component is taken once at construction; later changes to the item's component
			// are not seen.
			component = componentValue.getEditorComponent();
		}

		/**
		 * @return the component of the item.
		 */
		public Object getValue() {
			return component;
		}
		
		/**
		 * Specifies value of the item for this editor.
		 */
		public void setValue(Object value) {
			item.setValue(value);
		}
		
		/**
		 * @return TRUE if a component is enabled.
		 */
		public boolean isEnabled() {
			return component.isEnabled();
		}
		
		/**
		 * Specifies enabled flag for a component.
		 */
		public void setEnabled(boolean b) {
			component.setEnabled(b);
		}
		
		/**
		 * @return the value undefined property of the bound item.
		 */
		public boolean isEditable() {
			// Editable is tied to the item's value-undefined flag, not to the component's state.
			return item.isValueUndefined();
		}
		
		/**
		 * Sets the value undefined property of the bound item.
		 */
		public void setEditable(boolean b) {
			item.setValueUndefined(b);
		}
		
		/**
		 * @return the editor component associated with the item.
		 */
		public JComponent getComponent() {
			return component;
		}
	}

	/**
	 * <code>ColorEditor</code> edits a colour option with a colour button; the button opens the
	 * option's colour popup, and the colour the button shows is the editor's value.
	 */
	static final class ColorEditor extends ControlEditor implements ColorPopup.ColorPopupListener {
		
		private final ColorButton button;
		
		ColorEditor(final ColorOption option, final Messages messages) {
			super(option);
			button = new ColorButton((Color) option.getValue());
			setValue(option.getValue());
			setEnabled(option.isEnabled());
			button.addPropertyChangeListener("color", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					setValue(e.getNewValue());
				}
			});
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ColorPopup popup = new ColorPopup(option, button, messages);
					popup.addListener(ColorEditor.this);
					popup.getPopupMenu().show(button, 0, button.getHeight());
				}
			});
		}
		
		JComponent control() {
			return button;
		}
		
		void show(Object v) {
			button.setColor((Color) v);
		}
		
		public JComponent getComponent() {
			return button;
		}
		
		public void onSelected(JPopupMenu menu, Object value) {
			menu.setVisible(false);
			button.setColor((Color) value);
		}
		
		public void onClosed() {
		}
	}

	/**
	 * <code>LabelEditor</code> shows the value of an item in a label.
	 */
	static final class LabelEditor extends BaseEditor {
		
		private JLabel label = null;
		private Object value = null;
		
		public LabelEditor(OptionItem item) {
			super(item);
			// When the item's value is undefined the label stays unset, so getValue returns null.
			if (!item.isValueUndefined()) {
				setValue(item.getValue());
			}
		}

		public Object getValue() {
			return this.value;
		}
		
		public void setValue(Object value) {
			this.value = value;
			ensureLabel();
			label.setText(value != null? value.toString(): "");
		}
		
		public boolean isEnabled() {
			ensureLabel();
			return label.isEnabled();
		}
		
		public void setEnabled(boolean b) {
			ensureLabel();
			label.setEnabled(b);
		}
		
		public boolean isEditable() {
			return false;
		}
		
		public void setEditable(boolean b) {
		}
		
		public JComponent getComponent() {
			ensureLabel();
			return label;
		}
		
		/**
		 * The label is created lazily and tagged with this editor in its client properties, so the
		 * editor can be found from the component.
		 */
		private void ensureLabel() {
			if (label == null) {
				label = new JLabel();
				label.putClientProperty("DefaultEditorFactory.editor", this);
			}
		}
	}
	
	/**
	 * <code>NodeEditor</code> is the fallback editor; it delegates to the item and
	 * lets the item create the component.
	 */
	final class NodeEditor implements ItemEditor {
		
		private final OptionItem node;
		
		public NodeEditor(OptionItem item) {
			this.node = item;
		}
		
		public OptionItem getNode() {
			return this.node;
		}
		
		public boolean isVisible() {
			return true;
		}

		public void setVisible(boolean b) {
		}
		
		public boolean isFocusable() {
			return true;
		}

		public void setFocusable(boolean b) {
		}
		
		public Object getValue() {
			return this.node.getValue();
		}
		
		public void setValue(Object value) {
			this.node.setValue(value);
		}
		
		public boolean isEnabled() {
			return this.node.isEnabled();
		}
		
		public void setEnabled(boolean b) {
			this.node.setEnabled(b);
		}
		
		public boolean isEditable() {
			return this.node.isValueUndefined();
		}
		
		public void setEditable(boolean b) {
			this.node.setValueUndefined(b);
		}

		public void commitEdit() {
			this.node.commitValue();
		}
		
		public void cancelEdit() {
		}
		
		public void refresh() {
			this.node.refresh();
		}
		
		/**
		 * A new component is created on each call, using the factory's current context, which may
		 * be null outside createEditor; a non-String context property is passed as "".
		 */
		public JComponent getComponent() {
			Object o = this.node.getProperty(OptionItem.CONTEXT);
			String context = (o instanceof String) ? (String) o: "";
			JComponent component = this.node.createEditorComponent(getContext(), context);
			component.putClientProperty("DefaultEditorFactory.editor", this);
			return component;
		}
	}
	
}
