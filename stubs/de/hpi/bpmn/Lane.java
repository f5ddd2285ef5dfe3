/*
 * Stand-in for the BPMN diagram model of another editor (de.hpi.bpmn / de.hpi.util), which no
 * package registry serves: just the members the BPMN layouter calls, holding real data.
 */
package de.hpi.bpmn;

import de.hpi.util.Bounds;
import java.util.ArrayList;
import java.util.List;

/** A swimlane: a node that holds other nodes. */
public class Lane extends Node implements Container {
  private final List<Node> children = new ArrayList<>();

  public Lane(String resourceId, Bounds bounds, Container parent) {
    super(resourceId, bounds, parent);
  }

  public List<Node> getChildNodes() { return children; }
}
