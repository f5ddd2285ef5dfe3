package app.editor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;

/**
 * The fallback messages: English texts for the editors' own keys, the look and feel's texts for
 * the other keys it knows, else the key itself. While frozen, the look and feel is not asked, so
 * texts being copied into it are not read back.
 */
class ColorPreviewModel extends ButtonFactory {
  /**
   * One table shared by every instance and filled once when the class loads.
   */
  private static final Map TEXTS = new HashMap();

  static {
    TEXTS.put("COLOR_OPTION_ITEM.MORE_COLORS", "More ...");
    TEXTS.put("COLOR_OPTION_ITEM.NO_COLOR", "No Color");
    TEXTS.put("IMAGE_OPTION_ITEM.NO_IMAGE", "No Image");
    TEXTS.put("OK_ACTION.NAME", "Ok");
    TEXTS.put("CANCEL_ACTION.NAME", "Cancel");
  }

  private boolean frozen;

  ColorPreviewModel() {
  }

  public boolean isFrozen() {
    return frozen;
  }

  public void setFrozen(boolean frozen) {
    this.frozen = frozen;
  }

  public String resolve(String key) {
    String text = (String) TEXTS.get(key);
    // The editors' own texts win over the look and feel's; a frozen model never asks UIManager.
    if (text == null && !frozen) {
      text = UIManager.getString(key);
    }
    // An unknown key comes back unchanged, so resolve never returns null.
    return text != null ? text : key;
  }
}
