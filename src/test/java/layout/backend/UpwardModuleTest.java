/*
 * Drives UpwardModule over small swimlane graphs and checks the placed result. Each test builds
 * nodes with lanes in a NodeAdmin, sets options by their display names through the option handler,
 * calls start, and reads back coordinates, the border corner nodes and the connector nodes the
 * module adds. Tests that count connectors recognise them by their ConnectorBuilder realizer and
 * leave their own nodes' realizers unset. The image-node test finds its connector through b's
 * in-edge and the admin instead. One test runs the module three times on one graph to compare lane
 * colours across full and partial runs.
 */
package layout.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import B.E.cA;
import app.edit.edge.ConnectorBuilder;
import app.edit.edge.Graph;
import app.layering.LayerRegion;
import app.layering.NodeColors;
import graph.base.Edge;
import graph.base.Node;
import graph.base.NodeCursor;
import java.awt.Color;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.junit.jupiter.api.Test;

class UpwardModuleTest {

  @Test
  void nodesGoUpwardInTheirLanes() {
    Graph g = new Graph();
    // n0, n1 and n4 are in lane 0 and n2, n3 in lane 1, so the edges n1 → n2 and n3 → n4 cross
    // lanes.
    String[] lanes = {"0", "0", "1", "1", "0"};
    NodeAdmin admin = new NodeAdmin(g);
    Node[] n = new Node[lanes.length];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      admin.setSwimlane(n[i], lanes[i]);
      g.setSize(n[i], 60, 40);
    }
    Edge[] edges = {g.createEdge(n[0], n[1]), g.createEdge(n[1], n[2]), g.createEdge(n[2], n[3]),
        g.createEdge(n[3], n[4]), g.createEdge(n[1], n[4])};

    graph.base.Embedding types = g.createNodeMap();   // the caller's own, kept
    types.set(n[0], "mine");
    // The check after the run shows the module left this map's value for n0 in place.
    g.addDataProvider("UML.NODE.TYPE", types);

    UpwardModule module = new UpwardModule();
    module.setNodeAdmin(admin);
    cA options = module.getOptionHandler();
    options.set("Layout Orientation", "Up");
    options.set("Grid", 0);
    module.start(g);

