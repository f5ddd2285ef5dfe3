package layout.edge.routing.orthogonal;

/**
 * The planarization phase of a {@link layout.edge.routing.pipeline.LayoutPipeline}: every crossing
 * of two straight edges of the drawing becomes a dummy node of the planar map.
 */
public class PlanarizationStage {
}
