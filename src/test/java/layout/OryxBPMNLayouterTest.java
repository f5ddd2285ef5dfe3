/*
 * Builds small BPMN diagrams of lanes, tasks, gateways and events, runs the Oryx layouter on them
 * and checks the bounds it writes back onto the diagram's own nodes and lanes. Conversion and
 * layout both fail until a diagram is set; after setDiagram they return true, and getLayout
 * returns a diagram equal to the input. The checks cover flow pointing right, nodes inside their
 * lane, lanes that do not overlap vertically, and coordinates that are not negative. A second
 * diagram adds a back edge and checks that the main flow still runs left to right without
 * overlaps.
 */
package layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.hpi.bpmn.BPMNDiagram;
import de.hpi.bpmn.Edge;
import de.hpi.bpmn.Lane;
import de.hpi.bpmn.Node;
import de.hpi.util.Bounds;
import org.junit.jupiter.api.Test;

class OryxBPMNLayouterTest {

  /**
   * The test node kinds differ only in the initial size of their bounds: 100 by 80 for tasks, 40
   * by 40 for gateways, and a given square for events.
   */
  static class Task extends Node {
    Task(String id, Lane lane) {
      super(id, new Bounds(0, 0, 100, 80), lane);
    }
  }

  static class Gateway extends Node {
    Gateway(String id, Lane lane) {
      super(id, new Bounds(0, 0, 40, 40), lane);
    }
  }

  static class Event extends Node {
    Event(String id, Lane lane, double size) {
      super(id, new Bounds(0, 0, size, size), lane);
    }
  }

  /**
   * True when in lies wholly within out; the comparisons are inclusive, so shared edges still
   * count as inside.
   */
  static boolean inside(Bounds in, Bounds out) {
    return in.getX1() >= out.getX1() && in.getX2() <= out.getX2() && in.getY1() >= out.getY1() && in.getY2() <= out.getY2();
  }

  @Test
  void tasksAndGatewaysAreLaidOutInTheirLanesAndLanesGetTheirBounds() {
    BPMNDiagram d = new BPMNDiagram();
    // Each lane starts with a 10 by 10 box, too small for its tasks, so the checks below expect
    // the layouter to give it bounds that enclose its child nodes.
    Lane upper = new Lane("lane-1", new Bounds(0, 0, 10, 10), d);
    Lane lower = new Lane("lane-2", new Bounds(0, 0, 10, 10), d);
    Node t1 = new Task("t1", upper), g = new Gateway("g", upper), t2 = new Task("t2", upper);
    Node t3 = new Task("t3", lower), t4 = new Task("t4", lower);
    Node[][] edges = {{t1, g}, {g, t2}, {g, t3}, {t3, t4}, {t2, t4}};
    // Edge ids join the two end ids, so t1 and g give t1g; the diagram is passed to the
    // constructor, so the returned object need not be kept.
    for (Node[] e : edges) new Edge(e[0].getResourceId() + e[1].getResourceId(), e[0], e[1], d);

    OryxBPMNLayouter layouter = new OryxBPMNLayouter();
    // Without a diagram both steps report failure instead of throwing.
    assertFalse(layouter.convertDiagramm2Graph2D());
    assertFalse(layouter.doLayout());
    layouter.setDiagram(d);
    assertTrue(layouter.convertDiagramm2Graph2D());
    assertTrue(layouter.doLayout());

    BPMNDiagram out = layouter.getLayout();
    assertEquals(d, out);
    Bounds gb = g.getBounds();
    // The gateway keeps its width of 40 through the layout, to within rounding.
    assertEquals(40, gb.getX2() - gb.getX1(), 1e-9);
    // the default orientation lets the edges point right
    for (Node[] e : edges)
      assertTrue(e[1].getBounds().getX1() > e[0].getBounds().getX1(), e[0] + " -> " + e[1]);
    for (Node n : upper.getChildNodes()) assertTrue(inside(n.getBounds(), upper.getBounds()), n + " in upper lane");
    for (Node n : lower.getChildNodes()) assertTrue(inside(n.getBounds(), lower.getBounds()), n + " in lower lane");
    Bounds a = upper.getBounds(), b = lower.getBounds();
    // One lane must end at or above where the other begins, so their vertical ranges do not
    // overlap.
    assertTrue(a.getY2() <= b.getY1() || b.getY2() <= a.getY1(), "lanes side by side");
    // turned to the right, the drawing starts where the upward one did, not at negative x
    for (Node n : new Node[] {t1, g, t2, t3, t4}) assertTrue(n.getBounds().getX1() >= 0 && n.getBounds().getY1() >= 0, n + " at " + n.getBounds());
    assertTrue(a.getX1() >= 0 && b.getX1() >= 0 && a.getY1() >= 0 && b.getY1() >= 0, "lanes at " + a + ", " + b);
  }

  @Test
  void aProcessWithALoopIsLaidOutWithTheLoopAgainstTheFlow() {
    BPMNDiagram d = new BPMNDiagram();
    Lane lane = new Lane("lane", new Bounds(0, 0, 10, 10), d);
    Node start = new Event("start", lane, 30), t1 = new Task("t1", lane), t2 = new Task("t2", lane), end = new Event("end", lane, 28);
    Node[][] flow = {{start, t1}, {t1, t2}, {t2, end}};
    for (Node[] e : flow) new Edge(e[0].getResourceId() + e[1].getResourceId(), e[0], e[1], d);
    // The loop runs from t2 back to t1, against the main flow.
    new Edge("loop", t2, t1, d);

    OryxBPMNLayouter layouter = new OryxBPMNLayouter();
    layouter.setDiagram(d);
    assertTrue(layouter.doLayout());

    // This check is stricter than the first test's: each target must start at or after its
    // source's right edge, so flow nodes never overlap horizontally, even with the loop present.
    for (Node[] e : flow)
      assertTrue(e[1].getBounds().getX1() >= e[0].getBounds().getX2(), e[0] + " -> " + e[1]);
    Node[] all = {start, t1, t2, end};
    for (Node n : all) assertTrue(inside(n.getBounds(), lane.getBounds()), n + " in its lane");
    for (Node a : all)
      for (Node b : all) {
        Bounds p = a.getBounds(), q = b.getBounds();
        // Two boxes are apart when one lies wholly left of, right of, above or below the other;
        // touching edges count as apart.
        assertTrue(a == b || p.getX2() <= q.getX1() || q.getX2() <= p.getX1() || p.getY2() <= q.getY1() || q.getY2() <= p.getY1(), a + " apart from " + b);
      }
  }
}
