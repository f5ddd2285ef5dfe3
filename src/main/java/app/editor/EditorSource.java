package app.editor;

/**
 * Makes the editor of a group of option sections and sets it on the group.
 */
public interface EditorSource {
  /**
   * The editor returned is the one set on group.
   */
  EditableItem createEditor(EditorGroup group);
}
