package app.layout.radial;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.Node;
import graph.base.NodeList;
import graph.base.Embedding;
import layout.edge.Graph;
import layout.edge.NodeLayout;

import java.util.ArrayList;

/**
 * Style a parent and its children in a split way: the first half of the children is placed by one layouter and
 * the second half by another, each through an intermediate group node.
 */
public class SplitLayout extends RotatableLayout {

  /**
   * Mode values for layoutWith: START aligns the halves to the parent's minimum and maximum x, END
   * to its minimum and maximum y.
   */
  public static final byte MODE_START = 0;

  public static final byte MODE_END = 1;

  private final Layouter startStyle;

  private final Layouter endStyle;

  private byte mode;


  public SplitLayout(RotatableLayout.Orientation spanningTree, Layouter startStyle, Layouter endStyle) {
    super(spanningTree);
    this.startStyle = startStyle;
    this.endStyle = endStyle;
  }

  @Override
  public LayoutStep createLayout(TreeLayouter graph2, Graph input, Node node) {
    return new EdgeBundle(input, node);
  }

  @Override
  public void visit(Node node, Embedding sides) {
    // dont't care at this point
  }

  /**
   * Aligns the subtrees of the two halves against the parent's box; leaves return their stored
   * outline unchanged.
   */
  @Override
  public TreeLayouter.Outline layoutWith(
      ArcCosts leftMetrics,
      ArcCosts rightMetrics,
      Graph graph,
      Node node,
      byte side) {

    if (node.outDegree() == 0) {
      // the subtree again is a leaf
      return (TreeLayouter.Outline) leftMetrics.get(node);
    }

    this.leftMetrics = leftMetrics;
    this.rightMetrics = rightMetrics;
    this.graph = graph;

    routes = new ArrayList();

    SubtreeLayout spec = nodeLayout(node);

    // These pairs mix axes as named; renaming them alone does not change behaviour.
    double left0 = spec.getMinX();
    double right0 = spec.getMinY();

    double top1 = spec.getMaxX();
    double bottom1 = spec.getMaxY();

    double left1 = spec.getAnchorX();
    double right1 = spec.getAnchorY();

    // leadingChildren returns the second half and trailingChildren the first, despite the method
    // names.
    NodeList startChildren = leadingChildren(node);
    NodeList endChildren = trailingChildren(node);

    // now layout the children
    for (int i = 0; i < startChildren.size(); i++) {
      Node child = (Node) startChildren.get(i);
      SubtreeLayout childLayout = subtreeLayout(child);
      SubtreeLayout childSpec = nodeLayout(child);
      if (mode == MODE_START) {
        childLayout.moveHorizontally(-childSpec.getMinX() + left0);
        childLayout.moveVertically(- childSpec.getAnchorY() + right1);
      } else {
        childLayout.moveHorizontally(-childSpec.getAnchorX() + left1);
        childLayout.moveVertically(-childSpec.getMinY() + right0);
      }
      spec.add(childLayout);
    }

    for (int i = 0; i < endChildren.size(); i++) {
      Node child = (Node) endChildren.get(i);
      SubtreeLayout childLayout = subtreeLayout(child);
      SubtreeLayout childSpec = nodeLayout(child);
      if (mode == MODE_START) {
        childLayout.moveHorizontally(-childSpec.getMaxX() + top1);
        childLayout.moveVertically(-childSpec.getAnchorY() + right1);
      } else {
        childLayout.moveHorizontally(-childSpec.getAnchorX() + left1);
        childLayout.moveVertically(-childSpec.getMaxY() + bottom1);
      }
      // both halves hang from the parent's box: the first half's nodes go before the second's
      for (int j = 0; j < startChildren.size(); j++) {
        SubtreeLayout second = subtreeLayout((Node) startChildren.get(j));
        childLayout.moveBelowRoot(-childLayout.overlapBefore(second, spacing));
      }
      spec.add(childLayout);
    }
    spec.flush();

    return spec.toOutline();
  }

  /**
   * Retrieve the first half of the children.
   * @param node the parent to process
   * @return the children. Each node is once in the list.
   */
  protected NodeList trailingChildren(Node node) {
    NodeList childList = new NodeList();
    Edge trailingIncoming = node.firstOutEdge();
    int count = node.outDegree();
    // Stops after count / 2 edges: five children give the first two.
    for (int i = 0, half = count / 2; trailingIncoming != null && i < half; i++,
        trailingIncoming = trailingIncoming.nextOutEdge()) {
      childList.add(trailingIncoming.target());
    }

    return childList;
  }

