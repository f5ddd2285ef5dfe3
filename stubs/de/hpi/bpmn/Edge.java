/*
 * Stand-in for the BPMN diagram model of another editor (de.hpi.bpmn / de.hpi.util), which no
 * package registry serves: just the members the BPMN layouter calls, holding real data.
 */
package de.hpi.bpmn;

/** A connection between two diagram objects; adds itself to the diagram's edges. */
public class Edge extends DiagramObject {
  private final DiagramObject source, target;

  public Edge(String resourceId, DiagramObject source, DiagramObject target, BPMNDiagram diagram) {
    super(resourceId);
    this.source = source;
    this.target = target;
    diagram.getEdges().add(this);
  }

  public DiagramObject getSource() { return source; }
  public DiagramObject getTarget() { return target; }
}
