/*
 * Computes an upward layout. It ranks the nodes through the orderer and classifies each edge as
 * forward or backward against those ranks. It can add edges between nodes that follow each other
 * in the ranking, and it then fixes each node's cyclic edge order. runLayout drives every step and
 * shares edgeState (values 0, 1, 2) with flipEdgeStates, collectSourceEdges, addMissingEdges and
 * orientEdges, which reads it through edgeWeight. A ResidualGraph must be set with setEdgeState
 * before runLayout runs on a graph that has edges. The getters for upward edges, source and sink
 * throw until a run has set laidOut.
 */
package graph.layout.hierarchy;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.base.ArcCosts;
import graph.layout.common.ChangeSource;
import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.GraphMap;
import graph.layout.common.LayoutBase;
import graph.util.MarkerBase;
import graph.util.Measure;

public class HierarchicalLayout extends LayoutBase implements EdgeOrienter {
  private boolean useOrder = true;

  private ResidualGraph edgeState = null;
  private EdgeSet upwardEdges;
  private EdgeSet sourceEdges;
  private ArcCosts edgeWeight;
  private boolean reorder = false;
  private boolean balanced = false;
  protected ArcCosts edgeSelector = null;

  public HierarchicalLayout() {
    upwardEdges = new EdgeSet();

    setReorder(true);
    setBalanced(true);

    // The default selector marks no edge, so every edge costs 1 below and the orderer's filter
    // passes none.
    edgeSelector = new Measure() {
      @Override
      public boolean getBool(Object o) {
        return false;
      }
    };

    edgeCost = new MarkerBase() {
      @Override
      public int cost(Object v) {
        // The field is read at call time, so a selector set later through setEdgeSelector also
        // changes the costs: a selected edge costs 1000, any other edge 1.
        return HierarchicalLayout.this.edgeSelector.getBool(v) ? 1000 : 1;
      }

    };

    // The graph, weight, gap and filter of this orderer are set again on every runLayout.
    orderer = new UpwardOrderer();
    ((UpwardOrderer) orderer).setEdgeFilter(edgeSelector);
  }

  public void setReorder(boolean v) {
    reorder = v;
  }

  public boolean isReorder() {
    return reorder;
  }

  public void setBalanced(boolean v) {
    balanced = v;
  }

  public boolean getBalanced() {
    return balanced;
  }

  public EdgeSet getUpwardEdges() {
    // laidOut is set only at the end of runLayout, including its early return for an empty graph.
    if (laidOut) {
      return upwardEdges;
    }

    throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
  }

  @Override
  public Node getSourceNode() {
    if (laidOut) {
      return sourceNode;
    }

    throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
  }

  @Override
  public Node getSinkNode() {
    if (laidOut) {
      return sinkNode;
    }

    throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
  }

  public EdgeCursor getSourceEdges() {
    // Stays null until a run with balanced on has collected the edges whose state was 0.
    if (sourceEdges != null) {
      return sourceEdges.cursor();
    } else {
      return null;
    }
  }

  public void setEdgeState(ResidualGraph state) {
    edgeState = state;
  }

  public void setEdgeSelector(EdgeMap selector) {
    edgeSelector = selector;
  }

  @Override
  public void onFinished() {
  }

