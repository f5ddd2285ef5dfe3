package app.editor;

/**
 * Extra read-only state an option exposes to editors beyond EditableItem.
 */
interface OptionModel extends EditableItem {
  /**
  * Gets the required state of this OptionItem.
  */
  boolean isRequired();

  boolean isHidden();

  boolean isChanged();

  String getKind();

  Object getAttribute(String name);
}
