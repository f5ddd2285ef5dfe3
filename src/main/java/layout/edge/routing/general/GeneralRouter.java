package layout.edge.routing.general;

import graph.layout.orthogonal.RouterBase;

/**
 * The routing stage of the general layout styles: bend-minimal orthogonal shape and compaction.
 */
public class GeneralRouter extends RouterBase {
}
