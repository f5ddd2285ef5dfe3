/*
 * Runs each of four edge-shape layouts through one script on the two-node fixture. The script
 * inserts bends by position, moves one, hit-tests and bounds the flattened path, and locates where
 * the path leaves the source node. Each shape is then copied, and the copy gets the original's
 * bends by reading the bytes that writeState produced. A second test checks that every shape's
 * readState throws FormatException on a stream holding only the byte 9.
 */
package app.edit.edge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import org.junit.jupiter.api.Test;

class EdgeShapesTest {
  /**
   * Serializes only what writeState emits, behind a fresh ObjectOutputStream header, so read can
   * open the bytes with a matching ObjectInputStream.
   */
  static byte[] write(EdgeLayout el) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      el.writeState(out);
    }
    return bytes.toByteArray();
  }

  /**
   * Replays bytes from write into an existing layout; the try block closes the stream once
   * readState returns.
   */
  static void read(EdgeLayout el, byte[] data) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      el.readState(in);
    }
  }

  @Test
  void shapesAddMoveHitTestBoundAndStoreBends() throws Exception {
    // A fresh instance of each shape, attached to its own new graph inside the loop, so bends from
    // one shape never reach the next.
    EdgeLayout[] shapes = {new CurveShape(), new SplineEdge(), new SmoothCurve(), new SmoothPolyline()};
    for (EdgeLayout shape : shapes) {
      String name = shape.getClass().getSimpleName();
      Graph g = RendererTest.twoNodes();
      g.createEdge(g.firstNode(), g.lastNode(), shape);
      // a bend added on the straight edge, then moved
      Node bend = shape.addPointAt(70, 25);
      assertNotNull(bend, name);
      assertEquals(1, shape.bendCount(), name);
      // bends added on the segments before and after it keep the order along the edge
      Node before = shape.addPointAt(55, 25), after = shape.addPointAt(85, 25);
      assertSame(before, shape.getBend(0), name);
      assertSame(after, shape.getBend(2), name);
      shape.removePoint(before);
      shape.removePoint(after);
      // Moving the bend's node, not calling the shape, must still leave the shape dirty.
      bend.setPosition(70, 60);
      assertTrue(shape.isDirty(), name);
      // hit tests on the drawn path (a curve's bends, when shown, are hit on its control polygon)
      shape.setBendsVisible(false);
      List<double[]> path = PathRouter.points(shape.getPath());
      // The middle point of the flattened path lies on the drawn curve, whatever smoothing the
      // shape applies.
      double[] mid = path.get(path.size() / 2);
      assertTrue(shape.hitTest(mid[0], mid[1]), name);
      // (70, 5) lies above both nodes (top y = 10), while the path bends down toward (70, 60).
      assertFalse(shape.hitTest(70, 5), name);
      // 59.5 sits just inside the bend's y, so the bounds must reach down to the bend even where a
      // curve does not pass through it.
      assertTrue(shape.getBounds().contains(70, 59.5), name + " " + shape.getBounds());
      // the path leaves the source node (10, 10, 30, 30) at its border
      java.awt.geom.Point2D sp = shape.getSourcePoint();
      // The bend at (70, 60) lies right of and below the source node, so the exit point must be on
      // its right side (x = 40) or its bottom (y = 40), within one unit.
      assertTrue(Math.abs(sp.getX() - 40) < 1 || Math.abs(sp.getY() - 40) < 1, name + " " + sp);

      // The copy must be of the same class; its bends come only from the original's bytes, which
      // hold just the moved bend (70, 60).
      EdgeLayout copy = shape.copy();
      assertEquals(shape.getClass(), copy.getClass());
      read(copy, write(shape));
      assertEquals(1, copy.bendCount(), name);
      assertEquals(70, copy.getBend(0).getX(), 1e-9, name);
      assertEquals(60, copy.getBend(0).getY(), 1e-9, name);
      shape.removePoint(bend);
      assertEquals(0, shape.bendCount(), name);
    }
  }

  @Test
  void unknownRecordVersionIsRejected() {
    byte[] bad;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // One byte where readState expects the start of a record; nothing follows it.
      out.writeByte(9);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    bad = bytes.toByteArray();
    for (EdgeLayout shape : new EdgeLayout[] {new CurveShape(), new SplineEdge(), new SmoothCurve(), new SmoothPolyline()}) {
      assertThrows(graph.io.FormatException.class, () -> read(shape, bad), shape.getClass().getSimpleName());
    }
  }
}
