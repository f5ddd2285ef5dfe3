package app.editor;

import java.awt.Color;

/**
 * A color option. Properties choose what its color popup offers: "no color", the swatches, the
 * recent colors and "more colors"; each is offered unless its property is FALSE.
 */
public class ColorOption extends ObjectValue {
  public static final String SHOW_NO_COLOR_KEY = "ColorOptionItem.showNoColor";
  public static final String SHOW_SWATCHES_KEY = "ColorOptionItem.showSwatches";
  public static final String SHOW_RECENT_KEY = "ColorOptionItem.showRecentColors";
  public static final String SHOW_MORE_KEY = "ColorOptionItem.showMoreColors";

  public ColorOption(String name, Color value) {
    super(name, value);
    setClassType(Color.class);
  }

  public String getLabel() {
    return "Color";
  }

  private boolean shows(String key) {
    // A missing property or any value other than Boolean.FALSE means the entry is offered.
    return !Boolean.FALSE.equals(getProperty(key));
  }

  public boolean showNoColor() {
    return shows(SHOW_NO_COLOR_KEY);
  }

  public boolean showSwatches() {
    return shows(SHOW_SWATCHES_KEY);
  }

  /**
   * The shows... methods are aliases of the show... ones and read the same keys.
   */
  public boolean showsSwatches() {
    return showSwatches();
  }

  public boolean showRecentSwatches() {
    return shows(SHOW_RECENT_KEY);
  }

  public boolean showsRecentColors() {
    return showRecentSwatches();
  }

  public boolean showMoreColors() {
    return shows(SHOW_MORE_KEY);
  }

  public boolean showsMoreColors() {
    return showMoreColors();
  }
}
