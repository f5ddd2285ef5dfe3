package planar.staugment;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;

/**
* Class containing a static method to find all vertices that can be reached by edges oriented without cycle.
* i.e. if the edges of the graph would be directed then this method would find all vertices that can be
* reached (starting from a vertex without inedges).
* The arcflags define which edges are taken.
*/

class Reachability {

/** flags to signal a not yet visited node.*/
private static final Object UNSET = null;

/** flags to signal a node that is on the stack.*/
private static final Object OPEN = new Object();

/** flags to signal a node that has been added to the result.*/
private static final Object DONE = new Object();

/** Method that puts in a NodeList the nodes that can be reached by edges oriented without a cycle.
* It is allowed to call this method with null for arcFlags. In this case all edges are used in the path.
* @param graph the graph to find reachable nodes in.
* @param arcFlags the flags that indicate which edges are considered for path traversal. can be null
* @return a nodelist with all nodes reachable (starting at in-degree zero vertices).
*/
 public static NodeList findReachable(Graph graph, EdgeMap arcFlags) {
  // The stack holds nodes still to handle and result gets nodes in the order they finish.
  NodeList stack = new NodeList();
  NodeList result = new NodeList();
  // The embedding holds each node's visit state; a node whose value is null counts as UNSET and
  // not yet visited.
  Embedding embedding = graph.getEmbedding();
  // get all start vertices
  NodeCursor nodes;
  for (nodes = graph.nodes(); nodes.valid(); nodes.next()) {
    Node node = nodes.current();
    // test if the node is a valid start node (i.e. indegree is 0)
    int degree = 0;
    if (arcFlags != null) {
      EdgeCursor eCurs;
      for (eCurs = node.inEdges(); eCurs.valid(); eCurs.next()) {
        if (arcFlags.getBool(eCurs.current())) {
          degree++;
        }
      }
    }
    else {
      // Without flags every incoming edge counts, so only nodes of in-degree zero start a search.
      degree = node.inDegree();
    }
    if (degree == 0) {
      stack.push(node);
      while (!stack.isEmpty()) {
        Node current = (Node) stack.pop();
        // A node is seen OPEN again only after everything pushed above it was popped, so it is
        // appended after its successors; a DONE node popped again is skipped, so each node appears
        // once.
        if (embedding.get(current) == OPEN) {
          embedding.set(current, DONE);
          result.append(current);
        }
        else if (embedding.get(current) == UNSET) {
          embedding.set(current, OPEN);
          stack.push(current); // so at the end we pop it and add it to the result.
          EdgeCursor eCurs;
          for (eCurs = current.outEdges(); eCurs.valid(); eCurs.next()) {
            Edge curEdge = eCurs.current();
            if (arcFlags == null || arcFlags.getBool(curEdge)) {
              Node opp = curEdge.target();
              // OPEN nodes lie on the current path and are not pushed again, so a cycle among
              // flagged edges cannot loop forever.
              if (embedding.get(opp) == UNSET) {
                stack.push(opp);
              }
            }
          }
        }
      }
    }
  }
  graph.restoreEmbedding(embedding);
  return result;
 }
}
