package graphlib.layout;

/** Data-provider keys of the timed routing run. */
public class GraphKeys {
  /** The label of each edge. */
  public static final Object LABEL_KEY = "graphlib.layout.GraphKeys.LABEL_KEY";
}
