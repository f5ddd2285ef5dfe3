package app.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Package-private ItemEditor implementation that uses a slider control and a
 * text field for setting the value.
 * <p>
 * {@link ValueBinding} serves dual purposes.  It links the primitive type (
 * {@code Number}) to either an {@code int} or a {@code double} based on the
 * {@code Descriptor} or {@code Options} object passed in when the creator
 * method is called.  The other role is centralizing the synchronicity
 * management of the component set (slider, textfield, and the value).
 * <p>
 * {@link TextFieldListener} and {@link SliderListener} manage focus and
 * events; the model is only updated from the slider once the slider is no
 * longer adjusting.  {@code SelectOnFocusListener} is only used when the
 * select-text-on-focus-gained setting is enabled.
 */
class SliderEditor extends BaseEditor {

   //
   //  Class constants
   // 
   /**
    * The label font is customized to only be 80 percent of the point size of the
    * Label font.
    */
   private final static float LABEL_FONT_SIZE = (float)Math.rint(UiDefaults.getFontSize("Label.font") * 0.80) ;
   private final static byte SYNC_FROM_SLIDER = 0 ;
   private final static byte SYNC_FROM_TEXT = 1 ;
   private final static byte SYNC_FROM_MODEL = 2 ;

   //
   //  Instance variables
   // 
   /**
    * The value binding manages the type of the value as well as the
    * machine's synchronicity for the textfield, slider, and the
    * item's value.
    */
   private final ValueBinding binding ;

   /**
    * The panel is the returned component.  This panel holds the
    * slider and the textfield.
    */
   private final JPanel panel ;

   /**
    * This is the textfield for display and manually setting the value.
    * Parameters, such as column count, are set in the constructor.
    */
   private final JTextField textField ;

   /**
    * The slider component that is relative to the number type.
    */
   private final JSlider slider ;

   /**
    * This listener guards and manages changes to the textfield contents.
    * This may be a subclass of TextFieldListener depending on the
    * select-text-on-focus-gained setting.
    */
   private final TextFieldListener textFieldListener ;

   /**
    * The slider listener guards and manages changes to the
    * slider.
    */
   private final SliderListener sliderListener ;

   /**
    * This translator is used by the min and max labels of the
    * slider if localized min and max labels are applied.
    */
   private final Messages translator ;

   /**
    * The UI setting overrides passed in by the creator; may be {@code null}.
    */
   private final Map overrides ;

   /**
    * This flag tracks the null-value state of the editor.
    */
   private boolean nullValue ;

   /**
    * This reference tracks and stores the value of the complex
    * editor.
    */
   private Number value ;
       

   /**
    * Creates an instance of the editor for an {@code int} type.
    *
    * @param d the descriptor for the item field this editor is working with
    */
   public static ItemEditor create(
      Descriptor d, Map overrides, Messages translator) {
      return new SliderEditor(d, overrides, translator) ;
   }

   /**
    * Creates an instance of the editor for a set of options with a
    * {@code double} range.
    *
    * @param options the options governing this editor
    */
   public static ItemEditor create(Options options, Map overrides, 
      Messages translator) {
      return new SliderEditor(options, overrides, translator) ;
   }    

   /**
    * Constructs an editor for and item type.
    *
    * @param d the item descriptor with which this editor deals
    */
   private SliderEditor(Descriptor d, Map overrides, Messages translator) {
      super(d) ;
      this.translator = translator ;
      this.binding = new IntegerBinding(d) ;
      this.panel = new JPanel(new GridBagLayout()) ;
      this.textField = new JTextField(4) ;
      this.slider = new JSlider() ;

      //  The UIManager overrides
      this.overrides = overrides ;

      //  Textfield listener, sliderlistener
      this.textFieldListener = (!selectsTextOnFocus()) ? new TextFieldListener() : new SelectOnFocusListener() ;
      // Both listeners are gated off during layout so that configuring the document, range and
      // initial value does not raise syncs before the editor is set up.
      this.textFieldListener.setEnabled(false) ;
      this.sliderListener = new SliderListener() ;
      this.sliderListener.setEnabled(false) ;

      //  Layout the components and set interactive
      layoutComponents() ;
      // Opening the gates only after layoutComponents means user events are handled only once the
      // slider and text field hold the initial value.
      this.textFieldListener.setEnabled(true) ;
      this.sliderListener.setEnabled(true) ;
   }
   

