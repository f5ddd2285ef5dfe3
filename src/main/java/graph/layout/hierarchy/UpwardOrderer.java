package graph.layout.hierarchy;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.base.ArcCosts;

import java.util.ArrayList;

public class UpwardOrderer extends NodeOrderer {
  boolean[] nodeConstrained; //node is an end of a selected upward edge
  int[] constraintInCount; //number of selected upward edges at the node
  int[] pendingUpCount; //number of selected, non-upward edges still to be processed
  boolean[] emitted; //node has been added to the ranking order

  boolean[] reached; //node has been taken from the ready queue
  ArrayList freeNodes; //list of nodes w/o constraints

  boolean pushedNew; //did the last operation push new nodes onto the stack?
  NodeList readyQueue;
  ArcCosts edgeFilter;

  public void setEdgeFilter(ArcCosts filter) {
    edgeFilter = filter;
  }

  /**
   * Emits every node once, then reverses, so the last node emitted comes first; nodes at selected
   * upward edges wait until all their selected non-upward edges are processed.
   */
  private NodeList buildOrder(NodeList order) {
    initCounts();

    readyQueue = new NodeList();
    freeNodes = new ArrayList();

    //put unconstrained nodes on list
    NodeList sources = new NodeList();
    NodeCursor cursor = graph.nodes();
    while (cursor.hasMore()) {
      Node v = cursor.current();
      // Only constrained nodes with no selected upward edges start the ready queue; free nodes are
      // picked later by minimum degree.
      if (nodeConstrained[v.index()] && constraintInCount[v.index()] == 0) {
        sources.add(v);
      }

      if (!nodeConstrained[v.index()]) {
        //keep a list of free nodes around to select
        //min degree node from
        freeNodes.add(v);
      }

      cursor.advance();
    }

    NodeCursor sources2 = sortEnabled ?
        sortNodes(sources.cursor()) :
        sources.cursor();

    while (sources2.hasMore()) {
      readyQueue.push(sources2.current());
      sources2.advance();
    }

    // Allocated after initCounts, so every buildOrder call starts with no node reached or emitted.
    reached = new boolean[graph.nodeCount()];
    emitted = new boolean[graph.nodeCount()];

    // Each pass empties the ready queue and then emits free nodes until one of them makes a
    // constrained node ready.
    while (order.size() < graph.nodeCount()) {
      //process readyQueue
      while (!readyQueue.isEmpty()) {
        Node v = readyQueue.pop();
        reached[v.index()] = true;

        // A popped node with selected non-upward edges still pending is dropped here; it is pushed
        // again once its count reaches zero. A node pushed twice (by two emitted nodes) is
        // dropped when it is popped after its emission.
        if (pendingUpCount[v.index()] == 0 && !emitted[v.index()]) {
          order.add(v);

          if (emitted[v.index()]) {
            throw new RuntimeException("UpwardGT: already seen node " + v);
          }

          emitted[v.index()] = true;

          //v is good to go. look at all out-edges
          EdgeCursor outCursor = sortEnabled ?
              sortEdges(v.outEdges()) :
              v.outEdges();

          while (outCursor.hasMore()) {
            Edge e = outCursor.edge();
            // Only edges accepted by the filter push their target, even when that target still has
            // pending edges.
            if (edgeFilter.getBool(e)) {
              Node w = e.target();
              readyQueue.push(w);
            }

            outCursor.advance();
          }

          //update slack for the edges into the neighbours above
          //and add new ready nodes
          EdgeCursor inCursor = v.outEdges();
          while (inCursor.hasMore()) {
            Edge e = inCursor.edge();
            Node w = e.opposite(v);
            int wIndex = w.index();

            if (!emitted[wIndex]) {
              if (isUpwardEdgeTo(w, e)) {
                // Counts down one selected non-upward edge into w; a node is ready only once this
                // reaches zero and it has been reached.
                pendingUpCount[wIndex]--;

                if (isReady(w)) {
                  readyQueue.push(w);
                }
              }
            }

            // The degree drops for emitted neighbours too, so collectMinRank compares degrees
            // among nodes not yet emitted.
            degree[wIndex]--;

            inCursor.advance();
          }
        }
      }

      pushedNew = false;
      // Stops as soon as emitNext makes a constrained node ready, so the ready queue takes
      // priority over further free nodes. With no free node left and nodes still waiting on each
      // other, the search below finds none and refuses the circle.
      while (order.size() < graph.nodeCount() && !pushedNew) { //is false if emitNext pushed a new element
        collectMinRank(newNodes, minRankNodes);

        //if new nodes aren't available
        //resort to freenodes
        if (minRankNodes.isEmpty()) {
          collectMinRank(freeNodes, minRankNodes);
        }

        if (minRankNodes.isEmpty()) {
          // No node without pending selected edges is left to pick, so the remaining nodes cannot
          // be ordered.
          throw new RuntimeException("UpwardGT: Graph contains a directed circle");
        }

        emitNext(freeNodes, minRankNodes, newNodes, order);
      }
    }

    order.reverse();
    return order;
  }

