/*
 * Checks where a CroppingLabel places itself for each label model on a node framed at x 100..160
 * and y 100..140, with centre 130,120, how a free label follows its node, that an icon paints over
 * the background, and the sizes of the position and name tables. The label helper attaches each
 * label to a fresh NodeRealizer.
 */
package app.edit.edge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import geom.NodeBounds;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class CroppingLabelTest {
  static CroppingLabel label(byte model) {
    NodeRealizer r = new NodeRealizer();
    r.setFrame(100, 100, 60, 40);
    CroppingLabel l = new CroppingLabel("abc", model);
    r.addLabel(l);
    return l;
  }

  @Test
  void eachModelPutsTheLabelAtItsPositions() {
    CroppingLabel sides = label(CroppingLabel.MODEL_SIDES);
    sides.setPosition(CroppingLabel.POS_NORTH);
    NodeBounds b = sides.getBounds();
    // North puts the bottom edge 4 above the node top of 100, centred on x 130.
    assertEquals(96, b.y + b.height, 1e-9);
    assertEquals(130, b.x + b.width / 2, 1e-9);
    sides.setPosition(CroppingLabel.POS_EAST);
    // East starts the label 4 right of the node's right edge at 160.
    assertEquals(164, sides.getBounds().x, 1e-9);
    assertEquals(CroppingLabel.POS_EAST, sides.computePosition());
    // a position the model lacks leaves the label where it is
    sides.setPosition(CroppingLabel.POS_CENTER);
    assertEquals(164, sides.getBounds().x, 1e-9);

    CroppingLabel internal = label(CroppingLabel.MODEL_INTERNAL);
    b = internal.getBounds();
    // The internal model centres the label on the node's middle height of 120 before any position
    // is set.
    assertEquals(120, b.y + b.height / 2, 1e-9);
    internal.setPosition(CroppingLabel.POS_BOTTOM_RIGHT);
    b = internal.getBounds();
    // Bottom right keeps a 4 unit inset inside the corner at 160,140.
    assertEquals(156, b.x + b.width, 1e-9);
    assertEquals(136, b.y + b.height, 1e-9);

    CroppingLabel corners = label(CroppingLabel.MODEL_CORNERS);
    corners.setPosition(CroppingLabel.POS_SOUTH_WEST);
    b = corners.getBounds();
    // South west puts the label outside the corner by 4: it ends at x 96 and starts at y 144.
    assertEquals(96, b.x + b.width, 1e-9);
    assertEquals(144, b.y, 1e-9);

    CroppingLabel free = label(CroppingLabel.MODEL_FREE);
    free.setLocation(5, 7);
    // setLocation is taken relative to the node's top left: 100 + 5 and 100 + 7.
    assertEquals(105, free.getBounds().x, 1e-9);
    assertEquals(107, free.getBounds().y, 1e-9);
    assertEquals(CroppingLabel.POS_ANYWHERE, free.computePosition());

    // edge opposite: away from the neighbours (here one to the east)
    Graph g = RendererTest.twoNodes();
    CroppingLabel opposite = new CroppingLabel("abc");
    g.getNodeRealizer(g.firstNode()).addLabel(opposite);
    opposite.setModelType(CroppingLabel.MODEL_EDGE_OPPOSITE);
    b = opposite.getBounds();
    assertEquals(CroppingLabel.POS_DYNAMIC, opposite.computePosition());
    assertEquals(25, b.y + b.height / 2, 1e-9);
    // The label is centred at y 25 and ends left of x 10, the side away from the neighbour.
    assertTrue(b.x + b.width < 10, "west of the node: " + b);
  }

  @Test
  void aFreeLabelLandsAtItsFreeOffsetAndFollowsItsNode() {
    CroppingLabel free = label(CroppingLabel.MODEL_FREE);
    free.setFreeOffset(-30, 90);
    // The free offset is added to the node corner: 100 - 30 = 70 and 100 + 90 = 190.
    assertEquals(70, free.getBounds().x, 1e-9);
    assertEquals(190, free.getBounds().y, 1e-9);
    free.getNode().setLocation(200, 50);
    // After the node moves to 200,50 the same offset gives 170 and 140.
    assertEquals(170, free.getBounds().x, 1e-9);
    assertEquals(140, free.getBounds().y, 1e-9);
  }

  @Test
  void theIconIsPaintedOverTheBackground() {
    CroppingLabel l = label(CroppingLabel.MODEL_INTERNAL);
    BufferedImage red = new BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = red.createGraphics();
    g.setColor(Color.red);
    g.fillRect(0, 0, 6, 6);
    g.dispose();
    l.setIcon(new javax.swing.ImageIcon(red));
    l.setBackgroundColor(Color.white);
    BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
    g = img.createGraphics();
    l.paint(g);
    g.dispose();
    NodeBounds b = l.getBounds();
    // One pixel inside the label's top left is red although the background is white, so the icon
    // is drawn after the background.
    assertEquals(Color.red.getRGB(), img.getRGB((int) b.x + 1, (int) b.y + 1));
  }

  @Test
  void allowedPositionsPerModel() {
    assertEquals(Arrays.asList(CroppingLabel.POS_NORTH, CroppingLabel.POS_SOUTH, CroppingLabel.POS_WEST, CroppingLabel.POS_EAST),
        CroppingLabel.getAllowedPositions(CroppingLabel.MODEL_SIDES));
    assertEquals(9, CroppingLabel.getAllowedPositions(CroppingLabel.MODEL_INTERNAL).size());
    assertEquals(8, CroppingLabel.getAllowedPositions(CroppingLabel.MODEL_EIGHT_POS).size());
    // A null model yields a single POS_UNDEFINED; List equality lets a Vector be compared with any
    // list type.
    assertEquals(new Vector<>(Arrays.asList(CroppingLabel.POS_UNDEFINED)), CroppingLabel.getAllowedPositions(null));
    assertEquals(7, CroppingLabel.getModelNames().size());
    assertEquals(21, CroppingLabel.getPositionNames().size());
  }
}
