package layout.edge.grouping;

/**
 * Keys of the data providers that tell layouters about groups: the id of each node, the id of
 * its group node, whether a node is a group node, and the insets of group nodes.
 */
public final class StyleKeys {
  /**
   * Each key is a string spelling out its own qualified name, so it stays distinct from the keys
   * of other classes.
   */
  public static final Object PRIMARY = "layout.edge.grouping.StyleKeys.PRIMARY";
  public static final Object SECONDARY = "layout.edge.grouping.StyleKeys.SECONDARY";
  public static final Object TERTIARY = "layout.edge.grouping.StyleKeys.TERTIARY";
  public static final Object INSETS = "layout.edge.grouping.StyleKeys.INSETS";

  private StyleKeys() {
  }
}
