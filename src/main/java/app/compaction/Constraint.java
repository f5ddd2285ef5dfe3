package app.compaction;

/** Custom class to save a constraint between two nodes
 */
public class Constraint {
  
  private Segment first;
  private Segment second;
  private SegmentList layer;
  
  /**
   * Creates a constraint between two segments
   * @param seg1 first Segment
   * @param seg2 second Segment
   * @param layer the layer both segments belong to
   */
  public Constraint(Segment seg1, Segment seg2, SegmentList layer) {
    this.first = seg1;
    this.second = seg2;
    this.layer = layer;
  }

  /**
   * Applies the constraint
   */
  public void apply() {
    // The effect of applying depends on SegmentList.connect; calling apply twice calls it twice.
    this.layer.connect(this.first, this.second);
  }
  
  /**
   * Returns true, if the first segment is a sink segment, False otherwise
   * 
   * @return boolean
   */
  public boolean isFirstSink() {
    
    return (this.first.isSink());
  }
  
  /**
   * Returns the second segment of the constraint
   * 
   * @return Segment
   */
  public Segment getSecond() {
    return second;
  }
  
  /**
   * Returns the first Segment of the constraint
   * 
   * @return Segment
   */
  public Segment getFirst() {
    return first;
  }
  
  /**
   * Returns a simple String representation of both segments
   * 
   * @return String
   */
  @Override
  public String toString() {
    String str = new String();
    // Uses Segment.toString on each side, giving "a-b -> c" for members a, b and c.
    str += first + " -> " + second;

    return str;
  }
  
}
