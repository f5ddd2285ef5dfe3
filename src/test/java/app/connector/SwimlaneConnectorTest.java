/*
 * Tests swimlane connectors, nodes that stand in for links leaving a chosen set of lanes. Each
 * test starts from a fresh chain a -> b -> c -> d, whose labels carry the lane number before the
 * underscore. The tests cover the styling of a single connector, replacing outside links during
 * lane assignment, and parsing lane ids, colouring lanes and filtering the graph down to kept
 * lanes.
 */
package app.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.edit.edge.ConnectorBuilder;
import app.edit.edge.Graph;
import app.edit.edge.NodeRealizer;
import app.layering.LayerRegion;
import app.layering.NodeColors;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeList;
import java.awt.Color;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import layout.backend.NodeAdmin;
import org.junit.jupiter.api.Test;

class SwimlaneConnectorTest {
  // a -> b -> c -> d, labelled with their lanes 1, 1, 2, 3
  private final Graph g = new Graph();
  private final Node a = node("1_A"), b = node("1_B"), c = node("2_C"), d = node("3_D");

  /**
   * The edges are added in the constructor after the field initializers have made the nodes. JUnit
   * builds a new instance for each test, so every test gets an untouched chain.
   */
  SwimlaneConnectorTest() {
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, d);
  }

  private Node node(String label) {
    Node n = g.createNode();
    g.getRealizer(n).setLabelText(label);
    return n;
  }

  @Test
  void connectorNodeIsStyled() {
    Node n = g.createNode();
    // Makes n a connector in lane "2" that points to "Task".
    ConnectorFactory.createConnector(g, n, "2", "Task");
    NodeRealizer r = g.getRealizer(n);
    assertTrue(r instanceof ConnectorBuilder);
    assertNotNull(((ConnectorBuilder) r).getImage()); // images/gifs/connector_node.gif
    assertEquals(60, r.getWidth());
    // The label joins the lane, "_Con_To_", the platform line separator and the target name, so
    // checking it relies on System line.separator.
    assertEquals("2_Con_To_" + System.getProperty("line.separator") + "Task", r.getLabelText());
  }

  @Test
  void outsideLinksBecomeConnectors() {
    NodeList layoutNodes = new NodeList();
    layoutNodes.add(a);
    layoutNodes.add(b);
    // Only a and b, both in lane 1, are laid out. c and d lose all their edges, and b's link to c
    // becomes an edge to a new connector.
    SwimlaneAssigner.assignSwimlanes(g, layoutNodes, null, true);
    assertEquals(Arrays.asList(1), SwimlaneAssigner.getSwimlanes());
    assertEquals(0, c.degree() + d.degree());
    Node connector = b.firstOutEdge().target();
    assertTrue(g.getRealizer(connector) instanceof ConnectorBuilder);
    assertTrue(g.getRealizer(connector).getLabelText().startsWith("1_Con_To_"));
  }

  @Test
  void lanesAreFilteredAndColoured() {
    // Commas and "+" both separate ids, and "3-5" expands to the inclusive range 3, 4, 5; input
    // order is kept, so 2 comes after 5.
    assertEquals(Arrays.asList(1, 3, 4, 5, 2, 7), SwimlaneHelper.parseIds("1,3-5,2+7"));
    // The result of the last parse is kept and can be read back.
    assertEquals(SwimlaneHelper.parseIds("1,3-5,2+7"), SwimlaneHelper.getParsedIds());

    NodeAdmin admin = new NodeAdmin();
    Embedding regions = g.createNodeMap();
    String[] lanes = {"1", "1", "2", "3"};
    Node[] nodes = {a, b, c, d};
    for (int i = 0; i < 4; i++) {
      admin.setSwimlane(nodes[i], lanes[i]);
      // a and b sit in red regions and c and d in blue ones. Lane 1 should therefore come out red
      // and lane 3, which holds only d, blue.
      regions.set(nodes[i], new LayerRegion(new Rectangle(0, 0, 10, 10), i < 2 ? Color.RED : Color.BLUE));
    }
    HashMap<String, Color> colors = SwimlaneHelper.swimlaneColors(g, new NodeColors(), regions, admin);
    assertEquals(Color.RED, colors.get("1"));
    assertEquals(Color.BLUE, colors.get("3"));

    List<Integer> keep = Arrays.asList(1);
    SwimlaneHelper.filterSwimlaneConnectors(g, keep, admin);
    // With only lane 1 kept, c and d are removed and b -> c is replaced by one connector. d has no
    // link into lane 1, so it gets none.
    assertEquals(3, g.nodeCount()); // a, b and the connector for b -> c
    assertFalse(g.contains(c) || g.contains(d));
    Node connector = b.firstOutEdge().target();
    assertTrue(admin.isConnector(connector));
    assertTrue(g.getRealizer(connector).getLabelText().startsWith("1_Con_To_"));
  }
}