   /**
    * Constructs an editor for a set of options.
    *
    * @param options the options supporting this editor
    */
   private SliderEditor(Options options, Map overrides, Messages translator) {
      super(options) ;
      this.translator = translator ;
      this.binding = new DoubleBinding(options) ;
      this.panel = new JPanel(new GridBagLayout()) ;
      this.textField = new JTextField(4) ;
      this.slider = new JSlider() ;

      //  The UIManager overrides
      this.overrides = overrides ;

      //  Textfield listener, sliderlistener
      this.textFieldListener = (!selectsTextOnFocus()) ? new TextFieldListener() : new SelectOnFocusListener() ;
      // As in the descriptor constructor, the listeners are silent until the initial state has
      // been loaded.
      this.textFieldListener.setEnabled(false) ;
      this.sliderListener = new SliderListener() ;
      this.sliderListener.setEnabled(false) ;

      //  Layout the components and set interactive
      layoutComponents() ;
      this.textFieldListener.setEnabled(true) ;
      this.sliderListener.setEnabled(true) ;
   }


   /**
    * Returns the current value of the editor.
    *
    * @return the editor's current value
    */
   public Object getValue() {return this.value ;}


   /**
    * Sets the value.
    *
    * @param value the new value
    */
   public void setValue(Object value) {
      //  Fire veto and report if needed.
      final Number oldValue = this.value ;
      // Setting an equal value does nothing: no veto, no sync and no change event.
      if(OptionUtils.isDifferent(oldValue, value)) {
         try {
            this.fireVetoableChange(VALUE_PROPERTY, oldValue, value) ;
         }
         catch(PropertyVetoException pve) {
            // A vetoed change pushes the previous value back into the slider and text field, so
            // the controls do not keep showing the rejected value; the model and listeners see no
            // change.
            this.binding.syncFrom(oldValue, SYNC_FROM_MODEL) ;
            return ;
         }

         //  No veto occurred, set the value
         this.value = (Number)value ;
         // The controls are synced before the change event fires, so listeners reading the
         // component see the new value.
         this.binding.syncFrom(this.value, SYNC_FROM_MODEL) ;

         //  Report result and return
         this.fireValueChanged(oldValue, value) ;
      }
   }


   /**
    * Returns {@code true} if this item has been enabled.
    *
    * @return {@code true} if this item is enabled
    */
   public boolean isEnabled() {return this.panel.isEnabled() ;}


   /**
    * Sets the enabled state.
    *
    * @param isEnabled {@code true} to set this item enabled
    */
   public void setEnabled(boolean isEnabled) {
      boolean oldValue = this.isEnabled() ;
      if(oldValue != isEnabled) {
         //  Initiate changes, then fire property change
         this.panel.setEnabled(isEnabled) ;
         this.slider.setEnabled(isEnabled) ;
         // The slider labels are plain components in the label table and do not follow the
         // slider's enabled state, so their color is switched here by hand.
         Color c = UiDefaults.getColor((isEnabled) ? "Label.foreground" : "Label.disabledForeground") ;
         Dictionary labelTable = this.slider.getLabelTable() ;
         if(labelTable != null) {
            Enumeration keys = labelTable.keys() ;
            while(keys.hasMoreElements()) {
               Object o = labelTable.get(keys.nextElement()) ;
               if(o instanceof JComponent) {
                  ((JComponent)o).setForeground(c) ;
               }
            }
         }
         this.textField.setEnabled(isEnabled) ;
         this.fireEnabledChanged(oldValue, isEnabled) ;
      }
   }


   /**
    * Returns {@code true} if this item has a null value.
    *
    * @return {@code true} if this item is has a null value
    */
   public boolean isNullValue() {return this.nullValue ;}


   /**
    * Sets the null value state.
    *
    * @param isNull {@code true} if null value; {@code false} otherwise
    */
   public void setNullValue(boolean isNull) {
      boolean oldValue = this.isNullValue() ;
      if(oldValue != isNull) {
         this.nullValue = isNull ;
         if(isNull) {
            this.textField.setBackground(UiDefaults.getNullBackground()) ;
            // A null value shows as an empty field on the null background; the stored number is
            // kept.
            this.textField.setText("") ;
         }
         else {
            // Leaving the null state restores the normal or inactive background, depending on
            // whether the editor is enabled when this is called.
            this.textField.setBackground(
               (this.isEnabled()) ? UiDefaults.getColor("TextField.background") : UiDefaults.getColor("TextField.inactiveBackground")) ;
         }
         this.fireNullValueChanged(oldValue, isNull) ;
      }
   }


