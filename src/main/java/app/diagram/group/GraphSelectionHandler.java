/*
 * Records hierarchy changes as undoable commands and tracks the graph where the latest change
 * happened. handleEvent turns node, edge and child events into edit objects. Each edit captures
 * state when it is built and swaps between two states on undo and redo. During a replay,
 * setActiveGraph merges every graph it is given into pendingGraph. undoAction and redoAction then
 * apply that merged graph and fire "activeGraph".
 */
package app.diagram.group;

import app.diagram.GraphUndoManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Undo manager that records the changes made to the group hierarchy.
 */
public class GraphSelectionHandler extends GraphUndoManager implements HierarchyListener {
  /** document being listened to */
  private GroupHierarchy document;
  /** graph of the last change */
  private graph.base.Graph activeGraph;

  /** graph to set at the end of an undo or redo */
  private graph.base.Graph pendingGraph = null;

  /** change notification mechanism */
  private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

  /**
   * Initialize new handler for given document.
   * @param hm manager to be handled
   */
  public GraphSelectionHandler(GroupHierarchy hm) {
    super();
    // Every inner edit class reads and changes the hierarchy through this document.
    document = hm;
  }

  public void handleEvent(GraphEvent entry) {
    // Events of any other kind are ignored.
    switch (entry.getKind()) {
      case GraphEvent.KIND_NODE: {
        graph.base.Node node = (graph.base.Node) entry.getPayload();
        graph.base.Graph activeGraph = entry.getValueGraph();
        addCommand(new NodeEdit(node));
        setActiveGraph(activeGraph);
        break;
      }
      case GraphEvent.KIND_EDGE: {
        graph.base.Edge edge = (graph.base.Edge) entry.getPayload();
        graph.base.Graph activeGraph = entry.getValueGraph();
        // The flag records whether the edge was an inter-edge at the moment of the event.
        addCommand(new EdgeEdit(activeGraph, edge, document.isInterEdge(edge)));
        setActiveGraph(activeGraph);
        break;
      }
      case GraphEvent.KIND_CHILDREN: {
        graph.base.NodeList selection = (graph.base.NodeList) entry.getPayload();
        // An empty selection records no command.
        if (!selection.isEmpty()) {
          selection.firstNode().getGraph();
          graph.base.Node parent = (graph.base.Node) entry.getValue();
          // The event value is stored as the parent that the first undo will give to the
          // selection.
          addCommand(new ChildOrderEdit(parent, selection));
        }
        break;
      }
    }
  }

  public void addChangeListener(PropertyChangeListener l) {
    changeSupport.addPropertyChangeListener(l);
  }

  public void removeChangeListener(PropertyChangeListener l) {
    changeSupport.removePropertyChangeListener(l);
  }

  public graph.base.Graph getActiveGraph() {
    return activeGraph;
  }

  public void setActiveGraph(graph.base.Graph activeGraph) {
    // During replay, graphs are merged instead of replacing each other. An undo that touches two
    // sibling subgraphs leaves pendingGraph at their common ancestor.
    if (isReplaying()) {
      if (pendingGraph == null) {
        pendingGraph = activeGraph;
      } else {
        GraphSelectionHandler.this.pendingGraph =
          document.getCommonAncestor(pendingGraph, activeGraph);
      }
    } else {
      if (this.activeGraph != activeGraph) {
        this.activeGraph = activeGraph;
      }
    }
  }

  @Override
  public void handleCommand(app.graph.GraphChangeEvent event) {
    byte type = event.getType();
    // 12 and 13 open and close a batch of changes
    if (
            !(type == 12
                    || type == 13)) {
      // Every other event updates the active graph before the base class records it.
      setActiveGraph(event.getGraph());
    }
    super.handleCommand(event);
  }

