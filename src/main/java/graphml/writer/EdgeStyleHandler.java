/*
 * Builds an EdgeLayout from an edge style element. While the element is parsed, attributes arrive
 * through setAttribute and the nested Line handler's point list arrives through onChildAdded. In
 * endElement the "type" or "customconfiguration" attribute picks the layout class, and then
 * smoothing, tension, fill, arrows, reversal, stroke, bends and arc settings are applied in that
 * order. reset clears the per-element state so one handler instance can read many elements.
 * getLayout and getResult both return the built layout.
 */
package graphml.writer;

import app.edit.edge.ArrowType;
import app.edit.edge.PatternStroke;
import app.edit.edge.CustomLayout;
import app.edit.edge.EdgeLayout;
import app.edit.edge.ArcLayout;
import app.edit.edge.CurveShape;
import app.edit.edge.SplineEdge;
import app.edit.edge.SmoothPolyline;
import app.edit.edge.SmoothCurve;
import graph.util.Logger2;
import core.TypeRegistry;
import app.edit.edge.Node;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graphml.reader.GraphmlReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EdgeStyleHandler extends RootHandler
{
    private ItemList pathList;
    private EdgeLayout layout;
    private LineHandler lineHandler;
    /**
     * Raw "arrow" values, collected from every call; endElement reads them only when no explicit
     * sourceArrow or targetArrow attribute is present.
     */
    private Collection arrows = new ArrayList();

    /**
     * Both "none" and the empty string map to NONE, so a blank arrow name gives no arrow instead
     * of the STANDARD fallback in parseArrowType.
     */
    static final Map ARROW_NAMES = new HashMap();

    static
    {
        ARROW_NAMES.put( "delta", ArrowType.DELTA );
        ARROW_NAMES.put( "standard", ArrowType.STANDARD );
        ARROW_NAMES.put( "diamond", ArrowType.DIAMOND );
        ARROW_NAMES.put( "short", ArrowType.SHORT );
        ARROW_NAMES.put( "white_delta", ArrowType.WHITE_DELTA );
        ARROW_NAMES.put( "white_diamond", ArrowType.WHITE_DIAMOND );
        ARROW_NAMES.put( "none", ArrowType.NONE );
        ARROW_NAMES.put( "", ArrowType.NONE );
    }

    public EdgeStyleHandler()
    {
        lineHandler = new LineHandler();
        // Registered under the key "Line"; onChildAdded recognises this same instance by identity
        // and takes its point list.
        setAttribute( "Line", lineHandler );
    }

    @Override
    public void setAttribute( String key, String value )
    {
        // The super call runs first, so an "arrow" value is also kept as an ordinary attribute.
        super.setAttribute( key, value );

        if( "arrow".equals( key ) )
        {
            // first, last, both
            arrows.add( value );
        }
    }

    @Override
    public void reset()
    {
        super.reset();
        layout = null;
        pathList = null;
        // The list is cleared in place because the field is assigned only once, at construction.
        arrows.clear();
    }

    @Override
    public void onChildAdded( RootHandler child )
    {
        if( child == lineHandler )
        {
            pathList = lineHandler.getPath();
        }
    }

    @Override
    public void endElement()
    {
        // "type" takes precedence over "customconfiguration". An unknown type, or neither
        // attribute, falls back to SmoothPolyline.
        if( attributes.containsKey( "type" ) )
        {
            String type = getAttributeString( "type" );
            if( type.equals( "arc" ) )
            {
                layout = new ArcLayout();
            }
            else if( type.equals( "spline" ) )
            {
                layout = new SplineEdge();
            }
            else if( type.equals( "bezier" ) )
            {
                layout = new CurveShape();
            }
            else if( type.equals( "quadCurve" ) )
            {
                layout = new SmoothCurve();
            }
            else
            {
                layout = new SmoothPolyline();
            }
        }
        else if( attributes.containsKey( "customconfiguration" ) )
        {
            String configName = getAttributeString( "customconfiguration" );
            CustomLayout cl = new CustomLayout();
            cl.setConfiguration( configName );

            if( attributes.containsKey( "userdata" ) && attributes.containsKey( "userdataclass" ) )
            {
                String userData = getAttributeString( "userdata" );
                String userDataClass = getAttributeString( "userdataclass" );

                try
                {
                    // The class is loaded without being initialised, through this class's loader,
                    // and the TypeRegistry converts the userdata string into an instance of it.
                    Object ud = TypeRegistry.getInstance().read( userData, Class.forName( userDataClass, false, EdgeStyleHandler.class.getClassLoader() ) );
                    cl.setUserData( ud );
                }
                catch( Exception e )
                {
                    // A failure is only logged; the custom layout is still used, but without user
                    // data.
                    Logger2.log( ( Object ) ( "Could not parse userdata " + userData + " [" + userDataClass + "] " + e ) );
                }
                catch( LinkageError ile )
                {
                    // LinkageError is an Error, not an Exception, so the clause above would not
                    // catch it.
                    Logger2.log( ( Object ) ( "Could not parse userdata " + userData + " [" + userDataClass + "] " + ile ) );
                }
            }

            layout = cl;
        }
        else
            layout = new SmoothPolyline();

        // smoothBends affects only SmoothPolyline, which covers unknown types and the default
        // case.
        if( layout instanceof SmoothPolyline )
        {
            SmoothPolyline pl = ( SmoothPolyline ) layout;

            if( isEnabled( "smoothBends" ) )
                pl.setCurved( true );
        }


        // Both spellings are accepted, and the first takes precedence when both are present;
        // tension applies only to a SmoothCurve, which is built for type "quadCurve".
        if( attributes.containsKey( "quadCurveStraigtness" )
            && layout instanceof SmoothCurve )
        {
            ( ( SmoothCurve ) layout ).setTension( getDouble( "quadCurveStraigtness" ) );
        }
        else if( attributes.containsKey( "quadCurveStraightness" ) &&
            layout instanceof SmoothCurve )
        {
            ( ( SmoothCurve ) layout ).setTension( getDouble( "quadCurveStraightness" ) );
        }

        if( attributes.containsKey( "fill" ) )
        {
            layout.setFill( GraphmlReader.parseColor( getAttributeString( "fill" ) ) );
        }



        // Explicit arrow attributes override the collected list. For example, arrow="both" with
        // targetArrow="none" gives a STANDARD source arrow and a NONE target arrow.
        if( attributes.containsKey( "sourceArrow" ) )
        {
            layout.setSourceArrow( parseArrowType( getAttributeString( "sourceArrow" ) ) );
        }
        else if( arrows.contains( "first" ) || arrows.contains( "both" ) )
        {
            layout.setSourceArrow( ArrowType.STANDARD );
        }

        if( attributes.containsKey( "targetArrow" ) )
        {
            layout.setTargetArrow( parseArrowType( getAttributeString( "targetArrow" ) ) );
        }
        else if( arrows.contains( "last" ) || arrows.contains( "both" ) )
        {
            layout.setTargetArrow( ArrowType.STANDARD );
        }


        if( isEnabled( "reversedPathRendering" ) || isEnabled( "reversePathRendering" ) )
        {
            layout.setReversed( true );
        }

        // Width defaults to 1. A missing or unknown style gives 0, the same value as "line".
        layout.setStroke( PatternStroke.getPreset( getInt( "width", 1 ), parseLineStyle( getAttributeString( "style" ) ) ) );

        // For example, a path of 4 points yields bendsLeft 2, so the loop reads points 1 and 2.
        // Paths of two or fewer points add no bends.
        if( pathList != null && pathList.size() > 2 )
        {
            ItemIterator it = pathList.iterator();

            // skip the first and the last point, the points between are bends
            int bendsLeft = pathList.size() - 2;
            it.next();

            while( bendsLeft > 0 )
            {
                Node bend = ( Node ) it.current();
                it.next();
                layout.addBend( bend.getX(), bend.getY() );
                --bendsLeft;
            }
        }

        // A missing arcType gives type 1 through parseArcType.
        if( layout instanceof ArcLayout )
        {
            ArcLayout al = ( ArcLayout ) layout;
            al.setType( parseArcType( getAttributeString( "arcType" ) ) );
            al.setRatio( ( float ) getDouble( "arcRatio" ) );
            al.setHeight( ( float ) getDouble( "arcHeight" ) );

        }
    }

    /**
     * Only "fixedHeight" gives 0; any other value, including null, gives 1.
     */
    public static byte parseArcType( String type )
    {
        if( "fixedHeight".equals( type ) )
            return 0;
        else
            return 1;
    }

    /**
     * The literal's equals is called, so a null style returns 0 with no exception, as does any
     * unrecognised name.
     */
    public static byte parseLineStyle( String style )
    {
        if( "line".equals( style ) )
            return 0;
        if( "dashed".equals( style ) )
            return 1;
        if( "dotted".equals( style ) )
            return 2;
        return 0;
    }

    public EdgeLayout getLayout()
    {
        return layout;
    }

    @Override
    public Object getResult()
    {
        return layout;
    }

    /**
     * The lookup has three stages: the fixed name table, then ArrowType.forName, then STANDARD. An
     * unknown name therefore yields STANDARD and never null.
     */
    public static ArrowType parseArrowType( String name )
    {
        ArrowType arrow = ( ArrowType ) ARROW_NAMES.get( name );
        if( arrow == null )
        {
            arrow = ArrowType.forName( name );
        }
        if( arrow == null )
        {
            arrow = ArrowType.STANDARD;
        }
        return arrow;
    }
}

// end of class
