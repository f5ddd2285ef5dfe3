package graphlib.layout.orthogonal;

import app.layering.LayerRegion;
import app.layering.NodeColors;
import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Node;
import graph.base.NodeCursor;
import graphlib.base.ResultGraph;
import layout.edge.DefaultNodeLayout;
import layout.edge.DefaultPolyline;
import layout.edge.Graph;
import layout.geom.Point;
import layout.hierarchic.Layerer;
import planar.staugment.EdgeLabels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the timed routing engine (see the README): it places the nodes in slots on a
 * grid and routes every edge orthogonally with at most one bend. With a partition, the nodes of
 * a region take the slots inside the region's cells (a region covers the columns x to
 * x + width - 1 and the rows y to y + height - 1 of the partition grid); without one, the nodes
 * fill a row of about the square root of their number of cells. The nodes take their slots in
 * the order of the graph. Every call gives each node and edge a new layout record. The engine's
 * other settings are kept and not read.
 */
public class LayoutRun {
  private NodeColors partition;
  private int nodeSpacing = 5;
  private byte edgeStyle;
  private boolean allowSwaps, compactEdges, fastMode, incremental, keepEdgeBends;
  private int cycleCount, maxEdgeLength, phaseCount;
  private EdgeLabels edgeFlags;
  private EdgeMap edgeMap;
  private Node rootNode;
  private Layerer routing;

  private DefaultNodeLayout[][] partitionBounds;
  private LayoutResult result;
  private ResultGraph resultGraph;

  /**
   * Placement must finish before routing, because the routes read the node centres that placement
   * has just set.
   */
  public void layout(Graph graph) {
    long start = System.currentTimeMillis();
    Node[] nodes = graph.getNodeArray();
    List<LayerRegion> regions = new ArrayList<>();
    Map<Node, LayerRegion> regionOf = new HashMap<>();
    int columns, rows;
    if (partition != null) {
      for (Iterator it = partition.regions(); it.hasNext();) {
        LayerRegion r = (LayerRegion) it.next();
        regions.add(r);
        for (NodeCursor nc = r.getNodes().nodes(); nc.ok(); nc.next()) regionOf.put(nc.node(), r);
      }
      // The partition grid's size comes from its maximum x and y, and this sizes the corner array
      // below.
      columns = partition.getMaxX();
      rows = partition.getMaxY();
    } else {
      // Ten nodes give ceil(sqrt(10)) = 4 columns in one row, covered by a single 4 × 1 region. An
      // empty graph still gets one column.
      columns = Math.max(1, (int) Math.ceil(Math.sqrt(nodes.length)));
      rows = 1;
      regions.add(new LayerRegion(0, 0, columns, 1));
    }

    // the nodes of each region in the order of the graph; nodes of no region join the first
    Map<LayerRegion, List<Node>> members = new HashMap<>();
    for (LayerRegion r : regions) members.put(r, new ArrayList<>());
    // Starting at 1 keeps cells a positive size when the graph is empty or all nodes have size 0.
    double maxW = 1, maxH = 1;
    for (Node v : nodes) {
      // A partition needs at least one region when the graph has nodes, because stray nodes fall
      // back to regions.get(0).
      LayerRegion r = regionOf.containsKey(v) ? regionOf.get(v) : regions.get(0);
      members.get(r).add(v);
      maxW = Math.max(maxW, graph.getWidth(v));
      maxH = Math.max(maxH, graph.getHeight(v));
    }
    int slotsPerCell = 1;
    for (LayerRegion r : regions) {
      // Treating a region of area 0 as one cell keeps the division below from dividing by zero.
      int cells = Math.max(1, r.getBounds().width * r.getBounds().height);
      // Ceiling division: 10 members over 4 cells gives (10 + 3) / 4 = 3 slots. The maximum over
      // all regions makes every cell equally tall.
      slotsPerCell = Math.max(slotsPerCell, (members.get(r).size() + cells - 1) / cells);
    }
    // With maxW 30, maxH 20, spacing 5 and 3 slots: cellW 40, slotH 25, cellH 3 × 25 + 5 = 80.
    double cellW = maxW + 2 * nodeSpacing;
    double slotH = maxH + nodeSpacing;
    double cellH = slotsPerCell * slotH + nodeSpacing;

    for (LayerRegion r : regions) {
      java.awt.Rectangle b = r.getBounds();
      List<Node> in = members.get(r);
      for (int j = 0; j < in.size(); j++) {
        Node v = in.get(j);
        // Member j fills the region's columns left to right, then moves one slot down: j % width
        // picks the column and j / width picks the slot.
        double cx = (b.x + j % Math.max(1, b.width)) * cellW + cellW / 2;
        double top = b.y * cellH + nodeSpacing + (j / Math.max(1, b.width)) * slotH;
        DefaultNodeLayout l = new DefaultNodeLayout();
        l.setSize(graph.getWidth(v), graph.getHeight(v));
        // Centred in its column and vertically within a slot of height maxH, so nodes of different
        // sizes line up.
        l.setLocation(cx - l.width / 2, top + (maxH - l.height) / 2);
        graph.setNodeLayout(v, l);
      }
    }
    // There is one more corner than cells in each direction. Corner (x, y) lies at (x × cellW, y ×
    // cellH).
    partitionBounds = new DefaultNodeLayout[columns + 1][rows + 1];
    for (int x = 0; x <= columns; x++) {
      for (int y = 0; y <= rows; y++) {
        partitionBounds[x][y] = new DefaultNodeLayout();
        partitionBounds[x][y].setSize(0, 0);
        partitionBounds[x][y].setLocation(x * cellW, y * cellH);
      }
    }
    // The placement time ends here, and the routing time starts.
    long placed = System.currentTimeMillis();

    resultGraph = new ResultGraph();
    Map<Node, Node> points = new HashMap<>();
    // Each graph node gets one result node. Each bend adds another, so a bent edge becomes two
    // result edges.
    for (Node v : nodes) points.put(v, resultGraph.createNode());
    for (Edge e : graph.getEdgeArray()) {
      double sx = graph.getCenterX(e.source()), sy = graph.getCenterY(e.source());
      double tx = graph.getCenterX(e.target()), ty = graph.getCenterY(e.target());
      DefaultPolyline path = new DefaultPolyline();
      path.setSourcePoint(new Point(0, 0));
      path.setTargetPoint(new Point(0, 0));
      Node last = points.get(e.source());
      // Only ends that differ in both x and y get a bend. Aligned ends get one straight segment.
      if (sx != tx && sy != ty) {
        // Style 0 bends at (tx, sy), leaving the source horizontally. Other styles bend at (sx,
        // ty), leaving vertically.
        if (edgeStyle == 0) path.addPoint(tx, sy); else path.addPoint(sx, ty);
        Node bend = resultGraph.createNode();
        resultGraph.createEdge(last, bend);
        last = bend;
      }
      resultGraph.createEdge(last, points.get(e.target()));
      graph.setEdgeLayout(e, path);
    }

    // Rounded up to whole units: 4 columns of 40 give 160.
    result = new LayoutResult((int) Math.ceil(columns * cellW), (int) Math.ceil(rows * cellH));
    result.sugiyamaTime = (int) (placed - start);
    result.reroutingTime = (int) (System.currentTimeMillis() - placed);
  }

