package graph.centrality;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Connected and biconnected components of a graph, its edges taken as undirected. The other
 * names of a method are synonyms that the callers use.
 */
public final class ComponentSplitter {
  private ComponentSplitter() {
  }

  /**
   * Labels every edge with the id of its biconnected component (0 .. count-1) in comp and
   * marks the articulation points true in ap. Returns the number of components. Self-loops
   * form components of their own.
   */
  public static int biconnectedComponents(Graph g, EdgeMap comp, Embedding ap) {
    int n = g.nodeCount();
    // dfs numbers start at 1, so 0 marks an unvisited node.
    int[] dfs = new int[n], low = new int[n];
    boolean[] isAp = new boolean[n];
    int counter = 0, count = 0;
    // Holds the tree and back edges not yet given to a component.
    Deque<Edge> edgeStack = new ArrayDeque<>();
    for (Node root : g.getNodeArray()) {
      if (dfs[root.index()] != 0) continue;
      dfs[root.index()] = low[root.index()] = ++counter;
      int rootChildren = 0;
      // Frames of node, entering edge, incident edges and next position replace recursion, so long
      // paths do not overflow the call stack.
      Deque<Object[]> stack = new ArrayDeque<>();
      stack.push(new Object[] {root, null, root.edgeArray(), new int[] {0}});
      while (!stack.isEmpty()) {
        Object[] f = stack.peek();
        Node v = (Node) f[0];
        Edge in = (Edge) f[1];
        Edge[] adj = (Edge[]) f[2];
        int[] pos = (int[]) f[3];
        if (pos[0] < adj.length) {
          Edge e = adj[pos[0]++];
          // Only the edge entered by is skipped, by identity: a parallel edge to the parent is a
          // back edge, and the two edges form one component.
          if (e == in) continue;
          Node w = e.opposite(v);
          if (e.isSelfLoop()) {
            // A self-loop can appear twice in adj, as out- and in-edge; only its first occurrence
            // takes an id.
            if (indexOf(adj, e) == pos[0] - 1) {
              comp.setInt(e, count++);
            }
            continue;
          }
          if (dfs[w.index()] == 0) {
            edgeStack.push(e);
            dfs[w.index()] = low[w.index()] = ++counter;
            if (v == root) rootChildren++;
            stack.push(new Object[] {w, e, w.edgeArray(), new int[] {0}});
          } else if (dfs[w.index()] < dfs[v.index()]) {
            edgeStack.push(e);
            low[v.index()] = Math.min(low[v.index()], dfs[w.index()]);
          }
        } else {
          stack.pop();
          if (in == null) continue;
          Node p = in.opposite(v);
          low[p.index()] = Math.min(low[p.index()], low[v.index()]);
          // No edge from v's subtree reaches above p, so the edges down to the tree edge in form
          // one component.
          if (low[v.index()] >= dfs[p.index()]) {
            // The root is judged by its child count instead.
            if (p != root) isAp[p.index()] = true;
            Edge e;
            do {
              e = edgeStack.pop();
              comp.setInt(e, count);
            } while (e != in);
            count++;
          }
        }
      }
      // The root separates only where the search left it more than once.
      if (rootChildren > 1) isAp[root.index()] = true;
    }
    // ap may be null where only the edge labels are wanted.
    if (ap != null) {
      for (Node v : g.getNodeArray()) ap.setBool(v, isAp[v.index()]);
    }
    return count;
  }
  public static int labelComponents(Graph g, EdgeMap comp, Embedding ap) { return biconnectedComponents(g, comp, ap); }

  private static int indexOf(Edge[] a, Edge e) {
    for (int i = 0; i < a.length; i++) if (a[i] == e) return i;
    return -1;
  }

  /** The edges grouped by their component id in comp (0 .. count-1). */
  public static EdgeSet[] toEdgeSets(Graph g, EdgeMap comp, int count) {
    EdgeSet[] sets = new EdgeSet[count];
    for (int i = 0; i < count; i++) sets[i] = new EdgeSet();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      sets[comp.getInt(ec.edge())].add(ec.edge());
    }
    return sets;
  }
  public static EdgeSet[] splitComponents(Graph g, EdgeMap comp, int count) { return toEdgeSets(g, comp, count); }
  public static EdgeSet[] componentEdgeLists(Graph g, EdgeMap comp, int count) { return toEdgeSets(g, comp, count); }

  /** Labels every node with the id of its connected component; returns the number of components. */
  public static int assignComponents(Graph g, Embedding comp) {
    int[] label = components(g);
    int count = 0;
    for (Node v : g.getNodeArray()) {
      comp.setInt(v, label[v.index()]);
      // Ids run from 0 in order of first appearance, so the largest plus one is the count.
      count = Math.max(count, label[v.index()] + 1);
    }
    return count;
  }

  public static boolean isConnected(Graph g) {
    for (int l : components(g)) if (l != 0) return false;
    return true;
  }

  /**
   * Joins the connected components in a chain, the first node of each to the first node of the
   * next (a chain keeps node degrees low, as orthogonal layouts need); returns the new edges.
   */
  public static EdgeSet connectComponents(Graph g) {
    int[] label = components(g);
    EdgeSet added = new EdgeSet();
    List<Node> firsts = new ArrayList<>();
    for (Node v : g.getNodeArray()) {
      // Ids are given in node order, so the first node of component k comes when k first nodes are
      // already known.
      if (label[v.index()] == firsts.size()) firsts.add(v);
    }
    // k components give k - 1 new edges; one component gives none.
    for (int i = 1; i < firsts.size(); i++) added.add(g.createEdge(firsts.get(i - 1), firsts.get(i)));
    return added;
  }

  /**
   * Gives every node of degree one a second edge, to a neighbour of its neighbour, for a search
   * that must not see such nodes; returns the added edges, which the caller removes again.
   */
  public static EdgeSet findLeafEdges(Graph g) {
    EdgeSet added = new EdgeSet();
    for (Node v : g.getNodeArray()) {
      Edge e = leafEdge(g, v);
      if (e != null) added.add(e);
    }
    return added;
  }

  /** As {@link #findLeafEdges} for the first node of degree one only: the added edge, or null. */
  public static Edge findLeafEdge(Graph g) {
    for (Node v : g.getNodeArray()) {
      Edge e = leafEdge(g, v);
      if (e != null) return e;
    }
    return null;
  }

  /** An edge from v, where it has degree one, to another neighbour of its neighbour. */
  private static Edge leafEdge(Graph g, Node v) {
    if (v.degree() != 1) return null;
    Node u = v.edges().edge().opposite(v);
    for (Edge e : u.edgeArray()) {
      Node w = e.opposite(u);
      // No self-loop and no parallel edge is made; where u has no other neighbour, v gets no edge.
      if (w != v && w != u && v.edgeTo(w) == null) return g.createEdge(v, w);
    }
    return null;
  }

  /** Connected component ids by node index, numbered in node order. */
  static int[] components(Graph g) {
    int[] label = new int[g.nodeCount()];
    java.util.Arrays.fill(label, -1);
    int count = 0;
    for (Node s : g.getNodeArray()) {
      if (label[s.index()] >= 0) continue;
      Deque<Node> queue = new ArrayDeque<>();
      queue.add(s);
      // Labelled when queued, so no node is queued twice.
      label[s.index()] = count;
      while (!queue.isEmpty()) {
        Node v = queue.poll();
        for (Edge e : v.edgeArray()) {
          Node w = e.opposite(v);
          if (label[w.index()] < 0) {
            label[w.index()] = count;
            queue.add(w);
          }
        }
      }
      count++;
    }
    return label;
  }
}
