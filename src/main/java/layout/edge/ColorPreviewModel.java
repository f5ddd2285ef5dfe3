package layout.edge;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.geom.Point;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A preview that draws the graphs it is shown into an image: node boxes filled in the color
 * of its index, edges as polylines, on a grid of the grid size.
 */
public class ColorPreviewModel implements GraphView {
  private byte index;
  private int gridSize;
  private double gridOffset;
  private BufferedImage image;

  /** The color index: hues in steps of 1/128 of the circle. */
  public void setIndex(byte index) {
    this.index = index;
  }

  public void setGridSize(int gridSize) {
    this.gridSize = gridSize;
  }

  public void setGridOffset(double gridOffset) {
    this.gridOffset = gridOffset;
  }

  private int sampleCount = 1;
  private int stepCount = 1;

  /** Stored for the routing layouters that set it; the preview does not use it. */
  public void setSampleCount(int sampleCount) {
    this.sampleCount = sampleCount;
  }

  /** Stored for the routing layouters that set it; the preview does not use it. */
  public void setStepCount(int stepCount) {
    this.stepCount = stepCount;
  }

  /** The last drawing, or null before the first. */
  public BufferedImage getImage() {
    return image;
  }

  public void paint(Graph graph) {
    Rectangle r = graph.getBounds();
    // The +1 keeps a point on the right or bottom border inside the image. The max keeps both
    // sizes positive: an empty graph's bounds (0, 0, -1, -1) give a 1 x 1 image.
    int w = Math.max(1, r.width + 1), h = Math.max(1, r.height + 1);
    image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    // From here on, graph coordinates are drawn directly; the corner of the bounds lands on pixel
    // (0, 0).
    g.translate(-r.x, -r.y);
    // With a grid size of zero, x would never advance. With a negative one, the loop would not end
    // either.
    if (gridSize > 0) {
      g.setColor(Color.LIGHT_GRAY);
      // Starts at the last grid line at or left of r.x. Example: r.x = 17, size 10, offset 5 gives
      // floor(12 / 10) * 10 + 5 = 15.
      for (double x = Math.floor((r.x - gridOffset) / gridSize) * gridSize + gridOffset; x <= r.x + w; x += gridSize) {
        g.drawLine((int) x, r.y, (int) x, r.y + h);
      }
    }
    g.setColor(Color.DARK_GRAY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Point last = graph.getSourcePointAbs(e);
      // The extra pass at i == pointCount draws the last segment to the target end, so an edge
      // without bends still draws one line.
      for (int i = 0; i <= graph.getEdgeLayout(e).pointCount(); i++) {
        Point p = i < graph.getEdgeLayout(e).pointCount() ? graph.getEdgeLayout(e).getPoint(i) : graph.getTargetPointAbs(e);
        g.drawLine((int) last.x, (int) last.y, (int) p.x, (int) p.y);
        last = p;
      }
    }
    // Only the low 7 bits count, so a negative byte still gives a hue in [0, 1): -1 & 0x7f = 127,
    // hue 127/128.
    g.setColor(Color.getHSBColor((index & 0x7f) / 128f, 0.6f, 0.9f));
    // Nodes are filled after the edges, so the boxes cover the edge ends.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      g.fillRect((int) graph.getX(v), (int) graph.getY(v), (int) graph.getWidth(v), (int) graph.getHeight(v));
    }
    g.dispose();
  }
}
