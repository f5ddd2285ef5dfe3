package app.diagram.group;

import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The nesting of the nodes of a graph into group nodes. The top level has the root null; a
 * graph has a hierarchy once one is created for it ({@link #forGraph} gives null before). The
 * other names of a member are synonyms that the callers use.
 */
public class GroupHierarchy {
  private static final Map<Graph, GroupHierarchy> HIERARCHIES = new WeakHashMap<>();

  private final Graph graph;
  private final Map<Node, Node> parents = new HashMap<>();
  private final Map<Node, Boolean> groups = new HashMap<>();

  /** Visits the nodes of a hierarchy. */
  public interface GroupVisitor {
    void visit(Node node);
  }

  /** Creates the (flat) hierarchy of graph. */
  public GroupHierarchy(Graph graph) {
    this.graph = graph;
    HIERARCHIES.put(graph, this);
  }

  /** The hierarchy of graph, or null where it has none. */
  public static GroupHierarchy forGraph(Graph graph) { return HIERARCHIES.get(graph); }
  public static GroupHierarchy of(Graph graph) { return forGraph(graph); }
  public static GroupHierarchy getHierarchy(Graph graph) { return forGraph(graph); }

  public Graph getGraph() { return graph; }

  /** Forgets the hierarchy: the graph has none afterwards. */
  public void dispose() { HIERARCHIES.remove(graph); }

  // ---- structure
  /** The root of the tree: null, standing for the top level of graph g. */
  public Node getRoot(Graph g) { return null; }
  public Node rootOf(Graph g) { return getRoot(g); }

  public boolean isGroup(Node v) { return v != null && groups.containsKey(v); }
  public boolean isGroupNode(Node v) { return isGroup(v); }

  /** Makes v a group node (without children yet). */
  public void setGroup(Node v, boolean group) {
    if (group) groups.put(v, Boolean.TRUE); else groups.remove(v);
  }

  /** The group that holds v, or null at the top level. */
  public Node parentOf(Node v) {
    Node p = parents.get(v);
    return p != null ? p : getGroupParent(v.getGraph());
  }
  public Node getParentNode(Node v) { return parentOf(v); }
  public Node getParent(Node v) { return parentOf(v); }

  /** Puts v into group (null: the top level); group becomes a group node. */
  public void setParent(Node v, Node group) {
    if (group == null) {
      parents.remove(v);
    } else {
      setGroup(group, true);
      parents.put(v, group);
    }
  }

  /** The nodes directly in group (null: the top level), in the graph's order. */
  public NodeCursor childrenOf(Node group) { return new NodeList(childList(group).toArray()).nodes(); }
  public NodeCursor children(Node group) { return childrenOf(group); }
  public NodeCursor getChildren(Node group) { return childrenOf(group); }

  private List<Node> childList(Node group) {
    List<Node> l = new ArrayList<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (parentOf(v) == group) l.add(v);
    }
    return l;
  }

  /** Whether v lies in group, directly or deeper. */
  public boolean contains(Node group, Node v) {
    for (Node p = parentOf(v); p != null; p = parentOf(p)) if (p == group) return true;
    return group == null;
  }

  /** Visits the nodes below root depth first, each group before its children. */
  public void traverse(Node root, GroupVisitor visitor) {
    for (Node v : childList(root)) {
      visitor.visit(v);
      if (isGroup(v)) traverse(v, visitor);
    }
  }
  public void visitChildren(Node root, GroupVisitor visitor) { traverse(root, visitor); }

  // ---- folder nodes: nodes whose children lie in an inner graph (which shares this hierarchy)
  private final Map<Node, Graph> innerGraphs = new HashMap<>();
  private final Map<Graph, Node> folders = new HashMap<>();

  public boolean isFolderNode(Node v) { return innerGraphs.containsKey(v); }
  public Graph getInnerGraph(Node folder) { return innerGraphs.get(folder); }
  public Graph getGroupGraph(Node folder) { return getInnerGraph(folder); }

  /** Makes v a folder node whose children are the nodes of inner. */
  public void convertToFolderNode(Node v, Graph inner) {
    innerGraphs.put(v, inner);
    folders.put(inner, v);
    HIERARCHIES.put(inner, this);
  }

  /** The folder node whose inner graph g is, or null for the top graph. */
  public Node getGroupParent(Graph g) { return folders.get(g); }

  /** Makes v a folder node with a new empty inner graph. */
  public void setGroupNode(Node v) {
    Graph outer = v.getGraph();
    convertToFolderNode(v, outer instanceof app.edit.edge.Graph ? new app.edit.edge.Graph() : new Graph());
  }

  /** A new folder node in g with an empty inner graph. */
  public Node createGroupNode(Graph g) {
    Node v = g.createNode();
    setGroupNode(v);
    return v;
  }

  /** A new group node without children, in the inner graph of folder (null: the top graph). */
  public Node createEmptyGroup(Node folder) {
    Node v = (folder == null ? graph : getInnerGraph(folder)).createNode();
    setGroup(v, true);
    return v;
  }

  /** Whether v is a group node whose children lie beside it in its own graph. */
  public boolean isEmptyGroup(Node v) { return isGroup(v) && !isFolderNode(v); }

  // ---- inter-edges: edges that stand for edges whose real ends lie in inner graphs
  private final Map<Edge, Node[]> realEnds = new HashMap<>();

  public void setRealEndpoints(Edge e, Node source, Node target) { realEnds.put(e, new Node[] {source, target}); }
  public boolean isInterEdge(Edge e) { return realEnds.containsKey(e); }
  public boolean containsEdge(Edge e) { return isInterEdge(e); }
  public Node getRealSource(Edge e) { return realEnds.get(e)[0]; }
  public Node getRealTarget(Edge e) { return realEnds.get(e)[1]; }
  public Node getSource(Edge e) { return getRealSource(e); }
  public Node getTarget(Edge e) { return getRealTarget(e); }
}
