/*
 * Gives edges of a graph with crossing nodes an orthogonal shape string built from direction
 * characters, then hands the edges to a port router and the shape graph for layout. assignShapes
 * owns the run. It registers a GroupEdgeHandler on the topSet, bottomSet, horizontal and weight
 * maps, fills in horizontal shapes and weights, and runs ShapeSetup and PortRouter. It then lays
 * the shapes out from a chosen root edge, records the bend count, unregisters the handler and
 * disposes of its own maps. setShapeGraph and the other setters must be called first.
 */
package layout.orthogonal.mixed;

import java.util.ArrayList;
import layout.edge.Graph;
import layout.edge.core.GraphMap;
import layout.edge.routing.base.LayoutStage;
import layout.edge.routing.base.ListenerList;
import layout.edge.routing.base.ShapeGraph;
import layout.edge.routing.mixed.hierarchy.GroupHierarchy;
import layout.edge.routing.options.DefaultOptionTarget;
import layout.edge.routing.options.OptionTarget;
import layout.edge.routing.options.PortRouter;
import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;

public class MixedShapeAssigner implements LayoutStage {

  /**
   * Edge weights chosen in assignWeights, highest first: fixed-side edges, then port types 1 and
   * 2, then edges with a bend in either direction, then all others.
   */
  public final static int WEIGHT_MIN = 1;
  public final static int WEIGHT_FIXED = 700;
  public final static int WEIGHT_MEDIUM = 500;
  public final static int WEIGHT_BEND = 5;
  public final static int WEIGHT_CROSSING = 500;
  public final static int LARGE_WEIGHT = 5000;
  /**
   * NONE and ONE serve both as port type values and as the mode argument of isShapeValid.
   */
  public final static int NONE = 0;
  public final static int ONE = 1;

  protected Graph graph;
  protected ShapeGraph shapeGraph;
  protected ArcCosts bendFlags;
  protected boolean compactMode;
  private GroupHierarchy portTypes;
  private EdgeMap topSet;
  private EdgeMap bottomSet;
  private EdgeMap pivotSet;
  private Embedding orientation;
  private ListenerList processingMode = ListenerList.DEFAULT;
  private int bendCount = 0;
  EdgeMap unusedMap = null;
  protected OptionTarget edgeRouting = new DefaultOptionTarget();

  public void setProcessingMode(final ListenerList processingMode) {
    this.processingMode = processingMode;
  }

  /**
   * Also caches the graph as a Graph, which every other method uses, so this must be called before
   * assignShapes. The cast throws ClassCastException if the shape graph holds another graph type.
   */
  public void setShapeGraph(final ShapeGraph shapeGraph) {
    this.shapeGraph = shapeGraph;
    graph = (Graph)shapeGraph.getGraph();
  }

  public void setPortTypes(final GroupHierarchy portTypes) {
    this.portTypes = portTypes;
  }

  public void setTopSet(final EdgeMap topSet) {
    this.topSet = topSet;
  }

  public void setOrientation(final Embedding orientation) {
    this.orientation = orientation;
  }

  /**
   * The PortRouter's bend count from the last assignShapes call, or 0 before any call.
   */
  public int getBendCount() {
    return bendCount;
  }

  public void setBendFlags(final ArcCosts bendFlags) {
    this.bendFlags = bendFlags;
  }

  public void setBottomSet(final EdgeMap bottomSet) {
    this.bottomSet = bottomSet;
  }

  public void setPivotSet(final EdgeMap pivotSet) {
    this.pivotSet = pivotSet;
  }

  public void setCompactMode(final boolean compactMode) {
    this.compactMode = compactMode;
  }

  public OptionTarget getEdgeRouting() {
    return edgeRouting;
  }

  public void setEdgeRouting(final OptionTarget edgeRouting) {
    this.edgeRouting = edgeRouting;
  }

