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

/**
 * The nesting of the nodes of a graph into group nodes. The top level has the root null; a
 * graph has a hierarchy once one is created for it ({@link #forGraph} gives null before). The
 * other names of a member are synonyms that the callers use.
 */
public class GroupHierarchy {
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
    graph.groupHierarchy = this;
  }

  /** The hierarchy of graph, or null where it has none. */
  public static GroupHierarchy forGraph(Graph graph) { return graph == null ? null : (GroupHierarchy) graph.groupHierarchy; }
  public static GroupHierarchy of(Graph graph) { return forGraph(graph); }
  public static GroupHierarchy getHierarchy(Graph graph) { return forGraph(graph); }

  public Graph getGraph() { return graph; }

  /** Forgets the hierarchy: the graph has none afterwards. */
  public void dispose() { graph.groupHierarchy = null; }

  // ---- structure
  /** The node whose children are the top level of g: its folder node, or null for the top graph. */
  public Node getRoot(Graph g) { return getGroupParent(g); }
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
    Graph g = group == null ? graph : isFolderNode(group) ? getInnerGraph(group) : group.getGraph();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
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
    fire(GraphEvent.KIND_NODE, v.getGraph(), v);
    innerGraphs.put(v, inner);
    folders.put(inner, v);
    inner.groupHierarchy = this;
    fireChanged(v);
  }

  /** The folder node whose inner graph g is, or null for the top graph. */
  public Node getGroupParent(Graph g) { return folders.get(g); }

  /** Makes v a folder node with a new empty inner graph. */
  public void setGroupNode(Node v) {
    Graph outer = v.getGraph();
    convertToFolderNode(v, graphFactory.createGraph(outer));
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

  public void setRealEndpoints(Edge e, Node source, Node target) {
    fire(GraphEvent.KIND_EDGE, e.getGraph(), e);
    realEnds.put(e, new Node[] {source, target});
  }
  public boolean isInterEdge(Edge e) { return realEnds.containsKey(e); }
  public boolean containsEdge(Edge e) { return isInterEdge(e); }
  public Node getRealSource(Edge e) { return realEnds.get(e)[0]; }
  public Node getRealTarget(Edge e) { return realEnds.get(e)[1]; }
  public Node getSource(Edge e) { return getRealSource(e); }
  public Node getTarget(Edge e) { return getRealTarget(e); }

  // ---- events: a change fires KIND_NODE, KIND_EDGE or KIND_CHILDREN (with the old state) before
  // it is made, a change of a node's kind KIND_MOVE after it, and every change KIND_EDIT at its end
  private final List<HierarchyListener> listeners = new ArrayList<>();

  public void addHierarchyListener(HierarchyListener l) { listeners.add(l); }

  protected void fire(byte kind, Object value, Object payload) {
    GraphEvent event = new GraphEvent(this, kind, value, payload);
    for (HierarchyListener l : new ArrayList<>(listeners)) l.handleEvent(event);
  }

  private void fireChanged(Node v) {
    fire(GraphEvent.KIND_MOVE, v.getGraph(), v);
    fire(GraphEvent.KIND_EDIT, v.getGraph(), v);
  }

  // ---- the tree of graphs
  public Graph getRootGraph() { return graph; }
  /** The root of the tree that shows the hierarchy: the root graph. */
  public Object getRoot() { return graph; }

  /** Makes the inner graphs of new folder nodes. */
  public interface GraphFactory {
    Graph createGraph(Graph parent);
  }

  private GraphFactory graphFactory = parent -> parent instanceof app.edit.edge.Graph ? new app.edit.edge.Graph() : new Graph();

  public GraphFactory getGraphFactory() { return graphFactory; }
  public void setGraphFactory(GraphFactory f) { graphFactory = f; }

  /** Whether v is neither a group nor a folder node. */
  public boolean isNormalNode(Node v) { return !isGroup(v) && !isFolderNode(v); }
  public boolean isLeaf(Node v) { return isNormalNode(v); }
  /** Whether v's figure keeps its own size: a folder node (closed); a group node fits its children. */
  public boolean isExpanded(Node v) { return isFolderNode(v); }
  public Graph getSubgraph(Node folder) { return getInnerGraph(folder); }

  /** The folder node whose inner graph g is (null for the root graph). */
  public Node getAnchorNode(Graph g) { return getGroupParent(g); }

  /** The innermost graph that holds (the folder nodes of) both a and b. */
  public Graph getCommonAncestor(Graph a, Graph b) {
    List<Graph> up = new ArrayList<>();
    for (Graph g = a; g != null; g = outerGraph(g)) up.add(g);
    for (Graph g = b; g != null; g = outerGraph(g)) if (up.contains(g)) return g;
    return graph;
  }

  private Graph outerGraph(Graph g) {
    Node folder = getGroupParent(g);
    return folder == null ? null : folder.getGraph();
  }

  /** The number of groups and folders that hold v. */
  public int getDepth(Node v) {
    int d = 0;
    for (Node p = parentOf(v); p != null; p = parentOf(p)) d++;
    return d;
  }

  /** The tree path to v without v: the root graph, then the groups that hold v, outermost first. */
  public Object[] getPath(Node v) {
    List<Object> path = new ArrayList<>();
    for (Node p = parentOf(v); p != null; p = parentOf(p)) path.add(0, p);
    path.add(0, graph);
    return path.toArray();
  }

  /** The folder nodes of g, with recursive also those of their inner graphs. */
  public NodeList getFolderNodes(Graph g, boolean recursive) {
    NodeList l = new NodeList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (!isFolderNode(v)) continue;
      l.add(v);
      if (recursive) l.addAll(getFolderNodes(getInnerGraph(v), true).nodes());
    }
    return l;
  }

  // ---- edits
  public void convertToGroupNode(Node v) {
    fire(GraphEvent.KIND_NODE, v.getGraph(), v);
    setGroup(v, true);
    fireChanged(v);
  }

  /** Makes v a normal node; its children move to its parent. */
  public void convertToNormalNode(Node v) {
    if (isGroup(v) && !isFolderNode(v)) {
      NodeList children = new NodeList();
      for (Node c : childList(v)) children.add(c);
      setParentNode(children, parentOf(v));
    }
    fire(GraphEvent.KIND_NODE, v.getGraph(), v);
    setGroup(v, false);
    Graph inner = innerGraphs.remove(v);
    if (inner != null) folders.remove(inner);
    fireChanged(v);
  }

  /** Puts the nodes (of one graph) into group (null: the top level of their graph). */
  public void setParentNode(NodeList nodes, Node group) {
    if (nodes.isEmpty()) return;
    fire(GraphEvent.KIND_CHILDREN, parentOf(nodes.firstNode()), new NodeList(nodes.nodes()));
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) setParent(nc.node(), group);
    fire(GraphEvent.KIND_EDIT, group == null ? nodes.firstNode().getGraph() : group.getGraph(), group);
  }

  /**
   * Moves the nodes into group: beside it where it is a group node, into its inner graph where it
   * is a folder node, to the top level of the root graph for null.
   */
  public void moveNodes(NodeList nodes, Node group) {
    NodeList here = new NodeList();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Graph target = group == null ? graph : isGroup(group) ? group.getGraph() : getInnerGraph(group);
      while (v.getGraph() != target && !(group != null && isFolderNode(group) && v.getGraph() == group.getGraph())
          && getGroupParent(v.getGraph()) != null) {
        NodeList one = new NodeList();
        one.add(v);
        v = moveFromInnerGraph(v.getGraph(), one).firstNode();
      }
      if (v.getGraph() == target) here.add(v);
      else if (group != null && isFolderNode(group) && v.getGraph() == group.getGraph()) {
        NodeList one = new NodeList();
        one.add(v);
        moveToInnerGraph(one, group);
      }
    }
    if (group == null || isGroup(group)) setParentNode(here, group);
  }

  /** Moves nodes (of the graph of folder) into its inner graph; returns their new nodes. */
  public NodeList moveToInnerGraph(NodeList nodes, Node folder) {
    return move(nodes, folder.getGraph(), getInnerGraph(folder), folder, null);
  }

  /** Moves nodes of the inner graph inner beside its folder node; returns their new nodes. */
  public NodeList moveFromInnerGraph(Graph inner, NodeList nodes) {
    Node folder = getGroupParent(inner);
    return move(nodes, inner, folder.getGraph(), parentOf(folder), folder);
  }

  /**
   * Moves nodes from graph `from` to graph `to` as copies (realizers and edge layouts are
   * copied), keeping the groups among them; the others get parent. Edges that would cross
   * between the graphs become inter-edges at the folder node: from `from` into a folder of `to`
   * (outOf null) or out of the folder outOf back.
   */
  private NodeList move(NodeList nodes, Graph from, Graph to, Node parent, Node outOf) {
    app.edit.edge.DefaultClipboardStrategy copier = new app.edit.edge.DefaultClipboardStrategy();
    Node folder = outOf == null ? getGroupParent(to) : outOf;
    Map<Node, Node> copies = new HashMap<>();
    NodeList result = new NodeList();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node c = copier.copyNode(to, nc.node());
      copies.put(nc.node(), c);
      result.add(c);
    }
    for (Map.Entry<Node, Node> m : copies.entrySet()) {
      Node v = m.getKey(), c = m.getValue();
      setGroup(c, isGroup(v));
      if (isFolderNode(v)) {
        Graph inner = innerGraphs.remove(v);
        innerGraphs.put(c, inner);
        folders.put(inner, c);
      }
      Node p = parents.get(v);
      if (copies.containsKey(p)) parents.put(c, copies.get(p)); else if (parent != null) parents.put(c, parent);
      for (Edge e : v.edgeArray()) {
        Node s = e.source(), t = e.target();
        Node cs = copies.get(s), ct = copies.get(t);
        if (cs != null && ct != null) {
          if (s == v) copier.copyEdge(to, cs, ct, e);
        } else if (outOf == null) {
          // an inter-edge whose real ends both lie inside now becomes an edge between them there
          Node rs = isInterEdge(e) ? getRealSource(e) : s, rt = isInterEdge(e) ? getRealTarget(e) : t;
          rs = copies.getOrDefault(rs, rs);
          rt = copies.getOrDefault(rt, rt);
          if (rs.getGraph() == to && rt.getGraph() == to) {
            copier.copyEdge(to, rs, rt, e);
          } else {
            Edge x = copier.copyEdge(from, cs != null ? folder : s, ct != null ? folder : t, e);
            setRealEndpoints(x, rs, rt);
          }
        } else {
          Edge x = copier.copyEdge(to, cs != null ? cs : folder, ct != null ? ct : folder, e);
          setRealEndpoints(x, cs != null ? cs : s, ct != null ? ct : t);
        }
      }
    }
    if (outOf != null) {
      // inter-edges of the folder whose real end moved out end at that node now
      for (Edge e : outOf.edgeArray()) {
        if (!isInterEdge(e)) continue;
        Node rs = copies.get(getRealSource(e)), rt = copies.get(getRealTarget(e));
        if (rs == null && rt == null) continue;
        Node s = rs != null ? rs : e.source(), t = rt != null ? rt : e.target();
        if (s.getGraph() == to && t.getGraph() == to) {
          copier.copyEdge(to, s, t, e);
          clearRealEndpoints(e);
          to.removeEdge(e);
        }
      }
    }
    for (Node v : copies.keySet()) {
      parents.remove(v);
      groups.remove(v);
      from.removeNode(v);
    }
    fire(GraphEvent.KIND_EDIT, to, parent);
    return result;
  }

  public void clearRealEndpoints(Edge e) {
    fire(GraphEvent.KIND_EDGE, e.getGraph(), e);
    realEnds.remove(e);
  }

  // ---- the data providers that tell layouters about the groups (see StyleKeys)
  /** The id of each node: the node. */
  public graph.base.ArcCosts getPrimaryStyle() {
    return new graph.base.ArcCosts() {
      public Object get(Object v) { return v; }
    };
  }

  /** The id of the group node of each node (null at the top level). */
  public graph.base.ArcCosts getSecondaryStyle() {
    return new graph.base.ArcCosts() {
      public Object get(Object v) { return parentOf((Node) v); }
    };
  }

  /** Whether a node is a group or folder node. */
  public graph.base.ArcCosts getTertiaryStyle() {
    return new graph.base.ArcCosts() {
      public boolean getBool(Object v) { return !isNormalNode((Node) v); }
      public Object get(Object v) { return getBool(v); }
    };
  }
}
