package app.edit.edge;

import graph.io.FormatException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds an offset relative to its node's centre, not an absolute position; screenX and screenY add
 * the node realizer's centre.
 */
public class Port
{
    public Port( double x, double y ) {
        this.x = x;
        this.y = y;
    }

    public Port( Port p ) {
        this( p.x, p.y );
    }

    public Port() {
        this( 0.0, 0.0 );
    }

    public Port copy() {
       return new Port( x, y );
    }
    
    
    /**
     * Turns the offset 90 degrees: (x, y) becomes (y, -x). Example: (2, 5) becomes (5, -2).
     */
    public Port rotate() {
       return new Port( getY(), -getX() );
    }
    
    void setOwner( EdgeLayout el ) {
        owner = el;
    }
    
    public EdgeLayout getOwner() {
       return owner;
    }

    /**
     * Delegates the intersection test of the line (sX, sY)-(tX, tY) to the node realizer r.
     * @param result passed on to the node realizer
     * @return true if an intersection was found, false otherwise
     */
    public boolean intersects( NodeRealizer r, double sX, double sY, double tX, double tY, Point2D result ) {
       return r.intersects( sX, sY, tX, tY, result );
    }

    public void paintHandle( Graphics2D g, NodeRealizer owner ) {
        // Handles are painted only while the owning layout is selected; a port with no owner fails
        // here.
        if ( !this.owner.isSelected() ) return;

        // The rectangle is shared scratch state and is rewritten on every call, so it must not be
        // kept.
        Rectangle2D.Double r = GeometryScratch.getInstance().rectA;
        r.height = 6.0;
        r.width = 6.0;
        r.x = screenX( owner ) - 3.0;
        r.y = screenY( owner ) - 3.0;
        
        g.setColor( Color.black );
        g.fill( r );
    }

    protected void invalidate() {
       if( owner != null ) owner.invalidate();
    }


    public boolean hitTest( double _x, double _y ) {
       // Unselected edges never report port hits; the owner must be set before this is called.
       if( !owner.isSelected() ) return false;
      
       NodeRealizer realizer;
       // The port finds its node by identity. A port shared as both source and target resolves to
       // the source node.
       if( owner.sourcePort() == this ) realizer = owner.getSourceNodeRealizer();
       else realizer = owner.getTargetNodeRealizer();

       final double x = screenX( realizer );
       final double y = screenY( realizer );
       
       // A 6x6 box centred on the port with inclusive edges, the same size as the painted handle.
       return (( x - 3.0 <= _x ) && ( x + 3.0 >= _x ) && ( y - 3.0 <= _y ) && ( y + 3.0 >= _y ) );
    }

    public void addBounds( Rectangle2D box, NodeRealizer owner ) {
        box.add( screenX( owner ), screenY( owner ) );
    }



        /**
         * Returns the x offset of the port relative to its node.
         * @see #screenX
         */
        public double getX() {
            return x;
        }

        /**
         * Returns the y offset of the port relative to its node.
         * @see #screenY
         */
        public double getY() {
            return y;
        }
        
        /**
         * Returns the absolute x position of the port at the node realizer mr.
         * @see #screenY
         */
       public double screenX( NodeRealizer mr ) {
          return mr.getCenterX() + x;
       }


       /**
        * Returns the absolute y position of the port at the node realizer mr.
        * @see #screenX
        */
      public double screenY( NodeRealizer mr ) {
         return mr.getCenterY() + y;
      }

        /**
         * Sets the x offset of the port relative to its node.
         * @param x new x offset of the port
         * @see #screenX
         */
        public void setX(double x) {
            // Invalidates before the change, so the layout is invalidated even when the value does
            // not change.
            invalidate();
            this.x = x;
        }

        /**
         * Sets the y offset of the port relative to its node.
         * @param y new y offset of the port
         * @see #screenY
         */
        public void setY(double y) {
            invalidate();
            this.y = y;
        }

        /**
         * Sets the offset of the port relative to its node.
         * @param x new x offset
         * @param y new y offset
         * @see #screenX
         * @see #screenY
         */
        public void setLocation(double x, double y) {
            invalidate();
            this.x = x;
            this.y= y;
        }



    public double getOffsetX() { return getX(); }
    public double getOffsetY() { return getY(); }
    public void setOffsets(double x, double y) { setLocation(x, y); }
    public double getX(NodeRealizer mr) { return screenX(mr); }
    public double getY(NodeRealizer mr) { return screenY(mr); }

    public void write(ObjectOutputStream out) throws IOException
    {
        // Format tag 1 marks two float coordinates; doubles lose precision on the way through.
        out.writeByte(1);
        out.writeFloat((float)x);
        out.writeFloat((float)y);
    }

    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        switch (in.readByte())
        {
            case 1:
                x = in.readFloat();
                y= in.readFloat();
                break;

            case 0:
                // Tag 0 has one extra byte before the coordinates, which is read and dropped.
                in.readByte();
                x = in.readFloat();
                y= in.readFloat();
                break;

            default:
                // Any other tag stops reading, so the stream is left part way through a record.
                throw new FormatException();
        }
    }
        
    @Override
    public String toString() {
        return "Port: (" +getX()+','+getY()+')';
    }

    protected double x, y;
    protected EdgeLayout owner;
}
