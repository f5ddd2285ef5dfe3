package graphkit.layout.ortho.relation;

import graphkit.layout.ortho.shape.Side;

/**
 * A corner of a face in the rectangular decomposition: the relation between the segment of a
 * node (first) and the segment of the edge leaving it (second). Type 0 is a convex corner,
 * type 1 a reflex one; side is the side of the edge.
 */
public class Relation {
  private final Endpoint first;
  private final Endpoint second;
  /**
   * Only type 0 is treated as convex here; every other type prints as reflex.
   */
  private final int type;
  private final Side side;
  /**
   * Read only by toString.
   */
  private final int size;

  public Relation(Endpoint first, Endpoint second, int type, Side side, int size) {
    this.first = first;
    this.second = second;
    this.type = type;
    this.side = side;
    this.size = size;
  }

  public Endpoint getFirst() {
    return first;
  }

  public Endpoint getSecond() {
    return second;
  }

  public int getType() {
    return type;
  }

  public Side getSide() {
    return side;
  }

  public String toString() {
    // Printed as, for example, "a < b N 3".
    return first + (type == 0 ? " < " : " > ") + second + " " + side + " " + size;
  }
}
