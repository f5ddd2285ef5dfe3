package graphml.writer;

import app.edit.edge.Graph;
import graphml.writer.GraphParser.ElementHandler;

/** Builds the handler trees that read graphs. */
public interface HandlerFactory {
    /** The handler of a whole file read into graph. */
    ElementHandler createRootHandler(Graph graph);

    /** The handler of a graph element read into graph; root is the handler of the outer graph. */
    ElementHandler createGraphBuilder(Graph graph, ElementHandler root);
}
