package layout.edge;

/**
 * A layout module: a layouter together with its grid, node and edge options.
 */
public class LayoutModule {
  private Layouter layouter;
  private FixedGrid gridOption;
  private GridSpacing nodeOption;
  private EdgeDistance edgeOption;

  public Layouter getLayouter() {
    return layouter;
  }

  public void setLayouter(Layouter layouter) {
    this.layouter = layouter;
  }

  public void setGridOption(FixedGrid gridOption) {
    this.gridOption = gridOption;
  }

  public GridSpacing getNodeOption() {
    return nodeOption;
  }

  /** Sets the node option; an engine as layouter places nodes and edges with its spacing. */
  public void setNodeOption(GridSpacing nodeOption) {
    // The option is stored before the engine is updated.
    this.nodeOption = nodeOption;
    // Only an engine layouter receives the spacing, and only here. A layouter set later does not
    // get it, and a null option throws here when the layouter is an engine.
    if (layouter instanceof layout.routing.LayoutEngine) {
      ((layout.routing.LayoutEngine) layouter).setSpacing(nodeOption.getSpacing());
    }
  }

  public EdgeDistance getEdgeOption() {
    return edgeOption;
  }

  public void setEdgeOption(EdgeDistance edgeOption) {
    this.edgeOption = edgeOption;
  }

  /** Option: the nodes are placed on a fixed grid. */
  public static class FixedGrid {
  }

  /** Option: the spacing of the nodes, in grid units and distances. */
  public static class GridSpacing {
    /**
     * Created with the option, so getSpacing never returns null and callers change the values in
     * place.
     */
    private final Spacing spacing = new Spacing();

    public Spacing getSpacing() {
      return spacing;
    }
  }

  /** The values of a {@link GridSpacing}. */
  public static class Spacing {
    private int nodeSpacing;
    private int gridSpacing;
    private double distance;
    private int minimumDistance;

    public void setNodeSpacing(int nodeSpacing) { this.nodeSpacing = nodeSpacing; }
    public int getNodeSpacing() { return nodeSpacing; }
    public void setGridSpacing(int gridSpacing) { this.gridSpacing = gridSpacing; }
    public int getGridSpacing() { return gridSpacing; }

    /** The distance kept between edges and the least distance allowed. */
    public void setDistances(double distance, int minimumDistance) {
      this.distance = distance;
      this.minimumDistance = minimumDistance;
    }
    public double getDistance() { return distance; }
  }

  /** Option: the distance between edges. */
  public static class EdgeDistance {
    /**
     * Created with the option, so getDistance never returns null.
     */
    private final Distance distance = new Distance();

    public Distance getDistance() {
      return distance;
    }
  }

  /** The value of an {@link EdgeDistance}. */
  public static class Distance {
    private int minimum;

    public void setMinimum(int minimum) { this.minimum = minimum; }
  }

  /** Option: the edge distance as a ratio of the grid. */
  public static class EdgeRatio extends EdgeDistance {
    private double ratio;

    public void setRatio(double ratio) { this.ratio = ratio; }
  }
}
