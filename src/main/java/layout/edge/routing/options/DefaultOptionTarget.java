package layout.edge.routing.options;

/**
 * The default options of an orthogonal routing.
 */
public class DefaultOptionTarget implements OptionTarget {
}
