/*
 * Stand-in for the BPMN diagram model of another editor (de.hpi.bpmn / de.hpi.util), which no
 * package registry serves: just the members the BPMN layouter calls, holding real data.
 */
package de.hpi.bpmn;

import de.hpi.util.Bounds;

/** A node with its bounds, placed in a container (and listed among its children). */
public class Node extends DiagramObject {
  private Bounds bounds;
  private final Container parent;

  public Node(String resourceId, Bounds bounds, Container parent) {
    super(resourceId);
    this.bounds = bounds;
    this.parent = parent;
    if (parent != null) parent.getChildNodes().add(this);
  }

  public Bounds getBounds() { return bounds; }
  public void setBounds(Bounds bounds) { this.bounds = bounds; }
  public Container getParent() { return parent; }
}
