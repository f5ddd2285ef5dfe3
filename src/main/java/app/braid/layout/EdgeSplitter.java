package app.braid.layout;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.centrality.ShortestPaths;
import layout.geom.Point2;
import graph.geom.Polyline;
import graph.geom.Vec2;
import layout.edge.DataKeys;
import layout.edge.EdgeOrienter;
import layout.edge.PolylineLayout;
import planar.staugment.EdgeLabels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class that will split up the edges at each node
 * in groups of edges with the same orientation.
 */

public class EdgeSplitter {

 protected static final int MIN_GROUP_SIZE = 2;
 /**
  * Size given to every created dummy node.
  */
 protected static final Point2 DEFAULT_SIZE = new Point2(2.0, 2.0);
 private boolean orderByRank = false;
 private EdgeMap edgeGroups = null;
 private EdgeSet createdEdges = null;
 private EdgeSet dummyEdges = null;
 private EdgeMap edgeInfos = null;

 /**
  * Marks every edge created by splitGroups with true.
  */
 private EdgeMap created = null;

 public EdgeMap getCreated() {
  return created;
 }

 /** The PortDescriptor of every edge after splitGroups, the created edges included. */
 public EdgeMap getEdgeGroups() {
  return edgeGroups;
 }

 public boolean isOrderByRank() {
  return orderByRank;
 }
 public void setOrderByRank(boolean newOrderByRank) {
  orderByRank = newOrderByRank;
 }

