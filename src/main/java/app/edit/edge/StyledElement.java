package app.edit.edge;

/**
 * An element that offers handles to drag at a point of a view.
 */
public interface StyledElement {
  /** The handle at (x, y), or null. */
  Handle createHandle(Diagram view, double x, double y, HitTest hits);

  /**
   * By default each lookup creates a new handle.
   */
  default Handle findHandle(Diagram view, double x, double y, HitTest hits) { return createHandle(view, x, y, hits); }
}
