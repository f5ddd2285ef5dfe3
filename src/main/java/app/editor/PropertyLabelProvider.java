/*
 * Resolves labels from a Properties table; a missing key resolves to itself, so ButtonFactory
 * applies its built-in text.
 */
package app.editor;

import java.util.Properties;

public class PropertyLabelProvider extends ButtonFactory {
    private Properties properties;

    public PropertyLabelProvider(Properties properties) {
        this.properties = properties;
    }

    public String resolve(String key) {
        String label = properties.getProperty(key);
        return (label != null ? label : key);
    }
}
