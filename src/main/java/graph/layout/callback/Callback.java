package graph.layout.callback;

/**
 * Marks the callbacks that a layout algorithm notifies while it runs.
 */
public interface Callback {
}
