/*
 * Registers node types in StyledNode's shared registry. It checks that a StyledNode paints and
 * tests containment through the handlers stored under its type name. It also checks that a
 * default-type node's state, read into another node, carries the type name across. A second test
 * checks that ShapeGroup sends colour and position to its selected child only, and that a state
 * round trip restores the children, selection, shape type, position and the child's label.
 */
package app.edit.edge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import org.junit.jupiter.api.Test;

class StyledNodeTest {
  @Test
  void paintsAndHitTestsThroughTheHandlersOfItsType() throws Exception {
    Map props = StyledNode.getRegistry().newTypeMap();
    props.put(StyledNode.Painter.class, new StyledNode.Painter() {
      public void paintBackground(NodeRealizer node, Graphics2D g) {
        g.setColor(Color.blue);
        g.fill(node.getFrame());
      }
      public void paintOverlay(NodeRealizer node, Graphics2D g) {
      }
    });
    // Only points left of the centre count as inside, so for a 20×20 frame at the origin x must be
    // below 10.
    props.put(StyledNode.ContainsTester.class, (StyledNode.ContainsTester) (node, x, y) -> x < node.getCenterX());
    StyledNode.getRegistry().register("half", props);

    StyledNode node = new StyledNode("half");
    node.setFrame(0, 0, 20, 20);
    assertEquals("half", node.getTypeName());
    // (5, 5) is left of the centre x = 10, while (15, 5) is right of it.
    assertTrue(node.contains(5, 5));
    assertFalse(node.contains(15, 5));
    BufferedImage img = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    // The node's paintBackground hands the node to the registered painter, which fills the frame
    // blue.
    node.paintBackground(g);
    g.dispose();
    assertEquals(Color.blue.getRGB(), img.getRGB(10, 10));

    StyledNode plain = new StyledNode();
    plain.setFrame(0, 0, 20, 20);
    // The default type has no such tester, so (15, 5) lies inside the plain node.
    assertTrue(plain.contains(15, 5));
    // a node of the default type reads back
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      plain.writeState(out);
    }
    // Built as "half", so matching names after readState show that the type name came from the
    // stream.
    StyledNode back = new StyledNode("half");
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      back.readState(in);
    }
    assertEquals(plain.getTypeName(), back.getTypeName());
  }

  @Test
  void shapeGroupDelegatesToItsSelectedChildAndStoresItsChildren() throws Exception {
    ShapeGroup group = new ShapeGroup();
    BaseShape a = new BaseShape(), b = new BaseShape();
    b.setShapeType(BaseShape.ELLIPSE);
    CroppingLabel label = new CroppingLabel("b", CroppingLabel.MODEL_SIDES);
    b.addLabel(label);
    label.setPosition(CroppingLabel.POS_SOUTH);
    group.addChild(a);
    group.addChild(b);
    group.setSelected(b);
    // The group's setters reach only the selected child b: b takes the green fill and x = 30,
    // while a stays at x = 0.
    group.setFillColor(Color.green);
    group.setPosition(30, 40);
    assertEquals(Color.green, b.getFillColor());
    assertEquals(30, group.getX(), 1e-9);
    assertEquals(30, b.getX(), 1e-9);
    assertEquals(0, a.getX(), 1e-9);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      group.writeState(out);
    }
    ShapeGroup back = new ShapeGroup();
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      back.readState(in);
    }
    assertEquals(2, back.childCount());
    // The restored selection is the second child, the ellipse that carried the label.
    assertSame(back.getChild(1), back.getSelected());
    assertEquals(BaseShape.ELLIPSE, ((BaseShape) back.getSelected()).getShapeType());
    assertEquals(30, back.getX(), 1e-9);
    CroppingLabel l = back.getSelected().getLabel(0);
    assertEquals("b", l.getText());
    // The label's south position, set under the sides model, survives the round trip.
    assertEquals(CroppingLabel.POS_SOUTH, l.computePosition());
  }
}
