/*
 * Tests GroupFigure, the DelegatingView and GroupExpander. A GroupFigure is sized to the bounding
 * box of its children plus its margin, switches icon and size when its expanded flag changes, and
 * writes and reads its state as a stream. The listener test shows the figure following hierarchy
 * changes: group, normal and folder conversions and a child added later. The expander test checks
 * the style maps and insets that install sets up and uninstall takes away.
 */
package app.diagram.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.edit.edge.Graph;
import app.edit.edge.NodeRealizer;
import app.io.VersionMismatchException;
import graph.base.ArcCosts;
import graph.base.Node;
import graph.base.NodeList;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import javax.swing.ImageIcon;
import layout.edge.grouping.StyleKeys;
import org.junit.jupiter.api.Test;

/** Group figures, the delegating view and the group expander. */
class GroupFigureTest {
  /**
   * Makes a plain node whose realizer frame is set to the given rectangle.
   */
  static Node node(Graph g, double x, double y, double w, double h) {
    NodeRealizer r = new NodeRealizer();
    r.setFrame(x, y, w, h);
    return g.createNode(r);
  }

  /** A graph with a group figure holding two nodes at (100,100,50,40) and (200,150,30,30). */
  static GroupFigure group(Graph g, GroupHierarchy h) {
    GroupFigure f = new GroupFigure();
    Node group = g.createNode(f);
    NodeList kids = new NodeList();
    kids.add(node(g, 100, 100, 50, 40));
    kids.add(node(g, 200, 150, 30, 30));
    // The children span x 100..230 and y 100..180, a box of 130 x 80 that the figure must enclose.
    h.setParentNode(kids, group);
    return f;
  }

