/*
 * Collects the items under a point into six lists: edges, edge ports, bends, edge labels, nodes
 * and node labels (the segment category). All the work happens in the constructor. It scans
 * categories in the order of the priority slots, walks the items of each category from last to
 * first, and stops at the first hit when firstOnly is set. The other methods only read the lists
 * afterwards, so the result reflects the graph at construction time.
 */
package app.edit.edge;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import app.diagram.group.GroupHierarchy;

public class HitTest {
   private ItemList nodeHits = new ItemList();
   private ItemList bendHits = new ItemList();
   private ItemList edgeHits = new ItemList();
   private ItemList labelHits = new ItemList();
   private ItemList segmentHits = new ItemList();
   private ItemList portHits = new ItemList();

   /**
    * These category codes are stored in priorities. The values 0 to 5 each pick a scan in the
    * constructor; any other value makes its slot do nothing.
    */
   public final static int HIT_PORT = 0;
   public final static int HIT_BEND = 1;
   public final static int HIT_LABEL = 2;
   public final static int HIT_EDGE = 3;
   public final static int HIT_NODE = 4;
   public final static int HIT_SEGMENT = 5;

   /**
    * Scans all six categories in the order port, bend, label, edge, node, segment.
    */
   public HitTest( final Graph graph, final double _x, final double _y, boolean firstOnly ) {
       this( graph, _x, _y, firstOnly, HIT_PORT, HIT_BEND, HIT_LABEL, HIT_EDGE, HIT_NODE, HIT_SEGMENT );
   }
   
   /**
    * Scans only the category given by what and stops at its first hit.
    */
   public HitTest( final Graph graph, final double _x, final double _y, int what ) {
       this( graph, _x, _y, what, true );
   }

   /**
    * Puts what in the first slot and -1 in all the others, so only that one category is scanned.
    */
   public HitTest( final Graph graph, final double _x, final double _y, int what, boolean firstOnly )
   {
      this( graph, _x, _y, firstOnly, what, -1, -1, -1, -1, -1 );
   }

