package layout.edge.routing.base;

import graphkit.layout.ortho.shape.ShapeGraph;

/**
 * A stage of orthogonal routing that works on the shape of a planar map.
 */
public interface LayoutStage {

  /** The shape the stage works on. */
  void setContext(ShapeGraph context);

  void run();

  /** The cost of the result (e.g. the number of bends). */
  int getScore();
}
