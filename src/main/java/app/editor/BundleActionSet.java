package app.editor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * Messages from resource bundles, searched in the order they were added. A missing text gives
 * null in strict mode, else the key itself; buttons fall back to English for the known action
 * keys. Actions are the bundle objects that are actions.
 */
class BundleActionSet extends ButtonFactory {
  private final List bundles = new ArrayList();
  private boolean strict;

  BundleActionSet() {
  }

  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  /**
   * Bundles are searched in the order they were added; the first one that holds the key wins.
   */
  public void addBundle(ResourceBundle bundle) {
    bundles.add(bundle);
  }

  private Object lookup(String key) {
    for (Iterator i = bundles.iterator(); i.hasNext();) {
      try {
        // A bundle without the key throws, and the search goes on with the next one.
        return ((ResourceBundle) i.next()).getObject(key);
      } catch (MissingResourceException e) {
        // try the next bundle
      }
    }
    return null;
  }

  public String resolve(String key) {
    Object o = lookup(key);
    // A non-string object under the key counts as missing, so the key itself comes back.
    return o instanceof String ? (String) o : key;
  }

  public String getString(String key) {
    Object o = lookup(key);
    if (o instanceof String) {
      return (String) o;
    }
    // In strict mode a missing text is null; otherwise the key stands in for it.
    return strict ? null : key;
  }

  public Action getAction(String key) {
    Object o = lookup(key);
    return o instanceof Action ? (Action) o : null;
  }
}
