package app.layout;

import app.geom.Region;
import layout.edge.EdgePort;

/**
 * A candidate of an edge label: the box its model gives for a key.
 */
public class LabelOnEdge extends EdgeInsertion {
  private final String text;

  /** The candidate a label is fixed to: where it stands now. */
  public LabelOnEdge(Region box, String text, Object key, EdgePort label) {
    // This form always makes a fixed candidate.
    this(box, text, key, label, true);
  }

  public LabelOnEdge(Region box, String text, Object key, EdgePort label, boolean fixed) {
    super(label, box, key, fixed);
    this.text = text;
  }

  public void apply() {
    ((EdgePort) graphObject()).setModelParameter(costKey());
  }

  public String toString() {
    return text + ": " + super.toString();
  }
}
