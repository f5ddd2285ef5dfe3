package app.edit.edge;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import app.graph.GraphChangeEvent;
import app.graph.GraphListener;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import app.diagram.group.GroupHierarchy;
import graph.util.MarkerBase;
import graph.util.MarkerBase;

/**
 * Static helpers only; the private constructor blocks instantiation even though the class is
 * abstract.
 */
public abstract class GraphMarks {
    private GraphMarks() {
    }
    
   /**
    * Selects all nodes of this graph together with the bends of their edges
    */
   public static void selectAll( Graph theGraph ) {
      NodeCursor nc = theGraph.nodes();
      while( nc.valid() ) { select( theGraph, nc.node() ); nc.next(); }
   }

      /**
       * This method selects a node and the bends of its edges.
       * @param theGraph graph owning node
       * @param n the node that will be selected
       */
      public static void select( Graph theGraph, Node n ) {
        // Bends are marked on the bend itself, while node marks go through the graph.
        theGraph.setNodeMarked( n, true );

        for( EdgeCursor ec = n.edges(); ec.valid(); ec.next() ) {
            Edge ce = ec.edge();
            // Edges without a layout carry no bends and are skipped.
            if( ce.hasLayout() ) {
                for( PortCursor bc = theGraph.getEdgeLayout( ce ).bends(); bc.valid(); bc.next() ) {
                    bc.bend().setMarked( true );
                }
            }
        }
    }

     /**
       * This method deselects a node and the bends of its edges.
       * @param theGraph graph owning node
       * @param n the node that will be deselected
       */
      public static void deselect( Graph theGraph, Node n ) {
         theGraph.setNodeMarked( n, false );

         for( EdgeCursor ec = n.edges(); ec.valid(); ec.next() ) {
            Edge ce = ec.edge();
            if( ce.hasLayout() ) {
               for( PortCursor bc = theGraph.getEdgeLayout( ce ).bends(); bc.valid(); bc.next() ) {
                  bc.bend().setMarked( false );
               }
            }
         }
      }
  
   
   /**
    * This combined accessor takes a graph and returns an accessor
    * for its boolean node and edge marks.
    */ 
   public static ArcCosts compositeAccessor( Graph owner ) {
      return new CompositeMapper( nodeAccessor( owner ), edgeAccessor( owner ) );
   }
   
   /**
    * Dispatches by type: nodes go to the node accessor, edges to the edge accessor, and anything
    * else gets null, false, 0.0 or 0.
    */
   private final static class CompositeMapper implements ArcCosts {
       
       CompositeMapper( Embedding nodeMapper, EdgeMap edgeMapper ) {
           this.nodeMapper = nodeMapper;
           this.edgeMapper = edgeMapper;
       }
       
       public Object getValue(Object forWhat) {
           if( forWhat instanceof Node ) return nodeMapper.getValue( forWhat );
           if( forWhat instanceof Edge ) return edgeMapper.getValue( forWhat );
           return null;
       }

    public boolean matches(Object forWhat)
    {
       if( forWhat instanceof Node ) return nodeMapper.matches( forWhat );
       if( forWhat instanceof Edge ) return edgeMapper.matches( forWhat );
       return false;
    }

    public double getWeight(Object forWhat)
    {
       if( forWhat instanceof Node ) return nodeMapper.getWeight( forWhat );
       if( forWhat instanceof Edge ) return edgeMapper.getWeight( forWhat );
       return 0.0;
    }

    public int getOrder(Object forWhat)
    {
       if( forWhat instanceof Node ) return nodeMapper.getOrder( forWhat );
       if( forWhat instanceof Edge ) return edgeMapper.getOrder( forWhat );
       return 0;
    }
    private Embedding nodeMapper;
    private EdgeMap edgeMapper;
   }

   public static Embedding nodeAccessor( final Graph theGraph ) {
      return new NodeMarkerAdapter( theGraph );
   }

   
   public static EdgeMap edgeAccessor( final Graph theGraph ) {
      return new EdgeMarkerAdapter( theGraph );
   }


    private static final class NodeMarkerAdapter extends MarkerBase {
       
        NodeMarkerAdapter( Graph theGraph ) {
            owner = theGraph;
        }
       
        @Override
        public void setMarked( Object o, boolean selected ) {
            owner.setNodeMarked( (Node) o, selected );
        }

        @Override
        public boolean matches( Object o ) {
            return owner.isNodeMarked((Node) o );
        }

        private Graph owner;
    }

    private static final class EdgeMarkerAdapter extends MarkerBase {
       
        EdgeMarkerAdapter( Graph theGraph ) {
            owner = theGraph;
        }
       
        @Override
        public void setMarked( Object e, boolean selected ) {
            owner.setEdgeMarked( (Edge) e, selected );
        }

        @Override
        public boolean matches( Object e ) {
            return owner.isEdgeMarked( (Edge) e );
        }

        private Graph owner;
    }