  @Override
  public void undoAction() {
    // Cleared so that only the graphs touched by this undo are collected.
    pendingGraph = null;
    super.undoAction();
    if (pendingGraph != null) {
      setActiveGraph(pendingGraph);
      // The old value is passed as null, so PropertyChangeSupport notifies listeners even when the
      // graph did not change.
      changeSupport.firePropertyChange("activeGraph", null, activeGraph);
      pendingGraph = null;
    }
  }

  @Override
  public void redoAction() {
    pendingGraph = null;
    super.redoAction();
    if (pendingGraph != null) {
      setActiveGraph(pendingGraph);
      changeSupport.firePropertyChange("activeGraph", null, activeGraph);
      pendingGraph = null;
    }
  }

  /**
   * cleanup does nothing for any edit here.
   */
  abstract class BaseEdit implements app.graph.UndoableCommand {

    public void cleanup() {
    }
  }

  /**
   * undo moves the nodes into the inner graph of graph1's anchor node; redo moves them back out of
   * graph1.
   */
  class SwapEdit extends BaseEdit {
    graph.base.Graph graph1;
    graph.base.Graph graph2;
    graph.base.NodeList nodes;

    public SwapEdit(graph.base.Graph graph1, graph.base.Graph graph2, graph.base.NodeList nodes) {
      super();
      this.graph1 = graph1;
      this.graph2 = graph2;
      this.nodes = nodes;
    }

    public void undo() {
      GraphSelectionHandler.this.document.moveToInnerGraph(
        nodes, GraphSelectionHandler.this.document.getAnchorNode(graph1));
    }

    public void redo() {
      GraphSelectionHandler.this.document.moveFromInnerGraph(graph1, nodes);
    }
  }

  /**
   * Mirror of SwapEdit built on graph2: undo moves the nodes out of graph2, and redo moves them
   * into it through its anchor node.
   */
  class ReverseSwapEdit extends BaseEdit {
    graph.base.Graph graph1;
    graph.base.Graph graph2;
    graph.base.NodeList nodes;

    public ReverseSwapEdit(graph.base.Graph graph1, graph.base.Graph graph2, graph.base.NodeList nodes) {
      super();
      this.graph1 = graph1;
      this.graph2 = graph2;
      this.nodes = nodes;
    }

    public void undo() {
      GraphSelectionHandler.this.document.moveFromInnerGraph(graph2, nodes);
    }

    public void redo() {
      GraphSelectionHandler.this.document.moveToInnerGraph(
        nodes, GraphSelectionHandler.this.document.getAnchorNode(graph2));
    }
  }

  /**
   * A true flag means the node was a folder when the edit was built, so its inner graph is saved
   * for undo to reinstate. Redo saves the inner graph again before turning the node back into a
   * normal node.
   */
  class ConditionalEdit extends BaseEdit {
    boolean flag;
    graph.base.Graph graph;
    graph.base.Graph graph1;
    graph.base.Node node;

    public ConditionalEdit(graph.base.Graph graph, graph.base.Node node, boolean flag) {
      super();
      this.graph = graph;
      this.node = node;
      this.flag = flag;
      if (flag) {
        this.graph1 = GraphSelectionHandler.this.document.getInnerGraph(node);
      }
    }

    public void undo() {
      if (flag) {
        GraphSelectionHandler.this.document.convertToFolderNode(node, graph1);
      } else {
        graph1 = GraphSelectionHandler.this.document.getInnerGraph(node);
        GraphSelectionHandler.this.document.convertToNormalNode(node);
      }
    }

    public void redo() {
      if (flag) {
        graph1 = GraphSelectionHandler.this.document.getInnerGraph(node);
        GraphSelectionHandler.this.document.convertToNormalNode(node);
      } else {
        GraphSelectionHandler.this.document.convertToFolderNode(node, graph1);
      }
    }
  }

  /**
   * The mode records the node's kind: a group gives CLEAR, a folder gives RESTORE, and anything
   * else gives NONE. Group is checked first.
   */
  class NodeEdit extends BaseEdit {
    static final byte MODE_NONE = 0;
    static final byte MODE_RESTORE = 1;
    static final byte MODE_CLEAR = 2;

