package app.layout.sifting;

import graph.base.Edge;
import graph.base.ListCell;
import graph.base.Node;

import java.util.Comparator;

/**
 * The port sides of a layering's edge ends and the edge orders built on them. At a node with
 * same-layer edges, the ends of its ordinary edges get the side "none" and the ends of the edges
 * to same-layer dummies the side "right", with the position of the same-layer edge in the node's
 * list as depth (from 1); the ends at other nodes keep their unset side and depth 0. An edge that
 * leads to a dummy counts as leading to the node beyond the dummy.
 */
public class OptionTarget {
  /** Orders nodes by the value at their index. */
  public static class IndexComparator implements Comparator {
    /**
     * Held by reference, not copied, so a sort sees later writes to the array.
     */
    private final int[] values;

    public IndexComparator(int[] values) {
      this.values = values;
    }

    public int compare(Object a, Object b) {
      return Integer.compare(values[((Node) a).index()], values[((Node) b).index()]);
    }
  }

  /** Orders edges by the side rank at their index. */
  public static class RankComparator implements Comparator {
    private final byte[] ranks;

    public RankComparator(byte[] ranks) {
      this.ranks = ranks;
    }

    public int compare(Object a, Object b) {
      // Ranks are bytes, so their difference always fits in an int and the subtraction cannot
      // overflow.
      return ranks[((Edge) a).index()] - ranks[((Edge) b).index()];
    }
  }

  /**
   * nodeLayer and index are indexed by node index; the rank and depth arrays are indexed by edge
   * index.
   */
  private final int[] nodeLayer, index;
  private final byte[] fwdRank, revRank;
  private final int[] fwdDepth, revDepth;

  private OptionTarget(int[] nodeLayer, int[] index, byte[] fwdRank, int[] fwdDepth, byte[] revRank, int[] revDepth) {
    this.nodeLayer = nodeLayer;
    this.index = index;
    this.fwdRank = fwdRank;
    this.fwdDepth = fwdDepth;
    this.revRank = revRank;
    this.revDepth = revDepth;
  }

  /**
   * Fills the side ranks and depths at the tails (fwd) and heads (rev) of the edges. nodeLayer
   * is negative for dummies; index holds the positions of the nodes in their layers and is read
   * live by the comparators.
   */
  public static OptionTarget create(layout.edge.Graph graph, Layering layering, NodeInfoMap infoMap,
      int[] nodeLayer, int[] index, byte[] fwdRank, int[] fwdDepth, byte[] revRank, int[] revDepth,
      byte right, byte none) {
    OptionTarget t = new OptionTarget(nodeLayer, index, fwdRank, fwdDepth, revRank, revDepth);
    for (int i = 0; i < layering.layerCount(); i++) {
      for (ListCell c = layering.layer(i).nodes().head(); c != null; c = c.next()) {
        Node v = (Node) c.item();
        NodeInfo info = infoMap.get(v);
        // Nodes without same-layer edges are skipped, so the entries of their edge ends keep
        // whatever the caller's arrays held.
        if (info.count() == 0)
          continue;
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          boolean dummy = t.isDummy(e.target());
          fwdRank[e.index()] = dummy ? right : none;
          // The depth is looked up against the node beyond the dummy, not the dummy. It is the
          // position of the same-layer edge from v to that node, or 0 if v lists none.
          fwdDepth[e.index()] = dummy ? depth(info, v, t.far(e, true)) : 0;
        }
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          boolean dummy = t.isDummy(e.source());
          revRank[e.index()] = dummy ? right : none;
          revDepth[e.index()] = dummy ? depth(info, v, t.far(e, false)) : 0;
        }
      }
    }
    return t;
  }

  // the position (from 1) of the same-layer edge between v and w in v's list
  private static int depth(NodeInfo info, Node v, Node w) {
    // E.g. with the list (e1, e2, e3) where e3 leads to w, the result is 3.
    int k = 1;
    for (ListCell c = info.firstCell(); c != null; c = c.next(), k++)
      if (((Edge) c.item()).opposite(v) == w)
        return k;
    // 0 is also the depth given to ends at nodes without same-layer edges.
    return 0;
  }

  private boolean isDummy(Node v) {
    return nodeLayer[v.index()] < 0;
  }

  // the node that e leads to from its tail (out) or head, passing over a dummy
  private Node far(Edge e, boolean out) {
    if (out) {
      Node w = e.target();
      if (!isDummy(w))
        return w;
      // Takes the other edge at the dummy: the next one in its in-list, else cyclically the
      // previous one. With exactly two in-edges e and g at the dummy, this is g whichever comes
      // first.
      Edge g = e.nextOnRight() == null ? e.lastRight() : e.nextOnRight();
      return g.source();
    }
    Node w = e.source();
    if (!isDummy(w))
      return w;
    Edge g = e.nextOnLeft() == null ? e.lastLeft() : e.nextOnLeft();
    return g.target();
  }

  /**
   * Orders the out-edges (out) or in-edges of a node by the side rank at the node, then by the
   * position of the node they lead to, then by depth.
   */
  public Comparator sideComparator(boolean out) {
    return (a, b) -> {
      Edge p = (Edge) a, q = (Edge) b;
      // Byte ranks, so the difference cannot overflow.
      int v = rank(p, out) - rank(q, out);
      if (v == 0)
        v = Integer.compare(index[far(p, out).index()], index[far(q, out).index()]);
      return v != 0 ? v : Integer.compare(depth(p, out), depth(q, out));
    };
  }

  /**
   * Orders the out-edges (out) or in-edges of a node by the position of the node they lead to,
   * then by the side rank at the node, then by depth.
   */
  public Comparator edgeComparator(boolean out) {
    return (a, b) -> {
      Edge p = (Edge) a, q = (Edge) b;
      int v = Integer.compare(index[far(p, out).index()], index[far(q, out).index()]);
      if (v == 0)
        v = rank(p, out) - rank(q, out);
      return v != 0 ? v : Integer.compare(depth(p, out), depth(q, out));
    };
  }

  private int rank(Edge e, boolean out) {
    return out ? fwdRank[e.index()] : revRank[e.index()];
  }

  private int depth(Edge e, boolean out) {
    return out ? fwdDepth[e.index()] : revDepth[e.index()];
  }
}
