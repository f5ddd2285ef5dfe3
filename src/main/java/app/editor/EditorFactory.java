package app.editor;

/**
 * Makes the editor of one option.
 */
public interface EditorFactory {
  /**
   * Returns the editor that shows and edits item.
   */
  ItemEditor createNodeEditor(OptionItem item);
}
