package app.editor;

import javax.swing.UIManager;

/**
 * Starting states of the image option buttons, from the look and feel: not selected unless
 * "ImageOptionItem.defaultSelected" is TRUE, enabled unless "ImageOptionItem.defaultEnabled" is
 * FALSE.
 */
final class Settings {
  private Settings() {
  }

  static boolean isDefaultSelected() {
    return Boolean.TRUE.equals(UIManager.get("ImageOptionItem.defaultSelected"));
  }

  static boolean isDefaultEnabled() {
    // Any value but Boolean.FALSE, including none, leaves buttons enabled. Only TRUE selects them.
    return !Boolean.FALSE.equals(UIManager.get("ImageOptionItem.defaultEnabled"));
  }
}
