/*
 * Stand-in for the BPMN diagram model of another editor (de.hpi.bpmn / de.hpi.util), which no
 * package registry serves: just the members the BPMN layouter calls, holding real data.
 */
package de.hpi.bpmn;

import java.util.List;

/** What holds nodes: the diagram itself, or a lane. */
public interface Container {
  List<Node> getChildNodes();
}
