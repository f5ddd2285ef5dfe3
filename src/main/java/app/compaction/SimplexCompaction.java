package app.compaction;

import graph.centrality.LpOptimizer;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graphkit.layout.ortho.shape.ShapeGraph;
import graph.util.Logger2;

/**
 * Implements the simplex strategy for compaction.
 * Solves a linear optimization problem for every layer.
 */
public class SimplexCompaction implements Compactor{

  /**
   * Preprocessing runs by default; when skipped, the positions already stored in the segments are
   * used as they are.
   */
  private boolean skipPreprocess = false;
  
  public SimplexCompaction() {
  }
  
  /**
   * @param graph the original graph
   * @param seg1 one layer of SegmentNetwork
   * @param seg2 other layer of SegmentNetwork
   */
  public void compact(ShapeGraph graph, SegmentList seg1, SegmentList seg2) {
    Logger2.log(this, 3, "Simplex Compaction");
    compactLayer(seg1);
    compactLayer(seg2);
  }
  
  public void setSkipPreprocess(boolean skip) {
    this.skipPreprocess = skip;
  }
  
  public void compactLayer(SegmentList list) {
    Graph network = list.getGraph();
    
    // init maps
    EdgeMap initFlow    = network.createEdgeMap();
    EdgeMap weight      = network.createEdgeMap();
    Embedding positions = network.createNodeMap();
    Embedding directity = network.createNodeMap();
    NodeCursor nc = network.nodes();
    while (nc.ok()) {
      directity.set(nc.node(), new EdgeSet());
      nc.next();
    }
    
    
    EdgeCursor ec = network.edges();
    while (ec.ok()) {
      Edge e = ec.edge();      
      weight.set(e, (int) list.getWeight(e));
      initFlow.set(e, list.getFlow(e));
      ec.next();
    }
    
    // optional preprocessing of the segment positions
    if (!skipPreprocess) {
      Preprocessor pre = new Preprocessor();
      pre.process(list);
    }
    
    nc = network.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      // Read after preprocessing, so any positions it sets become the starting values for the
      // optimizer.
      positions.set(n, list.getSegment(n).getPosition());
      nc.next();
    }

    
    // add virtual arcs representing shapenodes or projections
    nc = network.nodes();
    while (nc.ok()) {
      Segment seg = list.getSegment(nc.node());
      Link virt = list.getLink(seg);
      if ((virt != null) && (virt.first == seg)) {
         // An edge must already lead from this node to the link partner; its flow is then
         // overwritten with 20000 and the link weight is not used.
         initFlow.set(nc.node().edgeTo(virt.second.getNode()), 20000);
      }
      
      nc.next();
    }
    
    LpOptimizer.optimize(network, positions, initFlow, weight);
    
    // assign positions to segments
    nc = network.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      // The optimized positions are written back to the segments in the list.
      list.getSegment(n).setPosition(positions.getInt(n));
      nc.next();
    }
    
    // clean up
    network.dispose(positions);
    network.dispose(directity);
    network.dispose(initFlow);
    network.dispose(weight);
  }

}