    /**
    * Collects the unmarked nodes inside marked group nodes of <CODE>graph</CODE>,
     * the group nodes surrounding marked nodes and the unmarked bends of edges
     * that stay inside a marked group.
    */
   public static void collectNeighbors( final Graph graph, NodeList collectedNodes, NodeList collectedGroups, final SwatchModel ip ) {
       
       GroupHierarchy hay = GroupHierarchy.forGraph( graph );
       if( hay == null ) return;
       
       // Indexed by node index, so node indices must be dense in 0..nodeCount-1 for the duration
       // of the call.
       final boolean[] collected = new boolean[ graph.nodeCount() ];
       
       for( NodeCursor selectedNodes = graph.nodes(); selectedNodes.valid(); selectedNodes.next() ) {

           Node marked = selectedNodes.node();
           if( graph.isNodeMarked( marked ) ) {
               
               // A marked group is walked even if it was already collected as an ancestor.
               if( hay.isGroup( marked ) ) {
                   collectRecursive( hay, graph, marked, marked, collectedNodes, ip, collected );
               }

               // collect the group nodes that surround node 'marked'
                for (marked = hay.parentOf(marked); hay.isGroup(marked) && !collected[marked.index()]; marked = hay.parentOf(marked)) {
                    collectedGroups.add( marked );
                    collected[marked.index()] = true;
                }
           }
       }
   }
   
   /**
    * group stays the outermost marked group for the whole descent, while n is the node whose
    * children are walked.
    */
   private static  void collectRecursive( final GroupHierarchy hay, final Graph graph, Node group, final Node n, final NodeList collectedNodes, final SwatchModel ip, final boolean[] collected ) {
       for( NodeCursor nc = hay.childrenOf( n ); nc.valid(); nc.next() ) {
           Node marked = nc.node();
          
           // if the node is unmarked and has not been collected yet, then collect it.
           if ( null != collectedNodes ) {
                // Marked children are left out, as they are already in the selection.
                if ( !graph.isNodeMarked( marked ) && !collected[ marked.index() ]) {
                    collectedNodes.add( marked );
                    collected[marked.index()] = true;
                }
            }

            if( hay.isGroup( marked ) ) {
                // Descends first, then looks at bends, so a nested group's edges are seen at every
                // level.
                collectRecursive( hay, graph, group, marked, collectedNodes, ip, collected );
            }

            // add the unmarked bends of edges that stay inside the group
            if( ip != null ) { 
               for( EdgeCursor ac = marked.edges(); ac.valid(); ac.next() ) {
                  Edge a = ac.edge();
                  EdgeLayout aLoot = graph.getEdgeLayout( a );
                  // The bends are kept only when the other end also lies in the group; an edge
                  // inside the group is reached from both ends, so ip may receive its bends twice.
                  if( aLoot.bendCount() > 0 && hay.contains( group, a.opposite( marked ) ) ) {
                      for( PortCursor bc = aLoot.bends(); bc.valid(); bc.next() ) {
                           if( !bc.bend().isMarked() ) ip.add( bc.bend() );
                      }
                  }
                }
           }

       }
   }
   
/**
 * Tests whether no node of <CODE>graph</CODE> is marked.
 * @return true, if no node of <CODE>graph</CODE>
 * is marked, otherwise false
 */
public static boolean hasNoMarkedNodes(Graph graph) {
    for (NodeCursor nc = graph.nodes();nc.valid();nc.next()) {
        Node n = nc.node();
        if (graph.isNodeMarked(n)) {
            return false;
        }
    }
    return true;
}

/**
 * Tests whether no edge of <CODE>graph</CODE> is marked.
 * @return true, if no edge of <CODE>graph</CODE>
 * is marked, otherwise false
 */
public static boolean hasNoMarkedEdges(Graph graph) {
    for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
        Edge e = ec.edge();
        if (graph.isEdgeMarked(e)) {
            return false;
        }
    }
    return true;
}

   /**
    * change listener that stores a pending change until a batch select/unselect is finished.
    */
   public static class BatchingListener implements StateChangeListener, GraphListener {
       
       /**
        * depth counts nested batch starts (12) and ends (13); a change made while depth > 0 is
        * held until the batch ends.
        */
       int depth = 0;
       boolean pending = false;
       
       public BatchingListener() {
       }

        public void onUpdate(StateChange change) {
            pending = true;
            if( depth == 0 ) {
                onGraphChanged( change.getGraph() );
                pending = false;
            }
        }

    public void onEvent(GraphChangeEvent e)
    {
        switch (e.getType()) {
        // These event type codes count as graph changes; codes not listed are ignored.
        case 0:
        case 1:
        case 3:
        case 5:
        case 6:
        case 7:
        case 10:
        case 11:
          pending = true;
          if( depth == 0 ) {
              onGraphChanged( (Graph) e.getData() );
              pending = false;
          }
          break;
          
            case 12:
               depth++;
               break;
           case 13:
               // Fires on every end event that has a pending change, not only when depth returns
               // to 0, and depth is not clamped at zero.
               depth--;
               if( pending ) { 
                   onGraphChanged( (Graph) e.getData() );
                   pending = false;
               }
               break;
           default:
               break;
       }
    }

        /**
         * override this method to perform the task batched when an update ends.
         */
        protected void onGraphChanged( Graph graph ) {
        }

    }
}
