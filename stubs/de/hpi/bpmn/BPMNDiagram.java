/*
 * Stand-in for the BPMN diagram model of another editor (de.hpi.bpmn / de.hpi.util), which no
 * package registry serves: just the members the BPMN layouter calls, holding real data.
 */
package de.hpi.bpmn;

import java.util.ArrayList;
import java.util.List;

/** A diagram: its top-level nodes and all its edges. */
public class BPMNDiagram implements Container {
  private final List<Node> children = new ArrayList<>();
  private final List<Edge> edges = new ArrayList<>();

  public List<Node> getChildNodes() { return children; }
  public List<Edge> getEdges() { return edges; }
}
