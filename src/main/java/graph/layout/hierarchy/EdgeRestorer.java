/*
 * Records neighbour pairs around selected nodes, then joins or marks the edge between each pair.
 * collectPendingEdges walks the rotation of each node that is set in state, has a node-info
 * attribute, and has exactly one forward or exactly one non-forward dart. It pairs consecutive
 * neighbours reached through darts of the other kind. restoreEdges runs afterwards and marks or
 * inserts the edge for each pair.
 */
package graph.layout.hierarchy;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.GraphMap;
import layout.orthogonal.mixed.Attributes;

import java.util.ArrayList;

/**
 * Records neighbouring node pairs around marked nodes and later restores or
 * marks the edges between them.
 */
public class EdgeRestorer {

  private Embedding state;
  private ResidualGraph orientation;
  /**
   * NeighborRecords filled by collectPendingEdges and consumed by restoreEdges.
   */
  private ArrayList pending;
  private EdgeMap edgeMarks;

  public EdgeRestorer(Embedding state, ResidualGraph orientation, EdgeMap edgeMarks) {
    this.state = state;
    this.orientation = orientation;
    this.edgeMarks = edgeMarks;
    pending = new ArrayList();
  }

  public void collectPendingEdges(GraphMap m) {
    Graph g = m.getGraph();
    ArcCosts cAttr = g.getDataProvider(Attributes.NODE_INFO_KEY);    
    NodeCursor nc = g.nodes();
    while (nc.ok()) {
      Node v = nc.node();
      if (state.getBool(v)) {
        EdgeCursor ec = v.outEdges();
        if (cAttr.get(v)!=null) {
          boolean left  = false;
          boolean right = false;
          {
            int[] counts = countSides(v, m);
            // left means exactly one forward dart and right means exactly one non-forward dart.
            // When both hold, right decides the start dart below.
            left  = (counts[0]==1);
            right = (counts[1]==1);
          }
          Edge first = null;          
          if (right) {
            first = orientation.getFirstIncoming(v);
          } else if (left) {
            first = orientation.getFirstOutgoing(v);  
          }
          if (first!=null) {
            // Positions the cursor on first, then walks the rotation once around until it returns
            // to first.
            while (ec.ok() && ec.edge()!=first) {
              ec.cyclicNext();
            }
            Node prev = first.target();
            ec.cyclicNext();
            while (ec.edge()!=first) {
              Edge e = ec.edge();
              Node last = prev;
              // Only darts of the selected kind move prev forward, so consecutive ones yield
              // pairs. Example with right: first reaches p, then forward darts to x and y produce
              // (v,p,x) and (v,x,y).
              if ((m.isForward(e) && right) ||
                  (!m.isForward(e) && left)) {
                prev = e.target();
                NeighborRecord tuple = new NeighborRecord(v, last, prev);
                pending.add(tuple);
              }
              ec.cyclicNext();
            }            
          }
        }
      }                
      nc.next();
    }
  }

  private int[] countSides(Node v, GraphMap m) {
    // Index 0 counts forward out-darts and index 1 counts all the others.
    int[] result = new int[2];
    EdgeCursor ec = v.outEdges();
    while (ec.ok()) {
      if (m.isForward(ec.edge())) {
        result[0]++;
      } else {
        result[1]++;
      }
      ec.next();
    }
    return result;
  }

  public void restoreEdges(GraphMap m) {
    Graph g = m.getGraph();
    // Processes records newest first. The side is recomputed from the current darts at the
    // record's node.
    for (int i=pending.size()-1; i>=0; i--) {
      NeighborRecord tuple = (NeighborRecord)pending.get(i);
      Node prev = tuple.getPrev();
      Node next = tuple.getNext();          
      Edge between = prev.getEdgeTo(next);
      if (between==null) {
        Edge n_e = null;
        Edge s_e = null;        
        int count = 0;
        int[] counts = countSides(tuple.getNode(), m);
        boolean left = (counts[0]==1 && counts[1]!=1);
        {
          EdgeCursor ec = prev.outEdges();
          while (ec.ok()) {
            Edge e = ec.edge();
            // Keeps the last dart at prev whose orientation direction is 2 on the left side, or 1
            // otherwise. s_e keeps the reverse of the dart that precedes it in prev's rotation.
            if ((orientation.getDirection(e)==2 && left) ||
                (orientation.getDirection(e)==1 && !left)) {
              n_e = e;
              ec.cyclicPrev();
              s_e = m.getReverse(ec.edge());
              // Steps back onto e so that the following next continues the linear scan from where
              // it was.
              ec.cyclicNext();
              count++;
            }
            ec.next();
          }
        }
        Edge t_e = null;
        {
          EdgeCursor ec = next.outEdges();
          while (ec.ok()) {
            Edge e = ec.edge();
            if ((orientation.getDirection(e)==2 && left) ||
                (orientation.getDirection(e)==1 && !left)) {
              t_e = e;
              count++;
            }
            ec.next();
          }
        }
        if (t_e!=null && n_e!=null) {
          Face right_between = m.getFace(m.getReverse(t_e));
          Face left_between  = m.getFace(n_e);          

          // A count of 2 means prev and next each have exactly one such dart. The edge is added
          // only if their bordering faces are the same face, and it gets direction 0.
          if (count==2 && left_between==right_between) {
            Edge added = g.createEdge(prev, next);
            edgeMarks.setBool(added, true);
            orientation.setDirection(added, 0);
            m.registerEdge(added);
            m.splitFace(left_between, added, s_e, m.getReverse(t_e));
          }

        }
      } else {
        // An existing edge from prev to next is marked instead of adding a new one.
        edgeMarks.setBool(between, true);
      }
    }
  }

  class NeighborRecord {

    private Node node;
    private Node prev;
    private Node next;

    public NeighborRecord(Node node, Node prev, Node next) {
      this.node = node;
      this.prev = prev;
      this.next = next;
    }

    public Node getNode() {
      return node;
    }

    public Node getPrev() {
      return prev;
    }

    public Node getNext() {
      return next;
    }
  }

}
