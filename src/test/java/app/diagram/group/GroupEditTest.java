/*
 * Exercises group and folder nodes of a GroupHierarchy over a Graph: copying and pasting a group
 * with its children through GraphCopyController, undo and redo of hierarchy changes through a
 * GraphSelectionHandler registered as a listener, moving nodes into and out of a folder's inner
 * graph, and mouse drags on a Diagram with a SelectionHandleTool. The drag tests build synthetic
 * mouse events with the drag and send helpers, which share the static timestamp counter. The last
 * test checks that a hierarchy and its folder node do not keep their graph reachable.
 */
package app.diagram.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.edit.edge.Diagram;
import app.edit.edge.EditorContext;
import app.edit.edge.EditorEvent;
import app.edit.edge.EditorView;
import app.edit.edge.Graph;
import app.edit.edge.ModeManager;
import app.edit.edge.NodeRealizer;
import graph.base.Edge;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Copy and paste, undo of hierarchy changes and the selection modes of group nodes. */
class GroupEditTest {
  /**
   * Timestamp for synthetic mouse events; send increments it after each use, so every event across
   * all tests gets a distinct, rising time.
   */
  static long when = 1;

  /**
   * Puts the node at a known frame, so later hit tests and bounds checks can use exact
   * coordinates.
   */
  static Node node(Graph g, double x, double y, double w, double h) {
    NodeRealizer r = new NodeRealizer();
    r.setFrame(x, y, w, h);
    return g.createNode(r);
  }

  /**
   * Keeps the argument order, which tests rely on when they read firstNode.
   */
  static NodeList list(Node... vs) {
    NodeList l = new NodeList();
    for (Node v : vs) l.add(v);
    return l;
  }

  @Test
  void copyAndPasteKeepTheGroupsOfTheCopiedNodes() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    // The group spans 0..100 on both axes and holds a and b; c lies outside at x 200 and stays
    // ungrouped.
    Node group = node(g, 0, 0, 100, 100), a = node(g, 10, 10, 20, 20), b = node(g, 50, 50, 20, 20);
    Node c = node(g, 200, 0, 20, 20);
    h.setParentNode(list(a, b), group);
    g.createEdge(a, b);
    g.createEdge(b, c);
    final Diagram d = new Diagram(g);
    GraphCopyController copier = new GraphCopyController(new EditorContext() {
      ModeManager m;
      public void onEdgeChanged(EditorEvent e) { }
      public EditorView getView() { return d; }
      public ModeManager getSettings() { return m; }
      public void setModeManager(ModeManager manager) { m = manager; }
    });
    assertTrue(copier.isEmpty());
    // Only group, a and b are copied, so edge b to c has one end outside the copy and is left out.
    copier.replaceContents(g, list(group, a, b).nodes());
    assertFalse(copier.isEmpty());

