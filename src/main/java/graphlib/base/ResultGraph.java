package graphlib.base;

import graph.base.Graph;
import graph.base.NodeCursor;

/**
 * The graph of the routes of a layout run: a node for every node and bend of the drawing, an
 * edge for every segment.
 */
public class ResultGraph extends Graph {

  public NodeCursor cursor() {
    // Another name for nodes(): it covers every node, including the bend nodes.
    return nodes();
  }
}
