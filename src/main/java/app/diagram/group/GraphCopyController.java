/*
 * Copies a selection of nodes into a private clipboard hierarchy, together with its folder and
 * group structure and the edges between copied nodes. It can later copy that clipboard back into
 * any target graph. replaceContents fills copyDocument. pasteAt moves the clipboard graph and then
 * calls copyItems, which runs the same recursive copyChildren in the opposite direction. copyNode
 * and copyEdge hand the work to a ClipboardStrategy when one is present; otherwise they copy the
 * realizers. The "empty" property fires only when a replace changes whether the clipboard is
 * empty.
 */
package app.diagram.group;

import app.edit.edge.EditorContext;
import app.diagram.ObjectUtil;
import app.graph.ClipboardStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller for graph selections that performs copy/paste operations.
 */
public class GraphCopyController extends app.edit.edge.EditActionController {
  /**
   * Clipboard hierarchy. It stays null until the first replaceContents call with a non-empty
   * cursor, and each later such call replaces it completely.
   */
  GroupHierarchy copyDocument;

  public GraphCopyController(EditorContext view) {
    super(view);
  }

  @Override
  public boolean isEmpty() {
    // A null clipboard counts as empty, so isEmpty can be called before anything has been copied.
    if (copyDocument == null) {
      return true;
    }
    return copyDocument.getRootGraph().isEmpty();
  }

  @Override
  public void replaceContents(graph.base.Graph graph, graph.base.NodeCursor nc) {
    GroupHierarchy hm = GroupHierarchy.getHierarchy(graph);
    // An empty cursor leaves the current clipboard untouched and fires no event.
    if (nc.ok()) {
      // Read before the old clipboard is cleared so the final comparison can spot a change. For
      // example, going from empty to three copied nodes fires "empty" from true to false.
      boolean wasEmpty = isEmpty();
      if (copyDocument != null) {
        copyDocument.getRootGraph().clear();
        copyDocument.dispose();
      }
      copyDocument = new GroupHierarchy(new app.edit.edge.Graph());
      // The clipboard uses the source hierarchy's graph factory, so inner graphs created for
      // copied folder nodes come from that same factory.
      copyDocument.setGraphFactory(hm.getGraphFactory());
      app.edit.edge.Graph copyGraph = (app.edit.edge.Graph) copyDocument.getRootGraph();
      copyChildren(hm, (app.edit.edge.Graph) graph, copyDocument, copyGraph, nc,
              new HashMap());
      if (wasEmpty != isEmpty())
        changeSupport.firePropertyChange("empty", wasEmpty, !wasEmpty);
    }
  }

  graph.base.Node copyNode(app.edit.edge.Graph source, graph.base.Node srcNode,
                          app.edit.edge.Graph target) {
    ClipboardStrategy cs =
      getClipboardStrategy();
    if (cs != null) {
      // With a strategy set, the strategy creates the node. Without one, the source realizer's
      // createCopy becomes the new node's realizer.
      return cs.copyNode(target, srcNode);
    } else {
      return target.createNode(
        source.getRealizer(srcNode).createCopy());
    }
  }

  graph.base.Edge copyEdge(app.edit.edge.Graph source,
                          graph.base.Edge oldEdge, app.edit.edge.Graph target,
                          graph.base.Node node1, graph.base.Node node2) {
    ClipboardStrategy cs =
      getClipboardStrategy();
    if (cs != null) {
      return cs.copyEdge(target, node1, node2, oldEdge);
    } else {
      return target.createEdge(node1, node2, source.getEdgeRealizer(oldEdge).createCopy());
    }
  }

