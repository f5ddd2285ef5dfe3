/*
 * Checks two swimlane steps on one small setup: reordering three lane regions so that heavily
 * connected lanes become neighbours, and painting the lanes in their colours onto an image. The
 * ordering moves the regions' x positions, and the painting checks read those positions back, so
 * the ordering must run first.
 */
package app.layering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.edit.edge.Layer;
import graph.base.Graph;
import graph.base.Node;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import layout.edge.GraphMapper;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class SwimlaneLayoutTest {

  @Test
  void lanesWithManyEdgesBetweenThemEndUpSideBySideAndArePainted() {
    Graph g = new Graph();
    Node[] n = new Node[5];
    for (int i = 0; i < n.length; i++) n[i] = g.createNode();
    LayerRegion left = new LayerRegion(0, 0, 1, 1), middle = new LayerRegion(1, 0, 1, 1),
        right = new LayerRegion(2, 0, 1, 1);
    left.addNode(n[0]);
    left.addNode(n[1]);
    middle.addNode(n[2]);
    right.addNode(n[3]);
    right.addNode(n[4]);
    // Two edges run from left to right and one from right to left, and none touches the middle
    // lane, so only the distance between left and right counts.
    g.createEdge(n[0], n[3]);
    g.createEdge(n[1], n[4]);
    g.createEdge(n[4], n[0]);
    NodeColors lanes = new NodeColors();
    lanes.addNode(left);
    lanes.addNode(middle);
    lanes.addNode(right);

    // cost 3 * 2^2 = 12 in the given order, 3 * 1^2 once left and right are neighbours
    SwimlaneLayout.orderSwimlanes(g, lanes, true);
    // Either side is accepted; this holds only if the middle lane has moved out from between them.
    assertEquals(1, Math.abs(left.getX() - right.getX()));

    // A grid of 4 x 2 corner points, 100 apart across and 50 down, so three lane columns fill the
    // 300 pixel wide image.
    Point[][] positions = new Point[4][2];
    for (int x = 0; x < 4; x++)
      for (int y = 0; y < 2; y++) positions[x][y] = new Point(x * 100, y * 50);
    middle.setColor(Color.RED);
    Layer layer = SwimlaneLayout.createRenderer(new GraphMapper(), lanes, positions);
    BufferedImage image = new BufferedImage(300, 50, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = image.createGraphics();
    layer.paint(g2);
    g2.dispose();
    // Pixel 50 of the middle lane's column must show its fill colour, while the column's left
    // boundary must show light gray.
    assertEquals(Color.RED.getRGB(), image.getRGB(middle.getX() * 100 + 50, 25));
    assertEquals(Color.LIGHT_GRAY.getRGB(), image.getRGB(middle.getX() * 100, 25));
  }
}
