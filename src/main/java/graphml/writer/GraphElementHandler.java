/*
 * Handles a node element while a graph is read. A directly nested graph element or a graphUrl
 * attribute turns the node into a group node, isGroup turns it into an empty group, and otherwise
 * the base handler builds it. A nested graph is read by a subgraph builder stored in the builder's
 * subgraphs map under the node's id, while a graphUrl is loaded by a separate GraphmlReader. After
 * the node is built, a gid attribute adds it to the node list kept per gid in the builder's groups
 * map.
 */
package graphml.writer;

import app.edit.edge.ShapeGroup;
import app.edit.edge.Graph;
import app.edit.edge.NodeRealizer;
import app.diagram.group.GroupHierarchy;
import app.edit.edge.group.GroupRealizer;

import java.awt.Insets;
import java.io.IOException;
import java.util.Map;

import graph.base.Node;
import graph.base.NodeList;

public class GraphElementHandler extends BaseHandler
{
    protected HandlerFactory factory;
    protected Node graphElement;
    protected GraphBuilder builder;

    public GraphElementHandler( Graph graph, Map elements, GraphBuilder builder, HandlerFactory factory )
    {
        super( graph, elements );
        this.factory = factory;
        this.builder = builder;
    }

    @Override
    public void reset()
    {
        super.reset();
        graphElement = null;
    }

    @Override
    public void startElement( String name )
    {
        // Only a graph element directly under the node (depth 0) makes a group. The group node is
        // created before the nested content is read, so the subgraph builder fills that group's
        // inner graph.
        if( depth == 0 && "graph".equals( name ) )
        {
            // a nested graph turns this node into a group node
            GroupHierarchy groups = GroupHierarchy.forGraph( graph );
            if( groups != null )
            {
                graphElement = groups.createGroupNode( graph );
                Graph subgraph = ( Graph ) groups.getGroupGraph( graphElement );
                RootHandler subBuilder = ( RootHandler ) factory.createGraphBuilder( subgraph, builder );

                // The node's id attribute must already be set when the nested graph starts, since
                // it keys the subgraph builder.
                builder.subgraphs.put( attributes.get( "id" ), subBuilder );
                setAttribute( name, subBuilder );
            }
        }
        super.startElement( name );
    }

    @Override
    public void endElement()
    {
        String graphUrl = ( String ) attributes.get( "graphUrl" );
        // graphUrl is ignored when a nested graph already produced the group node.
        if( graphUrl != null && graphElement == null )
        {
            // group node whose inner graph is given by a URL
            GroupHierarchy groups = GroupHierarchy.forGraph( graph );
            if( groups != null )
            {
                graphElement = graph.createNode();
                groups.setGroupNode( graphElement );
                Graph subgraph = ( Graph ) groups.getGroupGraph( graphElement );

                // now load the inner graph from the URL into the subgraph
                try
                {
                    graphml.reader.GraphmlReader reader = new graphml.reader.GraphmlReader();
                    reader.read( subgraph, graphUrl );
                }
                catch( IOException e )
                {
                    System.err.println( "Could not load inner graph " + e );
                    // After a failed load, the node is left to the branches below, as an empty
                    // group or a plain node.
                    graphElement = null;
                }
            }
        }

        if( graphElement != null )
        {
            // GroupNode
            GroupHierarchy groups = GroupHierarchy.forGraph( graph );
            // When a realizer was read for this element, it is wrapped into the group's own
            // realizer and the border insets are applied. Otherwise the group's current realizer
            // becomes parent.
            if( parent != null )
            {
                clearChildren();

                attachToParent( graphElement, parent );
                applyInsets( graph.getRealizer( graphElement ) );
            }
            else
            {
                parent = graph.getRealizer( graphElement );
                clearChildren();
            }
            // The id now maps to the group node in the shared element map.
            elements.put( attributes.get( "id" ), graphElement );
        }
        else if( attributes.containsKey( "isGroup" ) && ( "1".equals( attributes.get( "isGroup" ) ) || isEnabled( "isGroup" ) ) )
        {
            // empty GroupNode
            GroupHierarchy groups = GroupHierarchy.forGraph( graph );
            if( groups != null )
            {
                // The empty group is created in the hierarchy under the group parent of this
                // graph.
                graphElement = groups.createEmptyGroup( groups.getGroupParent( graph ) );

                if( parent != null )
                {
                    clearChildren();

                    attachToParent( graphElement, parent );
                    applyInsets( graph.getRealizer( graphElement ) );
                }
                else
                {
                    parent = graph.getRealizer( graphElement );
                    clearChildren();
                }
                elements.put( attributes.get( "id" ), graphElement );
            }
            else
                super.endElement();
        }
        else
            super.endElement();

        // collect the node in the NodeList of the group given by gid
        Object gid = attributes.get( "gid" );
        // The list for a gid is created by the first member seen, and getResult supplies the group
        // node when one was made.
        if( gid != null )
        {
            NodeList groupNodes = ( NodeList ) builder.groups.get( gid );
            if( groupNodes == null )
            {
                groupNodes = new NodeList();
                builder.groups.put( gid, groupNodes );
            }
            groupNodes.add( getResult() );
        }
    }

    /**
     * Sets insets from the four Defaults border values, but only when the realizer, or the last
     * child of a ShapeGroup, is a GroupRealizer.
     */
    void applyInsets( NodeRealizer realizer )
    {
        if( realizer instanceof ShapeGroup )
        {
            // take the last child of the ShapeGroup
            realizer = ( ( ShapeGroup ) realizer ).getChild( ( ( ShapeGroup ) realizer ).childCount() - 1 );
        }
        if( realizer instanceof GroupRealizer )
        {
            GroupRealizer tman = ( GroupRealizer ) realizer;

            Insets insets = new Insets( 0, 0, 0, 0 );
            insets.top = Defaults.getInt( "topBorderInset" );
            insets.bottom = Defaults.getInt( "bottomBorderInset" );
            insets.left = Defaults.getInt( "leftBorderInset" );
            insets.right = Defaults.getInt( "rightBorderInset" );

            tman.setInsets( insets );
        }
    }

    /**
     * For a ShapeGroup, each child is replaced by its withChild(parent) form, and the entry that
     * held the original last child is removed. Any other realizer is replaced directly by its
     * withChild(parent) form.
     */
    void attachToParent( Node graphElement, NodeRealizer parent )
    {
        if( graph.getRealizer( graphElement ) instanceof ShapeGroup )
        {
            ShapeGroup ta = ( ShapeGroup ) graph.getRealizer( graphElement );

            NodeRealizer lastChild = ta.getChild( ta.childCount() - 1 );

            for( int goneChild = 0; goneChild < ta.childCount(); goneChild++ )
            {
                NodeRealizer child = ta.getChild( goneChild );
                ta.setChild( goneChild, child.withChild( parent ) );
                if( child == lastChild )
                    ta.removeChild( ta.getChild( goneChild ) );
            }
        }
        else
        {
            graph.setRealizer( graphElement, graph.getRealizer( graphElement ).withChild( parent ) );
        }
    }

    @Override
    public Object getResult()
    {
        if( graphElement != null )
            return graphElement;
        else
            return super.getResult();
    }
}

// end of class
