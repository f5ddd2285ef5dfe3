package app.braid.layout;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.layout.orthogonal.BendRecord;
import graphkit.layout.ortho.shape.ShapeGraph;
import graphkit.layout.ortho.shape.Side;
import planar.staugment.EdgeLabels;

/**
 * This class serves to load the Labels of the Input Graph
 * as routing constraints onto the vertices.
 */
public class LabelSetup {
/** Shape sequence of routing on node.*/
protected static final int STATE_NONE = - 1;
protected static final int STATE_ZERO = 0;
protected static final int STATE_ONE = 1;
protected static final int STATE_TWO = 2;
protected static final int STATE_THREE = 3;

protected Graph graph;
protected ShapeGraph labels;
protected EdgeLabels bends;

/** Sets the LabelGraph to read as constraints.*/
public void setLabelGraph(ShapeGraph labelGraph) {
  labels = labelGraph;
  graph = labelGraph.getGraph();
}

/** Sets the BendTable for setting the bend constraints.*/
public void setBends(EdgeLabels table) {
  bends = table;
}

/** Computes the information about the routing through each node, based on labels,
 * and stores a list of bend records per node in the embedding.
 * Clears the labels of edges that are not fixed.
 */
public void routeEdges(Embedding embedding) {
  Edge[] edges = graph.edgeArray();
  for (int i = 0; i < edges.length; i++) {
    Edge edge = edges[i];
    // Only fixed labels are left to guide the routing below.
    if ((!labels.isFixed(edge)) && (labels.getLabel(edge) != null)) {
      labels.clearLabel(edge);
    }
  }
  NodeCursor nCurs = graph.nodes();
  while (nCurs.valid()) {
    Node node = nCurs.current();
    // choose the edge to start the routing at.
    Edge startEdge = bends.leftEdge(node);
    Edge oppEdge = bends.rightEdge(node);
    Edge curEdge = null;
    // The start edge is the left edge, else the right edge, else for special nodes the first
    // labelled out-edge; nodes with none get an empty list.
    if (startEdge != null) {
      curEdge = startEdge;
    }
    else if (oppEdge != null) {
      curEdge = oppEdge;
    }
    else if (labels.isSpecial(node)) {
      // a node where we need to search the starting edge.
      boolean hasEmpty = false;
      EdgeCursor eCurs = node.outEdges();
      while (eCurs.valid()) {
       Edge edge = eCurs.current();
       if (labels.getLabel(edge) != null) {
         if (curEdge == null) {
           curEdge = eCurs.current();
         }
       }
       else {
         hasEmpty = true;
       }
       eCurs.next();
      }
    }
    ItemList bendList = new ItemList();
    if (curEdge != null) {
        // must be out edge for this routine to work properly.
        EdgeCursor eCurs = node.outEdges();
        // The edge must be among the node's out-edges, otherwise seekEdge throws after a full
        // turn.
        seekEdge(eCurs, curEdge);
        EdgeSet path = collectPath(eCurs);
        EdgeCursor pCurs = path.cursor();
        Edge e1 = pCurs.current();
        pCurs.next();
        // collectPath moved the cursor, so it is put back on the start edge.
        seekEdge(eCurs, curEdge);
        while (pCurs.valid()) {
          Edge e0 = e1;
          e1 = pCurs.current();
          BendRecord bend = new BendRecord();
          bend.add(eCurs.current());
          // Each record holds the edges walked backwards from e0 up to and including e1, then the
          // distance and an upper limit.
          do {
            // collect interval of edges up till e1
            eCurs.cyclicPrev();
            bend.add(eCurs.current());
          } while (eCurs.current() != e1);
          int distance = bendDistance(e0, e1, curEdge);
          bend.add(distance);
          // need also the upper limit storage.
          if (labels.isSpecial(node)) {
            if (distance == 0) {
              bend.add(new Integer(500));
            }
            else {
              bend.add(new Integer(0));
            }
          }
          else {
            bend.add(new Integer(5000));
          }
          bendList.add(bend);
          // move to next Edge
          pCurs.next();
        }
    }
    embedding.set(node, bendList);
    nCurs.next();
  }
}

/**
 * Walks backwards round the node from the start edge and lists the first and last edge of each run
 * of equal labels, with the start edge at both ends. For example start(a), x(a), y(a), z(b), w(b)
 * gives start, y, z, w, start.
 */
private EdgeSet collectPath(EdgeCursor eCurs) {
  EdgeSet rslt = new EdgeSet();
  Edge start = eCurs.current();
  rslt.add(start);
  eCurs.cyclicPrev();
  Edge e2 = start;
  Edge e3 = start;
  while (eCurs.current() != start) {
    Edge edge = eCurs.current();
    String label = labels.getLabel(edge);
    if (label != null) {
      // e3 always carries a label except while it is still the start edge, which therefore needs a
      // label.
      if (!labels.getLabel(e3).equals(label)) {
        // mark new route
        if (e2 != e3) {
          // add also last edge
          rslt.add(e2);
        }
        rslt.add(edge);
        // set new start of route interval.
        e3 = edge;
      }
      // set second interval end-point.
      e2 = edge;
    }
    eCurs.cyclicPrev();
  }
  if (e2 != e3) {
    rslt.add(e2);
  }
  rslt.add(start);
  return rslt;
}

/** Puts the cursor on the specified edge.*/
private void seekEdge(EdgeCursor eCurs, Edge e1) {
   Edge edge = eCurs.current();
   while (eCurs.current() != e1) {
     eCurs.cyclicPrev();
     if (eCurs.current() == edge) {
       throw new IllegalArgumentException("edge is not in EdgeCursor");
     }
   }
}

/** Computes the bend distance between edge e1 and 2.
*/
private int bendDistance(Edge e1, Edge e2, Edge start) {
  Side s1 = labels.sideOf(e1);
  Side s2 = labels.sideOf(e2);
  int rslt = -1;
  // Counts next() steps from s2 to s1, less one: one step gives 0 and equal sides give -1, which
  // becomes 3 only when e2 is the start edge closing the cycle.
  while (s1 != s2) {
    s2 = s2.next();
    rslt++;
  }
  // needs this result to indicate last
  if ((rslt == -1) && (e2 == start)) {
    // use only very last one to mark end.
    rslt = 3;
  }
  return rslt;
}

}
