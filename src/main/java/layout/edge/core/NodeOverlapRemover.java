package layout.edge.core;

import graph.base.ArcCosts;
import graph.base.Node;
import layout.edge.Graph;
import layout.edge.Layouter;

/**
 * Moves nodes apart until no two overlap. Two nodes must stay the global node distance plus the
 * larger of their own distances (data provider {@link #NODE_DISTANCE_KEY}, if registered) apart.
 * Each overlapping pair is pushed apart along one axis: the horizontal overlap criterion says
 * which ({@link #INTERSECTION_BOX}: along the axis where the intersection of the boxes covers
 * the smaller share of the smaller node,
 * {@link #NODE_CENTER}: along the larger distance of the centers, {@link #SHORTEST_MOVE}: along
 * the axis that needs the shorter move). In simple mode only the later node of a pair moves,
 * along each axis always to the side of the earlier nodes it was first pushed to, so that it never
 * comes back over a node it has cleared; otherwise both move half the way; in barycenter mode the
 * drawing is moved back so that the mean of the node centers stays where it was.
 */
public class NodeOverlapRemover implements Layouter {
  /** Data provider key: the own minimal distance (a double) of a node. */
  public static final Object NODE_DISTANCE_KEY = "NodeOverlapRemover.NODE_DISTANCE_KEY";

  public static final byte INTERSECTION_BOX = 0;
  public static final byte NODE_CENTER = 1;
  public static final byte SHORTEST_MOVE = 2;

  /**
   * Caps the passes so that pushes which keep making new overlaps still end; after the cap,
   * overlaps may remain.
   */
  private static final int MAX_PASSES = 1000;

  private double globalNodeDistance = 10;
  private byte criterium = SHORTEST_MOVE;
  private boolean simpleMode;
  private boolean barycenterMode = true;

  public double getMinNodeDistance() { return globalNodeDistance; }
  public void setGlobalNodeDistance(double d) { globalNodeDistance = d; }
  public byte getOverlapCriterium() { return criterium; }
  public void setHorizontalOverlapCriterium(byte c) { criterium = c; }
  public void setSimpleModeEnabled(boolean enabled) { simpleMode = enabled; }
  public void setBarycenterModeEnabled(boolean enabled) { barycenterMode = enabled; }

  public void doLayout(Graph graph) {
    Node[] nodes = graph.getNodeArray();
    ArcCosts own = graph.getDataProvider(NODE_DISTANCE_KEY);
    double[] cx = new double[nodes.length], cy = new double[nodes.length];
    double[] w = new double[nodes.length], h = new double[nodes.length], d = new double[nodes.length];
    // Sums of the original centers, used by barycenter mode.
    double mx = 0, my = 0;
    for (int i = 0; i < nodes.length; i++) {
      cx[i] = graph.getCenterX(nodes[i]);
      cy[i] = graph.getCenterY(nodes[i]);
      w[i] = graph.getWidth(nodes[i]);
      h[i] = graph.getHeight(nodes[i]);
      // Without the provider, every node's own distance is 0.
      d[i] = own != null ? own.getDouble(nodes[i]) : 0;
      mx += cx[i];
      my += cy[i];
    }
    // the side (-1 or 1) of the earlier nodes that a node was first pushed to, per axis
    double[] sideX = new double[nodes.length], sideY = new double[nodes.length];
    boolean moved = true;
    for (int pass = 0; moved && pass < MAX_PASSES; pass++) {
      moved = false;
      for (int i = 0; i < nodes.length; i++) {
        for (int j = i + 1; j < nodes.length; j++) {
          // Example: global 10 with own distances 5 and 3 gives a gap of 15.
          double gap = globalNodeDistance + Math.max(d[i], d[j]);
          double dx = cx[j] - cx[i], dy = cy[j] - cy[i];
          // The amount the centers are too close on this axis. Example: widths 40 and 20, gap 10
          // and dx 25 give 30 + 10 - 25 = 15.
          double ox = (w[i] + w[j]) / 2 + gap - Math.abs(dx);
          double oy = (h[i] + h[j]) / 2 + gap - Math.abs(dy);
          // Being far enough apart on one axis is enough.
          if (ox <= 0 || oy <= 0) continue;
          // The push moves j away from i; equal centers push j the positive way.
          double signX = dx < 0 ? -1 : 1, signY = dy < 0 ? -1 : 1, moveX = ox, moveY = oy;
          if (simpleMode) {
            // The later node keeps the side it was first pushed to, so that each push clears it
            // of the earlier node for good and it cannot bounce between two of them.
            if (sideX[j] != 0) {
              // When the kept side differs from the direction of j, j must cross over i, adding
              // 2|dx|. Example: side -1 and dx 5 give a move of ox + 10 to the left.
              moveX += (signX - sideX[j]) * dx;
              signX = sideX[j];
            }
            if (sideY[j] != 0) {
              moveY += (signY - sideY[j]) * dy;
              signY = sideY[j];
            }
          }
          boolean horizontal;
          if (criterium == INTERSECTION_BOX) {
            // Subtracting the gap leaves the real box intersection, measured against the smaller
            // node.
            horizontal = (ox - gap) / Math.min(w[i], w[j]) <= (oy - gap) / Math.min(h[i], h[j]);
          } else if (criterium == NODE_CENTER) {
            horizontal = Math.abs(dx) >= Math.abs(dy);
          } else {
            horizontal = moveX <= moveY;
          }
          double sign = horizontal ? signX : signY;
          double move = horizontal ? moveX : moveY;
          double[] c = horizontal ? cx : cy;
          if (simpleMode) {
            c[j] += sign * move;
            (horizontal ? sideX : sideY)[j] = sign;
          } else {
            // Each node moves half, so together they part by move.
            c[i] -= sign * move / 2;
            c[j] += sign * move / 2;
          }
          // Any push starts another pass, because a push can make new overlaps.
          moved = true;
        }
      }
    }
    double sx = 0, sy = 0;
    if (barycenterMode && nodes.length > 0) {
      for (int i = 0; i < nodes.length; i++) {
        sx += cx[i];
        sy += cy[i];
      }
      // The shift is the change of the mean. Example: three centers whose x sum grew by 30 are
      // each shifted by -10.
      sx = (mx - sx) / nodes.length;
      sy = (my - sy) / nodes.length;
    }
    for (int i = 0; i < nodes.length; i++) graph.setPosition(nodes[i], cx[i] + sx, cy[i] + sy);
  }
}