  public void assignShapes() {
    final EdgeMap horizontal = graph.createEdgeMap();
    final EdgeMap weights = graph.createEdgeMap();
    final GraphMap graphMap = (GraphMap)shapeGraph.getGraphMap();
    // The handler is registered before any shape work and removed at the end, so splits or merges
    // reported during the run update these maps.
    final GroupEdgeHandler handler = new GroupEdgeHandler(graphMap, topSet, bottomSet, horizontal, weights);
    graphMap.addHandler(handler);
    assignHorizontalShapes(horizontal);
    assignWeights(weights);

    final ShapeSetup setup = new ShapeSetup();
    setup.setShapeGraph(shapeGraph);
    setup.setPortTypes(portTypes);
    final Embedding embedding = graph.createEmbedding();
    setup.setEmbedding(embedding);
    setup.run();
    PortRouter router;
    router = new PortRouter();
    router.setShapeGraph(shapeGraph);
    router.setWeights(weights);
    router.setEmbedding(embedding);
    router.setHorizontal(horizontal);
    router.setCompactMode(compactMode);
    router.setOptions(edgeRouting);
    // The port router writes its result into output, which layoutShapes then reads.
    final EdgeMap output = graph.createEdgeMap();
    router.setOutput(output);
    router.run();

    // the first edge that needs a bend and has the plain "^" shape becomes the root
    Edge root = graph.anyEdge();
    // If no edge qualifies, the root stays graph.anyEdge().
    for (final EdgeCursor cursor = graph.edges(); cursor.valid(); cursor.next()) {
      final Edge candidate = cursor.current();
      final String shape = shapeGraph.getShape(candidate);
      if (needsBend(candidate) && "^".equals(shape)) {
        root = candidate;
        break;
      }
    }
    shapeGraph.layoutShapes(output, root, processingMode);
    // The bend count is read inside a begin/end update pair on the shape graph.
    shapeGraph.beginUpdate();
    bendCount = router.getBendCount();
    shapeGraph.endUpdate();
    // The handler is removed before the maps it writes to are disposed of; topSet and bottomSet
    // come from the setters and are not disposed of here.
    graphMap.removeHandler(handler);
    graph.disposeMap(output);
    graph.disposeMap(weights);
    graph.disposeMap(horizontal);
    graph.disposeMap(embedding);
  }

  /**
   * Used only to pick the layout root; bottomSet edges and type-0 ports are skipped.
   */
  private boolean needsBend(final Edge edge) {
    return !bottomSet.contains(edge) && portTypes.getPortType(edge) != NONE;
  }

  private boolean isTypeOne(final Edge edge) {
    return portTypes.getPortType(edge) == ONE;
  }

  private boolean isTypeTwo(final Edge edge) {
    return portTypes.getPortType(edge) == ONE + 1;
  }

  private boolean isTypeOneOrTwo(final Edge edge) {
    return portTypes.getPortType(edge) == ONE || portTypes.getPortType(edge) == ONE + 1;
  }

  /**
   * Checking the reverse as well makes both directions of an edge give the same answer;
   * isPivotPort works the same way on pivotSet.
   */
  private boolean isFixedSide(final Edge edge) {
    final Edge opposite = shapeGraph.getReverse(edge);
    return topSet.contains(edge) || topSet.contains(opposite);
  }

  private boolean isPivotPort(final Edge edge) {
    final Edge opposite = shapeGraph.getReverse(edge);
    return pivotSet.contains(edge) || pivotSet.contains(opposite);
  }

  /**
   * The order of the tests decides ties: an edge in topSet that also has port type 1 gets 700, not
   * 500. Example: a type-0 edge whose reverse has a bend gets 5, and with no bend in either
   * direction it gets 1.
   */
  private void assignWeights(final EdgeMap weights) {
    for (final EdgeCursor edges = graph.edges(); edges.valid(); edges.next()) {
      final Edge edge = edges.current();
      if (isFixedSide(edge)) {
        weights.set(edge, WEIGHT_FIXED);
      } else if (isTypeOneOrTwo(edge)) {
        weights.set(edge, WEIGHT_MEDIUM);
      } else {
        if (bendFlags.hasBend(edge) || bendFlags.hasBend(shapeGraph.getReverse(edge))) {
          weights.set(edge, WEIGHT_BEND);
        } else {
          weights.set(edge, WEIGHT_MIN);
        }
      }
    }
  }