   /**
    * Returns the component that visually represents this item.
    *
    * @return the component that represents this item
    */
   public JComponent getComponent() {return this.panel ;}

   
   /**
    * Determines if the slider editor should select the text content
    * when the component gains focus.  The overrides are used when
    * present; otherwise the item's setting is used.
    *
    * @return {@code true} if select text on focus gained is enabled;
    * {@code false} otherwise
    */
   private boolean selectsTextOnFocus() {
      final boolean val ;
      // When overrides are given, they alone decide this setting, even if they lack the key; the
      // item's own property is then never consulted.
      if(this.overrides != null) 
         val = Boolean.TRUE.equals(this.overrides.get("ItemEditor.selectTextOnFocusGained")) ;
      else
         val = Boolean.TRUE.equals(item.getProperty("ItemEditor.selectTextOnFocusGained")) ;
      return val ;
   }
   

   /**
    * Lays out the components.  This method controls the layout of the
    * various components and controls.
    */
   private void layoutComponents() {
      //  Layout the components
      this.textField.addFocusListener(this.textFieldListener) ;
      this.textField.addKeyListener(this.textFieldListener) ;
      this.textField.addMouseListener(this.textFieldListener) ;
      this.slider.setPaintLabels(true) ;
      this.slider.setMinorTickSpacing(1) ;
      // With minor ticks every 1 and snapping on, the slider stops only on whole positions, i.e.
      // whole ints or single scaled steps.
      this.slider.setSnapToTicks(true) ;
      this.slider.addChangeListener(this.sliderListener) ;


      //  Layout options
      GridBagConstraints c = new GridBagConstraints() ;
      c.gridx = 0 ;
      c.gridy = 0 ;
      c.fill = GridBagConstraints.HORIZONTAL ;
      c.weightx = 0.5 ;
      this.panel.add(this.slider, c) ;
     
      c = new GridBagConstraints() ;
      // The text field sits ten pixels right of the slider in the same row.
      c.insets.left = 10 ;
      c.gridy = 0 ;
      c.fill = GridBagConstraints.HORIZONTAL ;
      c.weightx = 0.5 ;
      this.panel.add(this.textField, c) ;

      //  Setup the initial state!
      this.value = (Number)item.getValue() ;
      this.binding.configure(this.value) ;
      // The null and enabled states are applied after configure so that setNullValue can blank the
      // text that configure just wrote.
      this.setNullValue(item.isValueUndefined()) ;
      this.setEnabled(item.isEnabled()) ;
      this.sizeComponents() ;
   }


   /**
    * This method sizes the components and uses alignment and size
    * adjustments.
    */
   private void sizeComponents() {
      //  Size and sync information
      Dimension d = this.textField.getPreferredSize() ;
      // Capping the text field's maximum width at 500 stops it from stretching without bound when
      // the panel grows.
      d.width = 500 ;
      this.textField.setMaximumSize(d) ;
      d = this.slider.getPreferredSize() ;
      // A preferred width of 100 gives the slider a small starting size; the grid weights share
      // any extra width evenly with the text field.
      d.width = 100 ;
      this.slider.setPreferredSize(d) ;
   }




   /**
    * Prefixes the key with the item's context and name and returns
    * its translation; without a translator the key is returned
    * unchanged.
    */
   private String localizeKey(String key) {
      final StringBuffer buf = new StringBuffer(100) ;
      final String context = (String)this.item.getProperty(OptionItem.CONTEXT) ;

      //  Initialize and check for context
      if(context == null || context.length() == 0) {
         buf.append(this.item.getName()) ;
         if(buf.length() > 0) buf.append('.') ;
      }
      else {
         buf.append(context).append('.') ;
         buf.append(this.item.getName()) ;
         // A trailing dot is added only if the name does not already end with one, e.g. context
         // "ui" and name "size" give "ui.size.".
         if(buf.charAt(buf.length() - 1) != '.') buf.append('.') ;
      }

      //  Fully qualified key
      if(this.translator != null) {
         buf.append(key) ;
         return this.translator.translate(buf.toString()) ;
      }
	  
	  // Without a translator the bare key is returned, not the prefixed one.
	  return key;
   }

