package app.editor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import javax.imageio.ImageIO;

/**
 * ImageCollection is a ImageLoader.ImageTarget implementation
 * that manages AWT images as IconPair.
 */
class ImageCollection implements ImageLoader.ImageTarget { 
  
  // constructor
  private Collection images;  // icon collection
  
  /**
   * Creates an image collection that based on specified
   * <tt>Collection</tt>.
   */
  public ImageCollection(Collection images) {
    this.images = images;
    }

  /**
   * Returns the collection of icon pairs.
   */
  public Collection getImages() { return images; }
  
  /**
   * Adds the specified image to the icon collection.
   */
  public void addImage(Image image) {
    addEntry(new IconPair(image, null));
    }
  
  /**
   * Fetches the image from URL and adds it to managed icon collection.
   */
  public void addImageFromUrl(URL url) {
    BufferedImage image = null;
    
    try {
      // ImageIO.read returns null when no reader fits, so an entry may hold a URL and a null image
      // even without an exception.
      image = ImageIO.read(url);
      addEntry(new IconPair(image, url));
      }
    
    // unreadable image, keep the URL only
    catch (IOException ex) {
      addEntry(new IconPair(null, url));
      }
    }
  
  /**
   * Adds the specified icon pair to the icon list.
   */
  public void addEntry(IconPair iconPair) {
    // Entries equal to one already held are skipped, so the collection keeps no duplicates.
    if (!images.contains(iconPair)) 
      images.add(iconPair);
    }

  }  // end ImageCollection
