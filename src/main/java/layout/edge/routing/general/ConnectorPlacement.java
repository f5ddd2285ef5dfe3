package layout.edge.routing.general;

import layout.edge.routing.pipeline.ConnectorStage;

/**
 * The connector stage of the general layout styles.
 */
public class ConnectorPlacement extends ConnectorStage {
}
