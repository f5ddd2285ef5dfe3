/*
 * Walks the bend points of all edges in the owner graph as one flat sequence, skipping edges whose
 * layout has no points. An edge cursor and the current edge's point cursor move together; when the
 * point cursor runs out, the edge cursor moves on to the next edge with points and a fresh point
 * cursor is taken from it. A null current vertex marks the end of the walk, and hasNext reports
 * exactly that.
 */
package app.edit.edge;

import graph.base.EdgeCursor;

class ShapeVertexIterator implements PortCursor {
  
    /**
     * Point under the cursor; null once the walk has left either end or no edge had points.
     */
    Node currentVertex;
    PortCursor currentShapeIterator;
    EdgeCursor shapes;
    Graph owner;

    ShapeVertexIterator(Graph owner) {
      this.owner = owner;
      this.shapes = owner.edges();
      reset();
    }

    public Object get() {
      return currentVertex;
    }

    public Node current() {
      return currentVertex;
    }

    /**
     * When edges exist but none has points, every edge is skipped and currentVertex ends null.
     */
    public void reset() {
      shapes.toFirst();
      while (shapes.ok()) {
        EdgeLayout shape = owner.getShape(shapes.current());
        if (shape.pointCount() > 0) {
          currentShapeIterator = shape.pointCursor();
          currentVertex = currentShapeIterator.current();
          return;
        } else {
          currentVertex = null;
          shapes.next();
        }
      }
    }

    /**
     * Mirror of reset: starts at the last edge and puts the inner cursor on its last point, so
     * previous can walk backwards from there.
     */
    public void resetBackward() {
      shapes.toLast();
      while (shapes.ok()) {
        EdgeLayout currentBaseShape = owner.getShape(shapes.current());
        if (currentBaseShape.pointCount() > 0) {
          currentShapeIterator = currentBaseShape.pointCursor();
          currentShapeIterator.resetBackward();
          currentVertex = currentShapeIterator.current();
          return;
        } else {
          currentVertex = null;
          shapes.prev();
        }
      }
    }

    /**
     * Advances within the current edge first; only after its points are used up does it scan
     * forward for the next edge with points and start at that edge's first point.
     */
    public void next() {
      currentShapeIterator.next();
      if (currentShapeIterator.hasNext()) {
          currentVertex = currentShapeIterator.current();
      } else {
        // current shape exhausted: move on to the next shape that has points
        shapes.next();
        while (shapes.ok()) {
          EdgeLayout currentBaseShape = owner.getShape(shapes.current());
          if (currentBaseShape.pointCount() > 0) {
            currentShapeIterator = currentBaseShape.pointCursor();
            currentVertex = currentShapeIterator.current();
            return;
          } else {
            shapes.next();
          }
        }
        currentVertex = null;
      }
    }

    /**
     * Steps back into an earlier edge at its last point, so a backward walk lists each edge's
     * points in reverse.
     */
    public void previous() {
      currentShapeIterator.previous();
      if (currentShapeIterator.hasNext()) {
          currentVertex = currentShapeIterator.current();
      } else {
        // current shape exhausted: move back to the previous shape that has points
        shapes.prev();
        while (shapes.ok()) {
          EdgeLayout currentBaseShape = owner.getShape(shapes.current());
          if (currentBaseShape.pointCount() > 0) {
            currentShapeIterator = currentBaseShape.pointCursor();
            currentShapeIterator.resetBackward();
            currentVertex = currentShapeIterator.current();
            return;
          } else {
            shapes.prev();
          }
        }
        currentVertex = null;
      }
    }

    public boolean hasNext() {
      return currentVertex != null;
    }

    public int remove() {
      throw new UnsupportedOperationException();
    }
}
