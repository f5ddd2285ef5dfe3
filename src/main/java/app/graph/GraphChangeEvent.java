package app.graph;

import graph.base.Graph;

/**
 * A change of a graph: its type code and the graph, which is also the event's data. Codes 12 and
 * 13 open and close a batch of changes.
 */
public class GraphChangeEvent {
  public static final byte NODE_CREATION = 0;
  public static final byte EDGE_CREATION = 1;
  public static final byte PRE_NODE_REMOVAL = 2;
  public static final byte POST_NODE_REMOVAL = 3;
  public static final byte PRE_EDGE_REMOVAL = 4;
  public static final byte POST_EDGE_REMOVAL = 5;
  public static final byte EDGE_REINSERTION = 7;
  public static final byte EDGE_CHANGE = 10;
  public static final byte PRE_EVENT = 12;
  public static final byte POST_EVENT = 13;

  private final Graph graph;
  private final byte type;

  /**
   * type is not checked against the codes; any byte is kept.
   */
  public GraphChangeEvent(Graph graph, byte type) {
    this.graph = graph;
    this.type = type;
  }

  public byte getType() { return type; }
  /**
   * getData, getGraph and getSource all return the same graph.
   */
  public Object getData() { return graph; }
  public Graph getGraph() { return graph; }
  public Object getSource() { return graph; }
}
