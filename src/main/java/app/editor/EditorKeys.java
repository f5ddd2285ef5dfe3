package app.editor;

/**
 * Option property keys the text editors read.
 */
final class EditorKeys {
  /** A {@link app.convert.Converter} for the option's text. */
  static final String CONVERTER_KEY = StringOptionItem.CONVERTER_KEY;
  /** Width hint of a text editor, in columns. */
  static final String WIDTH_KEY = "ItemEditor.width";
  /** Length hint of a text field, in columns. */
  static final String LENGTH_KEY = "ItemEditor.length";

  /**
   * Holds constants only and is never instantiated.
   */
  private EditorKeys() {
  }
}
