/*
 * Computes a routing cost for one node's edge end. It reads the node's cost record and wraps it in
 * a RoutingBuilder with a constraints builder. It then takes a direction from the node's parent
 * edge. The edge id and the direction flags choose which index-0 and index-1 constraints to add
 * before the builder's result is returned.
 */
package app.layout.radial;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.Node;
import app.layout.radial.Routing;
import layout.edge.Direction;
import layout.edge.Graph;

public class RadialEdgeRouter implements Router  {

    public RadialEdgeRouter() {
    }

    public LayoutStep createRouting(
      RouteData cost, Graph G, Node n) {
        return null;
    }

    public void setRouting(Node node, Routing routing)
    {

    }

    public RouteData.Cost routeEdge(
        ArcCosts arcEnd, ArcCosts nodeEnd, Graph G, Node n, byte id) 
    {
        // The cost record is looked up in arcEnd by node n and cast; nodeEnd is not read by this
        // method.
        RouteData.Cost cost = (RouteData.Cost)arcEnd.get(n);
        RoutingBuilder builder = new RoutingBuilder(RoutingPolicy.Kind.DEFAULT, cost);
        // The same builder instance is passed as both constructor arguments of the constraints
        // builder.
        Constraints.Builder cs = new Constraints.Builder(builder, builder);

        builder.update();

        Edge edge = n.parentEdge();
        Direction dir;
        // A node with no parent edge, or an edge for which Direction.of gives null, falls back to
        // the direction with code 0, so dir is never null when its flags are read below.
        if(edge == null) {
            dir = Direction.fromCode((byte)0);
        } else {
            dir = Direction.of(G, edge);
            if(dir == null) {
               dir = Direction.fromCode((byte)0);
            }
        }
        // The id (0 to 3) picks the index-1 call: free, side, corner or fixed. The flags value 1,
        // 2, 4 or 8 picks which index-0 calls come first. An id outside 0 to 3 adds no constraint,
        // and any other flags value skips only the index-0 calls.
        switch(id) {
            case 0:
                switch(dir.flags()) {
                    case 1:
                        break;
                    case 2:
                        cs.segment(0, true);
                        cs.corner(0, true);
                        break;
                    case 4:
                        cs.corner(0, true);
                        break;
                    case 8:
                        cs.side(0, true);
                        break;
                }
                cs.free(1);
                break;
            case 1:
                switch(dir.flags()) {
                    case 1:
                        cs.turn(0, true);
                        break;
                    case 2:
                        cs.segment(0, true);
                        break;
                    case 4:
                        break;
                    case 8:
                        cs.side(0, true);
                        cs.turn(0, true);
                        break;
                }
                cs.side(1);
                break;
                
            case 2:
                switch(dir.flags()) {
                    case 1:
                        cs.turn(0, true);
                        cs.side(0, true);
                        break;
                    case 2:
                        break;
                    case 4:
                        cs.corner(0, true);
                        break;
                    case 8:
                        cs.side(0, true);
                        break;
                }
                cs.corner(1);
                break;
            case 3:
                switch(dir.flags()) {
                    case 1:
                        cs.turn(0, true);
                        break;
                    case 2:
                        cs.segment(0, true);
                        break;
                    case 4:
                        cs.corner(0, true);
                        cs.turn(0, true);
                        break;
                    case 8:
                        break;
                }
                cs.fixed(1);
                break;
        }
        
        // The builder is updated once before and once after the constraints are applied, and
        // finished before its result is read.
        builder.update();
        builder.finish();

        return builder.result();
    }
}
