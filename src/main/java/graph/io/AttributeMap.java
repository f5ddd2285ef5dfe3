package graph.io;

import java.util.HashMap;
import java.util.Map;

import app.editor.OptionTarget;

/**
 * A simple map of objects, and a common label.
 *
 */
public class AttributeMap {
    private String label = "";
    /**
     * Keys may be any object; values are only OptionTarget, so get casts without a check.
     */
    private final Map entries = new HashMap();


    /**
     * Returns a common label.
     *
     * @see #setLabel(String)
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets a common label.
     * The default is an empty String.
     *
     * @see #getLabel()
     */
    public void setLabel(String label) {
        this.label = label;
    }


    /**
     * Returns a value associated with the specified key or <code>null</code>.
     *
     * @return the stored object or <code>null</code>
     */
    public OptionTarget get(Object key) {
        return (OptionTarget) entries.get(key);
    }

    /**
     * Stores a new key-value pair.
     */
    public void put(Object key, OptionTarget value) {
        entries.put(key, value);
    }


    /**
     * Removes an entry from the map.
     */
    public void remove(Object key) {
        entries.remove(key);
    }

    /**
     * Removes all entries from the map and resets
     * the common label to an empty String.
     */
    public void clear() {
        label = "";
        entries.clear();
    }
}