 /** Splits up groups of edges at each node that have the same port descriptor.
  * @param graph the input to handle separately per vertex.
  * @param dummyNodes the node markings of bend or dummy nodes
  * @param flippedEdges the port descriptors of the edges, can be null.
  * @param normalEdges the node marks that are set to 1 for each created node.
  */
 public void splitGroups(layout.edge.Graph graph, Embedding dummyNodes, ArcCosts flippedEdges
    , Embedding normalEdges) {
  // Maps each edge to its PortDescriptor; with flippedEdges null no descriptor is copied.
  edgeGroups = graph.getEdgeMap();
  if (flippedEdges != null) {
   EdgeCursor eCurs;
   for (eCurs = graph.edges(); eCurs.valid(); eCurs.next()) {
    edgeGroups.set(eCurs.current(), flippedEdges.get(eCurs.current()));
   }
  }
  Node[] nodeArray = graph.nodeArray();
  // Taken before any node or edge is created, so the rebuild loop below sees only original edges.
  Edge[] edgeArray = graph.edgeArray();

  dummyEdges = new EdgeSet();
  // Groups are keyed by descriptor equality, so edges with equal descriptors at a node share one
  // group.
  HashMap dict = new HashMap();
  // New endpoints are recorded here and applied only after all nodes are done, so no edge is
  // rewired while a node's edges are walked; an edge may get both a new source and a new target.
  EdgeMap sources = graph.getEdgeMap();
  EdgeMap targets = graph.getEdgeMap();
  created = graph.getEdgeMap();
  edgeInfos = graph.getEdgeMap();
  EdgeCursor eCurs;
  for (eCurs = graph.edges(); eCurs.valid(); eCurs.next()) {
   edgeInfos.set(eCurs.current(), new EdgeTrace());
  }
  for (int i = 0; i < nodeArray.length; i++) {
   Node node = nodeArray[i];
   dict.clear();
   // induce groups
   for (eCurs = node.adjacentEdges(); eCurs.valid(); eCurs.next()) {
    Edge edge = eCurs.current();
    PortDescriptor format = (PortDescriptor) edgeGroups.get(edge);
    EdgeGroup group;
    if (dict.containsKey(format)) {
    // add neighbour to List.
    group = (EdgeGroup) dict.get(format);
    }
    else {
      group = new EdgeGroup(format);
      dict.put(format, group);
    }
    // A loop ends at the node and is counted forward only.
    if (edge.target() == node) {
      group.addForward(edge);
    }
    else {
      group.addBackward(edge);
    }
   }
   for (Iterator it = dict.keySet().iterator(); it.hasNext(); ) {
    EdgeGroup group = (EdgeGroup) dict.get(it.next());
    PortDescriptor format = group.getEdge();
    // Stays ZERO unless ranking picks a point, so without orderByRank the new node sits at the
    // origin.
    Vec2 cachePoint = Vec2.ZERO;
    // Descriptors that fail isSideNotTwo leave their group unsplit.
    if (format != null && format.isSideNotTwo()) {
     if (format.isStartOne()) {
       if (!format.isLevelThree()) {
        if (group.forwardCount() > 1) {
          // ok, lets split up the incoming edges at this vertex.
          EdgeSet group2 = new EdgeSet(); // the set to cache
          if (orderByRank) {
            // group the forward edges by their last route point and take the largest group.
            HashMap map = new HashMap();
            EdgeCursor eCurs2 = group.forwardEdges();
            while (eCurs2.valid()) {
              Edge edge = eCurs2.current();
              // get the other point.
              PolylineLayout route = graph.routeOf(edge);
              Vec2 p;
              // Edges without route points take no part in the ranking and keep their target.
              if (route.size() > 0) {
                p = route.pointAt(route.size() - 1);
                ArrayList list = (ArrayList) map.get(p);
                if (list == null) {
                  list = new ArrayList();
                  list.add(edge);
                  map.put(p, list);
                }
                else {
                  list.add(edge);
                }
              }
              eCurs2.next();
            }
            int maxSize = 0;
            for (Iterator it2 = map.keySet().iterator(); it2.hasNext(); ) {
              Vec2 point = (Vec2) it2.next();
              ArrayList list = (ArrayList) map.get(point);
              // The strict comparison keeps the first largest list found, and HashMap order is not
              // defined, so ties can go either way.
              if (list.size() > maxSize) {
                cachePoint = point;
                group2 = new EdgeSet(list.iterator());
                maxSize = list.size();
              }
            }
          }
         else {
          group2 = group.forward;
         }
         // create a node that the grouped edges end at.
         if (group2.size() > 1) {
          Node lastNode = graph.createNode();
          graph.setNodeSize(lastNode, DEFAULT_SIZE);
          normalEdges.setInt(lastNode, 1);
          // place the new node at the shared point of the group.
          graph.setNodePosition(lastNode, cachePoint);
          dummyNodes.setBool(lastNode, true);
          // The grouped edges will end at lastNode, which then feeds node through this one edge.
          Edge ek1 = graph.createEdge(lastNode, node);
          dummyEdges.add(ek1);
          created.setBool(ek1, true);
          edgeGroups.set(ek1, format);
          // change target of the grouped edges to the new node.
          EdgeCursor eCurs2 = group2.cursor();
          while (eCurs2.valid()) {
           Edge topEdge = eCurs2.current();
           EdgeTrace info = (EdgeTrace) edgeInfos.get(topEdge);
          targets.set(topEdge, lastNode);
          info.setTargetTrace(ek1);
          eCurs2.next();
          }
         }
        }
       }
       // check outgoing edges
         if (!format.isLevelFour()) {
          // if outgoing edges are addressed, we must create a new node
          // that provides for the break off edges, for the source
          if (group.backwardCount() > 1) {
           // Outgoing edges are split for start-one descriptors whether or not the incoming side
           // was; the new node becomes their common source.
           Node lastNode = graph.createNode();
           dummyNodes.setBool(lastNode, true);
          graph.setNodeSize(lastNode, DEFAULT_SIZE);
          normalEdges.setInt(lastNode, 1);
           Edge splitOutd = graph.createEdge(node, lastNode);
           dummyEdges.add(splitOutd);
           created.setBool(splitOutd, true);
           edgeGroups.set(splitOutd, format);
           // from nd to lastNode
           EdgeCursor eCurs2 = group.backwardEdges();
           // set source for all these edges
           while (eCurs2.valid()) {
            Edge backEdge = eCurs2.current();
            EdgeTrace info = (EdgeTrace) edgeInfos.get(backEdge);
            sources.set(backEdge, lastNode);
            info.setSourceTrace(splitOutd);
            eCurs2.next();
           }
          }
         }
        }
        else { // left or right
          // lets do everything at one node!
          if (group.degree()  > 1) {
           // Left or right descriptors get one dummy node for both directions; the created edge
           // points into node even for the outgoing ones.
           Node lastNode = graph.createNode();
           dummyNodes.setBool(lastNode, true);
          graph.setNodeSize(lastNode, DEFAULT_SIZE);
          normalEdges.setInt(lastNode, 1);
           Edge splitOutd = graph.createEdge(lastNode, node);
           dummyEdges.add(splitOutd);
           created.setBool(splitOutd, true);
           edgeGroups.set(splitOutd, format);
           // from nd to lastNode
           EdgeCursor eCurs2 = group.allEdges();
           while (eCurs2.valid()) {
            Edge aEdge = eCurs2.current();
            EdgeTrace info = (EdgeTrace) edgeInfos.get(aEdge);
            if (aEdge.source() == node) {
              sources.set(aEdge, lastNode);
              info.setSourceTrace(splitOutd);
             }
             else {
              targets.set(aEdge, lastNode);
              info.setTargetTrace(splitOutd);
            }
            eCurs2.next();
           }
          }
        }
      }
    }
  }
  createdEdges = new EdgeSet();
  // now makes the edge that will replace the other edges,
  EdgeMap data = (EdgeMap) graph.getData(DataKeys.EDGE_DATA);
  for (int i = 0; i < edgeArray.length; i++) {
    Edge originalEdge = edgeArray[i];
    Node n1 = (Node) sources.get(originalEdge);
    Node n2 = (Node) targets.get(originalEdge);
    // Edges with no recorded endpoint stay as they are.
    if (n1 == null && n2 == null) {
        // nothing to update-skip edge
    }
    else {
        Edge nek1 = null;
        if (n1 != null && n2 != null) {
         // Both endpoints were split, so the replacement runs between two dummy nodes.
         nek1 = graph.createEdge(n1, n2);
        }
        else if (n1 != null) {
         nek1 = graph.createEdge(n1, originalEdge.target());
        }
        else if (n2 != null) {
         nek1 = graph.createEdge(originalEdge.source(), n2);
         if (orderByRank) {
            // copy the route without the last point and without repeated points.
            Vector p = new Vector();
            // The last route point is the shared point where lastNode was placed, so it is dropped
            // and repeated points are skipped. For example anchor (0,0) and route (0,0), (0,5),
            // (0,5), (3,5) give the path (0,5).
            PolylineLayout route = graph.routeOf(originalEdge);
            Vec2 prev = graph.anchorOf(originalEdge);
            for (int k = 0; k < route.size() - 1; k++) {
              Vec2 point = route.pointAt(k);
              if (!point.equals(prev)) {
                p.add(point);
                prev = point;
              }
            }
            graph.setEdgePoint(nek1, graph.anchorOf(originalEdge));
            graph.setEdgePath(nek1, new Polyline(p));
            EdgeOrienter.orient(graph, nek1);
         }
        }
        EdgeTrace info = (EdgeTrace) edgeInfos.get(originalEdge);
        // Links the original to its replacement so applyBends can recover the route.
        info.setOriginalTrace(nek1);
        if (data != null) {
            data.set(nek1, data.get(originalEdge));
        }
        created.setBool(nek1, true);
        PortDescriptor format = (PortDescriptor) edgeGroups.get(originalEdge);
        edgeGroups.set(nek1, format);
        // createdEdges holds the removed originals, not the new edges; cleanup and applyBends work
        // on these.
        graph.removeEdge(originalEdge); // remove the original edge.
        createdEdges.add(originalEdge);
    }
  }
 // clean up
  graph.restoreEdgeMap(sources);
  graph.restoreEdgeMap(targets);
 }

