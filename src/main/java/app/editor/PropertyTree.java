package app.editor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * PropertyTree exposes a tree structure as stored in a Properties collection. As required by
 * {@link ValueMapStore} the dot-separated keys in the Properties collection are tokenized and the
 * tree representing those keys is built.
 */
public class PropertyTree implements ValueMapStore {
	Properties properties;

	public PropertyTree(Properties properties) {
		this.properties = properties;
	}

	@Override
	public Map getValues(String categoryName) {
		Map tree = new HashMap();
		for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			// A plain prefix test: category "a" also matches "ab.c", whose remainder "b.c" becomes
			// a nested entry b holding c.
			if (key.startsWith(categoryName)) {
				// The leading dot after the prefix is dropped as an empty token; e.g.
				// "ui.color.fg" under "ui" gives {color={fg=value}}.
				StringTokenizer st = new StringTokenizer(key.substring(categoryName.length()), ".", false);
				Map base = tree;
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					boolean last = !st.hasMoreTokens();
					if (last) {
						if (!(base.get(token) instanceof Map)) {
							base.put(token, entry.getValue());
						}
					} else {
						// If a key is both a leaf and a prefix, as in "a.b" next to "a.b.c", the
						// nested map is kept and the leaf value is dropped.
						Object existing = base.get(token);
						Map next = existing instanceof Map ? (Map) existing : null;
						if (next == null) {
							next = new HashMap();
							base.put(token, next);
						}
						base = next;
					}
				}
			}
		}
		return tree;
	}

	@Override
	public void putValues(String categoryName, Map values) {
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Map) {
				// Nested maps are flattened back to dotted keys, mirroring getValues.
				putValues(categoryName + "." + key, (Map) value);
			} else if (value instanceof String) {
				String category = categoryName + "." + key;
				properties.setProperty(category, (String) value);
			} else {
				String category = categoryName + "." + key;
				properties.remove(category);
			}
		}
	}
}
