package app.editor;

/**
 * Starting states of the image option buttons.
 */
final class Settings {
  private static boolean defaultSelected = false;
  private static boolean defaultEnabled = true;

  private Settings() {
  }

  static boolean isDefaultSelected() {
    return defaultSelected;
  }

  static boolean isDefaultEnabled() {
    return defaultEnabled;
  }
}
