package app.editor;

/**
 * String option name value pair.
 */
public class StringOptionItem extends ObjectValue {
  
  // property change
  public final static String CONVERTER_PROPERTY = "converter";
  
  // reserved option item property keys
  public final static String CONVERTER_KEY = 
    "StringBasedOptionItem.converter";
  
  // value converter
  app.convert.Converter converter;
  
  /**
   * Creates a string option item.
   */
  public StringOptionItem(String name, Object defValue) {
    super(name, defValue);
    setClassType(String.class);
    
    // init converter
    this.converter = null;
    }
  
  /**
   * Default type label.
   */
  @Override
  public String getLabel() {
    return("String");
    }

  /**
   * Sets the item's value converted to a string.
   */
  @Override
  public void setValue(Object object) {
    // Every value goes through convertValue, so value holds the formatted string of whatever was
    // passed.
    super.setValue((Object)convertValue(object));
    }
  
  /**
   * Returns the current string value.
   */
  public String getStringValue() {
    return((String)value);
    }

  /**
   * Sets the item's current value.
   */
  public void setStringValue(String s) {
    setValue((Object)s);
    }

  /**
   * Returns the value converter for this item.
   */
  public app.convert.Converter getConverter() {
    return(converter);
    }
  
  /**
   * Sets the value converter for this item.
   */
  public void setConverter(app.convert.Converter converter) {
    app.convert.Converter old = this.converter;
    // Fires only on a real change. The value already stored is not converted again.
    if (OptionUtils.isDifferent(old, converter)) {
      this.converter = converter;
      firePropertyChange(CONVERTER_PROPERTY, old, this.converter);
      }
    }
  
  /**
   * Converts the specified object to its string value.
   */
  private String convertValue(Object object) {
    app.convert.Converter tc = converter;
    // With no converter of its own, the default converter is used. A null object is formatted as
    // type Object.
    if (tc == null) tc = app.convert.Converters.getDefault();
    return(tc.format(object, (object != null) ? object.getClass() : Object.class));
    }
  
  }  // end StringOptionItem
