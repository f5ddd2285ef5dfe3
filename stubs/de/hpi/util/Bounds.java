/*
 * Stand-in for the BPMN diagram model of another editor (de.hpi.bpmn / de.hpi.util), which no
 * package registry serves: just the members the BPMN layouter calls, holding real data.
 */
package de.hpi.util;

/** A rectangle given by two corners. */
public class Bounds {
  private final double x1, y1, x2, y2;

  public Bounds(double x1, double y1, double x2, double y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  public double getX1() { return x1; }
  public double getY1() { return y1; }
  public double getX2() { return x2; }
  public double getY2() { return y2; }

  public String toString() {
    return "(" + x1 + ", " + y1 + ") - (" + x2 + ", " + y2 + ")";
  }
}
