package app.editor;

/**
 * A whole number picked within its bounds step by step (edited with a spinner).
 */
public class RangeValue extends Descriptor {
  public RangeValue(String name, Integer value) {
    // RangeEditor reads the bounds from the Descriptor MINIMUM_KEY and MAXIMUM_KEY properties.
    super(name, value);
  }

  public String getLabel() {
    return "Range";
  }
}
