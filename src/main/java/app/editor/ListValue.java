package app.editor;

import java.util.List;

/**
 * An option holding a list of texts.
 */
public class ListValue extends ObjectValue {
  public ListValue(String name, List value) {
    super(name, value);
    // Declares List as the value type. Sets go through SetValue.
    setClassType(List.class);
  }

  public String getLabel() {
    return "List";
  }
}
