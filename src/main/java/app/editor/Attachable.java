package app.editor;

/**
 * A group that option items can be attached to.
 */
public interface Attachable {
  OptionItem attach(OptionItem item);

  void detach(OptionItem item);

  /**
   * Whether item is attached to this group.
   */
  boolean isAttached(OptionItem item);
}
