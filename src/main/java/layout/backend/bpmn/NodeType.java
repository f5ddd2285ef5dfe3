package layout.backend.bpmn;

/**
 * The kinds of BPMN nodes that the layouts treat apart, stored as node data and compared by
 * identity.
 */
public enum NodeType {
  /**
   * Compared by identity, so these constants themselves must be stored as the data.
   */
  DECISION_NODE,
  MERGE_NODE,
  CONNECTOR,
  CONNECTOR_SOURCE,
  CONNECTOR_TARGET
}
