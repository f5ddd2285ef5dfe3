package app.editor;

import java.util.Set;

/**
 * An option holding a set of texts.
 */
public class SetValue extends ObjectValue {
  public SetValue(String name, Set value) {
    super(name, value);
    // Declares Set as the value type. ListEditor builds a LinkedHashSet for it.
    setClassType(Set.class);
  }

  public String getLabel() {
    return "Set";
  }
}
