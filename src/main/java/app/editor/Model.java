package app.editor;

import java.util.List;

/**
 * The nodes a {@link Binder} works on: it resolves option names to keys, lists the present
 * nodes and reports nodes that enter or leave.
 */
public interface Model {
  /**
   * Keys are compared by identity, so one name should always map to the same key object.
   */
  Key getKey(String name);

  /** The present nodes, each a {@link ChangeSource}. */
  List getNodes();

  void addActionListener(EditableItem.ActionEventListener listener);
}
