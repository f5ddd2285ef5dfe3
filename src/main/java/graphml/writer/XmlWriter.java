/*
 * Writes a tab-indented, bracketed text format. startBlock writes a name line and a "[" line and
 * then deepens the indent, endBlock closes with "]", and each attribute is one line of a name, a
 * tab and a value. The indent depends only on depth, so every startBlock must be matched by
 * exactly one endBlock. The typed writers turn numbers, booleans, collections and strings into
 * value text, quoting and escaping strings.
 */
package graphml.writer;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

public class XmlWriter
{
    private int depth;

    private Writer out;
    /**
     * Tab characters sliced for indentation. The buffer starts with four and doubles whenever a
     * deeper level needs more.
     */
    private StringBuffer indentBuffer = new StringBuffer( 100 );

    private String newline;

    public XmlWriter( Writer out )
    {
        indentBuffer.append( "\t\t\t\t" );
        this.depth = 0;
        this.out = out;
        this.newline = System.getProperty( "line.separator" );
    }

    protected void writeIndent() throws IOException
    {
        // One tab per level. At depth 6 the 4-tab buffer doubles to 8, and then the first 6 tabs
        // are written. Depth 0 writes nothing.
        int needed = getDepth();

        while( indentBuffer.length() < needed )
        {
            indentBuffer.append( indentBuffer.toString() );
        }
        out.write( indentBuffer.toString(), 0, needed );
    }

    public void startBlock( String name ) throws IOException
    {
        writeIndent();
        out.write( name );
        out.write( newline );
        // The "[" line uses the old depth, and depth rises only afterwards, so the block's
        // contents are indented one tab further.
        writeIndent();
        out.write( "[" + newline );
        depth++;
    }

    protected void writeAttribute( String name, String value ) throws IOException
    {
        writeIndent();
        out.write( name );
        out.write( '\t' );
        out.write( value );
        out.write( newline );
    }

    public void writeDoubleAttribute( String name, double value ) throws IOException
    {
        // Infinite and NaN values are written as "0".
        if( ( Double.isInfinite( value ) != true ) && ( Double.isNaN( value ) != true ) )
            writeAttribute( name, Double.toString( value ) );
        else
            writeAttribute( name, "0" );
    }

    public void writeIntAttribute( String name, int value ) throws IOException
    {
        writeAttribute( name, Integer.toString( value ) );
    }

    public void writeNumberAttribute( String name, Number value ) throws IOException
    {
        if( ( Double.isInfinite( value.doubleValue() ) != true ) && ( Double.isNaN( value.doubleValue() ) != true ) )
            writeAttribute( name, value.toString() );
        else
            writeAttribute( name, "0" );
    }

    public void writeBooleanAttribute( String name, boolean value ) throws IOException
    {
        // True is written as "1", which is the value GraphElementHandler accepts for isGroup.
        writeAttribute( name, value ? "1" : "0" );
    }

    public void writeStringAttribute( String name, String str ) throws IOException
    {
        writeAttribute( name, escape( str ) );
    }

    /**
     * Types are checked in this order: Double, Integer, any other Number as a double (so Long 5
     * writes "5.0"), Collection as a block of "item" entries, and anything else as a quoted
     * string. Null is written as the quoted text "null", not left out.
     */
    public void writeValue( String name, Object value ) throws IOException
    {
        if( null != value )
        {
            if( value instanceof Double )
            {
                writeDoubleAttribute( name, ( ( Double ) value ).doubleValue() );
            }
            else if( value instanceof Integer )
            {
                writeIntAttribute( name, ( ( Integer ) value ).intValue() );
            }
            else if( value instanceof Number )
            {
                writeDoubleAttribute( name, ( ( Number ) value ).doubleValue() );
            }
            else if( value instanceof Collection )
            {
                writeList( name, "item", ( Collection ) value );
            }
            else
            {
                writeStringAttribute( name, value.toString() );
            }
        }
        else
        {
            writeStringAttribute( name, "null" );
        }

    }

    /**
     * writeValue recurses, so a collection nested inside another becomes a nested block.
     */
    public void writeList( String name, String item, Collection list ) throws IOException
    {
        startBlock( name );

        for( Iterator it = list.iterator(); it.hasNext(); )
        {
            writeValue( item, it.next() );
        }
        endBlock();
    }

    protected String escape( String text )
    {
        // Fast path: text with no non-ASCII character, '&' or '"' is only wrapped in quotes.
        boolean plainAscii = true;
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( c > '\177' )
            {
                plainAscii = false;
                break;
            }
            if( ( c == '&' ) || ( c == '\"' ) )
            {
                plainAscii = false;
                break;
            }
        }

        if( plainAscii )
        {
            return '\"' + text + '\"';
        }

        StringBuffer b = new StringBuffer( text.length() + 9 );
        b.append( '\"' );
        for( int i = 0; i < text.length(); i++ )
        {
            final char c = text.charAt( i );
            // '\177' is 127, so any character above it becomes a lowercase hex reference; for
            // example, é (0xE9) becomes "&#xe9;".
            if( c > '\177' )
            {
                b.append( "&#x" );
                b.append( Integer.toHexString( c ) );
                b.append( ';' );
            }
            else
            {
                switch( c )
                {
                    case '&':
                        b.append( "&amp;" );
                        break;
                    case '\"':
                        b.append( "&quot;" );
                        break;
                    default:
                        b.append( c );
                }
            }
        }
        b.append( '\"' );
        return b.toString();
    }

    public void endBlock() throws IOException
    {
        // depth drops before the indent is written, so "]" lines up with its matching "[".
        depth--;
        writeIndent();
        out.write( "]" + newline );
    }

    public int getDepth()
    {
        return depth;
    }
}

// end of class
