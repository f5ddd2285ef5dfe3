/*
 * Pairs two segments with a weight; flow compaction adds each link as a temporary arc from the
 * second segment's node to the first's, using this weight.
 */
package app.compaction;

/** Weighted link between two segments
 */
public class Link {
  
  protected Segment first;
  protected Segment second;
  protected double weight;
  
  public Link(Segment first, Segment second, double weight) {
    this.first = first;
    this.second = second;
    this.weight = weight;
  }
  
  public Segment getFirst() {
    return this.first;
  }
  
  public Segment getSecond() {
    return this.second;
  }
  
  public double getWeight() {
    return this.weight;
  }

}
