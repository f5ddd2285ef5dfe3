/*
 * Writes a node's group data after the optional delegate has written its part. A folder node gets
 * its inner graph written as a nested "graph" block by a writer the factory creates. An empty
 * group gets an "isGroup" flag. A node whose parent exists and is not a folder gets that parent's
 * index as "gid". When the node's graph has no group hierarchy, no group data is written.
 */
package graphml.writer;

import java.io.IOException;

import app.diagram.group.GroupHierarchy;
import app.edit.edge.Graph;
import graph.base.Node;

public class GraphDataWriter implements DataWriter
{
    private DataWriter delegate;
    private KeyMap keys;
    private WriterFactory writerFactory;

    public GraphDataWriter( KeyMap keys, WriterFactory writerFactory )
    {
        this( null, keys, writerFactory );
    }

    public GraphDataWriter( DataWriter delegate, KeyMap keys, WriterFactory writerFactory )
    {
        this.keys = keys;
        this.writerFactory = writerFactory;
        this.delegate = delegate;
    }


    public void write( Object element, XmlWriter h ) throws IOException
    {
        if( delegate != null )
            delegate.write( element, h );

        // The element has to be a graph.base.Node, or this cast throws.
        Graph G = ( Graph ) ( ( Node ) element ).getGraph();
        GroupHierarchy groups = GroupHierarchy.forGraph( G );

        Node node = ( Node ) element;
        if( groups != null )
        {
            if( groups.isFolderNode( node ) )
            {
                Graph subgraph = ( Graph ) groups.getGroupGraph( node );
                // The block opens before the subgraph is written and closes after it, so the
                // subgraph's output is nested one level deeper.
                h.startBlock( "graph" );

                writerFactory.createWriter( null ).write( subgraph, h );

                h.endBlock();
            }
            else if( groups.isEmptyGroup( node ) )
            {
                h.writeBooleanAttribute( "isGroup", true );
            }

            Node parent = groups.getParent( node );
            // No gid is written for a top-level node or for a child of a folder node.
            if( parent != null && !groups.isFolderNode( parent ) )
            {
                int parentId = parent.getIndex();
                h.writeIntAttribute( "gid", parentId );
            }
        }
    }

}
