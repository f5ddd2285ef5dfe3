package app.layout.orthogonal;

import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * The dual graph of a planar map, in which edges are routed: a node per face, and per dart e
 * a dual edge from the face of e to the face of its reverse (crossing e). The dual graph is
 * built again when the map has changed since.
 */
public class RoutingWorkspace {
  private final GraphMap map;
  private final Graph work = new Graph();
  private final Map<Face, Node> faceNodes = new HashMap<>();
  private final Map<Edge, Edge> dual = new HashMap<>();
  private final Map<Edge, Edge> primal = new HashMap<>();
  private final Map<Edge, Edge> links = new HashMap<>();
  /**
   * Starts as true, so the first getGraph builds the dual graph.
   */
  private boolean dirty = true;
  /**
   * Any split, merge, added or removed edge in the map makes the dual graph stale.
   */
  private final FlowStateListener changes = new FlowStateListener() {
    @Override
    public void splitEdge(Edge edge, Edge[] parts) {
      dirty = true;
    }

    @Override
    public void mergeEdge(Edge[] parts, Edge edge) {
      dirty = true;
    }

    @Override
    public void onEdgeAdded(Edge edge, Face[] oldFaces, Face[] newFaces) {
      dirty = true;
    }

    @Override
    public void onEdgeRemoved(Edge edge, Face[] oldFaces, Face[] newFaces) {
      dirty = true;
    }
  };

  public RoutingWorkspace(GraphMap map) {
    this.map = map;
  }

  /**
   * Sets dirty so that the next getGraph rebuilds, even if the map changed while nothing was
   * listening.
   */
  public void init() {
    map.addListener(changes);
    dirty = true;
  }

  public void dispose() {
    map.removeListener(changes);
    work.clear();
    faceNodes.clear();
    dual.clear();
    primal.clear();
    links.clear();
  }

  /** The dual graph, rebuilt first if the map has changed. */
  public Graph getGraph() {
    if (dirty) {
      // links is cleared as well, since its work edges are gone after clear; links must be set
      // again after each rebuild.
      work.clear();
      faceNodes.clear();
      dual.clear();
      primal.clear();
      links.clear();
      // All face nodes are made first, so the second pass can find the node of the face across
      // each dart.
      for (ComponentCursor fc = map.faces(); fc.ok(); fc.next()) {
        faceNodes.put(fc.face(), work.createNode());
      }
      for (ComponentCursor fc = map.faces(); fc.ok(); fc.next()) {
        for (Edge d : fc.face().darts) {
          // Each dart gets its own dual edge, so a dart and its reverse give two dual edges in
          // opposite directions.
          Edge de = work.createEdge(faceNodes.get(fc.face()), faceNodes.get(map.faceOf(map.getReverse(d))));
          dual.put(d, de);
          primal.put(de, d);
        }
      }
      dirty = false;
    }
    return work;
  }

  public Node getFaceNode(Face f) {
    return faceNodes.get(f);
  }

  /** The dual edge that crosses dart e. */
  public Edge toDualEdge(Edge e) {
    return dual.get(e);
  }

  /** The dart a dual edge crosses. */
  public Edge toPrimalEdge(Edge e) {
    return primal.get(e);
  }

  /** Links a work edge to the dual edge it stands beside (a star edge to its dart's dual). */
  public void link(Edge a, Edge b) {
    links.put(a, b);
  }

  /**
   * The out-edge of e's target that stands for e in the rotation there: the linked edge where
   * one was linked, else (for a dual edge) the dual edge of the reverse dart.
   */
  public Edge getLinkedEdge(Edge e) {
    Edge l = links.get(e);
    // Without a link, the answer goes through e's primal dart, so e must then be a dual edge.
    return l != null ? l : dual.get(map.getReverse(primal.get(e)));
  }
}
