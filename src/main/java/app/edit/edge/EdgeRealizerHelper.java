package app.edit.edge;

/**
 * Prepares an edge layout drawn on an overlay for its edge in the graph.
 */
public final class EdgeRealizerHelper {
  private EdgeRealizerHelper() {
  }

  /** Keeps the bends of el that really bend it (see {@link Filter#cleanUp}). */
  public static void saveLayout(EdgeLayout el) {
    // Removes bends from el in place; a layout with no bends is left unchanged.
    Filter.cleanUp(el);
  }
}
