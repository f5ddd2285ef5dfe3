/*
 * Resizes the nodes of a graph once its element ends. When the "defaultnodesize" attribute is set,
 * a π marker is planted in the nested node graphics handler's size, so nodes read without an
 * explicit size carry π as width or height. endElement then finds those π dimensions and replaces
 * them, either from the node's label plus insets or with a fixed 300. getResult hands back the
 * same graph that was passed in.
 */
package graphml.writer;

import app.edit.edge.CroppingLabel;
import app.edit.edge.Graph;
import app.edit.edge.NodeRealizer;
import graph.base.NodeCursor;

import java.util.HashMap;
import java.util.Map;

public class GraphContext extends RootHandler
{
    protected Graph graph;
    /**
     * Both maps start empty and are only handed out through the getters; nothing in this class
     * reads or fills them.
     */
    protected Map edgeMap;
    protected Map nodeMap;

    public GraphContext( Graph graph )
    {
        this.graph = graph;
        this.edgeMap = new HashMap();
        this.nodeMap = new HashMap();
    }

    @Override
    public Object getResult()
    {
        return graph;
    }

    public Map getNodeMap()
    {
        return nodeMap;
    }

    public Map getEdgeMap()
    {
        return edgeMap;
    }

    @Override
    public void setAttribute( String name, Object value )
    {
        super.setAttribute( name, value );

        // The name match ignores case, and the marker is planted only when the "node" handler is a
        // RootHandler whose "graphics" handler is a GraphicsData; otherwise nothing changes.
        if( "defaultnodesize".equalsIgnoreCase( name ) )
        {
            if( handlers.get( "node" ) instanceof RootHandler )
            {
                Object graphics = ( ( RootHandler ) handlers.get( "node" ) ).handlers.get( "graphics" );
                if( graphics instanceof GraphicsData )
                {
                    GraphicsData gd = ( GraphicsData ) graphics;

                    // marker value, recognized by isDefaultWidth and isDefaultHeight
                    gd.size = new Double( Math.PI );
                }
            }
        }
    }

    @Override
    public void endElement()
    {
        String defaultSize = getAttributeString( "defaultnodesize" );
        boolean labelSize = false;
        // A null or empty value, or any value other than "labelsize", selects the fixed 300 size
        // for marked dimensions.
        if( defaultSize != null && defaultSize.length() > 0 )
        {
            if( "labelsize".equalsIgnoreCase( defaultSize ) )
                labelSize = true;
        }

        // Each inset and minimum falls back to 5 when its attribute is absent.
        double insetsH = getDouble( "defaultnodeinsetshorizontal", 5 );
        double insetsV = getDouble( "defaultnodeinsetsvertical", 5 );
        double minWidth = getDouble( "defaultnodeminwidth", 5 );
        double minHeight = getDouble( "defaultnodeminheight", 5 );
        for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
        {
            NodeRealizer realizer = graph.getRealizer( nc.node() );
            if( realizer != null )
            {
                boolean defaultWidth = isDefaultWidth( realizer );
                boolean defaultHeight = isDefaultHeight( realizer );

                switch( ( labelSize ) ? 1 : 0 )
                {
                    case 1:
                        // The flags are passed negated, so applyNodeInsets resizes only the
                        // dimensions that still hold the π marker.
                        applyNodeInsets( realizer, !defaultHeight, !defaultWidth, insetsH, insetsV, minWidth, minHeight );
                        break;
                    default:
                    {
                        if( defaultWidth )
                            setDefaultWidth( realizer );
                        if( defaultHeight )
                            setDefaultHeight( realizer );
                    }
                }
            }
        }
        super.endElement();
    }

    void applyNodeInsets( NodeRealizer realizer, boolean setHeight, boolean setWidth, double insetsH, double insetsV, double minWidth, double minHeight )
    {
        // A node without a label keeps its current size, including a leftover π.
        if( realizer.getLabelCount() < 1 )
            return;

        CroppingLabel label = realizer.getLabel();
        if( !setHeight )
        {
            // With label height 2 and insets 1, height is 2 + 1·2 = 4, below a minimum of 5, so 5
            // is used.
            double height = label.getLabelHeight() + insetsV * 2;
            if( height < minHeight )
                height = minHeight;
            realizer.setHeight( height );
        }

        if( !setWidth )
        {
            double width = label.getLabelWidth() + insetsH * 2;
            if( width < minWidth )
                width = minWidth;
            realizer.setWidth( width );
        }
    }

    boolean isDefaultWidth( NodeRealizer realizer )
    {
        // Exact comparison, so a node explicitly sized to exactly π is also treated as unsized.
        return ( realizer.getWidth() == Math.PI );
    }

    boolean isDefaultHeight( NodeRealizer realizer )
    {
        return ( realizer.getHeight() == Math.PI );
    }

    void setDefaultHeight( NodeRealizer realizer )
    {
        realizer.setHeight( 300 );
    }

    void setDefaultWidth( NodeRealizer realizer )
    {
        realizer.setWidth( 300 );
    }

}

// end of class
