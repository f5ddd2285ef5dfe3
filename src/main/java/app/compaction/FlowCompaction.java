package app.compaction;

import graphkit.algo.FlowSolver;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graphkit.layout.ortho.shape.ShapeGraph;
import graph.util.ArrayFactory;
import graph.util.Logger2;
import graph.util.MarkerBase;

/**
 * Implements the flow based compaction strategy.
 * Solves a network flow problem for each layer.
 */
public class FlowCompaction implements Compactor{
  /**
   * @param graph the original graph
   * @param seg1 one layer of SegmentNetwork
   * @param seg2 other layer of SegmentNetwork
   */  
  public void compact(ShapeGraph graph, SegmentList seg1, SegmentList seg2) {
    Logger2.log(this, 3, "Flow Compaction");
    compactLayer(seg1);
    compactLayer(seg2);
  }
  
  public void compactLayer(SegmentList list) {
    Graph network = list.getGraph();
  
    // create a flow problem (and the corresponding nodemap etc.)
    int[] balance = new int[network.nodeCount()];
    EdgeMap weights = network.createEdgeMap();
    int totalWeight = 0;
    
    // Kanten, die durch die virtuellen Kanten erzeugt werden, jeweils in die gegenrichtung
    EdgeSet virtualy = new EdgeSet();
    
    // init maps
    EdgeCursor ec = network.edges();
    while (ec.ok()) {
      Edge e = ec.edge();      
      // The weight is cut to an int, so fractional weights lose their fraction.
      weights.set(e, (int) list.getWeight(e));
      int flow    = list.getFlow(e);
      // Each edge's existing flow pulls its source's balance down and its target's up by the same
      // amount.
      balance[e.getSource().index()] -= flow;
      balance[e.getTarget().index()] += flow;
      totalWeight += flow;
      ec.next();
    }
    
    Logger2.debug(this, "Total weight: " + totalWeight);
    
    // compute balance vector
    final int delta = totalWeight + 1;
    NodeCursor nc = network.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      balance[n.index()] += n.getSupply()*delta
                           - n.getDemand()*delta;
      nc.next();
    }
    
    // add virtual arcs representing shapenodes or projections
    nc = network.nodes();
    while (nc.ok()) {
      Segment seg = list.getSegment(nc.node());
      Link virt = list.getLink(seg);
      // Each link is added once, from the node of its first segment, as an edge running from
      // second to first.
      if ((virt != null) && (virt.getFirst() == seg)) {
        Edge ne = network.createEdge(virt.getSecond().getNode(),
                                     virt.getFirst().getNode());
        weights.set(ne, (int) virt.getWeight());
        virtualy.add(ne);
      }
      nc.next();
    }
    
    // calculate
    MarkerBase indexer = new MarkerBase() {
      @Override
      public int weight(Object o) {
        return delta;
      }
    };
    MarkerBase infinity = new MarkerBase() {
      @Override
      public int weight(Object o) {
        return 0;
      }
    }; 
    Embedding centr = ArrayFactory.wrap(balance);
    EdgeMap results = network.createEdgeMap();
    Embedding positions = network.createNodeMap();
    
    // The positions map receives each node's resulting coordinate, which is then copied into its
    // segment.
    FlowSolver.solve(network, infinity, indexer, weights, centr, results, positions);
    
    // assign positions to segments
    nc = network.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      list.getSegment(n).setPosition(positions.getInt(n));
      nc.next();
    }
    
    // remove virtual edges
    ec = virtualy.cursor();
    while (ec.ok()) {
      network.removeEdge(ec.edge());
      ec.next();
    }
    
    // clean up
    network.dispose(weights);
    network.dispose(results);
    network.dispose(positions);
  }
  
}
