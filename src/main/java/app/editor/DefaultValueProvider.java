package app.editor;

/**
 * Items that can report the value they fall back to.
 */
public interface DefaultValueProvider {
    /**
     * Returns the default value of the item.
     */
    public Object getDefaultValue();

}
