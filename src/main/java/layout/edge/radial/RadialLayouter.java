package layout.edge.radial;

import layout.edge.Graph;

/**
 * Places the nodes of a tree radially around their parents.
 */
public interface RadialLayouter {
  /**
   * Returns nothing, so the placement must be written into the given tree.
   */
  void layout(Graph tree);
}