  @Test
  void groupFigureFitsItsChildrenTogglesWithTheRightIconAndKeepsItsState() throws Exception {
    Graph g = new Graph();
    GroupFigure f = group(g, new GroupHierarchy(g));
    Insets m = f.getMargin();
    Rectangle2D fr = f.getFrame();
    // Each edge of the frame lies outside the children's box by the matching margin.
    assertEquals(100 - m.left, fr.getX(), 1e-9);
    assertEquals(100 - m.top, fr.getY(), 1e-9);
    assertEquals(130 + m.left + m.right, fr.getWidth(), 1e-9);
    assertEquals(80 + m.top + m.bottom, fr.getHeight(), 1e-9);
    assertTrue(GroupFigure.defaultOpenIcon instanceof ImageIcon);

    // With expanded set to true the figure shows the closed icon and takes a size of 100 x 80.
    // Setting it back to false brings the open icon and the fitted width back.
    f.setExpanded(true);
    assertSame(GroupFigure.defaultClosedIcon, f.getDecorator().getIcon());
    assertEquals(100, f.getWidth(), 1e-9);
    assertEquals(80, f.getHeight(), 1e-9);
    f.setExpanded(false);
    assertSame(GroupFigure.defaultOpenIcon, f.getDecorator().getIcon());
    assertEquals(130 + m.left + m.right, f.getWidth(), 1e-9);

    // Custom margins and the expanded flag are set before writing, so the read-back shows both
    // survive the round trip through writeState and readState.
    f.setMargins(new Insets(5, 6, 7, 8));
    f.setExpanded(true);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      f.writeState(out);
    }
    GroupFigure read = new GroupFigure();
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      read.readState(in);
    }
    assertTrue(read.isExpanded());
    assertEquals(new Insets(5, 6, 7, 8), read.getMargins());
    assertEquals(f.getFrame(), read.getFrame());
  }

  @Test
  void underTheListenerAnOpenGroupFitsItsChildrenAndAClosedFolderKeepsItsSize() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    GroupFigure f = group(g, h);
    h.addHierarchyListener(new GroupFigure.GroupChangeListener());
    Insets m = f.getMargin();
    // Turning the node into a group leaves the figure unexpanded and fitted to its two children.
    h.convertToGroupNode(f.getNode());
    assertFalse(f.isExpanded());
    assertEquals(new Rectangle2D.Double(100 - m.left, 100 - m.top, 130 + m.left + m.right, 80 + m.top + m.bottom),
        f.getFrame());
    // Index 2 is the second child, since the group node came first. Moved to (300,250) with size
    // 30 x 30 and joined by a new child at (50,60), the children span x 50..330 and y 60..280, a
    // box of 280 x 220.
    g.getRealizer(g.getNodeArray()[2]).setLocation(300, 250);
    NodeList more = new NodeList();
    more.add(node(g, 50, 60, 10, 10));
    h.setParentNode(more, f.getNode());
    assertEquals(new Rectangle2D.Double(50 - m.left, 60 - m.top, 280 + m.left + m.right, 220 + m.top + m.bottom),
        f.getFrame());

    Rectangle2D open = f.getFrame();
    h.convertToNormalNode(f.getNode());
    Graph inner = new Graph();
    node(inner, 0, 0, 10, 10);
    // As a folder the figure becomes expanded and keeps the open frame's corner, but shrinks to
    // 100 x 80.
    h.convertToFolderNode(f.getNode(), inner);
    assertTrue(f.isExpanded());
    assertEquals(new Rectangle2D.Double(open.getX(), open.getY(), 100, 80), f.getFrame());
    assertSame(GroupFigure.defaultClosedIcon, f.getDecorator().getIcon());
  }

  @Test
  void readStateRefusesAnUnknownVersion() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // A leading version byte of 3 comes before a BaseShape's state, and GroupFigure.readState
      // must refuse it.
      out.writeByte(3);
      new app.edit.edge.BaseShape().writeState(out);
    }
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertThrows(VersionMismatchException.class, () -> new GroupFigure().readState(in));
  }

  @Test
  void delegatingViewForwardsToItsSelectedChild() {
    DelegatingView v = new DelegatingView();
    // A view with no children reports empty bounds.
    assertTrue(v.getBounds().isEmpty());
    GroupFigure f = new GroupFigure();
    v.addChild(f);
    v.setSelected(f);
    // The view's margin is passed to the selected child as padding, while the view's own margin is
    // read from the child's margin.
    v.setMargin(new Insets(1, 2, 3, 4));
    assertEquals(new Insets(1, 2, 3, 4), f.getPadding());
    assertEquals(f.getMargin(), v.getMargin());
  }

  @Test
  void groupExpanderInstallsGroupStylesAndInsetsAndUninstallRestoresThem() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    GroupFigure f = group(g, h);
    // An empty style put in place beforehand, so the test can check that uninstall restores
    // exactly this object.
    ArcCosts old = new ArcCosts() { };
    g.setStyle(StyleKeys.PRIMARY, old);
    Node child = g.getNodeArray()[1];
    assertTrue(f.isEnabled());

    GroupExpander ex = new GroupExpander(g);
    ex.install();
    // After install the primary style maps a node to itself, the secondary style maps it to its
    // parent group node, and the tertiary style flags only group nodes.
    assertSame(child, g.getStyle(StyleKeys.PRIMARY).get(child));
    assertSame(f.getNode(), g.getStyle(StyleKeys.SECONDARY).get(child));
    assertTrue(g.getStyle(StyleKeys.TERTIARY).getBool(f.getNode()));
    assertFalse(g.getStyle(StyleKeys.TERTIARY).getBool(child));
    assertEquals(f.getMargin(), g.getStyle(StyleKeys.INSETS).get(f.getNode()));
    // The group node gets its figure's margin as insets, and a plain child gets 15 on every side.
    assertEquals(new Insets(15, 15, 15, 15), g.getStyle(StyleKeys.INSETS).get(child));
    // The expander disables the figure while it is installed.
    assertFalse(f.isEnabled());

    // uninstall puts the old primary style back, removes the styles it added and enables the
    // figure again.
    ex.uninstall();
    assertSame(old, g.getStyle(StyleKeys.PRIMARY));
    assertNull(g.getStyle(StyleKeys.SECONDARY));
    assertNull(g.getStyle(StyleKeys.INSETS));
    assertTrue(f.isEnabled());
  }
}
