package app.labeling;

import graph.base.ItemList;
import layout.edge.DefaultLayerer;
import layout.edge.EdgeLabelLayout;
import layout.edge.Graph;
import layout.edge.LabelLayout;
import layout.edge.NodeLayout;

/**
 * The label node of a node label: its candidates come from the label's model.
 */
class NodeLabelNode extends LabelNode {

  LabelLayout label;

  public NodeLabelNode(int index, LabelLayout label) {

    super(index);
    this.kind = KIND_NODE;
    this.label = label;
  }

  // A fixed label keeps a single candidate where its model parameter puts it.
  @Override
  public void computeLabels(Graph graph) {

    DefaultLayerer model = this.label.getLabelModel();
    // The layout of the node that owns the label; the model places candidates relative to it.
    NodeLayout node = graph.getNodeLayout(graph.getNode(this.label));

    if (this.isFixed()) {

      Object parameter = this.label.getModelParameter();
      this.labels = new ItemList();
      // The one candidate is flagged fixed and sits where the model computes the current
      // parameter, so labeling keeps the label in place.
      this.labels.add(new EdgeLabelLayout(model.computeLabelPosition(this.label.getSize(), node, parameter),
          this.label.getSize(), parameter, this.label, true));

    } else {

      // A free label takes the whole candidate collection its model offers for this node.
      this.labels = model.createLabelCollection(this.label, node);
    }
  }

  /** Puts the label back to its model's default parameter. */
  @Override
  public void clearLabels() {

    this.label.setModelParameter(this.label.getLabelModel().getDefaultValue());
  }

  @Override
  public String toString() {

    return this.label.toString();
  }
}
