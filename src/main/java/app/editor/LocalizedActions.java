package app.editor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;

import graph.base.ItemIterator;
import graph.base.ItemList;

/**
 * A set of actions with buttons and localized text, cached per locale.
 */
class LocalizedActions implements Messages {
    /**
     * Copied into each bundle set when it is created; changing it later does not touch sets
     * already cached.
     */
    private boolean strict = true;
    private HashMap localeCache;
    private ItemList bundleNames;

    /**
     * Create a LocalizedActions.
     */
    LocalizedActions() {
        localeCache = new HashMap();
        bundleNames = new ItemList();
    }

    /**
     * @return The resource lookup mode.
     */
    boolean getStrict() {
        return strict;
    }

    /**
     * Sets the resource lookup mode given to newly created bundle sets.
     */
    void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * Add a resource bundle to search when looking for resources.
     */
    public void addBundle(String name) {
        bundleNames.add(name);

        // Sets already cached for other locales get the new bundle too; a locale without that
        // bundle is skipped silently.
        for (Iterator it = localeCache.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            try {
                ResourceBundle b = ResourceBundle.getBundle(name, (Locale) e.getKey());
                ((BundleActionSet) e.getValue()).addBundle(b);
            } catch (MissingResourceException ignore) {
            }
        }
    }

    /**
     * @see Messages interface
     */
    public JButton getButton(String key) {
        return localeActions().getButton(key);
    }

    /**
     * @see Messages interface
     */
    public String getString(String key) {
        return localeActions().getString(key);
    }

    /**
     * @see Messages interface
     */
    public Action getAction(String key) {
        return localeActions().getAction(key);
    }

    private Messages localeActions() {
        // Keyed by the default locale at call time, so changing the default locale switches to
        // another cached set.
        Locale locale = Locale.getDefault();
        Messages actions = (Messages) localeCache.get(locale);

        if (actions == null) {
            BundleActionSet newGroup = new BundleActionSet();
            newGroup.setStrict(strict);

            // Bundles are added in registration order; names with no bundle for this locale are
            // skipped.
            for (ItemIterator it = bundleNames.iterator(); it.hasNext(); it.advance()) {
                try {
                    ResourceBundle b = ResourceBundle.getBundle((String) it.current(), locale);
                    newGroup.addBundle(b);
                } catch (MissingResourceException e) {
                }
            }

            localeCache.put(locale, newGroup);
            actions = newGroup;
        }

        return actions;
    }
}