  @Override
  public void runLayout(GraphMap graphMap) {
    this.graphMap = graphMap;
    graph = graphMap.graph();
    // A fresh set on each run, so edges added by an earlier run are not listed.
    upwardEdges = new EdgeSet();

    // Without nodes or edges only empty edge sets are set; ranks and edge orders are left
    // untouched.
    if (graph.nodeCount() == 0 || graph.edgeCount() == 0) {
      layoutEdges = new EdgeSet();
      laidOut = true;
      return;
    }

    // The weight reads edgeState on each call, so later state changes by collectSourceEdges,
    // addMissingEdges and flipEdgeStates are seen through it.
    edgeWeight = new Measure() {
      @Override
      public int getInt(Object edge) {
        return HierarchicalLayout.this.edgeState.get((Edge) edge);
      }
    };

    orderer.setGraph(graph);
    ((UpwardOrderer) orderer).setEdgeWeight(edgeWeight);
    orderer.setGap(getGap());
    ((UpwardOrderer) orderer).setEdgeFilter(edgeSelector);

    // Indexed by node index; ranking and ranks are used together from here on.
    int[] ranks = new int[graph.maxNodeIndex()];

    //init changeSource
    ChangeSource changeSource = new ChangeSource(graph, edgeCost);

    NodeList ranking = compute(ranks, changeSource);

    // This first initialization provides the back edges before any edge is added.
    changeSource.initialize(ranking, ranks);

    layoutEdges = changeSource.getBackEdges();

    Embedding forwardMap = graph.newEmbedding();
    Embedding backwardMap = graph.newEmbedding();

    mapEdges(forwardMap, backwardMap, ranking);

    if (balanced) {
      collectSourceEdges(ranks);
    }

    if (reorder) {
      // Edges added here go into a face of both their ends and, classified again by the ranks
      // below, orientEdges orders them like the other edges.
      addMissingEdges(forwardMap, backwardMap, ranking, ranks);
    }

    // Initialized again after the edge insertions; the forward set goes to orientEdges as sources
    // and the backward set as sinks.
    changeSource.initialize(ranking, ranks);
    orientEdges(
        new EdgeSet(changeSource.getForwardEdges().iterator()),
        new EdgeSet(changeSource.getBackwardEdges().iterator()),
        forwardMap, backwardMap, ranks
        );

    graph.disposeEmbedding(forwardMap);
    graph.disposeEmbedding(backwardMap);

    graphMap.update();
    // firstEdge is chosen at firstNode inside orientEdges.
    graphMap.add(graphMap.indexOf(firstEdge));

    if (reorder) {
      validateSourcesSinks(ranks);
    }

    laidOut = true;

    onFinished();
  }

  //copy the state of each edge to its twin, swapping states 1 and 2
  @Override
  protected void flipEdgeStates() {
    EdgeCursor ec = new EdgeSet(graph.edges()).cursor();
    while (ec.hasMore()) {
      Edge e1 = ec.edge();
      Edge e2 = graphMap.twin(e1);

      // Example: an edge in state 1 gives its twin state 2; a value outside 0 to 2 leaves the twin
      // as it was.
      switch (edgeState.get(e1)) {
        case 0:
          edgeState.set(e2, 0);
          break;

        case 1:
          edgeState.set(e2, 2);
          break;

        case 2:
          edgeState.set(e2, 1);
          break;

        default:
          break;
      }

      ec.advance();
    }
  }

