package layout.backend;

import app.layering.LayerRegion;
import app.layering.NodeColors;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the BPMN swimlane of each node of a diagram graph, and which nodes are connectors
 * made for links that leave the part being laid out.
 */
public class NodeAdmin {
  private final Map<Node, String> swimlanes = new HashMap<>();
  private final Set<Node> connectors = new HashSet<>();
  private final Map<Node, de.hpi.bpmn.Node> bpmnNodes = new HashMap<>();
  /**
   * Null when made by the no-argument constructor. setBorderNodesVisible needs it.
   */
  private layout.edge.Graph graph;
  private NodeList borderNodes = new NodeList();
  private NodeColors partition;
  private final NodeList newNodes = new NodeList();
  private final NodeList reroutingNodes = new NodeList();

  public NodeAdmin() {
  }

  /** Keeps the nodes of graph. */
  public NodeAdmin(layout.edge.Graph graph) {
    this.graph = graph;
  }

  /** Maps a graph node to the BPMN node it stands for; type is its BPMN type (the class name). */
  public void addNode(Node node, String type, de.hpi.bpmn.Node bpmnNode) {
    // type is not kept.
    bpmnNodes.put(node, bpmnNode);
  }

  /** The BPMN node of a graph node, null for a node made by the layout. */
  public de.hpi.bpmn.Node getORYXNode(Node node) {
    return bpmnNodes.get(node);
  }

  /** The lane corner nodes made by the last layout. */
  public void setBorderNodes(NodeList borders) {
    // The list is kept as given and is not copied.
    borderNodes = borders;
  }

  public NodeList getBorderNodes() {
    return borderNodes;
  }

  public boolean isBorderNode(Node node) {
    return borderNodes.contains(node);
  }

  /** Nodes added since the last layout; an editor adds them here, the sketch layout places them. */
  public NodeList getNewNodes() {
    return newNodes;
  }

  public void newNodesClear() {
    newNodes.clear();
  }

  /** Nodes whose place must be checked again by the sketch layout. */
  public NodeList getReroutingNodes() {
    return reroutingNodes;
  }

  public boolean isReroutingNode(Node node) {
    return reroutingNodes.contains(node);
  }

  public void reroutingNodesClear() {
    reroutingNodes.clear();
  }

  /** Whether node is a node of the diagram kept here. */
  public boolean contains(Node node) {
    // A node counts as kept when it has a swimlane or a BPMN node.
    return swimlanes.containsKey(node) || bpmnNodes.containsKey(node);
  }

  /** Whether a swimlane layout has been made (its lanes are known). */
  public boolean isBpmnLayoutExists() {
    // Only setPartition sets the partition. It is null until then.
    return partition != null;
  }

  /** Shows or hides the border nodes in the graph. */
  public void setBorderNodesVisible(boolean visible) {
    for (NodeCursor nc = borderNodes.nodes(); nc.ok(); nc.next()) {
      // Shows only hidden nodes and hides only shown ones, so calling twice with the same value
      // changes nothing.
      if (visible && !graph.contains(nc.node())) graph.showNode(nc.node());
      if (!visible && graph.contains(nc.node())) graph.hideNode(nc.node());
    }
  }

  /** The swimlanes of the last layout. */
  public void setPartition(NodeColors partition) {
    this.partition = partition;
  }

  /**
   * The four corner nodes of each swimlane, by swimlane id: the border nodes of each lane of the
   * partition, named by the swimlane of the lane's other nodes.
   */
  public HashMap<String, Node[]> getSwimlaneRectangles() {
    HashMap<String, Node[]> rectangles = new HashMap<>();
    // Without a partition the result is empty.
    if (partition == null) return rectangles;
    for (java.util.Iterator it = partition.nodeIterator(); it.hasNext(); ) {
      LayerRegion lane = (LayerRegion) it.next();
      java.util.List<Node> corners = new java.util.ArrayList<>();
      String name = null;
      for (NodeCursor nc = lane.getNodes().nodes(); nc.ok(); nc.next()) {
        // The lane takes its name from the first non-border node that has a swimlane. Its border
        // nodes become its corners, in lane order.
        if (borderNodes.contains(nc.node())) corners.add(nc.node());
        else if (name == null) name = getSwimlane(nc.node());
      }
      // Lanes without a named node or without corners are left out. When two lanes share a
      // swimlane, the later one wins.
      if (name != null && !corners.isEmpty()) rectangles.put(name, corners.toArray(new Node[0]));
    }
    return rectangles;
  }

  /** Puts node into the swimlane with the given id. */
  public void setSwimlane(Node node, String swimlane) {
    swimlanes.put(node, swimlane);
  }

  /** The id of the node's swimlane, null for a node not kept here. */
  public String getSwimlane(Node node) {
    return swimlanes.get(node);
  }

  public void addConnector(Node node) {
    connectors.add(node);
  }

  public boolean isConnector(Node node) {
    return connectors.contains(node);
  }

  /** Forgets the node. */
  public void remove(Node node) {
    // The border, new and rerouting lists are not changed.
    swimlanes.remove(node);
    connectors.remove(node);
    bpmnNodes.remove(node);
  }
}
