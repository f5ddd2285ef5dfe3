package graph.layout.hierarchic;

/**
 * Data provider keys of node label widths (doubles) that the layered coordinate assignment
 * reserves beside a node.
 */
public interface LabelKeys {

	/**
	 * This is the width kept clear left of the node; RIGHT_LABEL_WIDTH is its right-hand twin.
	 */
	Object LEFT_LABEL_WIDTH = "LabelKeys.LEFT_LABEL_WIDTH";

	Object RIGHT_LABEL_WIDTH = "LabelKeys.RIGHT_LABEL_WIDTH";
}