  public LayoutResult getResult() { return result; }
  public ResultGraph layoutGraph() { return resultGraph; }
  /** The corners of the partition grid, [column][row], as node layouts of size 0. */
  public DefaultNodeLayout[][] getPartitionBounds() { return partitionBounds; }

  public void setPartition(NodeColors partition) { this.partition = partition; }
  public void setNodeSpacing(int spacing) { this.nodeSpacing = spacing; }
  /** 0 bends an edge where it leaves its source horizontally, any other style where it leaves vertically. */
  public void setEdgeStyle(byte style) { this.edgeStyle = style; }

  /**
   * Stored only: layout reads none of these settings.
   */
  public void setAllowSwaps(boolean allowSwaps) { this.allowSwaps = allowSwaps; }
  public void setCompactEdges(boolean compactEdges) { this.compactEdges = compactEdges; }
  public void setFastMode(boolean fastMode) { this.fastMode = fastMode; }
  public void setIncremental(boolean incremental) { this.incremental = incremental; }
  public void setKeepEdgeBends(boolean keepEdgeBends) { this.keepEdgeBends = keepEdgeBends; }
  public void setCycleCount(int cycleCount) { this.cycleCount = cycleCount; }
  public void setMaxEdgeLength(int maxEdgeLength) { this.maxEdgeLength = maxEdgeLength; }
  public void setPhaseCount(int phaseCount) { this.phaseCount = phaseCount; }
  public void setEdgeFlags(EdgeLabels edgeFlags) { this.edgeFlags = edgeFlags; }
  public void setEdgeMap(EdgeMap edgeMap) { this.edgeMap = edgeMap; }
  public void setRootNode(Node rootNode) { this.rootNode = rootNode; }
  public void setRouting(Layerer routing) { this.routing = routing; }
}
