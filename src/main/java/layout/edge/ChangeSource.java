package layout.edge;

/**
 * The model of the path an edge label belongs to; kept with the label and copied along.
 */
public interface ChangeSource {
}