 /** Returns the edge maps used for the split back to the graph.
  */
 public void releaseMaps(Graph graph) {
    graph.restoreEdgeMap(edgeInfos);
    graph.restoreEdgeMap(created);
    graph.restoreEdgeMap(edgeGroups);
 }

 /** Hands the original edges to the graph, applies their bends and dissolves the dummy nodes.
  */
public void cleanup(layout.edge.Graph graph, Embedding dummyNodes) {
  EdgeCursor eCurs = createdEdges.cursor();
  while (eCurs.valid()) {
   graph.showEdge(eCurs.current());
   eCurs.next();
  }

  // Routes of the originals are rebuilt from the split edges before the dummy nodes carrying those
  // edges are dissolved.
  applyBends(graph);
  // erase everything afterwards, when info has been extracted.
  NodeCursor nCurs = graph.nodes();
  while (nCurs.valid()) {
    Node node = nCurs.current();
    if (dummyNodes.getBool(node))  {
      graph.dissolveNode(node);
    }
    nCurs.next();
  }
 }

 /** Adds the bend information of this edge into the new edge route.
  */
 private void mergeBends(layout.edge.Graph graph, Edge newEdge, Edge otherEdge) {
  // A null trace adds nothing; otherwise the route of otherEdge is joined at the endpoint it
  // shares with newEdge.
  if (otherEdge != null) {
    Polyline polyline = graph.polylineOf(otherEdge);
    PolylineLayout ek1route = graph.routeOf(newEdge);
    // Shared source: the head of otherEdge's route goes in front, then its bends, then the centre
    // of its target.
    if (otherEdge.source() == newEdge.source()) {
        Vec2[] points = polyline.points();
      ek1route.prependRoute(graph.routeOf(otherEdge).head());
      for (int k = 0; k < points.length; k++) {
       ek1route.addPoint(points[k].x(), points[k].y());
        }
      ek1route.addPoint(graph.getCenterX(otherEdge.target()), graph.getCenterY(otherEdge.target()));
     }
    else if (otherEdge.target() == newEdge.target()) {
        Vec2[] points = polyline.points();
      if (! ek1route.pointAt(ek1route.size() - 1).equals(graph.positionOf(otherEdge.source()))) {
        ek1route.addPoint(graph.getCenterX(otherEdge.source()), graph.getCenterY(otherEdge.source()));
      }
      for (int k = 0; k < points.length; k++) {
       ek1route.addPoint(points[k].x(),points[k].y());
        }
      ek1route.appendRoute(graph.routeOf(otherEdge).tail());
     }
    else if (otherEdge.source() == newEdge.target()) {
        // otherEdge leaves where newEdge ends, so its bends are taken in reverse.
        Vec2[] points = polyline.reversed().points();
      if (! ek1route.pointAt(0).equals(graph.positionOf(otherEdge.target()))) {
        ek1route.addPoint(graph.getCenterX(otherEdge.target()), graph.getCenterY(otherEdge.target()));
      }
      for (int k = 0; k < points.length; k++) {
       ek1route.addPoint(points[k].x(),points[k].y());
        }
        ek1route.appendRoute(graph.routeOf(otherEdge).head());
    }
    else if (otherEdge.target() == newEdge.source()) {
        Vec2[] points = polyline.reversed().points();
      ek1route.prependRoute(graph.routeOf(otherEdge).tail());
      for (int k = 0; k < points.length; k++) {
       ek1route.addPoint(points[k].x(),points[k].y());
        }
      ek1route.addPoint(graph.getCenterX(otherEdge.source()), graph.getCenterY(otherEdge.source()));
     }
    else {
        // this could case ugly edges going to other sides of node!
        ek1route.addPoint(graph.getCenterX(otherEdge.source()), graph.getCenterY(otherEdge.source()));
        Vec2[] points = polyline.points();
        for (int k = 0; k < points.length; k++) {
       ek1route.addPoint(points[k].x(),points[k].y());
        }
        ek1route.addPoint(graph.getCenterX(otherEdge.target()), graph.getCenterY(otherEdge.target()));
    }
   }
 }