  @Override
  protected void initCounts() {
    // Counts are indexed by node index and sized by nodeCount, so indices must run from 0 to
    // nodeCount minus 1.
    nodeConstrained = new boolean[graph.nodeCount()];
    degree = new int[graph.nodeCount()];
    constraintInCount = new int[graph.nodeCount()];
    pendingUpCount = new int[graph.nodeCount()];

    NodeCursor cursor = graph.nodes();
    while (cursor.hasMore()) {
      Node v = cursor.current();
      int upIn = 0;
      int normalIn = 0;

      EdgeCursor ecCursor = v.inEdges();
      while (ecCursor.hasMore()) {
        Edge e = ecCursor.edge();
        // Only edges that the selector marks as type 1 add to the counts; other edges count toward
        // the degree alone.
        if (isSelected(e)) {
          if (edgeFilter.getBool(e)) {
            upIn++;
            // Both ends of an edge accepted by the filter become constrained, even when counting
            // at the other end.
            nodeConstrained[e.target().index()] = true;
            nodeConstrained[e.source().index()] = true;

          } else {
            normalIn++;
          }
        }

        ecCursor.advance();
      }

      degree[v.index()] = v.degree();
      constraintInCount[v.index()] = upIn;
      pendingUpCount[v.index()] = normalIn;

      cursor.advance();
    }
  }

  @Override
  protected void collectMinRank(ArrayList nodes, ArrayList out) {
    out.clear();

    int minDegree = Integer.MAX_VALUE;
    for (int i = 0; i < nodes.size(); i++) {
      Node v = (Node) nodes.get(i);
      int degree = this.degree[v.index()];

      // Nodes with pending selected edges are skipped; ties at the lowest degree are all kept,
      // e.g. degrees 2,1,1 keep both 1s.
      if (pendingUpCount[v.index()] <= 0) {
        if (degree < minDegree) {
          minDegree = degree;
          out.clear();
        }

        if (degree == minDegree) {
          out.add(v);
        }
      }
    }
  }

  @Override
  public void emitNext(ArrayList nodes, ArrayList minrankNodes, ArrayList tmpNodes, NodeList order) {
    Node v = sortEnabled ? selectNode(minrankNodes) : (Node) minrankNodes.get(0);

    // A node that is not in the list is still emitted; it is just not removed.
    int vIndex = nodes.indexOf(v);
    if (vIndex >= 0) {
      nodes.remove(vIndex);
    }

    order.add(v);
    emitted[v.index()] = true;

    tmpNodes.clear(); //use tmpNodes as a temp array

    //constraint-ignoring topologic traversal
    EdgeCursor inCursor = v.outEdges();
    while (inCursor.hasMore()) {
      Edge e = inCursor.edge();

      Node w = e.opposite(v);
      int wIndex = w.index();

      if (!emitted[wIndex]) {
        if (isUpwardEdgeTo(w, e)) {
          pendingUpCount[wIndex]--;

          if (isReady(w)) {
            readyQueue.push(w);
            pushedNew = true;
          }
        }

        // Unconstrained, unemitted neighbours are collected into tmpNodes, which collectMinRank
        // searches before freeNodes.
        if (!nodeConstrained[wIndex]) {
          tmpNodes.add(w);
        }
      }

      degree[wIndex]--;
      inCursor.advance();
    }
  }

  private EdgeCursor sortEdges(EdgeCursor edges) {
    EdgeSet eList = new EdgeSet(edges);
    Edge[] e = eList.toArray();
    sorter.sort(e);
    eList = new EdgeSet(e);

    edges = eList.cursor();
    return edges;
  }

  private NodeCursor sortNodes(NodeCursor nodes) {
    NodeList nList = new NodeList(nodes);
    Node[] v = nList.toArray();

    sorter.sort(v);
    nList = new NodeList(v);

    nodes = nList.cursor();
    return nodes;
  }

  //true if v is constrained, has been reached and has no pending
  //selected non-upward edges left
  private boolean isReady(Node v) {
    // All three must hold: a node reached with edges still pending, or never reached, waits.
    return nodeConstrained[v.index()] && reached[v.index()] && pendingUpCount[v.index()] == 0;
  }

  private boolean isUpwardEdgeTo(Node target, Edge e) {
    // Upward in this sense means selected, rejected by the filter, and entering the given node.
    return !edgeFilter.getBool(e) && isSelected(e) && e.target() == target;
  }

  private boolean isSelected(Edge e) {
    return selector.type(e) == 1;
  }

  public void orderNodes(NodeList order) {
    order.clear();
    buildOrder(order);
  }
}
