package app.graph;

/**
 * A recorded change that can be taken back and made again.
 */
public interface UndoableCommand {
  /**
   * redo makes the change again after an undo.
   */
  void undo();

  void redo();

  /** Called once the command can no longer be undone or redone. */
  void cleanup();
}
