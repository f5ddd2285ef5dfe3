package graph.layout.hierarchy;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import app.layout.orthogonal.GraphMap;

/**
 * Merges set of parallel edges.
 */
public class ParallelEdgeMerger {

  private ArcCosts firstMarks;
  private ArcCosts secondMarks;
  private Graph graph;

  private EdgeSet newEdges;
  private EdgeMap edgeGroups;

  public ParallelEdgeMerger(Graph g, ArcCosts firstMarks, ArcCosts secondMarks) {
    this.graph = g;
    this.firstMarks = firstMarks;
    this.secondMarks = secondMarks;
    newEdges = new EdgeSet();
    edgeGroups =  g.createEdgeMap();
  }

  /**
   * For each node, marks maps each neighbour to one representative edge. Further parallel edges
   * are hidden and added to that edge's group. A new edge takes over as representative, inheriting
   * the group, when it has a first or second mark that the current representative lacks. A dart
   * is hidden together with its reverse, so the darts kept at both ends are each other's reverse.
   */
  public void mergeParallelEdges(GraphMap gmap) {
    Embedding marks = graph.createNodeMap();
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      EdgeCursor ec = node.outEdges();
      while (ec.ok()) {
        Edge e = ec.edge();
        Node opposite = e.opposite(node);
        Edge emb = (Edge)marks.get(opposite);
        // Skips an edge that is already the representative for this neighbour.
        if (emb!=e) {
          if (emb==null) {
            marks.set(opposite, e);
          } else {
            if (edgeGroups.get(emb)==null) {
              edgeGroups.set(emb, new EdgeSet());
            }
            if ((!isFirstMarked(emb) && isFirstMarked(e)) ||
                (!secondMarks.getBool(emb) && secondMarks.getBool(e))) {
              EdgeSet cluster = (EdgeSet)edgeGroups.get(emb);
              marks.set(opposite, e);
              edgeGroups.set(e, cluster);
              edgeGroups.set(emb, null);
              cluster.add(emb);
              hidePair(gmap, emb);
            } else {
              ((EdgeSet)edgeGroups.get(emb)).add(e);
              hidePair(gmap, e);
            }
          }
        }
        ec.next();
      }
      // Clears only the entries set for this node, so the map is clean for the next node without
      // being reallocated.
      EdgeCursor ec2 = node.outEdges();
      while (ec2.ok()) {
        Edge e = ec2.edge();
        marks.set(e.opposite(node), null);
        ec2.next();
      }

      nc.next();
    }
    graph.disposeNodeMap(marks);
  }

  private void hidePair(GraphMap gmap, Edge e) {
    newEdges.append(e);
    newEdges.append(gmap.getReverse(e));
    graph.hideEdge(e);
    graph.hideEdge(gmap.getReverse(e));
  }

  /**
   * Counts the representative plus its hidden members. Example: three parallel edges give 3 for
   * the representative, while a hidden member gives 1.
   */
  public int groupSize(Edge e) {
    int result = 1;
    if (edgeGroups.get(e)!=null) {
      result += ((EdgeSet)edgeGroups.get(e)).size();
    }
    return result;
  }

  public void commitGroups() {
    // After disposal, groupSize must not be called.
    graph.disposeEdgeMap(edgeGroups);
  }

  public void partitionEdges(GraphMap gmap, EdgeSet first, EdgeSet second) {
    EdgeCursor ec = newEdges.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      // A reverse dart of the map comes back with the edge it belongs to.
      if (gmap.isReversed(e)) {
        ec.next();
        continue;
      }
      if (isFirstMarked(e)) {
        second.add(e);
      } else {
        first.add(e);
      }
      ec.next();
    }
  }

  private boolean isFirstMarked(Edge e) {
    return (firstMarks.getInt(e)==1);
  }
}