   //
   ////////////////////////////////////////////////////////////////////////////
   //
   //  Private value binding abstract base class:  This class hides the type
   // of the value behind the binding methods.
   ////////////////////////////////////////////////////////////////////////////
   // 
   /**
    * The value binding classes allow subclasses to hide the type (int or
    * double) from the synchronicity state machine. In addition, this
    * state machine manages the state and synchronicity of all three
    * components simultaneously based on what value changes.
    */
   private abstract class ValueBinding {

      /**
       * Synchronizes the slider, the text field and the model
       * from the given source.
       *
       * @param value the synchronized value
       * @param syncSource where the change came from
       */
      void syncFrom(Number value, byte syncSource) {
         switch(syncSource) {
            case SYNC_FROM_SLIDER : 
               //  Sync from slider, set textfield always, only
               // every 'released' slider will update the model.
               this.updateText(value) ;
               
               //  Update the modelpiece if enabled
               if(!SliderEditor.this.slider.getValueIsAdjusting()) {
                  SliderEditor.this.setValue(value) ;
                  // Any accepted slider or text edit clears the null state, because the user has
                  // now supplied a real value.
                  SliderEditor.this.setNullValue(false) ;
               }
               break ;
            case SYNC_FROM_TEXT : 
               //  Sync from text.  Keep the text itself,
               // update model values.
               this.updateSlider(value) ;
               SliderEditor.this.setValue(value) ;
               SliderEditor.this.setNullValue(false) ;
               break ;
            case SYNC_FROM_MODEL :
            default : 
               //  Sync from model.  Set nullvalue separately
                  this.updateSlider(value) ;
                  this.updateText(value) ;
               break ;
         }
      }

      /**
       * Utility method to update the text field with the recently
       * synchronized value.
       *
       * @param value the synchronized value
       */
      void updateText(Number value) {
         // The text listener is gated off while the text is set from code, so writing the field
         // cannot be mistaken for a user edit and fed back into syncFrom.
         SliderEditor.this.textFieldListener.setEnabled(false) ;
         SliderEditor.this.textField.setText((value != null) ? value.toString() : "") ;
         SliderEditor.this.textFieldListener.setEnabled(true) ;
      }

      /**
       * Updates the slider UI. 
       *
       * @param value the current value
       */
      abstract void updateSlider(Number value) ;


      /**
       * From configuration state, does the work to setup the
       * value.
       *
       * @param value the current value
       */
      abstract void configure(Number value) ;


      /**
       * Returns the current value read from the slider UI.
       *
       * @return the new value from the slider (or {@code null})
       */
      abstract Number readSlider() ;


      /**
       * Returns the current value parsed from the textfield UI.
       *
       * @return the new value from the parsed text value
       */
      abstract Number parseText() ;
   }

   //
   ////////////////////////////////////////////////////////////////////////////
   //
   //  A couple of final subclasses to hide value type given the constructor
   // used.
   //
   ////////////////////////////////////////////////////////////////////////////
   //

   /**
    * The integer binding works with a normal integer value range.
    *
    */
   private final class IntegerBinding extends ValueBinding {
      final int minimum ;
      final int maximum ;


      /**
       * Constructs a binding for integer items.
       *
       * @param d the item descriptor
       */
      public IntegerBinding(Descriptor d) {
         super() ;
         Number n ;
         n = (Number)d.getProperty(Descriptor.MINIMUM) ;
         this.minimum = n.intValue() ;
         n = (Number)d.getProperty(Descriptor.MAXIMUM) ;
         this.maximum = n.intValue() ;
      }


      /**
       * Constructs a binding for integer items.
       *
       * @param minimum the minimum value
       * @param maximum the maximum value
       */
      public IntegerBinding(int minimum, int maximum) {
         super() ;
         this.minimum = minimum ;
         this.maximum = maximum ;
      }


      /**
       * Updates the slider UI with the specific value.  For ints, 
       * this method forfeits the precision with the slider
       * component, however the full precision gets retained 
       * when updating the textfield UI.
       *
       * @param value the current value
       */
      void updateSlider(Number value) {
         // The slider listener is gated off so that moving the slider from code does not fire
         // stateChanged and loop back through SYNC_FROM_SLIDER into setValue.
         SliderEditor.this.sliderListener.setEnabled(false) ;
         // A null value would throw here; the slider only holds ints, so the text field, not the
         // slider, shows the exact value.
         SliderEditor.this.slider.setValue(value.intValue()) ;
         SliderEditor.this.sliderListener.setEnabled(true) ;
      }


      /**
       * This routine uses the integer precision of the slider to
       * set and retrieve the model value.
       *
       * @return the integer value from the slider
       */
      Number readSlider() {
         return new Integer(SliderEditor.this.slider.getValue()) ;
      }


