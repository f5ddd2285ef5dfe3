/*
 * Returns nodes in depth-first finishing order. Nodes that cannot be reached from any start node
 * with zero counted in-degree are left out.
 */
package graph.layout.hierarchy;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;

/**
 * Orders the nodes of a graph by depth-first search, starting at nodes without
 * incoming edges. An optional edge filter restricts the edges that are followed.
 */
class Reachability {

  /**
   * Three visit states: a node moves from UNMARKED to VISITED on its first pop and from VISITED to
   * DONE on its second.
   */
  private static final Object UNMARKED = null;
  private static final Object VISITED  = new Object();
  private static final Object DONE     = new Object();

  public static NodeList reachableFrom(Graph g, EdgeMap edgeFilter) {
    NodeList ordering = new NodeList();
    NodeList pending  = new NodeList();
    Embedding marks = g.createNodeMap();    
    NodeCursor nc = g.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      int ver = 0;
      if (edgeFilter!=null) {
        EdgeCursor ec = node.inEdges();
        while (ec.ok()) {
          if (edgeFilter.getBool(ec.edge())) {
            ver++;
          }
          ec.next();
        }
      } else {
        ver = node.inDegree();
      }
      if (ver==0) {
        pending.push(node);
        while (!pending.isEmpty()) {
          // Each node is pushed back beneath its successors, so it is appended only after they
          // finish. Repeat pops of DONE nodes fall through both branches. Example: root a, edges
          // a->b, a->c and b->c, with a's darts listed b then c, gives the order c, b, a.
          Node c = (Node)pending.pop();
          if (marks.get(c)==VISITED) {
            marks.set(c, DONE);
            ordering.append(c);
          } else if (marks.get(c)==UNMARKED) {
            marks.set(c, VISITED);
            pending.push(c);
            EdgeCursor ec = c.outEdges();
            while (ec.ok()) {
              Edge e = ec.edge();
              if (edgeFilter==null || edgeFilter.getBool(e)) {
                Node succ = e.target();
                if (marks.get(succ)==UNMARKED) {
                  pending.push(succ);
                }
              }
              ec.next();
            }
          }
        }
      }
      nc.next();
    }
    g.disposeNodeMap(marks);
    return ordering;
  }
}
