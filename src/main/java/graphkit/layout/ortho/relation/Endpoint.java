package graphkit.layout.ortho.relation;

import app.compaction.Segment;
import app.compaction.SegmentList;

/**
 * One end of a {@link Relation}: a segment of one of the two segment lists.
 */
public class Endpoint {
  /**
   * Holds only the segment; the list is passed to connect, so an endpoint works with either list.
   */
  private final Segment segment;

  public Endpoint(Segment segment) {
    this.segment = segment;
  }

  /** Separates the two endpoints in the list: p2 lies at least distance after p1. */
  public static void connect(SegmentList list, Endpoint p1, Endpoint p2, int distance) {
    list.connect(p1.segment, p2.segment, distance);
  }

  public String toString() {
    return String.valueOf(segment);
  }
}
