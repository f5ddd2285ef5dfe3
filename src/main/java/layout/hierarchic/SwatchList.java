package layout.hierarchic;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.centrality.CoordinateAssigner;
import graph.centrality.TopologicalOrder;
import graph.util.ArrayFactory;
import layout.edge.Graph;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Plain layerer: turns the back edges of a depth-first search around, then layers the acyclic
 * graph by one of three strategies.
 */
public class SwatchList implements Layerer {

  /** Every node as high as its predecessors allow. */
  public static final byte AS_EARLY_AS_POSSIBLE = 0;
  /** Every node as low as its successors allow. */
  public static final byte AS_LATE_AS_POSSIBLE = 1;
  /** Layers with the smallest total edge length. */
  public static final byte SHORT_EDGES = 2;

  private byte strategy = AS_EARLY_AS_POSSIBLE;

  public void setStrategy(byte strategy) {
    this.strategy = strategy;
  }

  public int assignLayers(Graph graph, Embedding layers, EdgeSet reversedEdges) {
    // Cycles are broken first so that the topological order below exists.
    removeCycles(graph, reversedEdges);
    Node[] order = TopologicalOrder.sort(graph).toNodeArray();
    // Indexed by node index, so indices must run from 0 to nodeCount - 1.
    int[] layer = new int[graph.nodeCount()];
    if (strategy == SHORT_EDGES) {
      EdgeMap one = graph.createEdgeMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) one.setInt(ec.edge(), 1);
      Embedding pos = graph.createNodeMap();
      CoordinateAssigner.assign(graph, pos, one, one);
      // The positions the assigner gives with weight 1 on every edge become the layers.
      for (Node v : order) layer[v.index()] = pos.getInt(v);
      graph.disposeNodeMap(pos);
      graph.disposeEdgeMap(one);
    } else if (strategy == AS_LATE_AS_POSSIBLE) {
      // Walks in reverse order: sinks stay at 0 and every other node sits one below its lowest
      // successor. a -> b -> c gives -2, -1, 0, and normalizing makes that 0, 1, 2.
      for (int i = order.length - 1; i >= 0; i--) {
        Node v = order[i];
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next())
          layer[v.index()] = Math.min(layer[v.index()], layer[ec.edge().target().index()] - 1);
      }
    } else {
      // Sources stay at 0; every other node sits one above its highest predecessor.
      for (Node v : order) {
        for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next())
          layer[v.index()] = Math.max(layer[v.index()], layer[ec.edge().source().index()] + 1);
      }
    }
    // Late layering gives negative layers, and shifting makes the lowest one 0 and yields the
    // count.
    return new LayerNormalizer().normalize(graph, ArrayFactory.wrap(layer), layers);
  }

  /** Reverses the edges that close a cycle in a depth-first search, and records them. */
  private void removeCycles(Graph graph, EdgeSet reversedEdges) {
    // The stack keeps a node's cursor with it, so the search goes on where it stopped without
    // recursion.
    byte[] state = new byte[graph.nodeCount()]; // 0 new, 1 on the stack, 2 done
    EdgeSet back = new EdgeSet();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (state[nc.node().index()] != 0) continue;
      Deque<Object[]> stack = new ArrayDeque<>();
      state[nc.node().index()] = 1;
      stack.push(new Object[] {nc.node(), nc.node().outEdges()});
      while (!stack.isEmpty()) {
        Node v = (Node) stack.peek()[0];
        EdgeCursor ec = (EdgeCursor) stack.peek()[1];
        if (!ec.ok()) {
          state[v.index()] = 2;
          stack.pop();
          continue;
        }
        Edge e = ec.edge();
        // The cursor is advanced before a push, so returning to v continues with its next edge.
        ec.next();
        Node w = e.target();
        // A target still on the stack closes a cycle, a self loop included; edges to finished
        // nodes keep their direction.
        if (state[w.index()] == 1) {
          back.add(e);
        } else if (state[w.index()] == 0) {
          state[w.index()] = 1;
          stack.push(new Object[] {w, w.outEdges()});
        }
      }
    }
    // Reversal waits until the search is over, so no edge is turned while a cursor walks its
    // node's out edges.
    for (EdgeCursor ec = back.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
      reversedEdges.add(ec.edge());
    }
  }
}
