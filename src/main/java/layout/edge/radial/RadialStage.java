package layout.edge.radial;

import graph.base.Edge;
import graph.base.Node;
import layout.edge.Graph;
import layout.edge.GraphMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pre-stage that places the nodes of a graph radially round its first node along a
 * breadth-first spanning tree, so that the layout that follows reads its embedding off this
 * drawing.
 */
public class RadialStage {
  private final RadialConfig config;
  private boolean createEmbedding = true;

  public RadialStage(RadialConfig config) {
    this.config = config;
  }

  /** Whether the stage places the nodes; if not, the caller's drawing gives the embedding. */
  public void setCreateEmbedding(boolean createEmbedding) {
    this.createEmbedding = createEmbedding;
  }

  public void apply(Graph g) {
    // Disabled or empty: nothing is placed and the caller's coordinates stay.
    if (!createEmbedding || g.nodeCount() == 0) {
      return;
    }
    GraphMapper tree = new GraphMapper();
    Map<Node, Node> copies = new HashMap<>();
    List<Node> order = new ArrayList<>();
    Node root = null;
    for (Node v : g.getNodeArray()) {
      // Nodes reached by an earlier search are skipped; each unreached node starts a new
      // component.
      if (copies.containsKey(v)) continue;
      // every component hangs from the root of the first
      Node c = copy(g, tree, v, copies, order);
      if (root == null) root = c;
      else tree.createEdge(root, c);
      // order doubles as the queue: k starts at the root just added, and the bound is read again
      // each pass, so nodes appended by reach are visited too. Edges are followed both ways, so
      // their direction does not matter.
      for (int k = order.size() - 1; k < order.size(); k++) {
        Node u = order.get(k);
        for (Edge e = u.firstOutEdge(); e != null; e = e.nextOutEdge()) reach(g, tree, u, e.target(), copies, order);
        for (Edge e = u.firstInEdge(); e != null; e = e.nextInEdge()) reach(g, tree, u, e.source(), copies, order);
      }
    }
    // order holds every node exactly once, so every node gets the center of its copy.
    config.getPlacer().layout(tree);
    for (Node v : order) {
      Node c = copies.get(v);
      g.setCenter(v, tree.getCenterX(c), tree.getCenterY(c));
    }
  }

  private static void reach(Graph g, Graph tree, Node u, Node w, Map<Node, Node> copies, List<Node> order) {
    // Only the first discovery adds a tree edge, so the copy has no cycles; self-loops and
    // parallel edges add nothing.
    if (!copies.containsKey(w)) {
      tree.createEdge(copies.get(u), copy(g, tree, w, copies, order));
    }
  }

  private static Node copy(Graph g, Graph tree, Node v, Map<Node, Node> copies, List<Node> order) {
    // The copy keeps the node's size so the placer spaces by real sizes.
    Node c = tree.createNode();
    tree.setSize(c, g.getWidth(v), g.getHeight(v));
    copies.put(v, c);
    order.add(v);
    return c;
  }
}
