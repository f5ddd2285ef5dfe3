/*
 * Wires the handler tree for reading a graph. The root handler holds a GraphBuilder under "graph",
 * and that builder gets handlers for "node", "edge" and "interedge" elements, built from its
 * element maps. GraphElementHandler calls createGraphBuilder again for each nested graph, so every
 * subgraph is wired the same way.
 */
package graphml.writer;

import app.edit.edge.Graph;
import graphml.writer.GraphParser.ElementHandler;

public class GraphElementFactory implements HandlerFactory
{
    public ElementHandler createGraphContext( Graph graph, ElementHandler root )
    {
        GraphContext graphContext = ( GraphContext ) root;

        return new GraphHandler( graph, graphContext.edgeMap, graphContext.nodeMap );
    }

    public ElementHandler createRootHandler( Graph graph )
    {
        RootHandler rh = new RootHandler();
        RootHandler gh = ( RootHandler ) createGraphBuilder( graph, rh );
        rh.setAttribute( "graph", gh );

        return rh;
    }

    public ElementHandler createGraphBuilder( Graph graph, ElementHandler root )
    {
        GraphBuilder gb = new GraphBuilder( graph );
        gb.setAttribute( "node", ( RootHandler ) createNodeHandler( graph, gb ) );
        gb.setAttribute( "edge", ( RootHandler ) createGraphContext( graph, gb ) );
        gb.setAttribute( "interedge", ( RootHandler ) createEdgeHandler( graph, gb ) );

        return gb;
    }

    public ElementHandler createEdgeHandler( Graph graph, GraphBuilder gb )
    {
        // The inter-edge handler resolves nodes through the builder's nodeMap.
        return new EdgeHandler( graph, gb.nodeMap, gb );
    }

    public ElementHandler createNodeHandler( Graph graph, ElementHandler root )
    {
        GraphBuilder gb = ( GraphBuilder ) root;
        // A node handler gets the builder's edgeMap as its element map, plus this factory so a
        // nested graph can build its own subgraph builder.
        return new GraphElementHandler( graph, gb.edgeMap, gb, this );
    }
}

// end of class