 /** apply previous bend information to the edges of the original graph.
  */
 private void applyBends(layout.edge.Graph graph) {
  EdgeCursor it = createdEdges.cursor();
   while (it.valid()) { // the Set of edges to remove and update.
    Edge edge = it.current();
    // remove all its bend points.
    PolylineLayout route = graph.routeOf(edge);
    // Cleared first so that the three traces below start from an empty route.
    route.clear();
    EdgeTrace eTrace = (EdgeTrace) edgeInfos.get(edge);
    Edge otherEdge = eTrace.getSourceTrace();
    // The order source, original, target lays the pieces from the source side to the target side.
    mergeBends(graph, edge, otherEdge);
    otherEdge = eTrace.getOriginalTrace();
    mergeBends(graph, edge, otherEdge); // null then allright
    otherEdge = eTrace.getTargetTrace();
    mergeBends(graph, edge, otherEdge);
    it.next();
   }
}


 /** Assigns the bends of the edges from their port descriptors, marks the forced edges and
 * fixes the bends of the edges on the cheapest paths and at dummy nodes.
 * @param forced is a mapping of edges that should be drawn with a specific shape.
 */
public void assignBendCosts(layout.edge.Graph graph, EdgeLabels bends, EdgeMap forced, Embedding dummyNodes
   , EdgeMap dum1) {


 EdgeMap lengthTable = graph.getEdgeMap();
 EdgeCursor eCurs = graph.edges();
 while (eCurs.valid()) {
  // Every edge costs 5.0 in the path search; 2-stroke edges have their bend fixed at 1 and cost
  // 0.0.
  Edge edge = eCurs.current();
  // take all edges for now
  lengthTable.setDouble(edge, 5.0);
   PortDescriptor format = (PortDescriptor) edgeGroups.get(edge);
   if (format.isShapeTwo()) { // 2-stroke support
    // no choice
     bends.setBend(edge,1);
     lengthTable.setDouble(edge, 0.0);
   }
   else {
    bends.setBend(edge,0);
   }
   // Forced only when flipped and either level four or 2-stroke.
   if (format.isFlipped() && (format.isLevelFour() || format.isShapeTwo())) {
    forced.setBool(edge,true);
   }
   else {
    forced.setBool(edge,false);
   }
   eCurs.next();
 }
 EdgeSet longPath = ShortestPaths.shortestPathEdges(graph, lengthTable);
 // The lengths are needed only for the path search and are handed back at once.
 graph.restoreEdgeMap(lengthTable);
 boolean[] onPath = new boolean[graph.edgeCount()];
 for (EdgeCursor it = longPath.cursor(); it.valid(); it.next())  {
  onPath[it.current().index()] = true;
 }
 boolean[] done = new boolean[graph.edgeCount()];

 if (longPath.size() > 0) {
  for (EdgeCursor it = longPath.cursor(); it.valid(); it.next())  {
   Edge edge = it.current();
   if (!done[edge.index()]) {
    if  (bends.getBend(edge) != 0)  {
     // markPath starts only from path edges that already bend, and skips edges that an earlier
     // call marked done.
     markPath(edge.source(), onPath, done, bends);
    }
   }
  }
  EdgeCursor it = longPath.cursor();
  while (it.valid()) {
   Edge edge = it.current();
   // Path edges reached by markPath and not unmarked by it get a bend if they have none.
   if (done[edge.index()] && onPath[edge.index()]) {
    if (bends.getBend(edge) == 0) {
     bends.setBend(edge, 1);
    }
   }
   it.next();
  }
 }

 // make sure all edges on dummy nodes without 2-stroke shape have a bend.
 NodeCursor nCurs = graph.nodes();
 while (nCurs.valid()) {
  Node forcedns = nCurs.current();
  if (dummyNodes.getBool(forcedns)) {
   EdgeCursor eCurs2 = forcedns.adjacentEdges();
   // All edges at a dummy node come from one group and share its descriptor, so the first edge
   // stands for all of them.
   if (!((PortDescriptor) edgeGroups.get(eCurs2.current())).isShapeTwo()) {
    while (eCurs2.valid()) {
     Edge aEdge = eCurs2.current();
     if (bends.getBend(aEdge) == 0) {
      bends.setBend(aEdge, 1);
      // dum1 records the edges that got their bend only from this rule.
      dum1.setBool(aEdge, true);
     }
     eCurs2.next();
    }
   }
  }// end if forced node
  nCurs.next();
 } // end forall nodes
 }



/**
  * Marks the unvisited path edges reachable from the given node as done and
  * unmarks path edges without bend if no bend was found behind them.
  * @return true if an edge with a bend was found from this node
  */
private boolean markPath(Node curNode, boolean[] crossing, boolean[] done, EdgeLabels arcFlags) {
  boolean protectedPath = false;

  EdgeCursor eCurs;
  for (eCurs = curNode.adjacentEdges(); eCurs.valid(); eCurs.next()) {
   Edge edge = eCurs.current();
   if (crossing[edge.index()] && (!done[edge.index()])) {
    done[edge.index()] = true;
    // The recursive call comes first so every reachable path edge is visited even after a bend was
    // found; recursion depth grows with path length.
    protectedPath = markPath(edge.opposite(curNode), crossing, done, arcFlags) || protectedPath;
    if (arcFlags.getBend(edge) != 0)
        protectedPath = true;
   }
  }
  // re-run over all edges if protectedPath == false and remove edges without bend.
  if (!protectedPath) {
   // Only edges at this node are unmarked, so a bendless path edge loses its path mark when
   // nothing behind it bends.
   for (eCurs = curNode.adjacentEdges(); eCurs.valid(); eCurs.next()) {
    Edge edge = eCurs.current();
    if (arcFlags.getBend(edge) == 0) {
     crossing[edge.index()] = false;
    }
   }
  }
  return protectedPath;
 }



/** Sets the direction of an edge from its last route point.
*/
private static void orientEdge(layout.edge.Graph graph, Edge edge) {
  PolylineLayout route = graph.routeOf(edge);
  if (route.size() > 0) {
    if (route.pointAt(route.size() - 1).x() < graph.getCenterX(edge.target())) {
       graph.setEdgeDirection(edge, new Vec2(-1.0, 0.0));
    }
  else {
   graph.setEdgeDirection(edge, new Vec2(1.0, 0.0));
  }
 }
}

/**
 * Per original edge: the split edge at its source, the split edge at its target and the edge that
 * replaced it; unset ones stay null.
 */
class EdgeTrace {
 Edge sourceTrace;
 Edge targetTrace;
 Edge originalTrace;
 public void setSourceTrace(Edge exSplit) {
  sourceTrace = exSplit;
 }
 public Edge getSourceTrace() {
  return sourceTrace;
 }
 public void setTargetTrace(Edge exSplit) {
  targetTrace = exSplit;
 }
 public Edge getTargetTrace() {
  return targetTrace;
 }
 public void setOriginalTrace(Edge newSplit) {
  originalTrace = newSplit;
 }
 public Edge getOriginalTrace() {
  return originalTrace;
 }
 @Override
 public String toString() {
  return "\n" + "edge contains:"
   + "\n  source trace: " + sourceTrace
   + "\n  original trace: " + originalTrace
   + "\n  target trace: " + targetTrace
   + "\n";
 }
}

// group of the edges at a node that share one port descriptor.
class EdgeGroup {
 PortDescriptor edge;
 EdgeSet forward; // edges that end at the node
 EdgeSet backward; // edges that start at the node
 public EdgeGroup (PortDescriptor edge) {
  forward = new EdgeSet();
  backward = new EdgeSet();
   this.edge = edge;
 }
 public PortDescriptor getEdge() {
  return edge;
 }
 public void addForward(Edge edge) {
  forward.add(edge);
 }
 public void addBackward(Edge edge) {
  backward.add(edge);
 }
 /**
  * Forward edges come first, then backward ones, in a new set.
  */
 public EdgeCursor allEdges() {
  EdgeSet edges = new EdgeSet();
  edges.addAll(forwardEdges());
  edges.addAll(backwardEdges());
  return edges.cursor();
 }
 public EdgeCursor forwardEdges() {
  return forward.cursor();
 }
 public EdgeCursor backwardEdges() {
  return backward.cursor();
  }
 public int degree() {
  return forwardCount() + backwardCount();
 }
 public int forwardCount() {
  return forward.size();
 }
 public int backwardCount() {
  return backward.size();
 }
}
}
