package planar.staugment;

import app.layout.orthogonal.GraphMap;
import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;

/**
 * Class for handling groups of mergable edges, that is
 * edges that connect the same pair of nodes.
 */

public class GroupMerger {
private ArcCosts flags;
private ArcCosts auxFlags;
/**
 * Collects every removed edge so that partition can split them later.
 */
private EdgeSet edgeSet;
/**
 * Maps the kept edge of a group to the EdgeSet of edges removed in its favour; it stays null for
 * an edge with no follower.
 */
private EdgeMap groups;
private Graph graph;

/*
* Flagged edges are seen as the nucleus of a group, the first edge of
* an unflagged group is kept.
*/

 public GroupMerger(Graph theGraph, ArcCosts flagst, ArcCosts auxFlagst) {
  graph = theGraph;
  flags = flagst;
  auxFlags = auxFlagst;
  edgeSet = new EdgeSet();
  groups = graph.getEdgeMap();
 }

/** Merges edges between the same vertex pair, removing all but the nucleus of each group
* from the graph.
*/
public void collapse() {
  // store lastEncountered edge between vertices, per vertex for a constant lookup time.
  Embedding embedding = graph.getEmbedding();
  NodeCursor nCurs;
  for (nCurs = graph.nodes(); nCurs.valid(); nCurs.next()) {
    Node node = nCurs.current();
    EdgeCursor eCurs;
    for (eCurs = node.adjacentEdges(); eCurs.valid(); eCurs.next()) {
      Edge current = eCurs.current();
      Node opp = current.opposite(node);
      // The edge last kept between node and opp, or null if there is none yet.
      Edge edge = (Edge) embedding.get(opp);
      // if nodePair already encountered then merge edges
      // not for loops!
      if (edge != current) {
        // A loop finds itself as the stored edge on its second visit, so it is never merged with
        // itself.
        if (edge == null) {
          embedding.set(opp, current);
        } else {
          // set up space for intervening edges
          if (groups.get(edge) == null) {
            groups.set(edge, new EdgeSet());
          }
          // check if current or edge has priority
          if ((!isFlagged(edge) && isFlagged(current))
           || (isFlagged(edge) == isFlagged(current)
               && !auxFlags.getBool(edge) && auxFlags.getBool(current))) {
            // replace edge by current
            EdgeSet eSet = (EdgeSet) groups.get(edge); // get set from edge.
            // Current takes the place of the kept edge when current is flagged and the kept edge
            // is not, or when both share the flag state and only current has the aux flag; the
            // group set moves to current.
            embedding.set(opp, current);
            groups.set(current, eSet); // create new pos to groups
            groups.set(edge, null);
            eSet.add(edge); // add edge to group of current
            edgeSet.addEdge(edge);
            graph.removeEdge(edge);
          } else {
            // add current to the group of edge and remove it.
            EdgeSet eSet = (EdgeSet) groups.get(edge);
            eSet.add(current); // add current to the set of edge
            edgeSet.addEdge(current);
            graph.removeEdge(current);
          }
        }
      }
    }
    // reset embedding
    for (eCurs = node.adjacentEdges(); eCurs.valid(); eCurs.next()) {
      // Only entries of this node's neighbours were written, so clearing them leaves every entry
      // null for the next node.
      embedding.set(eCurs.current().opposite(node), null);
    }

  }
  graph.restoreEmbedding(embedding);
}

/** Returns the number of edges grouped by the specified edge.
* @param edge the edge to inspect
* @return int total size of set, including edge itself
*/
public int groupSize(Edge edge) {
  // For example, a kept edge with two removed followers gives 3.
  int rslt = 1;
  if (groups.get(edge) != null) {
    EdgeSet set = (EdgeSet) groups.get(edge);
    rslt += set.size();
  }
  return rslt;
}

/** Returns the edgeMap that maps the base edge of a group to the set
* of all its followers back to the graph.
*/
public void commit() {
  graph.restoreEdgeMap(groups);
}

/** Partitions the removed edges in two EdgeSets according to flag.
* @param labels not used.
* @param ns the set of edges with no particular format (flag 0)
* @param rev the set of edges ok for a reverse edge (flag 1).
*/
 public void partition(GraphMap labels, EdgeSet ns, EdgeSet rev) {
  EdgeCursor eCurs;
  for (eCurs = edgeSet.cursor(); eCurs.valid(); eCurs.next()) {
    Edge edge = eCurs.current();
    // Only a flag value of exactly 1 goes to rev; every other value goes to ns.
    if (isFlagged(edge)) {
      rev.add(edge);
    }
    else {
      ns.add(edge);
    }
  }
 }

/** Checks if an edge is flagged for mergeing.
*/
private boolean isFlagged(Edge edge) {
    return (flags.getInt(edge) == 1);
 }

}