  /**
   * oldToNew is shared across every recursion level. Parents, children and real edge endpoints
   * that sit in other levels therefore still resolve to their copies.
   */
  private void copyChildren(GroupHierarchy hmSrc, app.edit.edge.Graph base,
                            GroupHierarchy hmDest, app.edit.edge.Graph copyGraph,
                            graph.base.NodeCursor nc, Map oldToNew) {
    // Opens a change batch that endChange closes at the end of this method; the two calls must
    // stay paired.
    copyGraph.beginChange();

    // recurse into subgraphs
    for (nc.toFirst(); nc.ok(); nc.next()) {
      graph.base.Node nSrc = nc.node();
      graph.base.Node nDest = copyNode(base, nSrc, copyGraph);
      oldToNew.put(nSrc, nDest);

      // A folder node gets a fresh inner graph in the target. Every node of the source inner graph
      // is then copied into it recursively.
      if (hmSrc.isFolderNode(nSrc)) {
        app.edit.edge.Graph subGraphDest =
            (app.edit.edge.Graph)
            hmDest.getGraphFactory().createGraph(copyGraph);
        app.edit.edge.Graph subGraphSrc =
                (app.edit.edge.Graph) hmSrc.getInnerGraph(nSrc);
        hmDest.convertToFolderNode(nDest, subGraphDest);
        // Realizers that implement ObjectUtil are told about the new inner graph.
        if (copyGraph.getRealizer(nDest) instanceof ObjectUtil) {
          ((ObjectUtil) copyGraph.getRealizer(nDest))
              .setGraph(subGraphDest);
        }
        copyChildren(hmSrc, subGraphSrc, hmDest,
          subGraphDest, subGraphSrc.nodes(), oldToNew);
      } else if (hmSrc.isGroupNode(nSrc)) {
        // Only the node kind is set here. Children are attached in the second pass, because a
        // child may appear later in the cursor than its group.
        hmDest.convertToGroupNode(nDest);
      }
    }

    // give the copied children of group nodes their copied parents
    for (nc.toFirst(); nc.ok(); nc.next()) {
      graph.base.Node nSrc = nc.node();
      if (hmSrc.isGroupNode(nSrc)) {
        graph.base.NodeList newChildren = new graph.base.NodeList();
        graph.base.NodeCursor oldChildren = hmSrc.getChildren(nSrc);
        while (oldChildren.ok()) {
          Object oldChild = oldToNew.get(oldChildren.node());
          // Children that were not part of the copied selection have no mapping and are skipped. A
          // group copied with two of its three children ends up with two.
          if (oldChild != null) {
            newChildren.add(oldChild);
          }
          oldChildren.next();
        }

        hmDest.setParentNode(newChildren, (graph.base.Node) oldToNew.get(
          nSrc));
      }
    }


    // copy edges contained in this part of graph
    graph.base.EdgeCursor oldEdges = base.edges();
    while (oldEdges.ok()) {
      graph.base.Edge oldEdge = oldEdges.edge();
      graph.base.Node oldNode1 = oldEdge.getSource();
      graph.base.Node oldNode2 = oldEdge.getTarget();
      graph.base.Node newNode1 = (graph.base.Node) oldToNew.get(oldNode1);
      graph.base.Node newNode2 = (graph.base.Node) oldToNew.get(oldNode2);
      // An edge is copied only when both of its ends were copied; an edge to an unselected node is
      // dropped.
      if (newNode1 != null && newNode2 != null) {
        graph.base.Edge newEdge =
          copyEdge(base, oldEdge, copyGraph, newNode1, newNode2);
        if (hmSrc.isInterEdge(oldEdge)) {
          // Inter-edges get their real endpoints mapped through oldToNew onto the copies.
          hmDest.setRealEndpoints(newEdge,
                   (graph.base.Node) oldToNew.get(hmSrc.getRealSource(oldEdge)),
                   (graph.base.Node) oldToNew.get(hmSrc.getRealTarget(oldEdge)));
        }
      }
      oldEdges.next();
    }

    copyGraph.endChange();
  }

  /**
   * Copy contents into a graph.
   */
  @Override
  public graph.base.NodeList pasteAt(graph.base.Graph base, double x, double y) {
    if (copyDocument != null) {
      app.edit.edge.Graph copyGraph =
        (app.edit.edge.Graph) copyDocument.getRootGraph();
      // moveTo is applied to the clipboard graph itself, not to the pasted result.
      copyGraph.moveTo(x, y);
      return copyItems(base);
    }
    // Fails if no copy has happened yet.
    throw new IllegalStateException("no HierarchyManager found");
  }

  @Override
  public graph.base.NodeList copyItems(graph.base.Graph base) {
    GroupHierarchy hm = GroupHierarchy.getHierarchy(base);
    if (copyDocument != null) {
      app.edit.edge.Graph copyGraph =
        (app.edit.edge.Graph) copyDocument.getRootGraph();
      Map oldToNew = new HashMap();
      copyChildren(copyDocument, copyGraph, hm,
        (app.edit.edge.Graph) base, copyGraph.nodes(), oldToNew);
      // The result includes nodes copied into folder inner graphs, because oldToNew collects every
      // recursion level. Its order follows the HashMap, not the copy order.
      return new graph.base.NodeList(oldToNew.values().iterator());
    }
    throw new IllegalStateException("no HierarchyManager found");
  }

}
