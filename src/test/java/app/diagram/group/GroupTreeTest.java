/*
 * Tests DiagramTree and TreeTransferHandler over a GroupHierarchy, along with
 * GroupHierarchy.moveNodes. Tree paths run from the graph as root through group nodes down to a
 * node, and the tree and graph selections follow each other. A drop moves the dragged nodes to the
 * group chosen by the current tree selection. Moving nodes in and out of folder nodes moves them
 * between inner graphs and turns edges that cross the folder boundary into inter-edges and back.
 */
package app.diagram.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.edit.edge.Graph;
import graph.base.Node;
import graph.base.NodeList;
import javax.swing.JLabel;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.Test;

/** The tree view of a group hierarchy: selection sync, root label and drag and drop. */
class GroupTreeTest {
  @Test
  void treeAndGraphSelectionFollowEachOtherAndADropMovesNodesIntoTheGroup() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    Node group = g.createNode(), a = g.createNode(), b = g.createNode();
    NodeList kids = new NodeList();
    kids.add(a);
    h.setParentNode(kids, group);
    DiagramTree tree = new DiagramTree(h);
    // The root lists group and b; a is shown only under group.
    assertEquals(2, tree.getModel().getChildCount(g));
    assertTrue(tree.isEditable());

    g.setSelected(a, true);
    // The path for a passes through its group, so graph selection is matched to the node's full
    // hierarchy path.
    TreePath pathA = new TreePath(new Object[] {g, group, a});
    assertTrue(tree.isPathSelected(pathA));
    TreePath pathB = new TreePath(new Object[] {g, b});
    // Selecting b in the tree selects it in the graph and deselects a.
    tree.setSelectionPath(pathB);
    assertTrue(g.isSelected(b));
    assertFalse(g.isSelected(a));

    // The renderer labels the graph root "Root".
    JLabel root = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, g, false, true, false, 0, false);
    assertEquals("Root", root.getText());

    TreeTransferHandler handler = new TreeTransferHandler(h);
    // The drop target comes from the tree's current selection, here the group node itself, so b
    // becomes its child.
    tree.setSelectionPath(new TreePath(new Object[] {g, group}));
    assertTrue(handler.importData(tree, new TreeTransferHandler.PathTransferable(new TreePath[] {pathB})));
    assertSame(group, h.getParentNode(b));
    assertEquals(2, tree.getModel().getChildCount(group));
    // Once b has moved, group holds a and b and only group is left at the top level.
    assertEquals(1, tree.getModel().getChildCount(g));
  }

  @Test
  void aDropOnANormalNodeGoesToItsGroupOrToTheTopLevel() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    Node group = g.createNode(), a = g.createNode(), b = g.createNode(), c = g.createNode();
    NodeList kids = new NodeList();
    kids.add(a);
    h.setParentNode(kids, group);
    DiagramTree tree = new DiagramTree(h);
    TreeTransferHandler handler = new TreeTransferHandler(h);

    // The target is a, a normal node, so the drop puts b into a's group rather than under a.
    tree.setSelectionPath(new TreePath(new Object[] {g, group, a}));
    handler.importData(tree, new TreeTransferHandler.PathTransferable(new TreePath[] {new TreePath(new Object[] {g, b})}));
    assertSame(group, h.getParentNode(b));

    // The target c sits at the top level, so a is taken out of its group to the top; b, not
    // dragged, stays in group.
    tree.setSelectionPath(new TreePath(new Object[] {g, c}));
    handler.importData(tree, new TreeTransferHandler.PathTransferable(new TreePath[] {new TreePath(new Object[] {g, group, a})}));
    assertSame(null, h.getParentNode(a));
    assertSame(group, h.getParentNode(b));
  }

  @Test
  void movingIntoAFolderTurnsCrossingEdgesIntoInterEdgesAndMovingOutJoinsThemAgain() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    Node folder = h.createGroupNode(g), b = g.createNode(), c = g.createNode();
    g.createEdge(b, c);
    NodeList l = new NodeList();
    l.add(b);
    // Moving b into the folder leaves only folder and c in the outer graph, with b's copy in the
    // folder's inner graph.
    h.moveNodes(l, folder);
    graph.base.Graph inner = h.getInnerGraph(folder);
    assertEquals(2, g.nodeCount());
    assertEquals(1, inner.nodeCount());
    graph.base.Edge e = g.firstEdge();
    assertSame(folder, e.source());
    // The old b -> c edge now runs from the folder as an inter-edge whose real source is the moved
    // node.
    assertTrue(h.isInterEdge(e));
    Node moved = inner.firstNode();
    assertSame(moved, h.getRealSource(e));
    assertSame(folder, h.getParentNode(moved));

    l = new NodeList();
    l.add(moved);
    // A null target moves the node back out: the inner graph empties, the outer graph has three
    // nodes again and the edge becomes ordinary, still ending at c.
    h.moveNodes(l, null);
    assertEquals(0, inner.nodeCount());
    assertEquals(3, g.nodeCount());
    e = g.firstEdge();
    assertFalse(h.isInterEdge(e));
    assertSame(c, e.target());
    assertSame(null, h.getParentNode(e.source()));
  }

  @Test
  void aFolderMovedIntoAFolderKeepsItsContentsAndANodeBesideItMovesIn() {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    Node outer = h.createGroupNode(g), folder = h.createGroupNode(g);
    h.getInnerGraph(folder).createNode();
    NodeList l = new NodeList();
    l.add(folder);
    h.moveNodes(l, outer);
    Node moved = h.getInnerGraph(outer).firstNode();
    // A folder moved into another folder stays a folder and brings the one node of its inner graph
    // along.
    assertTrue(h.isFolderNode(moved));
    assertEquals(1, h.getInnerGraph(moved).nodeCount());

    l = new NodeList();
    // A node made inside outer's inner graph, beside the moved folder, is moved into that folder.
    // The folder then holds two nodes, and the top level has only outer.
    l.add(h.getInnerGraph(outer).createNode());
    h.moveNodes(l, moved);
    assertEquals(2, h.getInnerGraph(moved).nodeCount());
    assertEquals(1, g.nodeCount());
  }
}
