/*
 * Stand-in for the BPMN diagram model of another editor (de.hpi.bpmn / de.hpi.util), which no
 * package registry serves: just the members the BPMN layouter calls, holding real data.
 */
package de.hpi.bpmn;

/** An element of a diagram, known by its resource id. */
public abstract class DiagramObject {
  private final String resourceId;

  protected DiagramObject(String resourceId) {
    this.resourceId = resourceId;
  }

  public String getResourceId() { return resourceId; }

  public String toString() {
    return getClass().getSimpleName() + " " + resourceId;
  }
}
