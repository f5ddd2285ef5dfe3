package app.edit.edge;

/**
 * Texts that decorate an edge (its name, its tooltip).
 */
public final class EdgeDecoration {
  /** No decoration. */
  public static final String PLAIN = "";

  /**
   * Holds constants only and is never instantiated.
   */
  private EdgeDecoration() {
  }
}
