package app.editor;

import java.awt.Image;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An image option: its value is an {@link IconPair}, an image or a URL, chosen from the images
 * it offers ({@link #getOptions()}) or, when "ImageOptionItem.allowBrowse" is TRUE (the default),
 * from a file.
 */
public class ImageLoader extends ObjectValue {
  public static final String ALLOW_BROWSE_KEY = "ImageOptionItem.allowBrowse";

  /**
   * Starts empty; images are added through getOptions.
   */
  private final ImageTarget options = new ImageCollection(new ArrayList());

  public ImageLoader(String name, Object value) {
    super(name, value);
    // Browsing is on by default, and the menu offers it only while this property is Boolean.TRUE.
    putProperty(ALLOW_BROWSE_KEY, Boolean.TRUE);
  }

  public String getLabel() {
    return "Image";
  }

  /** The images to choose from. */
  public ImageTarget getOptions() {
    // Returns the same collection on every call, so images added through it stay with the option.
    return options;
  }

  /** A collection of images that images can be added to. */
  public interface ImageTarget {
    void addImage(Image image);

    void addImageFromUrl(URL url);

    void addEntry(IconPair iconPair);

    Collection getImages();
  }
}
