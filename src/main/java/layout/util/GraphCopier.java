package layout.util;

import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.ItemIterator;
import graph.base.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * Copies a graph, or the part that some of its nodes induce, through a {@link CopyFactory}
 * that makes the copied nodes and edges.
 */
public class GraphCopier {

  /** Makes the target graph and the copy of each node and edge. */
  public interface CopyFactory {
    Node copyNode(BaseGraph target, Node v);
    Edge copyEdge(BaseGraph target, Node source, Node target2, Edge e);
    BaseGraph createGraph();
    void beforeCopy(BaseGraph source, BaseGraph target);
    void afterCopy(BaseGraph source, BaseGraph target, Map nodeMap, Map edgeMap);
  }

  private final CopyFactory factory;

  public GraphCopier(CopyFactory factory) {
    this.factory = factory;
  }

  /** Copies source into a new graph of the factory. */
  public BaseGraph copy(BaseGraph source) {
    BaseGraph target = factory.createGraph();
    // All nodes of source are copied, so every edge is copied too. The node and edge maps are not
    // returned.
    copy(source, source.nodes(), target);
    return target;
  }

  /**
   * Copies the nodes of items, and the edges of source between them, into target; returns the
   * map from the original nodes to their copies.
   */
  public Map copy(BaseGraph source, ItemIterator items, BaseGraph target) {
    Map nodeMap = new HashMap();
    Map edgeMap = new HashMap();
    // This is called before any node is copied.
    factory.beforeCopy(source, target);
    for (; items.hasNext(); items.next()) {
      // Every item must be a Node, or the cast throws ClassCastException.
      Node v = (Node) items.current();
      // All nodes are copied first, so every edge finds both end copies. An item listed twice gets
      // two copies, and the map keeps the last one.
      nodeMap.put(v, factory.copyNode(target, v));
    }
    for (EdgeCursor ec = source.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node v = (Node) nodeMap.get(e.source());
      Node w = (Node) nodeMap.get(e.target());
      // Edges with an end outside items are left out. The rest are copied in the order of
      // source.edges().
      if (v != null && w != null) edgeMap.put(e, factory.copyEdge(target, v, w, e));
    }
    // This runs last and gets both maps, keyed by the originals.
    factory.afterCopy(source, target, nodeMap, edgeMap);
    return nodeMap;
  }
}
