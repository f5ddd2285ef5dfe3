package app.editor;

import java.util.ListResourceBundle;

/** Bundle for the localization test. */
public class TestLabels extends ListResourceBundle {
  /**
   * Only two keys are given; OK_ACTION is left out so the fallback can be tested.
   */
  protected Object[][] getContents() {
    return new Object[][] {{"greet", "Hello"}, {"APPLY_ACTION", "Take"}};
  }
}
