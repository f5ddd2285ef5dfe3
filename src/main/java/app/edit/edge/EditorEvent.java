package app.edit.edge;

/**
 * Told when an editor shows another view.
 */
public interface EditorEvent {
  /**
   * view is the view the editor shows from now on.
   */
  void onViewChanged(EditorView view);
}