      /**
       * This method parses the contents of the text field.  If
       * anything goes wrong, or the value exceeds the extents of
       * the number, it updates the ui and returns a new value 
       * that uses the exact range of the model.
       *
       * @return the parsed value, or the slider value if the text is invalid
       */
      Number parseText() {
         // The current slider position is the fallback: unparsable text, such as an empty field,
         // is replaced by it and that value is returned.
         int newValue = SliderEditor.this.slider.getValue() ;
         try {
            //  Parse, check min/max and clamp if needed
            newValue = Integer.parseInt(SliderEditor.this.textField.getText()) ;
            // Out-of-range input is clamped and the field is rewritten, e.g. with minimum 0 and
            // maximum 10, typing 42 leaves "10" in the field and returns 10.
            if(newValue > this.maximum) {
               newValue = this.maximum ;
               SliderEditor.this.textField.setText(Integer.toString(newValue)) ;
            }
            if(newValue < this.minimum) {
               newValue = this.minimum ;
               SliderEditor.this.textField.setText(Integer.toString(newValue)) ;
            }

            return new Integer(newValue) ;
         }
         catch(NumberFormatException nfe) {
            //  Use the old and identify focus and trigger new value
            SliderEditor.this.textField.setText(Integer.toString(newValue)) ;
         }
         return new Integer(newValue) ;
      }


      /**
       * Configures user interface changes and methods for the
       * integer type.
       *
       * @param newValue the current value
       */
      void configure(Number newValue) {
         DigitFilter filter = new DigitFilter() ;
         if(Boolean.TRUE.equals(SliderEditor.this.item.getProperty(Descriptor.ALLOW_NEGATIVE))) filter.setAllowNegative(true) ;
         SliderEditor.this.textField.setDocument(filter) ;
   
         //  Create the labels
         JLabel minimumLabel = new JLabel(minLabel(), JLabel.RIGHT) ;
         // The end labels are drawn at 80 percent of the label font size; the maximum label reuses
         // the same derived font.
         minimumLabel.setFont(minimumLabel.getFont().deriveFont(LABEL_FONT_SIZE)) ;
         minimumLabel.setAlignmentX(1.0f) ;
         JLabel maximumLabel = new JLabel(maxLabel(), JLabel.LEFT) ;
         maximumLabel.setHorizontalAlignment(JLabel.LEFT) ;
         maximumLabel.setAlignmentX(1.0f) ;
         maximumLabel.setFont(minimumLabel.getFont()) ;
   
         //  Configure the table
         Hashtable table = new Hashtable(5) ;
         // The label table keys are slider positions; if minimum equals maximum, the maximum label
         // replaces the minimum one.
         table.put(new Integer(this.minimum), minimumLabel) ;
         table.put(new Integer(this.maximum), maximumLabel) ;
         SliderEditor.this.slider.setMinimum(this.minimum) ;
         SliderEditor.this.slider.setMaximum(this.maximum) ;
         SliderEditor.this.slider.setLabelTable(table) ;
  
         //  Set the initial value in both slider and value text
         this.updateSlider(newValue) ;
         this.updateText(newValue) ;
      }


      /**
       * Returns the minimum label if appropriate; otherwise this
       * method returns the localized value of the numerical 
       * minimum.
       *
       * @return the label for the lowest value
       */
      private String minLabel() {
         // A label key in the overrides wins over the item's own property; with neither, the plain
         // number is shown.
         if(SliderEditor.this.overrides != null &&  
            SliderEditor.this.overrides.containsKey(DefaultEditorFactory.MIN_VALUE_LABEL_KEY)) {
            String key = (String)SliderEditor.this.overrides.get(DefaultEditorFactory.MIN_VALUE_LABEL_KEY) ;
            return SliderEditor.this.localizeKey(key) ;
         }
         else if(SliderEditor.this.item.getProperty(DefaultEditorFactory.MIN_VALUE_LABEL_KEY) instanceof String)  {
            //  Use the option
            String key = (String)SliderEditor.this.item.getProperty(DefaultEditorFactory.MIN_VALUE_LABEL_KEY) ;
            return SliderEditor.this.localizeKey(key) ;
         }
         else {
            return Integer.toString(this.minimum) ;
         }
      }


