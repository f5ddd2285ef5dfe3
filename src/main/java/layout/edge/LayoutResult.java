package layout.edge;

import java.awt.Rectangle;

/**
 * Where the layout of a graph is read and written, by node and edge object.
 */
public interface LayoutResult {
  /**
   * Lookups take the node and edge objects of the graph that was laid out.
   */
  NodeLayout getNodeLayout(Object node);
  PolylineLayout getEdgeLayout(Object edge);
  LabelLayout[] getNodeLabels(Object node);
  EdgePort[] getEdgeLabels(Object edge);
  Rectangle getBounds();
}
