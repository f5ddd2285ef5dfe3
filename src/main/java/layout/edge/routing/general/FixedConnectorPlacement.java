package layout.edge.routing.general;

import layout.edge.routing.pipeline.ConnectorStage;

/**
 * The connector stage of the fixed-size layout styles.
 */
public class FixedConnectorPlacement extends ConnectorStage {
}
