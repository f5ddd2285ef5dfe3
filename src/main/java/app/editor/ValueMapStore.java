/*
 * Declares storage of value maps keyed by namespace strings.
 */
package app.editor;

import java.util.Map;

public interface ValueMapStore {
  void putValues(String namespace, Map valueMap);
  Map getValues(String namespace);
}
