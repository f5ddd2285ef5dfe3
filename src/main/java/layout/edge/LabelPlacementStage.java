/*
 * Runs the core layout while keeping the end points of edges whose Direction, read through the
 * PortKeys source and target providers, reports fixed. Points are recorded per edge in two edge
 * maps before doCoreLayout and written back afterwards, so the core layouter's end points are
 * overwritten for those edges only.
 */
package layout.edge;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import layout.geom.Point;
import graph.util.ArrayFactory;

/**
 * A layout stage that remembers the source and target points of edges whose
 * {@link Direction} data is marked fixed and restores them after the core layout.
 */
public class LabelPlacementStage extends AbstractLayoutStage {

    public boolean canLayout(Graph graph) {
        return true;
    }

    public void doLayout(Graph graph) {
        ArcCosts sourceLabelPositionData = graph.getDataProvider(PortKeys.SOURCE_KEY);
        ArcCosts targetLabelPositionData = graph.getDataProvider(PortKeys.TARGET_KEY);

        EdgeMap sourceSmartLabelPositions = ArrayFactory.createEdgeMap();
        EdgeMap targetSmartLabelPositions = ArrayFactory.createEdgeMap();

        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();

            // A missing provider, a null Direction or one that is not fixed leaves the edge
            // unrecorded and its end free.
            if (sourceLabelPositionData != null) {
                Direction dir = (Direction) sourceLabelPositionData.getObject(edge);
                if (null != dir && dir.isFixed()) {
                    sourceSmartLabelPositions.set(edge, graph.getSourcePoint(edge));
                }
            }

            if (targetLabelPositionData != null) {
                Direction dir = (Direction) targetLabelPositionData.getObject(edge);
                if (null != dir && dir.isFixed()) {
                    targetSmartLabelPositions.set(edge, graph.getTargetPoint(edge));
                }
            }
        }

        // Recording has to happen before this call, since the core layout may move the end points.
        doCoreLayout(graph);

        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();

            // Edges with no recorded point keep the end points the core layout produced.
            Point srcPos = (Point) sourceSmartLabelPositions.getObject(edge);
            if (srcPos != null) {
                graph.setSourcePoint(edge, srcPos);
            }

            Point tgtPos = (Point) targetSmartLabelPositions.getObject(edge);
            if (tgtPos != null) {
                graph.setTargetPoint(edge, tgtPos);
            }
        }
    }

}
