package layout.edge.routing.general;

import graph.layout.orthogonal.LayoutConfig;

/**
 * The compaction settings of the general layout styles.
 */
public class GeneralCompaction extends LayoutConfig {
}