      /**
       * Returns the maximum label if appropriate; otherwise this
       * method returns the localized value of the numerical 
       * maximum.
       *
       * @return the label for the highest value
       */
      private String maxLabel() {
         if(SliderEditor.this.overrides != null &&  
            SliderEditor.this.overrides.containsKey(DefaultEditorFactory.MAX_VALUE_LABEL_KEY)) {
            String key = (String)SliderEditor.this.overrides.get(DefaultEditorFactory.MAX_VALUE_LABEL_KEY) ;
            return SliderEditor.this.localizeKey(key) ;
         }
         else if(SliderEditor.this.item.getProperty(DefaultEditorFactory.MAX_VALUE_LABEL_KEY) instanceof String) {
            //  Use the option
            String key = (String)SliderEditor.this.item.getProperty(DefaultEditorFactory.MAX_VALUE_LABEL_KEY) ;
            return SliderEditor.this.localizeKey(key) ;
         }
         else {
            return Integer.toString(this.maximum) ;
         }
      }
   }



   /**
    * The double binding works with a value range that has a 
    * specified number of decimals.  A good example is
    * a range from 0.00 to 1.00 with two decimal places.
    *
    */
   private final class DoubleBinding extends ValueBinding {
      final double minimum ;
      final double maximum ;
      final long scale ;
      final int digits ;

      /**
       * Constructs a binding for double options.
       *
       * @param options the options with range and decimal places
       */
      public DoubleBinding(Options options) {
         super() ;
         Number n ;
         n = (Number)options.getProperty(Options.MINIMUM) ;
         this.minimum = n.doubleValue() ;
         n = (Number)options.getProperty(Options.MAXIMUM) ;
         this.maximum = n.doubleValue() ;
         n = (Number)options.getProperty(Options.DECIMAL_PLACES) ;
         this.digits = n.intValue() ;
         // The scale is 10 raised to the number of decimal places, e.g. 3 places give 1000; zero
         // or negative places give 1, and very many places overflow the long.
         long scale = 1l ;
         for(int i=0; i<this.digits; i++) scale *= 10l ;
         this.scale = scale ;
      }


      /**
       * Constructs a double binding using a given range and 
       * scaling factor.
       *
       * @param minimum the minimum value
       * @param maximum the maximum value
       * @param scale the factor between the value and the slider position
       */
      public DoubleBinding(double minimum, double maximum, long scale) {
         super() ;
         this.minimum = minimum ;
         this.maximum = maximum ;
         this.scale = scale ;
         // This constructor takes the scale directly, so digits is set to a fixed 1 and does not
         // follow from the scale.
         this.digits = 1 ;
      }


      /**
       * This routine maps to an integer type and will not be
       * exact.  The text field will retain the exact value,
       * but the slider may round depending on the extents
       * used.
       *
       * @param value the current value
       */
      void updateSlider(Number value) {
         SliderEditor.this.sliderListener.setEnabled(false) ;
         // The slider works in scaled ints, e.g. with two decimal places the scale is 100 and 0.37
         // becomes position 37; any further digits are rounded away on the slider only.
         SliderEditor.this.slider.setValue((int)Math.rint(value.doubleValue() * this.scale)) ;
         SliderEditor.this.sliderListener.setEnabled(true) ;
      }


      /**
       * This routine takes a double value and scales the value
       * between the range.
       *
       * @return the double value from the slider
       */
      Number readSlider() {
         return new Double(this.sliderValue()) ;
      }


      Number parseText() {
         // The fallback is the slider position converted back to a clamped double, used when the
         // text does not parse.
         double newValue = this.sliderValue() ;
         try {
            //  Parse, check min/max and clamp if needed
            newValue = Double.parseDouble(SliderEditor.this.textField.getText()) ;
            if(newValue > this.maximum) {
               newValue = this.maximum ;
               SliderEditor.this.textField.setText(Double.toString(newValue)) ;
            }
            if(newValue < this.minimum) {
               newValue = this.minimum ;
               SliderEditor.this.textField.setText(Double.toString(newValue)) ;
            }

            return new Double(newValue) ;
         }
         catch(NumberFormatException nfe) {
            //  Use the old and identify focus and trigger new value
            SliderEditor.this.textField.setText(Double.toString(newValue)) ;
         }
         return new Double(newValue) ;
      }