  /**
   * Builds each port's shape on its own node in shapes, and the mirrored shape for the reverse
   * edge in reverseShapes. It then joins the two parts per edge, checks every shaped edge against
   * its reverse, normalizes the shapes and simplifies those around crossing nodes. horizontal is
   * set true for ports given a turned shape.
   */
  private void assignHorizontalShapes(final EdgeMap horizontal) {
    // Both arrays are indexed by edge.index(), so every index must lie below edgeCount(); an entry
    // left null means no shape from that side.
    final String[] shapes = new String[graph.edgeCount()];
    final String[] reverseShapes = new String[graph.edgeCount()];

    for (final NodeCursor nodes = graph.nodes(); nodes.valid(); nodes.next()) {
      final Node node = nodes.current();
      // Ordinary nodes get two passes: one for type-1 ports starting at the first port, and one
      // for type-2 ports starting at the last port. Crossing nodes are handled in the next loop.
      if (!shapeGraph.isCrossing(node)) {
        final Edge firstPort = portTypes.getFirstPort(node);
        if (firstPort != null) {
          int leftIndex = -1;
          final ArrayList list = new ArrayList();
          int portCount = 0;
          final EdgeCursor ports = node.portsOf(firstPort);
          for (int index = 0; index < ports.size(); index++) {
            final Edge port = ports.current();
            if (isTypeOne(port)) {
              // portCount ends as the index of the last type-1 port, and leftIndex as that of the
              // last fixed-side type-1 port, so a later fixed port overrides an earlier one.
              portCount = index;
              if (isFixedSide(port)) {
                leftIndex = index;
              }
              if (isPivotPort(port)) {
                list.add(new Integer(index));
              }
            }
            ports.advance();
          }
          // After the increment, portCount covers every port up to and including the last type-1
          // port; with no type-1 port it is 1, so the first port is still shaped. Without a fixed
          // port the center is the lower-median pivot, or else portCount / 2. Four ports and no
          // pivots give leftIndex 2; pivots at 0, 2 and 3 give list index 1 and so leftIndex 2.
          portCount++;
          if (leftIndex < 0) {
            if (list.size() > 0) {
              leftIndex = (Integer)list.get((list.size() - 1) / 2);
            } else {
              leftIndex = portCount / 2;
            }
          }

          final EdgeCursor shapePorts = node.portsOf(firstPort);
          // Ports before leftIndex turn one way and those after it the other way, while the port
          // at leftIndex keeps the plain shape. A '+' marks ports that are not type 1, and a
          // flipped node drops the leading '^'.
          for (int index = 0; index < portCount; index++) {
            final Edge port = shapePorts.current();
            String shape = null;
            if (index < leftIndex) {
              if (!orientation.isFlipped(node)) {
                if (isTypeOne(port)) {
                  shape = "^<^";
                } else {
                  shape = "^<+";
                }
              } else {
                shape = "<^";
              }
              horizontal.set(port, true);
            }

            if (index == leftIndex) {
              // On a flipped node with an even port count, the center port is turned like the
              // ports before it and marked horizontal.
              if (orientation.isFlipped(node) && portCount % 2 != 1) {
                shape = "<^";
                horizontal.set(port, true);
              } else {
                if (isTypeOne(port)) {
                  shape = "^";
                } else {
                  shape = "^+";
                }
                horizontal.set(port, false);
              }
            }

            if (index > leftIndex) {
              if (!orientation.isFlipped(node)) {
                if (isTypeOne(port)) {
                  shape = "^>^";
                } else {
                  shape = "^>+";
                }
              } else {
                shape = ">^";
              }
              horizontal.set(port, true);
            }

            shapes[port.index()] = shape;
            // The reverse edge gets the mirrored shape, so the two halves can later be joined into
            // one string per edge.
            reverseShapes[shapeGraph.getReverse(port).index()] = ShapeGraph.reverse(shape);
            shapePorts.advance();
          }
        }

        // Same scheme for type-2 ports starting at the last port, with '_' in place of '^' and the
        // turn directions mirrored.
        final Edge secondPort = portTypes.getLastPort(node);
        if (secondPort != null) {
          int leftIndex = -1;
          final ArrayList list = new ArrayList();
          int portCount = 0;
          boolean conflict = false;
          final EdgeCursor ports = node.portsOf(secondPort);
          for (int index = 0; index < ports.size(); index++) {
            final Edge port = ports.current();
            if (isTypeTwo(port)) {
              portCount = index;
              if (isFixedSide(port)) {
                // A second fixed-side type-2 port marks a conflict.
                if (leftIndex != -1) {
                  conflict = true;
                }
                leftIndex = index;
              }
              if (isPivotPort(port)) {
                list.add(new Integer(index));
              }
            }
            ports.advance();
          }
          portCount++;
          // Here the default center is (portCount - 1) / 2 rather than portCount / 2: four ports
          // give 1 here but 2 in the type-1 pass.
          if (leftIndex < 0) {
            leftIndex = (portCount - 1) / 2;
            if (list.size() > 0) {
              leftIndex = (Integer)list.get((list.size() - 1) / 2);
            }
          } else if (conflict) {
            // more than one fixed port: fall back to the middle one
            leftIndex = (portCount - 1) / 2;
          }

          final EdgeCursor shapePorts = node.portsOf(secondPort);
          for (int index = 0; index < portCount; index++) {
            final Edge port = shapePorts.current();
            String shape = null;
            if (index < leftIndex) {
              if (!orientation.isFlipped(node)) {
                if (isTypeTwo(port)) {
                  shape = "_>_";
                } else {
                  shape = "_>+";
                }
              } else {
                shape = ">_";
              }
              horizontal.set(port, true);
            } else if (index == leftIndex) {
              if (orientation.isFlipped(node) && portCount % 2 != 1) {
                shape = ">_";
                horizontal.set(port, true);
              } else {
                if (isTypeTwo(port)) {
                  shape = "_";
                } else {
                  shape = "_+";
                }
                horizontal.set(port, false);
              }
            } else if (index > leftIndex) {
              if (!orientation.isFlipped(node)) {
                if (isTypeTwo(port)) {
                  shape = "_<_";
                } else {
                  shape = "_<+";
                }
              } else {
                shape = "<_";
              }
              horizontal.set(port, true);
            }

            shapes[port.index()] = shape;
            reverseShapes[shapeGraph.getReverse(port).index()] = ShapeGraph.reverse(shape);
            shapePorts.advance();
          }
        }
      }
    }

    // Crossing nodes must have exactly four ports, taken in order from the first port, and all
    // four are marked not horizontal.
    final NodeCursor nodes = graph.nodes();
    while (nodes.valid()) {
      final Node node = nodes.current();
      final Edge port = portTypes.getFirstPort(node);
      if (shapeGraph.isCrossing(node) && port != null) {
        final EdgeCursor ports = node.portsOf(port);
        if (ports.size() != 4) {
          throw new RuntimeException("Node " + node + " is not a crossing!!");
        }

        final Edge port1 = ports.current();
        horizontal.set(port1, false);
        ports.advance();
        final Edge port2 = ports.current();
        horizontal.set(port2, false);
        ports.advance();
        final Edge port3 = ports.current();
        horizontal.set(port3, false);
        ports.advance();
        final Edge port4 = ports.current();
        horizontal.set(port4, false);
        // If the second port is type 1, all four ports get shapes, and whether that port is
        // fixed-side decides where the turns go. Otherwise only the first and third ports get the
        // straight '^' and '_' shapes, and the other two stay null here.
        if (isTypeOne(port2)) {
          if (isFixedSide(port2)) {
            shapes[port1.index()] = "<^";
            shapes[port2.index()] = "^";
            shapes[port3.index()] = ">_";
            shapes[port4.index()] = "_";
          } else {
            shapes[port1.index()] = "^";
            shapes[port2.index()] = ">^";
            shapes[port3.index()] = "_";
            shapes[port4.index()] = "<_";
          }

          reverseShapes[shapeGraph.getReverse(port1).index()] = ShapeGraph.reverse(shapes[port1.index()]);
          reverseShapes[shapeGraph.getReverse(port2).index()] = ShapeGraph.reverse(shapes[port2.index()]);
          reverseShapes[shapeGraph.getReverse(port3).index()] = ShapeGraph.reverse(shapes[port3.index()]);
          reverseShapes[shapeGraph.getReverse(port4).index()] = ShapeGraph.reverse(shapes[port4.index()]);
        } else {
          shapes[port1.index()] = "^";
          shapes[port3.index()] = "_";
          reverseShapes[shapeGraph.getReverse(port1).index()] = ShapeGraph.reverse(shapes[port1.index()]);
          reverseShapes[shapeGraph.getReverse(port3).index()] = ShapeGraph.reverse(shapes[port3.index()]);
        }
      }

      nodes.next();
    }

    EdgeCursor edges;
    Edge edge;
    for (edges = graph.edges(); edges.valid(); edges.next()) {
      edge = edges.current();
      int index = edge.index();
      // An edge shaped from both ends gets its own part followed by the part mirrored from its
      // reverse; an edge shaped from only one end takes that part alone.
      if (shapes[index] != null && reverseShapes[index] != null) {
        shapeGraph.setShape(edge, shapes[index] + reverseShapes[index]);
      } else if (shapes[index] != null) {
        shapeGraph.setShape(edge, shapes[index]);
      } else if (reverseShapes[index] != null) {
        shapeGraph.setShape(edge, reverseShapes[index]);
      }
    }

    // Any shaped edge whose reverse has no shape, or whose shape is not the mirror of its
    // reverse's shape, aborts with a RuntimeException.
    for (edges = graph.edges(); edges.valid(); edges.next()) {
      edge = edges.current();
      if (shapeGraph.getShape(edge) != null) {
        if (shapeGraph.getShape(shapeGraph.getReverse(edge)) == null) {
          throw new RuntimeException("Reverse shape of " + edge + " is null !");
        }

        if (!shapeGraph.getShape(edge).equals(
                ShapeGraph.reverse(shapeGraph.getShape(shapeGraph.getReverse(edge))))) {
          throw new RuntimeException("Reverse shape of " + edge + " shape: " +
                  shapeGraph.getShape(edge) + " = " +
                  shapeGraph.getShape(shapeGraph.getReverse(edge)));
        }
      }
    }

    String shape;
    for (edges = graph.edges(); edges.valid(); edges.next()) {
      edge = edges.current();
      shape = shapeGraph.getShape(edge);
      if (shape != null) {
        // The normalized shape is stored first, and replaceShape overrides it only on an exact
        // match, so at most one of each pair applies.
        final String tmpShape = normalizeShape(shape);
        shapeGraph.setShape(edge, tmpShape);
        shapeGraph.refreshShape(edge);
        // Which pattern is shortened depends on which ends are crossing nodes: with both ends,
        // "<_<" becomes "<"; with only the source, "<_<_" becomes "<_".
        if (shapeGraph.isCrossing(edge.source()) && shapeGraph.isCrossing(edge.target())) {
          replaceShape(edge, tmpShape, "<_<", "<");
          replaceShape(edge, tmpShape, ">_>", ">");
        } else if (shapeGraph.isCrossing(edge.source())) {
          replaceShape(edge, tmpShape, "<_<_", "<_");
          replaceShape(edge, tmpShape, ">_>_", ">_");
        } else if (shapeGraph.isCrossing(edge.target())) {
          replaceShape(edge, tmpShape, "_<_<", "_<");
          replaceShape(edge, tmpShape, "_>_>", "_>");
        } else {
          replaceShape(edge, tmpShape, "_<_<_", "_<_");
          replaceShape(edge, tmpShape, "_>_>_", "_>_");
        }
      }
    }

    // At each crossing node, the four port shapes are checked together. If each turns by one step
    // along the order ^ > _ < in its first two characters, or each by three steps, the first
    // character of every shape is dropped and each port is marked not horizontal.
    for (final NodeCursor nodes1 = graph.nodes(); nodes1.valid(); nodes1.next()) {
      final Node node = nodes1.current();
      if (shapeGraph.isCrossing(node)) {
        final EdgeCursor ports = node.allPorts();
        final Edge port1 = ports.current();
        final String shape1 = shapeGraph.getShape(port1);
        ports.advance();
        final Edge port2 = ports.current();
        final String shape2 = shapeGraph.getShape(port2);
        ports.advance();
        final Edge port3 = ports.current();
        final String shape3 = shapeGraph.getShape(port3);
        ports.advance();
        final Edge port4 = ports.current();
        final String shape4 = shapeGraph.getShape(port4);
        // isShapeValid has already rejected null and one-character shapes, so substring(1) cannot
        // fail here.
        if (matchesPattern(ONE, shape1, shape2, shape3, shape4) ||
                matchesPattern(NONE, shape1, shape2, shape3, shape4)) {
          shapeGraph.setShape(port1, shape1.substring(1));
          shapeGraph.refreshShape(port1);
          horizontal.set(port1, false);
          shapeGraph.setShape(port2, shape2.substring(1));
          shapeGraph.refreshShape(port2);
          horizontal.set(port2, false);
          shapeGraph.setShape(port3, shape3.substring(1));
          shapeGraph.refreshShape(port3);
          horizontal.set(port3, false);
          shapeGraph.setShape(port4, shape4.substring(1));
          shapeGraph.refreshShape(port4);
          horizontal.set(port4, false);
        }
      }
    }
  }