    byte mode;

    graph.base.Node node;
    graph.base.Graph graph1;

    public NodeEdit(graph.base.Node node) {
      super();
      this.node = node;
      updateMode();
      if (mode == MODE_RESTORE) {
        this.graph1 = GraphSelectionHandler.this.document.getInnerGraph(node);
      }
    }

    void updateMode() {
      if (GraphSelectionHandler.this.document.isGroupNode(node)) {
        mode = MODE_CLEAR;
      } else if (GraphSelectionHandler.this.document.isFolderNode(node)) {
        mode = MODE_RESTORE;
      } else mode = MODE_NONE;
    }

    /**
     * Before restoring the previously recorded kind, this records the current kind and inner
     * graph, so the next call reverses it; that is why redo simply calls undo. Example: the node
     * was recorded as a folder and is now normal. Undo sees NONE and converts it back to a folder
     * with graph1. The next call sees RESTORE, saves the inner graph and makes the node normal
     * again.
     */
    public void undo() {
      byte previousMode = mode;
      updateMode();
      if (mode == MODE_RESTORE) {
        this.graph1 = GraphSelectionHandler.this.document.getInnerGraph(node);
      }
      if (previousMode == MODE_RESTORE) {
        GraphSelectionHandler.this.document.convertToFolderNode(node, graph1);
      } else if (previousMode == MODE_NONE) {
        GraphSelectionHandler.this.document.convertToNormalNode(node);
      } else if (previousMode == MODE_CLEAR) {
        GraphSelectionHandler.this.document.convertToGroupNode(node);
      }
    }

    public void redo() {
      undo();
    }
  }

  class ChildOrderEdit extends BaseEdit {
    graph.base.Node node;
    graph.base.NodeList children;

    ChildOrderEdit(graph.base.Node node, graph.base.NodeList children) {
      super();
      this.node = node;
      this.children = children;
    }

    /**
     * Swaps parents. Only the first child's current parent is remembered, so the next call gives
     * that parent to every child in the list.
     */
    public void undo() {
      graph.base.Node oldParent =
        GraphSelectionHandler.this.document.getParentNode(children.firstNode());
      GraphSelectionHandler.this.document.setParentNode(children, node);
      node = oldParent;
    }

    public void redo() {
      undo();
    }
  }

  /**
   * With a true flag, the real endpoints captured at construction are set by undo; redo captures
   * them again and then clears them. A false flag reverses the two roles.
   */
  class EdgeEdit extends BaseEdit {
    boolean flag;
    graph.base.Graph graph;
    graph.base.Edge edge;

    graph.base.Graph graph1;
    graph.base.Node node1;
    graph.base.Node node2;

    public EdgeEdit(graph.base.Graph graph, graph.base.Edge edge, boolean flag) {
      super();
      this.graph = graph;
      this.edge = edge;
      this.flag = flag;
      if (flag) {
        this.node1 = GraphSelectionHandler.this.document.getRealSource(edge);
        this.node2 = GraphSelectionHandler.this.document.getRealTarget(edge);
      }
    }

    public void undo() {
      if (flag) {
        GraphSelectionHandler.this.document.setRealEndpoints(edge, node1, node2);
      } else {
        node1 = GraphSelectionHandler.this.document.getRealSource(edge);
        node2 = GraphSelectionHandler.this.document.getRealTarget(edge);
        GraphSelectionHandler.this.document.clearRealEndpoints(edge);
      }
    }

    public void redo() {
      if (flag) {
        node1 = GraphSelectionHandler.this.document.getRealSource(edge);
        node2 = GraphSelectionHandler.this.document.getRealTarget(edge);
        GraphSelectionHandler.this.document.clearRealEndpoints(edge);
      } else {
        GraphSelectionHandler.this.document.setRealEndpoints(edge, node1, node2);
      }
    }
  }
}
