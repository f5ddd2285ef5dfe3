/*
 * Writes the Creator and Version attributes at the current level. When a delegate is set, the
 * delegate's output for the element is wrapped in a "graph" block; without one, only the two
 * attributes are written. setDelegate can supply or replace the delegate after construction.
 */
package graphml.writer;

import java.io.IOException;

import core.Version;

public class HeaderWriter implements DataWriter
{
    private DataWriter delegate;

    public HeaderWriter()
    {
        this( null );
    }

    public HeaderWriter( DataWriter delegate )
    {
        this.delegate = delegate;
    }

    public void write( Object element, XmlWriter h ) throws IOException
    {
        h.writeStringAttribute( "Creator", "yFiles" );
        h.writeStringAttribute( "Version", Version.get() );

        if( delegate != null )
        {
            h.startBlock( "graph" );
            delegate.write( element, h );
            h.endBlock();
        }
    }

    public DataWriter getDelegate()
    {
        return delegate;
    }

    public void setDelegate( DataWriter delegate )
    {
        this.delegate = delegate;
    }
}
