package graph.centrality;

import graph.base.Edge;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Trees inside a graph, its edges taken as undirected. The other names of a method are
 * synonyms that the callers use.
 */
public final class TreeUtils {
  private TreeUtils() {
  }

  /**
   * The dangling trees of g: the parts that fall away when nodes with at most one neighbour
   * are peeled off again and again. Each group lists its root first (the node where the trees
   * hang on the rest of the graph, or the last node left of a component that is a tree), then
   * the peeled nodes below it. Nodes without neighbours belong to no group.
   */
  public static NodeList[] nodeGroups(Graph g) {
    // Node indices are taken to run below nodeCount.
    int n = g.nodeCount();
    List<Set<Node>> nbrs = new ArrayList<>();
    for (Node v : g.getNodeArray()) {
      Set<Node> s = new HashSet<>();
      // Parallel edges count once and self-loops not at all. A node with a loop and one neighbour
      // is still a leaf.
      for (Edge e : v.edgeArray()) if (!e.isSelfLoop()) s.add(e.opposite(v));
      nbrs.add(s);
    }
    int[] left = new int[n];
    Node[] parent = new Node[n];
    boolean[] peeled = new boolean[n];
    Deque<Node> leaves = new ArrayDeque<>();
    for (Node v : g.getNodeArray()) {
      left[v.index()] = nbrs.get(v.index()).size();
      if (left[v.index()] == 1) leaves.add(v);
    }
    List<Node> order = new ArrayList<>();
    while (!leaves.isEmpty()) {
      Node v = leaves.poll();
      // A node can be queued twice, or lose its last neighbour before its turn. Example: for a
      // lone edge a-b, peeling a leaves b with 0 neighbours, and b becomes the root.
      if (peeled[v.index()] || left[v.index()] != 1) continue;
      peeled[v.index()] = true;
      order.add(v);
      // left == 1 means exactly one unpeeled neighbour, which becomes the parent.
      for (Node w : nbrs.get(v.index())) {
        if (peeled[w.index()]) continue;
        parent[v.index()] = w;
        if (--left[w.index()] == 1) leaves.add(w);
      }
    }
    // every peeled node hangs below the first unpeeled node up its parent chain
    List<NodeList> groups = new ArrayList<>();
    NodeList[] groupOf = new NodeList[n];
    // A parent is peeled after its children. Walking the order backwards therefore reaches a
    // parent's group before its children join it, and unpeeled roots open new groups.
    for (int i = order.size() - 1; i >= 0; i--) {
      Node v = order.get(i);
      Node p = parent[v.index()];
      NodeList group = groupOf[p.index()];
      if (group == null) {
        group = new NodeList();
        group.add(p);
        groupOf[p.index()] = group;
        groups.add(group);
      }
      group.add(v);
      groupOf[v.index()] = group;
    }
    return groups.toArray(new NodeList[0]);
  }
  /**
   * Synonym of nodeGroups.
   */
  public static NodeList[] subgraphs(Graph g) { return nodeGroups(g); }

  /**
   * The centers of tree g (nodes of least eccentricity): one node, or two neighbours, found by
   * peeling leaves; the one peeled last comes first.
   */
  private static Node[] centers(Graph g) {
    int n = g.nodeCount();
    int[] deg = new int[n];
    Deque<Node> layer = new ArrayDeque<>();
    for (Node v : g.getNodeArray()) {
      deg[v.index()] = v.degree();
      // This uses degree(), which counts parallel edges and loops. With one or two nodes the first
      // layer is already the answer.
      if (deg[v.index()] <= 1) layer.add(v);
    }
    int left = n;
    // Whole layers of leaves are removed until at most two nodes remain. Example: a path of 5
    // loses its ends, then the next two nodes, leaving the middle node.
    while (left > 2) {
      Deque<Node> next = new ArrayDeque<>();
      for (Node v : layer) {
        left--;
        for (Edge e : v.edgeArray()) {
          Node w = e.opposite(v);
          if (--deg[w.index()] == 1) next.add(w);
        }
      }
      layer = next;
    }
    return layer.toArray(new Node[0]);
  }

  /** The first center of tree g. */
  public static Node firstCenter(Graph g) {
    // With one center, firstCenter and secondCenter return the same node.
    return centers(g)[0];
  }

  /** The second center of tree g (the only one where it has one). */
  public static Node secondCenter(Graph g) {
    Node[] c = centers(g);
    return c[c.length - 1];
  }

  /** The centroid of tree g: the node whose largest remaining branch is smallest. */
  public static Node center(Graph g) {
    int n = g.nodeCount();
    Node[] parent = new Node[n];
    // Reverse BFS order handles children before parents, so subtree sizes are complete when used.
    Node[] order = bfs(g, g.firstNode(), parent);
    int[] size = new int[n];
    Node best = order[0];
    int bestMax = Integer.MAX_VALUE;
    for (int i = order.length - 1; i >= 0; i--) {
      Node v = order[i];
      size[v.index()] = 1;
      int max = 0;
      for (Edge e : v.edgeArray()) {
        Node w = e.opposite(v);
        // Only neighbours whose BFS parent is v are its children.
        if (parent[w.index()] != v) continue;
        size[v.index()] += size[w.index()];
        max = Math.max(max, size[w.index()]);
      }
      // n - size is the branch above v. Example: path a-b-c from a gives maxima 2, 1, 2, so b
      // wins.
      max = Math.max(max, n - size[v.index()]);
      // Strict < keeps the first node, in reverse BFS order, among equal maxima.
      if (max < bestMax) {
        best = v;
        bestMax = max;
      }
    }
    return best;
  }

  /** The nodes of the component of root in breadth-first order; parent gets their parents. */
  private static Node[] bfs(Graph g, Node root, Node[] parent) {
    boolean[] seen = new boolean[g.nodeCount()];
    List<Node> order = new ArrayList<>();
    order.add(root);
    seen[root.index()] = true;
    for (int k = 0; k < order.size(); k++) {
      Node v = order.get(k);
      for (Edge e : v.edgeArray()) {
        Node w = e.opposite(v);
        if (!seen[w.index()]) {
          seen[w.index()] = true;
          // The root's parent stays null.
          parent[w.index()] = v;
          order.add(w);
        }
      }
    }
    return order.toArray(new Node[0]);
  }

  /** Turns the edges of tree g that point towards root, so that all lead away from it. */
  public static void setRoot(Graph g, Node root) {
    queueEdges(g, root);
  }

  /** Directs tree g away from root (as {@link #setRoot}) and returns the edges this turned. */
  public static EdgeSet queueEdges(Graph g, Node root) {
    Node[] parent = new Node[g.nodeCount()];
    bfs(g, root, parent);
    EdgeSet turned = new EdgeSet();
    for (Edge e : g.getEdgeArray()) {
      // An edge points at the root when its target is its source's BFS parent. With parallel
      // edges, every one that points that way is turned.
      if (parent[e.source().index()] == e.target()) {
        g.reverseEdge(e);
        turned.add(e);
      }
    }
    return turned;
  }

  /** Whether g is connected and has one edge less than nodes (loops and parallels count). */
  public static boolean isTree(Graph g) {
    // edgeCount counts loops and parallel edges, so any graph that has them with n - 1 edges is
    // not connected.
    return g.nodeCount() > 0 && g.edgeCount() == g.nodeCount() - 1 && ComponentSplitter.isConnected(g);
  }
}
