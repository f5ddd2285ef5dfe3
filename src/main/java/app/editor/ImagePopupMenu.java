/*
 * Builds the popup menu of an image option once, in the constructor, and reports choices to
 * ImagePickListener callbacks. It adds a no-image entry that picks null and one entry per offered
 * IconPair, labelled by its URL. When browsing is allowed it also adds a browse entry, which adds
 * the chosen file's URL to the option's images and then picks the matching pair.
 */
package app.editor;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import graph.util.Logger2;

/**
 * The menu of an image option button: "no image", one entry per offered image and, when the
 * option allows it, "..." to browse for an image file. A picked entry is reported to the
 * listeners; a cancelled browse resets their selection.
 */
class ImagePopupMenu {
  private final ImageLoader loader;
  private final JToggleButton button;
  private final JPopupMenu menu = new JPopupMenu();
  /**
   * firePick walks a copy of this list, so a listener added during a pick is not told of that pick
   * and does not disturb the loop.
   */
  private final List listeners = new ArrayList();

  ImagePopupMenu(ImageLoader loader, JToggleButton button, Rectangle bounds, Messages messages) {
    this.loader = loader;
    this.button = button;
    String noImage = messages != null ? messages.getString("IMAGE_OPTION_ITEM.NO_IMAGE") : null;
    // If there are no messages or no text for the key, the label falls back to English.
    add(new JMenuItem(noImage != null ? noImage : "No Image"), null);
    for (Iterator i = loader.getOptions().getImages().iterator(); i.hasNext();) {
      IconPair pair = (IconPair) i.next();
      JMenuItem item = new JMenuItem(pair.getUrl() != null ? pair.getUrl().toString() : "");
      Image icon = pair.getIcon();
      if (icon != null) {
        // Icons are scaled to the bounds height less 8, and -1 keeps the aspect ratio, so bounds
        // 24 pixels high give 16-pixel icons.
        item.setIcon(new ImageIcon(icon.getScaledInstance(-1, bounds.height - 8,
            Image.SCALE_FAST)));
      }
      add(item, pair);
    }
    if (Boolean.TRUE.equals(loader.getProperty(ImageLoader.ALLOW_BROWSE_KEY))) {
      JMenuItem browse = new JMenuItem("...");
      browse.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // This entry skips add, so it fires no pick itself; browse decides what, if anything, is
          // picked.
          browse(menu);
        }
      });
      menu.add(browse);
    }
    menu.setMinimumSize(new Dimension(bounds.width, 0));
  }

  private void add(JMenuItem item, final Object value) {
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        firePick(value);
      }
    });
    menu.add(item);
  }

  public void addListener(ImagePickListener listener) {
    listeners.add(listener);
  }

  public JPopupMenu getMenu() {
    return menu;
  }

  /** Lets the user choose an image file, adds it to the option's images and picks it. */
  public void browse(JPopupMenu popup) {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileFilter(new ImageFileFilter());
    // Cancel or an error picks nothing, and each listener resets its selection instead.
    if (chooser.showOpenDialog(button) != JFileChooser.APPROVE_OPTION) {
      for (Iterator i = listeners.iterator(); i.hasNext();) {
        ((ImagePickListener) i.next()).resetSelection();
      }
      return;
    }
    File file = chooser.getSelectedFile();
    try {
      URL url = file.toURI().toURL();
      loader.getOptions().addImageFromUrl(url);
      // The pair is found again by URL among the option's images, so a pick happens only if the
      // added image shows up there with an equal URL.
      for (Iterator i = loader.getOptions().getImages().iterator(); i.hasNext();) {
        IconPair pair = (IconPair) i.next();
        if (url.equals(pair.getUrl())) {
          firePick(pair);
          return;
        }
      }
    } catch (MalformedURLException e) {
      Logger2.log((Object) ("image problem: " + e));
    }
  }

  private void firePick(Object value) {
    for (Iterator i = new ArrayList(listeners).iterator(); i.hasNext();) {
      ((ImagePickListener) i.next()).pick(menu, value);
    }
  }

  /** Told of the picked entry, or that the choice was cancelled. */
  interface ImagePickListener {
    void pick(JPopupMenu menu, Object item);

    void resetSelection();
  }
}
