package app.editor;

/**
 * A text option that may span several lines; its row count is a property.
 */
public class MultilineOption extends StringOptionItem {
  /**
   * Read as an Integer by TextAreaEditor. A missing value or another type gives 3 rows.
   */
  public static final String ROWS_KEY = "MultilineOption.rows";

  public MultilineOption(String name, String value) {
    super(name, value);
  }

  public String getLabel() {
    return "Text";
  }
}
