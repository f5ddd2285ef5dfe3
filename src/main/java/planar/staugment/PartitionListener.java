package planar.staugment;

import app.layout.orthogonal.Listener;

/**
 * Listener that is handed a BendTable for a cycle of edges.
 */
public interface PartitionListener extends Listener {
/** Accepts the bend table of a cycle of edges.
 * @param cycle the bend table with settings for the cycle
 */
 void accept(BendTable cycle);
}