  /**
   * Replaces the shape only when tmpShape equals s exactly; the test uses the passed tmpShape, not
   * the edge's current shape.
   */
  protected void replaceShape(final Edge edge, final String tmpShape, final String s, final String s1) {
    if (tmpShape.equals(s)) {
      shapeGraph.setShape(edge, s1);
      shapeGraph.refreshShape(edge);
    }

  }

  /**
   * True only when all four shapes pass isShapeValid in the same mode.
   */
  private boolean matchesPattern(final int mode, final String port1, final String port2, final String port3, final String port4) {
    return isShapeValid(mode, port1) && isShapeValid(mode, port2) && isShapeValid(mode, port3) && isShapeValid(mode, port4);
  }

  // compares the cyclic distance between the first two direction characters of the shape
  private boolean isShapeValid(final int mode, final String s) {
    char c1;
    char c2;
    // A null shape, or one shorter than two characters, counts as not matching rather than
    // failing.
    try {
      c1 = s.charAt(0);
      c2 = s.charAt(1);
    } catch (final IndexOutOfBoundsException e) {
      return false;
    } catch (final NullPointerException e) {
      return false;
    }
    // The four directions are repeated so that a search for c2 starting at c1's position wraps
    // around once. Example: "_<" gives positions 2 and 3, a step of 1 (mode ONE); "^<" gives 0 and
    // 3, a step of 3 (mode NONE).
    final String shapes = "^>_<" + "^>_<";
    final int c1Pos = shapes.indexOf(c1);
    // A second character outside the four directions yields -1, and the test then fails.
    final int c2Pos = shapes.indexOf(c2, c1Pos);
    if (mode == ONE) {
      return c2Pos - c1Pos == 1;
    } else {
      return c2Pos - c1Pos == 3;
    }
  }

  // collapses runs of equal characters, except for the turn characters '<' and '>'
  private String normalizeShape(final String s) {
    // Starting prev at a space keeps the first character. Example: "^^>>__" becomes "^>>_", since
    // turn characters are never merged.
    final StringBuffer normalized = new StringBuffer();
    char prev = ' ';
    char current;
    for (int i = 0; i < s.length(); i++) {
      current = s.charAt(i);
      if (current == '>' || current == '<' || current != prev) {
        normalized.append(current);
      }
      prev = current;
    }

    return normalized.toString();
  }
}
