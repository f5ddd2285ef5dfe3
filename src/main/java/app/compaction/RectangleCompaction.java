package app.compaction;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.ItemList;
import graph.base.ListCell;
import graph.base.Node;
import graphkit.layout.ortho.relation.Endpoint;
import graphkit.layout.ortho.relation.Relation;
import graphkit.layout.ortho.shape.ShapeGraph;
import graphkit.layout.ortho.shape.Side;
import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.Face;
import graph.util.Logger2;

/** Implements the rectangle decomposition strategy
 */
public class RectangleCompaction implements Compactor {
  private ShapeGraph graph;
  private SegmentList firstLayer;
  private SegmentList secondLayer;
  
  
  public void compact(ShapeGraph graph, SegmentList seg1, SegmentList seg2) {
    this.graph = graph;
    this.firstLayer = seg1;
    this.secondLayer = seg2;

    decompose();
  }
  
  /** 
   * rectangle decomposition algorithm
   */

  public void decompose() {
    ComponentCursor cc = graph.components();
    while (cc.ok()) {
      Face f = cc.face();
  
      // build chain for this face
      ItemList chain = buildChain(f);
      
      // try to reduce this chain
      reduceChain(chain);
    
      cc.next();
    }    
  }
  
  private void reduceChain(ItemList chain) {
    int count = chain.size();
    int offset = 0;
    
    // rotate the chain until no further reduction is possible
    while (offset < count) {    
        // A successful reduction shortens the chain, so the rotation count starts over against the
        // new size.
        if (tryReduce(chain)) {    
          offset = 0;
          count = chain.size();
          
        } else {
          // Rotates the chain by one; after a full round without a reduction, the loop ends.
          chain.add(chain.takeFirst());
          offset++;
        }
    }
  }
  
  /** converts a face of the original graph into a chain of relations */
  private ItemList buildChain(Face f) {
    ItemList chain = new ItemList();
    
    // in this face: create relations and chain them
    EdgeCursor ec = f.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      // Edges with angle 2 produce no relation.
      if (graph.getAngle(e) != 2) {
        // determine correct parallel layer
        SegmentList otherLayer;
        SegmentList rectLayer;
        // West and east edges take their own segment from the first layer and the node's segment
        // from the second; the other sides do the reverse.
        if ((graph.getSide(e) == Side.WEST) || (graph.getSide(e) == Side.EAST)) {
          otherLayer  = secondLayer;
          rectLayer   = firstLayer;
        } else {
          otherLayer      = firstLayer;
          rectLayer       = secondLayer; 
        }
        
        // create endpoints for source node
        Segment segment   = rectLayer.segment(e);
        Node node         = e.getSource();
        Endpoint nodePart = new Endpoint(segment);

        // create corresponding endpoints for other layer
        segment           = otherLayer.segment(node);
        Endpoint otherPart = new Endpoint(segment);
        
        // create relation according to the bend angle
        switch(graph.getAngle(e)) {
          case 1 :
            chain.add(new Relation(otherPart, nodePart, 0, graph.getSide(e), 2));
            break;

          case 3 : 
            chain.add(new Relation(otherPart, nodePart, 1, graph.getSide(e), 2));
            break;

          // Angle 4 (the tip of a spike) adds two relations, the first on the next side clockwise.
          case 4 : 
            // one relation for the side the face turns to at the tip and one for this side
            Side side = graph.getSide(e).next();
            chain.add(new Relation(nodePart, otherPart, 1, side, 2));
            chain.add(new Relation(otherPart, nodePart, 1, graph.getSide(e), 2));
            break;

          default :
            // Any other angle is only reported; the edge then adds nothing to the chain.
            System.err.println("Impossible Angle !");
        }        
      }
    
      ec.next();
    }
    return chain;
  }
  
  /** tries to reduce the first 4 relations of the chain into two relations
   *  and connects the corresponding endpoints in the matching layer
   */
  public boolean tryReduce(ItemList chain) {
    // Fewer than four relations leave nothing to reduce, which also ends the rotation in
    // reduceChain.
    if (chain.size() < 4) return false;
  
    // scan facets in this chain
    ListCell cell = chain.firstCell();
    Relation r1 = (Relation) cell.getItem();
    cell = cell.next();
    Relation r2 = (Relation) cell.getItem();
    cell = cell.next();
    Relation r3 = (Relation) cell.getItem();
    Relation r4  = (Relation) cell.next().getItem();

    // Matches relation types 0, 0, 1 in the second, third and fourth places; the first relation is
    // kept and added back to the end.
    if ((r4.getType() == 1) && (r3.getType() == 0) && (r2.getType() == 0)) {
      // take out the four relations read above
      chain.takeFirst();
      chain.takeFirst();
      chain.takeFirst();
      chain.takeFirst();
      chain.add(r1);
      chain.add(new Relation(r4.getFirst(), r2.getSecond(), 0, r2.getSide(), 2));

      Endpoint part1 = r4.getFirst();
      Endpoint part2 = r1.getSecond();
      
      // connect the endpoints in the layer that matches the side
      if (r4.getSide().includes(Side.NORTH)) {
        Endpoint.connect(firstLayer, part1, part2, 1);
      } else if (r4.getSide().includes(Side.SOUTH)) {
        Endpoint.connect(firstLayer, part2, part1, 1);
      } else if (r4.getSide().includes(Side.EAST)) {
        Endpoint.connect(secondLayer, part2, part1, 1);
      } else if (r4.getSide().includes(Side.WEST)) {
        Endpoint.connect(secondLayer, part1, part2, 1);
      } else {
        Logger2.log((Object) "Consistency Error in rect decomp.");
      }
      return true;
      
    } else {
      return false;
    }

  }    
}