      /**
       * Configures user interface changes and loads the proper
       * document and filters.
       *
       * @param newValue the current value
       */
      void configure(Number newValue) {
         //  Configure the textfield with an appropriate filter
         DecimalFilter filter = new DecimalFilter() ;
         filter.setDecimalSeparator('.') ;
         if(Boolean.TRUE.equals(SliderEditor.this.item.getProperty(Options.ALLOW_NEGATIVE))) {
            //  Add negative
            filter.setAllowNegative(true) ;
         }
         SliderEditor.this.textField.setDocument(filter) ;

         //  Create the labels
         JLabel minimumLabel = new JLabel(minLabel(), JLabel.RIGHT) ;
         minimumLabel.setFont(minimumLabel.getFont().deriveFont(LABEL_FONT_SIZE)) ;
         minimumLabel.setAlignmentX(1.0f) ;
         JLabel maximumLabel = new JLabel(maxLabel(), JLabel.LEFT) ;
         maximumLabel.setHorizontalAlignment(JLabel.LEFT) ;
         maximumLabel.setAlignmentX(1.0f) ;
         maximumLabel.setFont(minimumLabel.getFont()) ;
         // The slider range is the value range times the scale, e.g. 0.0 to 1.0 with two decimals
         // gives 0 to 100; the label keys must use these scaled positions to line up with the
         // ends.
         int minimum = (int)Math.rint(this.minimum * this.scale) ;
         int maximum = (int)Math.rint(this.maximum * this.scale) ;

         //  Configure the table
         Hashtable table = new Hashtable(5) ;
         table.put(new Integer(minimum), minimumLabel) ;
         table.put(new Integer(maximum), maximumLabel) ;
         SliderEditor.this.slider.setMinimum(minimum) ;
         SliderEditor.this.slider.setMaximum(maximum) ;
         SliderEditor.this.slider.setLabelTable(table) ;
  
         //  Set the initial value in both slider and value text
         this.updateSlider(newValue) ;
         this.updateText(newValue) ;
      }


      /**
       * Returns the current double value from the slider
       * based on the scaling factor.
       *
       * @return the current slider's value
       */
      private double sliderValue() {
         // Dividing by the scale undoes the mapping in updateSlider; rounding at the range ends
         // can give a position just outside the double range, so the result is clamped.
         double newValue = (double)SliderEditor.this.slider.getValue() / this.scale ;
         if(newValue < this.minimum) 
            newValue = this.minimum ;
         else if(newValue > this.maximum) 
            newValue = this.maximum ;
         return newValue ;
      }


      /**
       * Returns the minimum label if appropriate; otherwise this
       * method returns the localized value of the numerical 
       * minimum.
       *
       * @return the label for the lowest value
       */
      private String minLabel() {
         if(SliderEditor.this.overrides != null &&  
            SliderEditor.this.overrides.containsKey(DefaultEditorFactory.MIN_VALUE_LABEL_KEY)) {
            String key = (String)SliderEditor.this.overrides.get(DefaultEditorFactory.MIN_VALUE_LABEL_KEY) ;
            return SliderEditor.this.localizeKey(key) ;
         }
         else if(SliderEditor.this.item.getProperty(DefaultEditorFactory.MIN_VALUE_LABEL_KEY) instanceof String)  {
            //  Use the option
            String key = (String)SliderEditor.this.item.getProperty(DefaultEditorFactory.MIN_VALUE_LABEL_KEY) ;
            return SliderEditor.this.localizeKey(key) ;
         }
         else {
            return Double.toString(this.minimum) ;
         }
      }


      /**
       * Returns the maximum label if appropriate; otherwise this
       * method returns the localized value of the numerical 
       * maximum.
       *
       * @return the label for the highest value
       */
      private String maxLabel() {
         if(SliderEditor.this.overrides != null &&  
            SliderEditor.this.overrides.containsKey(DefaultEditorFactory.MAX_VALUE_LABEL_KEY)) {
            String key = (String)SliderEditor.this.overrides.get(DefaultEditorFactory.MAX_VALUE_LABEL_KEY) ;
            return SliderEditor.this.localizeKey(key) ;
         }
         else if(SliderEditor.this.item.getProperty(DefaultEditorFactory.MAX_VALUE_LABEL_KEY) instanceof String) {
            //  Use the option
            String key = (String)SliderEditor.this.item.getProperty(DefaultEditorFactory.MAX_VALUE_LABEL_KEY) ;
            return SliderEditor.this.localizeKey(key) ;
         }
         else {
            return Double.toString(this.maximum) ;
         }
      }
   }

   //
   ////////////////////////////////////////////////////////////////////////////
   //
   //  Listener objects
   //
   ////////////////////////////////////////////////////////////////////////////
   //

