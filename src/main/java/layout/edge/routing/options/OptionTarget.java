package layout.edge.routing.options;

/**
 * The options of an orthogonal routing (edge cost model).
 */
public interface OptionTarget {
}
