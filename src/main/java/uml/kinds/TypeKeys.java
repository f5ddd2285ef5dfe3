package uml.kinds;

/**
 * These are the keys for the type data of nodes, edges and labels.
 */
public interface TypeKeys {

  /**
   * Edge type
   */
  String EDGE_TYPE_KEY = "UML.EDGE.TYPE";

  /**
   * Node type
   */
  String NODE_TYPE_KEY = "UML.NODE.TYPE";

  /**
   * Label type
   */
  String LABEL_TYPE_KEY = "UML.LABEL.TYPE";
}