  @Override
  protected void orientEdges(EdgeSet sources, EdgeSet sinks, Embedding forwardMap, Embedding backwardMap, int[] ranks) {
    Edge e;

    Embedding eById = graph.newEmbedding();
    Embedding lowerRank = graph.newEmbedding();

    // Forward edges are grouped per node into eById and backward ones into lowerRank; each value
    // is cast to an EdgeSet below.
    mapEdgesByNode(sources, eById);
    mapEdgesByNode(sinks, lowerRank);

    // States are flipped before the loop reads them through edgeWeight, and the sorters take the
    // ranks before any node is added.
    flipEdgeStates();
    outSorter.sort(ranks);
    inSorter.sort(ranks);

    NodeCursor nodes = graph.nodes();
    while (nodes.hasMore()) {
      Node v = nodes.current();

      // Collects, in order, the forward-map edge, the sorted upward edges, the backward-map edge
      // and the sorted downward edges, each turned to point into v.
      EdgeSet newSet = new EdgeSet();

      Edge triedEdge = null;
      Edge undirTriedEdge = null;
      boolean backward = false;

      int type;

      EdgeSet upEdges = (EdgeSet) eById.get(v);
      if (upEdges != null) {
        outSorter.add(v);
        upEdges.sort(outSorter);
      }

      EdgeSet downEdges = (EdgeSet) lowerRank.get(v);
      if (downEdges != null) {
        inSorter.add(v);
        downEdges.sort(inSorter);
      }

      //forward edge
      e = (Edge) forwardMap.get(v);

      if (e != null) {
        if (e.target() == v) {
          newSet.add(e);
        } else {
          newSet.add(graphMap.reversed(e));
        }

        // Weight 1 means state 1.
        if (edgeWeight.getInt(e) == 1) {
          triedEdge = e;
        }
      }

      if (upEdges != null) {
        EdgeCursor outs = upEdges.cursor();
        while (outs.hasMore()) {
          e = outs.edge();
          if (e.target() == v) {
            newSet.add(e);
          } else {
            newSet.add(graphMap.reversed(e));
          }

          // Only the first edge put into newSet at firstNode is kept.
          if (v == firstNode && firstEdge == null) {
            firstEdge = (Edge) newSet.first();
          }

          type = edgeWeight.getInt(e);
          if (type == 1) {
            // Takes the first state-1 edge leaving v, unless the forward-map edge already set
            // triedEdge.
            if (v == e.source() && triedEdge == null) {
              triedEdge = e;
            }

            if (v == e.target() && undirTriedEdge == null) {
              undirTriedEdge = e;
            }
          }

          outs.advance();
        }
      }

      //backward edge
      e = (Edge) backwardMap.get(v);

      if (e != null) {
        if (e.target() == v) {
          newSet.add(e);
          if (edgeWeight.getInt(e) == 1 && undirTriedEdge == null) {
            undirTriedEdge = e;
          }
        } else {
          newSet.add(graphMap.reversed(e));
          // State 2 seen from the reversed side is taken as state 1 of the reversed edge, so the
          // reversed edge is stored.
          if (edgeWeight.getInt(e) == 2 && undirTriedEdge == null) {
            undirTriedEdge = graphMap.reversed(e);
          }
        }

        if (v == firstNode && firstEdge == null) {
          firstEdge = (Edge) newSet.first();
        }
      }

      if (downEdges != null) {
        EdgeCursor ins = downEdges.cursor();
        while (ins.hasMore()) {
          e = ins.edge();
          if (e.target() == v) {
            newSet.add(e);
          } else {
            newSet.add(graphMap.reversed(e));
          }

          if (v == firstNode && firstEdge == null) {
            firstEdge = (Edge) newSet.first();
          }

          type = edgeWeight.getInt(e);
          if (type == 1) {
            if (undirTriedEdge == null && v == e.target()) {
              undirTriedEdge = e;
            }

            // The backward flag lets only the first state-1 edge leaving v among the downward
            // edges replace triedEdge, even when one was chosen before.
            if (v == e.source() && !backward) {
              triedEdge = e;
              backward = true;
            }
          }

          ins.advance();
        }
      }

      // triedEdge is stored reversed, undirTriedEdge as found; either may be null.
      edgeState.setFirst(v, (triedEdge == null) ? null : graphMap.reversed(triedEdge));
      edgeState.setSecond(v, undirTriedEdge);

      // One edgeOrder object is filled for each node and then handed to that node.
      edgeOrder.apply(newSet);
      v.setEdgeOrder(edgeOrder);
      nodes.advance();
    }

    graph.disposeEmbedding(eById);
    graph.disposeEmbedding(lowerRank);
  }