  /**
   * Retrieve the second half of the children.
   *
   * @param node the parent to process
   * @return the children. Each node is once in the list.
   */
  protected NodeList leadingChildren(Node node) {
    NodeList childList = new NodeList();
    Edge leadingOutgoing = node.firstOutEdge();
    int count = node.outDegree();
    // Keeps edges from index count / 2 on: five children give the last three.
    for (int i = 0, half = count / 2; leadingOutgoing != null; i++,
        leadingOutgoing = leadingOutgoing.nextOutEdge()) {
      if (i >= half)
        childList.add(leadingOutgoing.target());
    }

    return childList;
  }

  /*
   * Not reached
   */
  @Override
  protected byte computeSide(Node node) {
    throw new IllegalArgumentException("Should not reach");
  }

  /*
   * Not reached
   */
  @Override
  protected SubtreeLayout layoutNode(Node child, byte side) {
    throw new IllegalArgumentException("Should not reach");
  }

  public void setMode(byte mode) {
    this.mode = mode;
  }

  public byte getMode() {
    return mode;
  }

  public Layouter getEndStyle() {
    return endStyle;
  }

  public Layouter getStartStyle() {
    return startStyle;
  }


  /**
   * Handler for groups of edges. It takes edges of an orginal parent
   * and groups them beyond two intermediate pseudo nodes.
   */
  private class EdgeBundle implements LayoutStep {
    /**
     * The graph we work on.
     */
    private Graph graph;

    private Node node;

    /**
     * The intermediate pseudo parent for the first half of the edges.
     */
    private Node leftGroup;

    /**
     * Ditto for the second half.
     */
    private Node rightGroup;

    EdgeBundle(Graph graph, Node node) {
      this.graph = graph;
      this.node = node;
    }

    /**
     * Creates two nodes with the parent's bounds and sends the first count / 2 out edges to
     * leftGroup and the rest to rightGroup, then links the parent to both. finish undoes this, so
     * it must run after placeEnds.
     */
    public void placeEnds(Embedding metrics, Embedding left, Embedding right) {
      NodeLayout bounds = graph.getNodeLayout(node);

      leftGroup = graph.createNode();
      NodeLayout groupBounds = graph.editBounds(leftGroup);
      groupBounds.setSize(bounds.getWidth(), bounds.getHeight());
      groupBounds.setLocation(bounds.getX(), bounds.getY());
      metrics.set(leftGroup, startStyle);

      // connect the edges
      int count = node.outDegree();
      int leftCount = count / 2;

      rightGroup = graph.createNode();
      groupBounds = graph.editBounds(rightGroup);
      groupBounds.setSize(bounds.getWidth(), bounds.getHeight());
      groupBounds.setLocation(bounds.getX(), bounds.getY());
      metrics.set(rightGroup, endStyle);

      int i = 0;
      // next is read before changeEdge, since moving the edge takes it off this node's out list.
      for (Edge e = node.firstOutEdge(), next; e != null; e = next) {
        next = e.nextOutEdge();
        // move the edge to its group node
        if (i < leftCount) {
          graph.changeEdge(e, leftGroup, e.target());
        } else {
          graph.changeEdge(e, rightGroup, e.target());
        }
        i++;
      }
      // These edges are created after the loop, so they are not moved into a group.
      graph.createEdge(node, leftGroup);
      graph.createEdge(node, rightGroup);
    }

    /**
     * Hands the child edges back to the parent; removing a group node also drops the edge from the
     * parent to it.
     */
    public void finish() {
      // remove different grouping nodes passing up edges to the original parent
      for (Edge e = leftGroup.firstOutEdge(), next; e != null; e = next) {
        next = e.nextOutEdge();
        graph.changeEdge(e, node, e.target());
      }

      graph.removeNode(leftGroup);

      for (Edge e = rightGroup.firstOutEdge(), next; e != null; e = next) {
        next = e.nextOutEdge();
        graph.changeEdge(e, node, e.target());
      }
      graph.removeNode(rightGroup);
    }
  }
}