   /**
    * The slot index sets the scan order, and each slot's value is a HIT_ code. The array is filled
    * by setPriorities before the scan runs.
    */
   int[] priorities = new int[ 6 ];
   /**
    * Queries potential hits from all nodes, edges, ports, bends and labels and orders
    * them according to priority. Graph elements are traversed in reverse order.
    */
   public HitTest( final Graph graph, final double _x, final double _y, boolean firstOnly, int portPrio, int bendPrio, int labelPrio, int edgePrio, int nodePrio, int segmentPrio )
   {
       setPriorities( portPrio, bendPrio, labelPrio, edgePrio, nodePrio, segmentPrio );
       // Each slot's value selects a case. A code that appears in two slots is scanned twice, and
       // its hits are added twice.
       for( int i = 0; i < priorities.length; i++ ) { switch( this.priorities[ i ] ) {
           case HIT_EDGE:
           {
               EdgeCursor ec = graph.edges();
               // The walk runs backwards, so later edges are tested and recorded before earlier
               // ones.
               for( ec.toLast(); ec.valid(); ec.prev() ) {
                   EdgeLayout ext = graph.getEdgeLayout( ec.edge() );
                   // With firstOnly, the constructor returns at once and skips all the remaining
                   // slots.
                   if( ext.hitTest( _x, _y ) ) { edgeHits.add( ec.edge() );
                       if ( firstOnly ) return;
                    }
               } 
               break;
           }
           case HIT_PORT:
           {
               EdgeCursor ec = graph.edges();
               for( ec.toLast(); ec.valid(); ec.prev() ) {
                   EdgeLayout ext = graph.getEdgeLayout( ec.edge() );
                   // Port.hitTest reports a hit only when the owning edge layout is selected and
                   // the point lies within 3 units of the port on both axes. For example, a port
                   // at (10, 10) catches the point (12.5, 7).
                   if ( ext.sourcePort().hitTest( _x, _y ) ) { portHits.add( ext.sourcePort() );
                       if ( firstOnly ) return;
                    }
                   // The target port is tested after the source port of the same edge, so in a
                   // firstOnly scan the source port wins when both cover the point.
                   if ( ext.targetPort().hitTest( _x, _y ) ) { portHits.add( ext.targetPort() );
                       if ( firstOnly ) return;
                    }
               }
               break;
           }
           case HIT_BEND:
           {
               PortCursor cur = graph.bends();
               // Bends are walked from the end of the graph's bend cursor, the same way as the
               // other categories.
               for( cur.toLast(); cur.valid(); cur.prev() ) {
                   if ( cur.bend().hitTest( _x, _y ) ) { bendHits.add( cur.bend() );
                       if ( firstOnly ) return;
                    }
               }
               break;
           }
           case HIT_LABEL:
           {
               EdgeCursor ec = graph.edges();
               for( ec.toLast(); ec.valid(); ec.prev() ) {
                   EdgeLayout ext = graph.getEdgeLayout( ec.edge() );
                   EdgeLabel label;
                   // An edge's labels are also tested from the last index down to the first.
                   for( int k = ext.labelCount() - 1;  k >= 0; k-- ) {
                       label = ext.getLabel( k );
                       if ( label.getBounds().hitTest( _x, _y ) ) { labelHits.add( label );
                           if ( firstOnly ) return;
                       }
                   }
               }
               break;
           }
           case HIT_NODE:
           {
               GroupHierarchy hierarchy = GroupHierarchy.forGraph( graph );
               if ( hierarchy != null ) {
                   // Visits nodes from the hierarchy's root. Here firstOnly only limits nodeHits
                   // to the first node hit: nothing returns, so the visit runs on and the later
                   // slots are still scanned.
                   GroupHierarchy.GroupVisitor visitor = new GroupHierarchy.GroupVisitor() {
                       boolean skipped = false;
                       public void visit( Node group ) {
                           if ( graph.getNodeRealizer( group ).hitTest( _x, _y ) ) {
                               if ( firstOnly ) {
                                   if ( !skipped ) {
                                       nodeHits.add( group );
                                       skipped = true;
                                   }
                               } else
                                   nodeHits.add( group );
                           }
                       }
                   };
                   hierarchy.visitChildren( hierarchy.rootOf( graph ), visitor );
               } else {
                   // Without a group hierarchy, nodes are walked from last to first, like the
                   // other categories.
                   NodeCursor cur = graph.nodes();
                   for (cur.toLast(); cur.valid(); cur.prev()) {
                       if (graph.getNodeRealizer(cur.node()).hitTest(_x, _y)) {
                           nodeHits.add(cur.node());
                           if (firstOnly) return;
                       }
                   }
               }
               break;
           }
           case HIT_SEGMENT:
           {
               NodeCursor nc = graph.nodes();
               for( nc.toLast(); nc.valid(); nc.prev() ) {
                   NodeRealizer nr = graph.getNodeRealizer( nc.node() );
                   // Node labels make up the segment category. Each is tested through its bounds,
                   // from the last index down to the first.
                   for( int k = nr.labelCount() - 1; k >= 0; k-- ) {
                       CroppingLabel labelKid = nr.getLabel( k );
                       if ( labelKid.getBounds().hitTest( _x, _y ) ) { segmentHits.add( labelKid );
                            if ( firstOnly ) return;
                       }
                   }
               }
               break;
          }
           default:
               break;
       } }
   }
   /**
    * Are hits available at all ?
    * @see #hasMultipleHits
    */
   public boolean hasHits()
   { return !(edgeHits.isEmpty() && nodeHits.isEmpty() && bendHits.isEmpty() && segmentHits.isEmpty() && labelHits.isEmpty() && portHits.isEmpty() ); }
  