    assertEquals(0, module.getExitStatus());
    assertEquals("mine", types.get(n[0]));
    // Upward means each edge's target ends with a smaller centre y than its source.
    for (Edge e : edges) assertTrue(g.getCenterY(e.target()) < g.getCenterY(e.source()), "upward " + e);
    // These hold the right edge of lane 0 and the left edge of lane 1, taken over the five
    // original nodes.
    double lane0Right = Double.NEGATIVE_INFINITY, lane1Left = Double.POSITIVE_INFINITY;
    for (int i = 0; i < n.length; i++) {
      if (lanes[i].equals("0")) lane0Right = Math.max(lane0Right, g.getX(n[i]) + g.getWidth(n[i]));
      else lane1Left = Math.min(lane1Left, g.getX(n[i]));
    }
    assertTrue(lane0Right < lane1Left, "lane 0 left of lane 1");
    // four corner nodes per lane
    assertEquals(8, module.getBorderNodes().size());
    // Five nodes plus 2 lanes × 4 corners gives 13, so no other node was added.
    assertEquals(13, g.nodeCount());
  }

  @Test
  void withoutANodeAdminTheLanesComeFromTheLabels() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    // Labels carry the lane before the underscore, as in 0_a; c has an empty label, and the run
    // must still exit with status 0.
    g.setLabel(a, "0_a");
    g.setLabel(b, "1_b");
    g.setLabel(c, "");
    g.createEdge(a, b);
    g.createEdge(b, c);
    UpwardModule module = new UpwardModule();
    module.start(g);
    assertEquals(0, module.getExitStatus());
  }

  @Test
  void aLinkFromOutsideTheSelectionBecomesAConnectorNode() throws Exception {
    Graph g = new Graph();
    NodeAdmin admin = new NodeAdmin(g);
    // Only b and c are selected, so outside lies beyond the partial layout and its edge to b is
    // the one replaced.
    Node outside = g.createNode(), b = g.createNode(), c = g.createNode();
    for (Node v : new Node[] {outside, b, c}) {
      // the editor draws BPMN nodes as images
      ConnectorBuilder icon = new ConnectorBuilder();
      icon.C(new URL("file:./images/gifs/task.gif"));
      g.setRealizer(v, icon);
      g.setSize(v, 60, 40);
      admin.setSwimlane(v, v == outside ? "0" : "1");
    }
    g.createEdge(outside, b);
    Edge bc = g.createEdge(b, c);
    g.setSelected(b, true);
    g.setSelected(c, true);

    UpwardModule module = new UpwardModule();
    module.setNodeAdmin(admin);
    cA options = module.getOptionHandler();
    options.set("Layout of selected nodes", true);
    options.set("insert connectors instead neighbours", true);
    // lane colours of an earlier run would be looked up for this partial run
    options.set("Colorize Swimlanes", false);
    options.set("Layout Orientation", "Up");
    module.start(g);

    assertEquals(0, module.getExitStatus());
    // outside lost its edge to b, which now starts at a new connector node that the admin knows.
    assertEquals(0, outside.degree());
    Node connector = b.firstInEdge().source();
    assertTrue(admin.isConnector(connector));
    assertTrue(((ConnectorBuilder) g.getRealizer(connector)).d().toString().contains("connector_node"));
    // the connector node size of ConnectorFactory
    assertEquals(60, g.getWidth(connector));
    assertEquals(60, g.getHeight(connector));
    // The connector sits below b because its edge to b must point up.
    assertTrue(g.getCenterY(b) < g.getCenterY(connector), "the connector edge points up");
    assertTrue(g.getCenterY(c) < g.getCenterY(b));
  }

  /** The colour of each lane of the partition the module hands to its admin, by swimlane id. */
  private static Map<String, Color> laneColours(NodeColors partition, NodeAdmin admin) {
    Map<String, Color> colours = new HashMap<>();
    for (Iterator it = partition.nodeIterator(); it.hasNext(); ) {
      LayerRegion lane = (LayerRegion) it.next();
      // A swimlane found in several regions keeps the colour of the last one iterated; nodes with
      // no swimlane are skipped.
      for (NodeCursor nc = lane.getNodes().nodes(); nc.ok(); nc.next())
        if (admin.getSwimlane(nc.node()) != null) colours.put(admin.getSwimlane(nc.node()), lane.getColor());
    }
    return colours;
  }

  @Test
  void partialRunsShowEachLaneInTheColourOfTheFullRun() throws Exception {
    Graph g = new Graph();
    // A one-element array, so the anonymous admin below can store the last partition the module
    // passes to setPartition.
    NodeColors[] partition = new NodeColors[1];
    NodeAdmin admin = new NodeAdmin(g) {
      @Override
      public void setPartition(NodeColors p) {
        super.setPartition(p);
        partition[0] = p;
      }
    };
    String[] lanes = {"0", "0", "1", "1"};
    Node[] n = new Node[lanes.length];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      ConnectorBuilder icon = new ConnectorBuilder();
      icon.C(new URL("file:./images/gifs/task.gif"));
      g.setRealizer(n[i], icon);
      admin.setSwimlane(n[i], lanes[i]);
      g.setSize(n[i], 60, 40);
      if (i > 0) g.createEdge(n[i - 1], n[i]);
    }
    UpwardModule module = new UpwardModule();
    module.setNodeAdmin(admin);
    module.start(g);
    // After the full run both lanes are coloured; this map is the reference for the partial runs.
    Map<String, Color> full = laneColours(partition[0], admin);
    assertEquals(2, full.size());
    // the editor hides the lane corners between runs
    admin.setBorderNodes(module.getBorderNodes());
    admin.setBorderNodesVisible(false);

    cA options = module.getOptionHandler();
    options.set("Use Swimlane Selection", true);
    // Selecting lanes 0 and 1 lays both lanes out again, yet the colours must still match the full
    // run.
    options.set("Selected Swimlanes", "0,1");
    module.start(g);
    assertEquals(full, laneColours(partition[0], admin), "swimlane selection");

    options.set("Use Swimlane Selection", false);
    // No node has been selected in this test, and the colours must still match.
    options.set("Layout of selected nodes", true);
    module.start(g);
    assertEquals(full, laneColours(partition[0], admin), "selected nodes");
  }

  /** The connector nodes the module made: image, size and a label "lane_CON_index". */
  private static int connectorNodes(Graph g) {
    int count = 0;
    for (Node v : g.getNodeArray()) {
      // In the tests that call this, only connector nodes carry a ConnectorBuilder, because their
      // own nodes keep the realizer they were created with.
      if (!(g.getRealizer(v) instanceof ConnectorBuilder)) continue;
      ConnectorBuilder c = (ConnectorBuilder) g.getRealizer(v);
      assertTrue(c.d().toString().contains("connector_node"));
      assertEquals(60, g.getWidth(v));
      // The label is lane id 0 or 1, then _CON_ and a number.
      assertTrue(g.getRealizer(v).getLabelText().matches("[01]_CON_\\d+"), g.getRealizer(v).getLabelText());
      count++;
    }
    return count;
  }

  @Test
  void connectorsReplaceTheChosenShareOrTheSelectedEdges() {
    for (boolean removal : new boolean[] {false, true}) {
      Graph g = new Graph();
      NodeAdmin admin = new NodeAdmin(g);
      Node[] n = new Node[6];
      for (int i = 0; i < n.length; i++) {
        n[i] = g.createNode();
        admin.setSwimlane(n[i], i < 3 ? "0" : "1");
        g.setSize(n[i], 60, 40);
        if (i > 0) g.createEdge(n[i - 1], n[i]);
      }
      Edge[] extra = {g.createEdge(n[0], n[3]), g.createEdge(n[1], n[4])};
      UpwardModule module = new UpwardModule();
      module.setNodeAdmin(admin);
      cA options = module.getOptionHandler();
      options.set("Max % of edges to remove", 50);
      if (removal) {
        g.setSelected(extra[1], true);
        options.set("Removal of selected edges", true);
      } else {
        options.set("Use Connectors", true);
      }
      module.start(g);

      assertEquals(0, module.getExitStatus());
      // 50 % of 7 edges, at most the 2 edges that a spanning tree leaves; or the selected edge
      int pairs = removal ? 1 : 2;
      assertEquals(2 * pairs, connectorNodes(g));
      // Each replaced edge is removed and each of its two connectors gets one edge: 7 − pairs + 2
      // × pairs = 7 + pairs, so 8 with removal and 9 otherwise.
      assertEquals(7 + pairs, g.edgeCount());
      if (removal) {
        assertTrue(!g.contains(extra[1]) && g.contains(extra[0]));
        // n1 → n4 was replaced: n1 keeps n1 → n2 and gains an edge to its connector, and n4 keeps
        // n3 → n4 and gains one from its connector.
        assertTrue(admin.getSwimlane(n[1]) != null && n[1].outDegree() == 2 && n[4].inDegree() == 2);
      }
    }
  }

  @Test
  void connectorNodesLieBesideTheirNeighbourInItsLane() {
    for (int run = 0; run < 4; run++) {
      // Four runs cover Up and Down, each once with connectors chosen by share and once with the
      // selected edges removed.
      boolean removal = run % 2 == 1, up = run < 2;
      Graph g = new Graph();
      NodeAdmin admin = new NodeAdmin(g);
      String[] lanes = {"0", "0", "1", "1", "2", "2", "0"};
      Node[] n = new Node[lanes.length];
      for (int i = 0; i < n.length; i++) {
        n[i] = g.createNode();
        g.setSize(n[i], 80, 40);
        admin.setSwimlane(n[i], lanes[i]);
      }
      // 7 nodes and 9 links: a spanning tree keeps 6, so at most 3 can be replaced, below 50 % of
      // 9; removal selects only 1 → 4 and 2 → 5.
      int[][] links = {{0, 1}, {1, 2}, {1, 4}, {2, 3}, {4, 5}, {3, 6}, {5, 6}, {0, 6}, {2, 5}};
      for (int[] l : links) {
        Edge e = g.createEdge(n[l[0]], n[l[1]]);
        g.setSelected(e, removal && (l[0] == 1 && l[1] == 4 || l[0] == 2 && l[1] == 5));
      }
      UpwardModule module = new UpwardModule();
      module.setNodeAdmin(admin);
      cA options = module.getOptionHandler();
      options.set("Layout Orientation", up ? "Up" : "Down");
      options.set(removal ? "Removal of selected edges" : "Use Connectors", true);
      options.set("Max % of edges to remove", 50);
      options.set("Length score weight", 5);
      module.start(g);
      // The corners are handed to the admin before its lane rectangles are read below.
      admin.setBorderNodes(module.getBorderNodes());

      int connectors = 0;
      for (Node c : g.getNodeArray()) {
        if (!(g.getRealizer(c) instanceof ConnectorBuilder)) continue;
        connectors++;
        // The connector's first edge leads to its neighbour u.
        Edge e = c.edges().edge();
        Node u = e.opposite(c);
        // the removed edge left its source upward and reached its target from below (turned if down)
        assertEquals(e.source() == u, up == g.getCenterY(c) < g.getCenterY(u), "side of " + c);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        // The lane's horizontal extent is taken from the centres of its corner nodes, and the
        // connector's box must lie within it.
        for (Node corner : admin.getSwimlaneRectangles().get(admin.getSwimlane(u))) {
          min = Math.min(min, g.getCenterX(corner));
          max = Math.max(max, g.getCenterX(corner));
        }
        assertTrue(min <= g.getX(c) && g.getX(c) + g.getWidth(c) <= max, "in the lane of " + u);
        for (Node v : g.getNodeArray()) {
          if (v == c || module.getBorderNodes().contains(v)) continue;
          // No overlap means the centres are apart by at least half the summed widths or half the
          // summed heights.
          assertTrue(Math.abs(g.getCenterX(v) - g.getCenterX(c)) >= (g.getWidth(v) + g.getWidth(c)) / 2
              || Math.abs(g.getCenterY(v) - g.getCenterY(c)) >= (g.getHeight(v) + g.getHeight(c)) / 2, c + " overlaps " + v);
        }
      }
      // 3 replaced edges give 6 connectors; the 2 selected edges give 4.
      assertEquals(removal ? 4 : 6, connectors);
    }
  }
}
