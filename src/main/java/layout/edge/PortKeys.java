package layout.edge;

/**
 * Data provider keys of the port directions at the edge ends: the keys of {@link Direction},
 * under the names the layout stages use.
 */
public final class PortKeys {
  /**
   * These are the same objects as Direction's keys, so data registered under either name is found
   * under the other.
   */
  public static final Object SOURCE_KEY = Direction.SOURCE_KEY;
  public static final Object TARGET_KEY = Direction.TARGET_KEY;
  public static final Object SOURCE_GROUP_KEY = Direction.SOURCE_GROUP_KEY;
  public static final Object TARGET_GROUP_KEY = Direction.TARGET_GROUP_KEY;

  private PortKeys() {
  }
}