  //connect consecutive nodes of the ranking by new edges where needed
  private void addMissingEdges(Embedding forwardMap, Embedding backwardMap, NodeList ranking, int[] ranks) {
    Edge e;
    Node w, v;

    // A flag stays true only while no edge links the node toward a lower rank (tmpDown) or a
    // higher rank (tmpUp); at equal ranks the target counts as the higher end.
    boolean[] tmpDown = new boolean[graph.nodeCount()];
    boolean[] tmpUp = new boolean[graph.nodeCount()];
    for (int i = 0; i < graph.nodeCount(); i++) {
      tmpDown[i] = true;
      tmpUp[i] = true;
    }

    // With useOrder off every flag stays true, so each consecutive pair lacking a forward edge
    // gets a new edge.
    if (useOrder) {
      EdgeCursor ecRanks = graph.edges();
      while (ecRanks.hasMore()) {
        e = ecRanks.edge();

        if (ranks[e.target().index()] < ranks[e.source().index()]) {
          tmpDown[e.source().index()] = false;
          tmpUp[e.target().index()] = false;
        } else {
          tmpDown[e.target().index()] = false;
          tmpUp[e.source().index()] = false;
        }

        ecRanks.advance();
      }
    }

    NodeCursor nCursor = ranking.cursor();
    // The first ranked node is taken before the loop, so the ranking must not be empty.
    w = nCursor.current();
    nCursor.advance();

    while (nCursor.hasMore()) {
      v = w;
      w = nCursor.current();

      // v and w follow each other in the ranking; nothing is added when w already has a forward
      // edge.
      if (forwardMap.get(w) == null) {

        // Example: v with no neighbour above it, or w with no neighbour below it, needs the
        // connecting edge.
        if (tmpUp[v.index()] || tmpDown[w.index()]) {

          // The edge runs from w to v, is marked reversed, is recorded for both ends in the maps,
          // gets state 1 and is listed among the upward edges.
          e = graph.createEdge(w, v);
          graphMap.markReversed(e);
          embedInSharedFace(e);
          forwardMap.put(w, e);
          backwardMap.put(v, e);

          edgeState.set(e, 1);
          upwardEdges.add(e);
        }
      }

      nCursor.advance();
    }
  }

  /**
   * Embeds the new edge into the first face that has darts into both its ends; where no face has,
   * the ranking cannot be drawn without a crossing and is refused.
   */
  private void embedInSharedFace(Edge e) {
    // Faces are tried in graphMap order and the first one that matches takes the edge.
    for (ComponentCursor fc = graphMap.faces(); fc.ok(); fc.next()) {
      Edge intoSource = null, intoTarget = null;
      for (EdgeCursor ec = fc.face().edges(); ec.ok(); ec.next()) {
        // If a face has several darts into one end, the last one seen is kept.
        if (ec.edge().target() == e.source()) intoSource = ec.edge();
        if (ec.edge().target() == e.target()) intoTarget = ec.edge();
      }
      if (intoSource != null && intoTarget != null) {
        graphMap.splitFace(fc.face(), e, intoSource, intoTarget);
        return;
      }
    }
    throw new RuntimeException("No face holds both ends of the added edge " + e + "!");
  }

  public void validateSourcesSinks(int[] ranks) {
    Node v;
    // The ranks are expected to run from 1 to the node count.
    int rankCount = graph.nodeCount();

    NodeCursor vc = graph.nodes();
    // A single node is both the source and the sink.
    if (vc.size() == 1) {
      return;
    }

    while (vc.hasMore()) {
      v = vc.current();

      // Example with four nodes: only rank 1 may lack in-edges and only rank 4 may lack out-edges;
      // a node of rank 3 without in-edges throws.
      if (ranks[v.index()] != 1 && (v.inDegree()) == 0) {
        throw new RuntimeException("Node " + v + " is an invalid source!");
      }

      if (ranks[v.index()] != rankCount && (v.outDegree()) == 0) {
        throw new RuntimeException("Node " + v + " is an invalid sink!");
      }

      vc.advance();
    }
  }

  private void collectSourceEdges(int[] ranks) {
    Edge e;
    sourceEdges = new EdgeSet();

    EdgeCursor ec = graph.edges();
    while (ec.hasMore()) {
      e = ec.edge();

      // Each state-0 edge is recorded and then gets state 1 when it points to a lower rank, else
      // 2, so the later steps treat it as directed.
      if (edgeState.get(e) == 0) {
        sourceEdges.add(e);
        if (ranks[e.target().index()] < ranks[e.source().index()]) {
          edgeState.set(e, 1);
        } else {
          edgeState.set(e, 2);
        }
      }

      ec.advance();
    }
  }
}
