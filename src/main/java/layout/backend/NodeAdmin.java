package layout.backend;

import graph.base.Node;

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
    swimlanes.remove(node);
    connectors.remove(node);
  }
}