   /** Do we have ambiguous hits ? */    
   public boolean hasMultipleHits()
   { return ( edgeHits.size() + nodeHits.size() + bendHits.size() + segmentHits.size() + labelHits.size() + portHits.size() ) > 1; }
  
   /**
    * Each iterator exposes one category's hits exactly as the constructor collected them.
    */
   public ItemIterator nodeHitIterator()
   { return nodeHits.cursor(); }
  
   public ItemIterator bendHitIterator()
   { return bendHits.cursor(); }
  
   public ItemIterator edgeHitIterator()
   { return edgeHits.cursor(); }
  
   public ItemIterator portHitIterator()
   { return portHits.cursor(); }
  
   public ItemIterator segmentHitIterator()
   { return segmentHits.cursor(); }
  
   public ItemIterator labelHitIterator()
   { return labelHits.cursor(); }

   /** Gets the first node that was hit, or null if no node was hit. */
   public Node getNodeHit() {
       // With firstOnly and a group hierarchy, this is the only node that was recorded.
       if( nodeHits.isEmpty() ) return null;
       Node node = (Node) nodeHits.getFirst();
       return node;
   }

   
   /** Gets the first bend that was hit, or null if no bend was hit. */
   public app.edit.edge.Node getBendHit()
   {  if ( bendHits.isEmpty() ) return null;
      // Bends are stored as app.edit.edge.Node objects, so this cast uses that type rather than
      // graph.base.Node.
      app.edit.edge.Node n = (app.edit.edge.Node) bendHits.getFirst();
      return n;
   }

   /** Gets the first edge hit, or null if no edge was hit. */
   public Edge getEdgeHit()
   {  if ( edgeHits.isEmpty() ) return null;
      Edge e = (Edge) edgeHits.getFirst();
      return e;
   }


   /** Gets the first node label hit, or null if no node label was hit. */
   public CroppingLabel getSegmentHit()
   {  if ( segmentHits.isEmpty() ) return null;
      CroppingLabel e = (CroppingLabel) segmentHits.getFirst();
      return e;
   }


   /**
    * Returns the first edge label that was hit, or null when no edge label was hit.
    */
   public EdgeLabel getLabelHit()
   {
      if( labelHits.isEmpty() ) return null;
      return (EdgeLabel) labelHits.getFirst(); 
   }
   
   /**
    * Returns a source or target port taken from an edge's layout, or null when no port was hit.
    */
   public Port getPortHit()
   {
      if( portHits.isEmpty() ) return null;
      return (Port) portHits.getFirst(); 
   }
   
   /**
    * Each hasXHits method checks the same list as its matching getter.
    */
   public boolean hasPortHits()
   {
       return !portHits.isEmpty();
   }
   
   public boolean hasLabelHits()
   {
      return !labelHits.isEmpty();
   }
   public boolean hasSegmentHits()
   {
      return !segmentHits.isEmpty();
   }
   
   public boolean hasNodeHits()
   {
      return !nodeHits.isEmpty();
   }

   public boolean hasEdgeHits()
   {
      return !edgeHits.isEmpty();
   }
   public boolean hasBendHits()
   {
      return !bendHits.isEmpty();
   }

   /**
    * The arguments fill slots 0 to 5 in order, and the slot, not the parameter name, decides when
    * a category is scanned. For example, setPriorities(HIT_NODE, HIT_EDGE, -1, -1, -1, -1) tests
    * nodes and then edges. Calling this after construction changes no results, because the scan
    * has already run.
    */
   public void setPriorities( int portPrio, int bendPrio, int labelPrio, int edgePrio, int nodePrio, int segmentPrio )
   {
       priorities[0] = portPrio;
       priorities[1] = bendPrio;
       priorities[2] = labelPrio;
       priorities[3] = edgePrio;
       priorities[4] = nodePrio;
       priorities[5] = segmentPrio;
   }
   
}
