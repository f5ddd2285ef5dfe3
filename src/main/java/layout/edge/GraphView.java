package layout.edge;

/**
 * Something that shows a graph: a preview panel, or a layouter that paints its preview.
 */
public interface GraphView {
  void paint(Graph graph);
}
