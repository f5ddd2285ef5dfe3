package layout.edge.routing.pipeline;

import graphlib.layout.routing.pipeline.AbstractStatistics;

/**
 * The stage times of one run of the orthogonal pipeline.
 */
public class StageTimes extends AbstractStatistics {
}
