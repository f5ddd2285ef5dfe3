package graphlib.layout.routing.edges;

import graph.base.ArcCosts;
import graph.base.EdgeCursor;
import graphlib.layout.GraphKeys;
import layout.edge.EdgePort;
import layout.edge.Graph;

/** Annotates the edges: every label layout of an edge takes the label the graph gives the edge under {@link GraphKeys#LABEL_KEY}. */
public class LabelStage {

  public void run(Graph graph) {
    // The graph must provide LABEL_KEY, or labels is null and getObject throws.
    ArcCosts labels = graph.getDataProvider(GraphKeys.LABEL_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Object label = labels.getObject(ec.edge());
      // Edges with no label keep the text their label layouts already have.
      if (label == null) continue;
      // Every label layout of the edge gets the same text.
      for (EdgePort port : graph.getEdgeLabels(ec.edge())) port.setLabelText(label);
    }
  }
}
