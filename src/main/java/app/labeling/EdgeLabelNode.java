/*
 * Builds the label candidates for one edge port, using the edge's model and the graph's layout of
 * its two end nodes. A fixed label gets a single candidate placed at the edge's key. A free label
 * gets every position the model offers. A free label whose edge has no model gets an empty list.
 */
package app.labeling;

import graph.base.Edge;
import graph.base.ItemList;
import app.layout.ChangeSource;
import app.layout.BaseEditor;
import layout.edge.Graph;
import layout.edge.EdgePort;
import app.layout.LabelOnEdge;
import layout.edge.NodeLayout;
import app.geom.Region;

class EdgeLabelNode extends LabelNode {

  EdgePort edge;

  public EdgeLabelNode(int index, EdgePort edge) {

    super(index);
    this.kind = KIND_EDGE;
    this.edge = edge;
  }

  // if fixed and the edge has no model, the labels stay null
  @Override
  public void computeLabels(Graph graph) {

    ChangeSource model = this.edge.getModel();
    Object key = this.edge.getKey();
    Edge e = graph.getEdge(this.edge);

    if (this.isFixed()) {

      if (model != null) {

        // With no key on the edge, the model's default key places the single fixed label.
        if (key == null) {
          key = model.defaultKey();
        }

        BaseEditor port = graph.getPort((Object) e);

        NodeLayout src = graph.getNodeLayout(e.source());
        NodeLayout tgt = graph.getNodeLayout(e.target());

        Region area = model.placeLabel(this.edge.getLabelText(), port, src, tgt, key);

        LabelOnEdge labl = new LabelOnEdge(area, this.edge.getLabelText(), key, this.edge);

        this.labels = new ItemList();

        this.labels.add(labl);
      }

    } else if (model != null) {

      // Free labels take all candidate positions from the model, passing the edge's port pair and
      // the shapes of its end nodes.
      this.labels = model.placeLabels(this.edge, graph.getPortPair(e), graph.getNodeShape(e.source()),
          graph.getNodeShape(e.target()));
    } else {

      this.labels = new ItemList();
    }
  }

  @Override
  public void clearLabels() {

    // Resets the label text to the model's default key, so the edge must have a model here.
    this.edge.setLabelText(this.edge.getModel().defaultKey());
  }

  @Override
  public String toString() {

    return this.edge.toString();
  }
}
