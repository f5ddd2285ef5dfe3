package app.layout.orthogonal;

import graph.base.Edge;

/**
 * Told by a {@link GraphMap} when an edge is split into a path, a path is merged back into one
 * edge, and an edge is added to or removed from the map. Each callback has several names that
 * the implementors use; they call each other in a cycle, so an implementor overrides one name
 * of each group.
 */
public interface FlowStateListener {
  /** The edge was replaced by the path {@code parts}. */
  default void splitEdge(Edge edge, Edge[] parts) { applyEdgeLabels(edge, parts); }
  default void applyEdgeLabels(Edge edge, Edge[] parts) { propagateMarks(edge, parts); }
  default void propagateMarks(Edge edge, Edge[] parts) { propagateGroup(edge, parts); }
  /**
   * Closes the split cycle: a listener that overrides none of these four names recurses until
   * StackOverflowError.
   */
  default void propagateGroup(Edge edge, Edge[] parts) { splitEdge(edge, parts); }

  /** The path {@code parts} was replaced by the edge. */
  default void mergeEdge(Edge[] parts, Edge edge) { applyEdgeLabelsReversed(parts, edge); }
  default void applyEdgeLabelsReversed(Edge[] parts, Edge edge) { propagateMarksReversed(parts, edge); }
  default void propagateMarksReversed(Edge[] parts, Edge edge) { mergeGroup(parts, edge); }
  /**
   * Closes the merge cycle; override one of these four names.
   */
  default void mergeGroup(Edge[] parts, Edge edge) { mergeEdge(parts, edge); }

  /** The edge was added; {@code oldFaces} were split into {@code newFaces}. */
  default void onEdgeAdded(Edge edge, Face[] oldFaces, Face[] newFaces) { afterEdgeInsert(edge, oldFaces, newFaces); }
  default void afterEdgeInsert(Edge edge, Face[] oldFaces, Face[] newFaces) { afterSplit(edge, oldFaces, newFaces); }
  /**
   * Closes the add cycle; override one of these three names.
   */
  default void afterSplit(Edge edge, Face[] oldFaces, Face[] newFaces) { onEdgeAdded(edge, oldFaces, newFaces); }

  /** The edge is about to be removed; {@code oldFaces} will be joined into {@code newFaces}. */
  default void onEdgeRemoved(Edge edge, Face[] oldFaces, Face[] newFaces) { beforeEdgeRemove(edge, oldFaces, newFaces); }
  default void beforeEdgeRemove(Edge edge, Face[] oldFaces, Face[] newFaces) { beforeSplit(edge, oldFaces, newFaces); }
  /**
   * Closes the remove cycle; override one of these three names.
   */
  default void beforeSplit(Edge edge, Face[] oldFaces, Face[] newFaces) { onEdgeRemoved(edge, oldFaces, newFaces); }
}