    NodeList pasted = copier.pasteAt(g, 300, 300);
    assertEquals(3, pasted.size());
    // 4 original nodes plus 3 pasted give 7; the 2 original edges plus the copy of a to b give 3.
    assertEquals(7, g.nodeCount());
    assertEquals(3, g.edgeCount());
    Node newGroup = null;
    // Keeps the last pasted node that is a group; the test expects exactly one.
    for (NodeCursor nc = pasted.nodes(); nc.ok(); nc.next()) if (h.isGroupNode(nc.node())) newGroup = nc.node();
    int children = 0;
    for (NodeCursor nc = h.getChildren(newGroup); nc.ok(); nc.next()) {
      assertTrue(pasted.contains(nc.node()));
      children++;
    }
    assertEquals(2, children);
    // The pasted group's x is the paste x of 300.
    assertEquals(300, g.getRealizer(newGroup).getX(), 1e-9);
  }

  @Test
  void aGroupChangeIsUndoneAndRedoneAndTheActiveGraphFollowsTheEdits() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    GraphSelectionHandler undo = new GraphSelectionHandler(h);
    // The handler must listen to both the hierarchy and the graph: graph edits are what switch its
    // active graph back to g below.
    h.addHierarchyListener(undo);
    g.addGraphListener(undo);
    List<Object> active = new ArrayList<>();
    undo.addChangeListener(e -> active.add(e.getNewValue()));
    Node group = g.createNode(), a = g.createNode();

    h.setParentNode(list(a), group);
    assertSame(group, h.getParentNode(a));
    undo.undoAction();
    assertNull(h.getParentNode(a));
    undo.redoAction();
    assertSame(group, h.getParentNode(a));

    // Creates a folder whose inner graph becomes a second graph that edits can target.
    Node folder = h.createGroupNode(g);
    graph.base.Graph inner = h.getInnerGraph(folder);
    Node x = inner.createNode();
    h.convertToGroupNode(x);
    // An edit made inside the inner graph makes that graph the active one.
    assertSame(inner, undo.getActiveGraph());
    g.createNode();
    assertSame(g, undo.getActiveGraph());
    undo.undoAction();
    assertFalse(h.isGroupNode(x));
    assertSame(inner, undo.getActiveGraph());
    // By this point the change listener has received exactly one event, carrying inner.
    assertEquals(List.of(inner), active);
    undo.redoAction();
    assertTrue(h.isGroupNode(x));
  }

  @Test
  void changesInsideABatchAreUndoneAsOneStep() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    GraphSelectionHandler undo = new GraphSelectionHandler(h);
    h.addHierarchyListener(undo);
    g.addGraphListener(undo);
    Node group = g.createNode(), a = g.createNode(), b = g.createNode();
    // All three changes fall between beginUpdate and endUpdate, so one undoAction reverts them
    // together.
    g.beginUpdate();
    h.convertToGroupNode(group);
    h.setParentNode(list(a), group);
    h.setParentNode(list(b), group);
    g.endUpdate();
    undo.undoAction();
    assertFalse(h.isGroupNode(group));
    assertNull(h.getParentNode(a));
    assertNull(h.getParentNode(b));
  }

  @Test
  void closingAGroupDroppingANodeInOpeningAndUndoingKeepParentsAndEdges() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    Node v = g.createNode(), a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    h.setParentNode(list(a, b), v);
    // The handler is attached only after setup, so creating the nodes, edges and parents is not
    // undoable here.
    GraphSelectionHandler undo = new GraphSelectionHandler(h);
    h.addHierarchyListener(undo);

    h.convertToNormalNode(v);
    h.setGroupNode(v);
    // Moving a and b into v turns v into a folder: g keeps v and c, while the inner graph holds a,
    // b and the edge between them.
    h.moveNodes(list(a, b), v);
    graph.base.Graph inner = h.getInnerGraph(v);
    assertFalse(h.isGroupNode(v));
    assertEquals(2, g.nodeCount());
    assertEquals(2, inner.nodeCount());
    assertEquals(1, inner.edgeCount());
    assertFalse(h.isInterEdge(inner.firstEdge()));
    Edge out = g.firstEdge();
    // Edge b to c now runs from v in g, and getRealSource still yields b, the target of the inner
    // edge.
    assertSame(v, out.source());
    assertSame(inner.firstEdge().target(), h.getRealSource(out));

    // Once c is inside too, both edges lie in the inner graph, so g keeps only v and no edges.
    h.moveNodes(list(c), v);
    assertEquals(1, g.nodeCount());
    assertEquals(0, g.edgeCount());
    assertEquals(3, inner.nodeCount());
    assertEquals(2, inner.edgeCount());
    for (Edge e : inner.getEdgeArray()) assertTrue(e.source() != e.target() && !h.isInterEdge(e));

    // Moves every inner node back to the top level, then gathers all top-level nodes except v as
    // the new children.
    NodeList kids = list(inner.getNodeArray());
    h.moveNodes(kids, null);
    kids = list(g.getNodeArray());
    kids.remove(v);
    h.convertToNormalNode(v);
    h.convertToGroupNode(v);
    // v is again a plain group: its 3 children sit in g beside it, the 2 edges join children
    // directly, and none touches v.
    h.setParentNode(kids, v);
    assertEquals(4, g.nodeCount());
    assertEquals(2, g.edgeCount());
    for (Edge e : g.getEdgeArray()) assertFalse(h.isInterEdge(e) || e.source() == v || e.target() == v);
    for (NodeCursor nc = kids.nodes(); nc.ok(); nc.next()) assertSame(v, h.getParentNode(nc.node()));

    undo.undoAction();
    assertNull(h.getParentNode(kids.firstNode()));
    // After three undo steps v is a folder again and owns the same inner graph object as before.
    undo.undoAction();
    undo.undoAction();
    assertTrue(h.isFolderNode(v));
    assertFalse(h.isGroupNode(v));
    assertSame(inner, h.getInnerGraph(v));
  }

  /**
   * Presses at the first pair, drags through each later pair and releases at the last pair with no
   * button down; xy needs at least one pair.
   */
  static void drag(Diagram d, int... xy) {
    Component c = d.getCanvas();
    send(c, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], MouseEvent.BUTTON1_DOWN_MASK);
    for (int i = 2; i < xy.length; i += 2) send(c, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], MouseEvent.BUTTON1_DOWN_MASK);
    send(c, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], 0);
  }

  /**
   * dispatchEvent delivers the event at once on this thread, so each assertion sees the outcome of
   * the whole drag.
   */
  static void send(Component c, int id, int x, int y, int modifiers) {
    c.dispatchEvent(new MouseEvent(c, id, when++, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
  }

  @Test
  void groupsAreDraggedOnlyByBorderOrFirstLabelAndRectangleSelectedOnlyWhenEnclosed() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    // The group spans x 50..250 and y 50..200; a sits inside it at x 60..90.
    Node group = node(g, 50, 50, 200, 150), a = node(g, 60, 150, 30, 30);
    h.setParentNode(list(a), group);
    NodeRealizer r = g.getRealizer(group);
    r.setLabelText("Group");
    Diagram d = new Diagram(g);
    d.setSize(400, 300);
    d.doLayout();
    SelectionHandleTool tool = new SelectionHandleTool();
    d.addMode(tool);

    // The press falls inside the group's frame but away from a and from the border, so the group
    // is selected yet not moved.
    drag(d, 200, 170, 210, 180, 220, 190);
    assertEquals(50, r.getX(), 1e-9);
    assertTrue(g.isSelected(group));
    // A press 5 units inside the left border drags the group by 20 to x 70 and carries child a
    // from 60 to 80.
    drag(d, 55, 100, 65, 110, 75, 120);
    assertEquals(70, r.getX(), 1e-9);
    assertEquals(80, g.getRealizer(a).getX(), 1e-9);

    geom.NodeBounds lb = r.getLabel(0).getBounds();
    // Centre of the first label, in pixels, used as the press point.
    int lx = (int) (lb.x + lb.width / 2), ly = (int) (lb.y + lb.height / 2);
    tool.setEnabled(false);
    drag(d, lx, ly, lx + 10, ly + 10, lx + 20, ly + 20);
    assertEquals(70, r.getX(), 1e-9);
    tool.setEnabled(true);
    drag(d, lx, ly, lx + 10, ly + 10, lx + 20, ly + 20);
    assertEquals(90, r.getX(), 1e-9);

    g.unselectAll();
    // After the moves the group's frame ends at x 290, beyond 280, so this rectangle encloses only
    // a; the next one reaches 340 and takes the group too.
    drag(d, 5, 5, 200, 200, 280, 250);
    assertTrue(g.isSelected(a));
    assertFalse(g.isSelected(group));
    drag(d, 5, 5, 200, 200, 340, 280);
    assertTrue(g.isSelected(group));
  }

  /** A graph with a hierarchy and a folder node is dropped without dispose: both go. */
  @Test
  void aHierarchyLivesNoLongerThanItsGraph() throws Exception {
    // The graph is reachable only through the weak reference, so the loop calls the collector up
    // to 50 times with 20 ms pauses until the referent is cleared.
    java.lang.ref.WeakReference<Graph> ref = new java.lang.ref.WeakReference<>(new Graph());
    new GroupHierarchy(ref.get()).createGroupNode(ref.get());
    for (int i = 0; i < 50 && ref.get() != null; i++) {
      System.gc();
      Thread.sleep(20);
    }
    assertNull(ref.get());
  }
}