   /**
    * This listener handles focus and key events of the text field
    * component.  It can be turned off while the text is set
    * programmatically.
    */
   private class TextFieldListener extends Gate implements FocusListener, KeyListener, MouseListener {

      /**
       * Invoked when a component loses the keyboard focus.
       *
       * @param e the focus event 
       */
      public void focusLost(FocusEvent e) {
         // A temporary focus loss, such as switching windows, does not commit the text; a
         // null-valued editor with an empty field is not committed on focus loss, so it stays null.
         if(this.isEnabled() && (!SliderEditor.this.isNullValue() || SliderEditor.this.textField.getText().length() > 0) && !e.isTemporary()) {
            SliderEditor.this.binding.syncFrom(SliderEditor.this.binding.parseText(), SYNC_FROM_TEXT) ;
            // Moving the caret to the start keeps the leading digits visible when the value is
            // wider than the field.
            SliderEditor.this.textField.setCaretPosition(0) ;
         }
      }


      /**
       * Invoked when a component gains the keyboard focus.
       *
       * @param e the focus event 
       */
      public void focusGained(FocusEvent e) {}


      /**
       * Invoked when a key has been pressed.
       *
       * @param e the key event 
       */
      public void keyPressed(KeyEvent e) {
         // Only a plain Enter commits the text; Enter with any modifier is left to other handlers.
         if(this.isEnabled() && KeyEvent.VK_ENTER == e.getKeyCode() && 0 == e.getModifiers()) {
            SliderEditor.this.binding.syncFrom(SliderEditor.this.binding.parseText(), SYNC_FROM_TEXT) ;
         }
      }


      /**
       * Invoked when a key has been released.
       *
       * @param e the key event 
       */
      public void keyReleased(KeyEvent e) {}


      /**
       * Invoked when a key has been typed.
       *
       * @param e the key event 
       */
      public void keyTyped(KeyEvent e) {}


      //
      //  Mouse Listener methods
      // 
      /**
       * Invoked when the mouse has been clicked on a component.
       * @param e the mouse event 
       */
      public void mouseClicked(MouseEvent e) {}


      /**
       * Invoked when the mouse enters a component.
       * @param e the mouse event 
       */
      public void mouseEntered(MouseEvent e) {}


      /**
       * Invoked when the mouse exits a component.
       * @param e the mouse event 
       */
      public void mouseExited(MouseEvent e) {}


      /**
       * Invoked when a mouse button has been pressed on a component.
       * @param e the mouse event 
       */
      public void mousePressed(MouseEvent e) {}


      /**
       * Invoked when a mouse button has been released on a component.
       * @param e the mouse event 
       */
      public void mouseReleased(MouseEvent e) {}
   }



   /**
    * The select on focus listener selects the whole text of the
    * field when it gains focus, unless the focus came from a
    * mouse press.
    */
   private class SelectOnFocusListener extends TextFieldListener {
      private boolean mouseDown = false ;

      /**
       * Invoked when a component gains the keyboard focus.
       *
       * @param e the focus event 
       */
      public void focusGained(FocusEvent e) {
         // A focus gained by a mouse press keeps the caret where the user clicked instead of
         // selecting everything; the flag is then reset for the next focus.
         if(!this.mouseDown) SliderEditor.this.textField.selectAll() ;
         this.mouseDown = false ;
      }
      
      
      /**
       * Invoked when a mouse button has been pressed on a component.
       * @param e the mouse event 
       */
      public void mousePressed(MouseEvent e) {this.mouseDown = true ;}
   }


   /**
    * This listener controls the model's value and the textfield
    * content during slider value changes.
    */
   private final class SliderListener extends Gate implements ChangeListener {
      public void stateChanged(ChangeEvent e) {
         // The gate is closed while the slider is moved from code, so only user moves are synced.
         if(this.isEnabled()) {
            SliderEditor.this.binding.syncFrom(SliderEditor.this.binding.readSlider(), SYNC_FROM_SLIDER) ;
         }
      }

   }

   /**
    * Simple nested class to track event gates, but does not imply
    * any kind of thread safety.
    */
   private static class Gate {
      /**
       * A gate starts open; the editor closes both gates during construction and reopens them
       * after layout.
       */
      private boolean enabled = true ;
      public Gate() {}
      public boolean isEnabled() {return this.enabled ;}
      public void setEnabled(boolean isEnabled) {
         this.enabled = isEnabled ;
      }
   }
}
