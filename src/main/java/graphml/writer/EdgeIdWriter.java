/*
 * Writes an edge's "id" attribute and records its resolved source and target ids when the edge
 * belongs to its graph's group hierarchy, then hands the edge to the optional delegate writer.
 * Each recorded endpoint is added to the list held by the shared KeyMap, which grows with every
 * such edge written.
 */
package graphml.writer;

import java.io.IOException;

import app.edit.edge.Graph;
import app.diagram.group.GroupHierarchy;
import graph.base.Edge;

public class EdgeIdWriter implements DataWriter
{
    private DataWriter delegate;
    private KeyMap keys;

    public EdgeIdWriter( DataWriter delegate, KeyMap keys )
    {
        this.delegate = delegate;
        this.keys = keys;
    }

    public void write( Object element, XmlWriter h ) throws IOException
    {
        Edge edge = ( Edge ) element;
        Graph graph = ( Graph ) edge.getGraph();
        GroupHierarchy groups = GroupHierarchy.forGraph( graph );

        // Edges in a graph without a hierarchy, or outside it, get no id and no endpoint record,
        // but still reach the delegate.
        if( groups != null && groups.containsEdge( edge ) )
        {
            String sourceId = keys.resolveId( graph, groups.getSource( edge ), groups );
            String targetId = keys.resolveId( graph, groups.getTarget( edge ), groups );

            int index = edge.getIndex();

            EdgeEndpoints endpoint = new EdgeEndpoints( sourceId, targetId, index );

            h.writeIntAttribute( "id", index );

            keys.getEdgeEndpoints().add( endpoint );
        }

        if( delegate != null )
            delegate.write( element, h );
    }
}
