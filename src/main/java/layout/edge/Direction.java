package layout.edge;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.Graph;

/**
 * The side at which an edge end meets its node: side bits {@link #UP}, {@link #LEFT},
 * {@link #RIGHT}, {@link #DOWN} (code 0: any side), plus {@link #FIXED} for a strong
 * constraint. Instances are shared per code; graphs hold them per edge under the keys below.
 */
public final class Direction {
  public static final byte UP = 1;
  public static final byte LEFT = 2;
  public static final byte RIGHT = 4;
  public static final byte DOWN = 8;
  public static final byte FIXED = 16;

  /** Data provider keys: the direction at the source end, the target end, and of their groups. */
  public static final Object SOURCE_KEY = "layout.edge.Direction.SOURCE";
  public static final Object TARGET_KEY = "layout.edge.Direction.TARGET";
  public static final Object SOURCE_GROUP_KEY = "layout.edge.Direction.SOURCE_GROUP";
  public static final Object TARGET_GROUP_KEY = "layout.edge.Direction.TARGET_GROUP";

  /**
   * 32 slots, one for each 5-bit code: the four side bits plus FIXED.
   */
  private static final Direction[] INSTANCES = new Direction[32];

  private final byte code;

  private Direction(byte code) {
    this.code = code;
  }

  /**
   * Synchronized, so two threads never make two instances of one code, and == can compare
   * directions. Bits above FIXED are dropped: 53 & 31 = 21, which is UP | RIGHT | FIXED.
   */
  public static synchronized Direction fromCode(byte code) {
    int i = code & 31;
    if (INSTANCES[i] == null) {
      INSTANCES[i] = new Direction((byte) i);
    }
    return INSTANCES[i];
  }

  /**
   * Same as fromCode.
   */
  public static Direction fromValue(byte value) {
    return fromCode(value);
  }

  /** The direction at the target end of e registered in g, or null where there is none. */
  public static Direction of(Graph g, Edge e) {
    // Only the target end is read. There is no direction when g has no provider under TARGET_KEY.
    ArcCosts data = g.getDataProvider(TARGET_KEY);
    return data == null ? null : (Direction) data.get(e);
  }

  public byte getValue() {
    return code;
  }

  /** The side bits without the strength. */
  public byte flags() {
    // Example: 21 (UP | RIGHT | FIXED) gives 5 (UP | RIGHT).
    return (byte) (code & 15);
  }

  public boolean isUp() {
    return (code & UP) != 0;
  }

  public boolean isLeft() {
    return (code & LEFT) != 0;
  }

  public boolean isRight() {
    return (code & RIGHT) != 0;
  }

  public boolean isFixed() {
    return (code & FIXED) != 0;
  }

  public String toString() {
    return "Direction(" + code + ")";
  }
}
