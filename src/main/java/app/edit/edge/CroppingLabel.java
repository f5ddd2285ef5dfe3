package app.edit.edge;

import layout.geom.Point;
import geom.NodeBounds;
import layout.geom.Point2;
import graph.base.Node;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import layout.edge.DefaultLayerer;
import layout.edge.DiscreteLabelModel;
import layout.edge.EdgeLabelPositioner;
import layout.edge.FreeLabelModel;
import layout.edge.LabelLayout;

public  class CroppingLabel extends Label implements LabelLayout
{

   /**
    * The 'center' position of the node.
    */
   public final static byte      POS_CENTER = 100;

   /**
    * The bottom position indicates that the label should be placed in the bottom central
    * position of the node.
    */
   public final static byte      POS_BOTTOM = 101;

   /**
    * The top position indicates that the label should be placed in the top central
    * position of the node.
    */
   public final static byte      POS_TOP    = 102;

   /**
    * The top left position indicates that the label should be placed in the top left
    * corner of the node.
    */
   public final static byte      POS_TOP_LEFT  = 117;

   /**
    * The top right  position indicates that the label should be placed in the top right
    * corner of the node.
    */
   public final static byte      POS_TOP_RIGHT = 118;

   /**
    * The bottom left position indicates that the label should be placed in the bottom left
    * corner of the node.
    */
   public final static byte      POS_BOTTOM_LEFT = 119;

   /**
    * The bottom right position indicates that the label should be placed in the bottom right
    * corner of the node.
    */
   public final static byte      POS_BOTTOM_RIGHT = 120;

   /**
    * The left position indicates that the label should be placed in the left center
    * position of the node.
    */
   public final static byte      POS_LEFT = 115;

   /**
    * The right position indicates that the label should be placed in the right center
    * position of the node.
    */
   public final static byte      POS_RIGHT = 116;

   /**
    * The 'center X' position.
    */
   public final static byte      POS_CENTER_X = 103;

   /**
    * The 'north west' position indicates that the label should be placed at the upper left
    * corner of the node.
    */
   public final static byte      POS_NORTH_WEST = 104;

   /**
    * The 'north east' position indicates that the label should be placed at the upper right
    * corner of the node.
    */
   public final static byte      POS_NORTH_EAST = 105;

   /**
    * The 'south east' position indicates that the label should be placed at the lower right
    * corner of the node.
    */
   public final static byte      POS_SOUTH_EAST = 106;

   /**
    * The 'south west' position indicates that the label should be placed at the lower left
    * corner of the node.
    */
   public final static byte      POS_SOUTH_WEST = 107;

   /**
    * The 'north' position indicates that the label should be placed at the top central
    * part of the node
    */
   public final static byte      POS_NORTH = 108;

   /**
    * The 'south' position indicates that the label should be placed at the bottom central
    * part of the node
    */
   public final static byte      POS_SOUTH = 109;

   /**
    * The 'east' position indicates that the label should be placed at the right central
    * part of the node
    */
   public final static byte      POS_EAST = 110;

   /**
    * The 'west' position indicates that the label should be placed at the left central
    * part of the node
    */
   public final static byte      POS_WEST = 111;

   /**
    * The 'dynamic' position, used by the {@link #MODEL_EDGE_OPPOSITE} model.
    */
   public final static byte      POS_DYNAMIC = 112;

   /**
    * The 'anywhere' position, used by the {@link #MODEL_FREE} model.
    */
   public final static byte      POS_ANYWHERE = 114;

   /**
    * The position constant indicating that the label's position is not
    * defined by its model.
    */
   public final static byte      POS_UNDEFINED = 113;

   /**
    * The constant for the model that allows only four placement locations:
    * nw, ne, se, sw.
    */
   public final static byte      MODEL_CORNERS = 0;

   /**
    * The constant for the model that allows the center, top, bottom, left, right
    * and the four corner positions.
    */
   public final static byte      MODEL_INTERNAL = 1;

   /**
    * The constant for a model that allows only labels to be placed in the two
    * locations 'north' and 'south'.
    */
   public final static byte      MODEL_SANDWICH = 2;

   /**
    * The constant for a model that allows only four placement locations:
    * north, south, west and east.
    */
   public final static byte      MODEL_SIDES = 3;

   /**
    * The constant for the model that allows a label to be freely placed
    * anywhere around its node.
    */
   public final static byte      MODEL_FREE = 4;

   /**
    * The constant for the model that allows eight placement locations.
    */
   public final static byte      MODEL_EIGHT_POS = 5;

   /**
    * The constant for the model that allows dynamic placement.
    */
   public final static byte      MODEL_EDGE_OPPOSITE = 6;

   /**
    * Alias of {@link #MODEL_INTERNAL}.
    */
   public final static byte      MODEL_INTERNAL_ALIAS = 1;
   /**
    * Alias of {@link #MODEL_SIDES}.
    */
   public final static byte      MODEL_SIDES_ALIAS = 3;
   /**
    * Alias of {@link #MODEL_SANDWICH}.
    */
   public final static byte      MODEL_SANDWICH_ALIAS = 2;

   private final static byte     MODEL_EDGE_OPPOSITE_ALIAS = 6;

   /**
    * Legal label positions for each model.
    * The (sub)array at position i contains all legal positions for model #i.
    */
   private final static byte[][] POSITION_TABLE = {
      { POS_NORTH_WEST, POS_NORTH_EAST,
         POS_SOUTH_EAST, POS_SOUTH_WEST },
      { POS_CENTER, POS_TOP, POS_BOTTOM,
         POS_LEFT, POS_RIGHT,
         POS_TOP_LEFT, POS_TOP_RIGHT,
         POS_BOTTOM_LEFT, POS_BOTTOM_RIGHT},
      { POS_NORTH, POS_SOUTH },
      { POS_NORTH, POS_SOUTH,
         POS_WEST, POS_EAST },
      { POS_ANYWHERE},
      { POS_NORTH, POS_SOUTH, POS_EAST, POS_WEST,
         POS_NORTH_WEST, POS_NORTH_EAST,
         POS_SOUTH_WEST, POS_SOUTH_EAST },
        { POS_DYNAMIC },
   };

   /**
    * The <code>NodeRealizer</code> belonging to this label.
    */
   NodeRealizer node;

   private DefaultLayerer    model;
   private Object         value = new Integer ( 1 );
   // offset handed to the discrete label models
   private double          offset   = 4;
   private static final LabelStyle   defaultStyle;
   private static final LabelRegistry   registry;

   static {
      final Map pMap = new HashMap();
      pMap.put( ShapeKey.class, Label.Sizers.DEFAULT_SIZER );
      pMap.put( ContentKey.class, Label.Sizers.DEFAULT_SIZER );
      pMap.put( Sizer.class, new GrowSizer() );
      pMap.put( PlacementKey.class, new LabelPlacement( (byte) 0 ) );
      defaultStyle = new Label.LabelStyle( pMap, pMap, null );
      registry = new LabelRegistry( pMap );
      final Map closedMap = new HashMap();
      closedMap.put( Sizer.class, new FitSizer() );
      closedMap.put( ShapeKey.class, new Label.PreferredSizer() );
      registry.register( "CroppingLabel", closedMap );
   }

    public void setAlignment ( byte align ) {
        super.setAlignment( align );
    }
    public void setStyleName ( String styleName ) {
        CroppingLabel.getRegistry().applyStyle ( this,styleName );
    }

    public static LabelRegistry getRegistry(){
        return registry ;
    }



   /**
    * Creates a new instance of <code>CroppingLabel</code> with the specified contents and model.
    * @param theText the node's label text
    * @param _model   one of the model constants: models 0 to 3; 4 =
    *   MODEL_FREE, 5 = MODEL_EIGHT_POS, 6 = MODEL_EDGE_OPPOSITE.
    */
   public CroppingLabel ( final String theText, final byte _model ) {
      super();
      this.model = new DiscreteLabelModel ( 130816, offset );
      this.value = this.model.getDefaultValue();
      this.setModelType(_model);
      this.setText(theText);
   }

   public CroppingLabel ( final String theText ) {
      this ( theText, MODEL_INTERNAL );
   }


   public CroppingLabel () {
      this ( "" );
   }

   public Object clone() {
      final CroppingLabel retValue = new CroppingLabel ();
      retValue.copyFrom ( this );
      // The copy starts from a label built for MODEL_INTERNAL, so copyFrom must carry over
      // whatever model state the source holds; the offset is copied here only when the source is
      // itself a CroppingLabel.
      return retValue;
   }

   public void copyFrom( final Label d ) {
       super.copyFrom( d );
       if ( d instanceof app.edit.edge.CroppingLabel )
           setOffset( ((app.edit.edge.CroppingLabel) d).getOffset() );
   }

    public void setLocation( double x,  double y ){
        super.setLocation( x,y );
        if( model instanceof FreeLabelModel ) ((FreeLabelModel)this.model).setLocation(getX(),getY());
    }

    public void refresh(){
        // size modes 1 to 3 take the label's size from the node
        if( (sizeMode==3)  ||  (this.sizeMode==1) ||  ( sizeMode==2 ) ) invalidate();
        super.refresh();
    }

    Label.LabelStyle getDefaultStyle(){
        return defaultStyle;
    }

   public void setText ( String text ) {
        String oldText=getText();
        if ( text.equals(oldText) ) return;
      super.setText ( text );
      Graph g=getGraph();
      if (g!=null) g.fireLabelChange(this,"text",oldText,getText());
   }

   public void setOffset ( double d ) {
      offset = d;
      if ( this.model instanceof DiscreteLabelModel )
         ( ( DiscreteLabelModel ) this.model ).setOffset ( d );
      refresh();
   }

   public double getOffset() { return offset; }


   public DefaultLayerer getLabelModel() {
      return model;
   }


   public void setModel ( DefaultLayerer model ) {
      this.model = model;
      refresh();
   }

   /**
    * Returns the value that corresponds to the label model
    * that is currently in use for this label(not to confuse with
    * the node position, which is one of the <code>POS_XXX</code> constants).
    * @return the value that corresponds to the label model
    * that is currently in use for this label
    */
   public Object getValue() {
      return value;
   }

   /**
    * Sets a new value for the current label model.
    * Callers should make sure that the supplied value argument is legal within the
    * context of the label model that is currently in use.
    * @param value the new value for the current label model
    */
   public void setValue( final Object value ) {
      this.value = value;
      this.position = computePosition();
      refresh();
   }

   /**
    * Sets a new label model, according to the constants listed in the field summary
    * of this class.
    * @see #MODEL_INTERNAL
    * @param modelType   one of the above model constants: models 0 to 3; 4 =
    *   MODEL_FREE, 5 = MODEL_EIGHT_POS, 6 = MODEL_EDGE_OPPOSITE.
    */
   public void setModelType ( final byte modelType ) {
      // Out-of-range model types are ignored silently, so the label keeps its previous model,
      // value and position; values 0 to 6 are accepted.
      if ( modelType < 0 || modelType > MODEL_EDGE_OPPOSITE) return;
      this.modelType = modelType;
      DefaultLayerer oldModel = this.model;
      // The refresh runs before the new model is created, so it still sees the old model.
      this.refresh();
      // Create the label model that matches the model type.
      switch (this.modelType) {
         case MODEL_CORNERS :
            this.model = new DiscreteLabelModel (
                  ( 2 | 4 | 128 | 64 ),
                  this.offset );
            break;
         case MODEL_INTERNAL :
            this.model = new DiscreteLabelModel (
                  130816,
                  this.offset );
            break;
         case MODEL_SANDWICH :
            this.model = new DiscreteLabelModel (
                  ( 1 | 32 ),
                  this.offset );
            break;
         case MODEL_SIDES :
            this.model = new DiscreteLabelModel (
                  ( 1 | 32 | 16 | 8 ),
                  this.offset );
            break;
         case MODEL_FREE :
            this.model = new FreeLabelModel();
            break;
         case MODEL_EIGHT_POS :
            this.model = new DiscreteLabelModel (
                  ( 2 | 4 | 128 | 64 | 16 | 1 | 8 | 32 ),
                  this.offset );
            break;
         case MODEL_EDGE_OPPOSITE :
            // This model is built from the current graph and node, so a label with no node gets
            // nulls for both; calling this again after setNode is the only way shown to rebind it.
            this.model = new EdgeLabelPositioner(getGraph(),getGraphNode());
            break;
      }

      // keep the current value if the new discrete model accepts it
      if ( oldModel instanceof DiscreteLabelModel
         && this.model instanceof DiscreteLabelModel
         && ( ( DiscreteLabelModel ) this.model ).acceptsValue( this.value ) ) return;

      // The free model is seeded with the label's current x and y before its default value is
      // read, so a label switched to MODEL_FREE keeps its place.
      if ( this.model instanceof FreeLabelModel )  ((FreeLabelModel) this.model).setLocation( this.x, this.y );
      this.value = this.model.getDefaultValue();
      this.position = computePosition();
   }

   /**
    * Returns true iff this label uses the <code>MODEL_FREE</code> model type.
    */
   public boolean isFree() { return this.modelType == MODEL_FREE; }

   public void setPosition ( byte pos ) {
      if ( !( this.model instanceof DiscreteLabelModel) ) return;
      final DiscreteLabelModel model = ( DiscreteLabelModel ) this.model;
      int bit = 0;
      switch ( pos ) {
         case CroppingLabel.POS_NORTH:
            bit = 1;
            break;
         case CroppingLabel.POS_NORTH_WEST:
            bit = 2;
            break;
         case CroppingLabel.POS_NORTH_EAST:
            bit = 4;
            break;
         case CroppingLabel.POS_WEST:
            bit = 16;
            break;
         case CroppingLabel.POS_EAST:
            bit = 8;
            break;
         case CroppingLabel.POS_SOUTH_WEST:
            bit = 64;
            break;
         case CroppingLabel.POS_SOUTH_EAST:
            bit = 128;
            break;
         case CroppingLabel.POS_SOUTH:
            bit = 32;
            break;
         case CroppingLabel.POS_CENTER:
            bit = 256;
            break;
         case CroppingLabel.POS_TOP:
            bit = 1024;
            break;
         case CroppingLabel.POS_BOTTOM:
            bit = 512;
            break;
         case CroppingLabel.POS_LEFT:
            bit = 2048;
            break;
         case CroppingLabel.POS_RIGHT:
            bit = 4096;
            break;
               case CroppingLabel.POS_TOP_LEFT:
            bit = 8192;
            break;
               case CroppingLabel.POS_BOTTOM_LEFT:
            bit = 32768;
            break;
               case CroppingLabel.POS_TOP_RIGHT:
            bit = 16384;
            break;
               case CroppingLabel.POS_BOTTOM_RIGHT:
            bit = 65536;
            break;
      }
      // Bit values match the masks handed to DiscreteLabelModel in setModelType, e.g. POS_NORTH is
      // 1 and POS_SOUTH is 32, so MODEL_SANDWICH (1 | 32) accepts only those two; an unknown pos
      // leaves bit 0.
      final Integer label_value = new Integer ( bit );
      if ( model.acceptsValue( label_value ) )
         // if the new position could be set successfully
         // we set it as value of this label.
         value = label_value;
      else {
         // the specified position was not legal
         // with respect to the current label model.
         System.err.println ( "NLabel::setPos: ERROR: "
               + "pos " + pos + " not valid for model " + modelType );
         // On rejection the value and the position are both left unchanged and no refresh happens.
         return;
      }

      // The cached position field is recomputed from the new value, as in setValue.
      this.position = computePosition();
      refresh();
   }

   /**
    * Inverse of the bit mapping in setPosition; a discrete value with no matching bit, such as 0,
    * gives POS_UNDEFINED.
    */
   public byte computePosition() {
      if ( this.model instanceof DiscreteLabelModel ) {
         // Assumes any value held with a discrete model is an Integer; another type throws
         // ClassCastException.
         switch ( ( ( Integer ) value ).intValue() ) {
            case 256:
               return CroppingLabel.POS_CENTER;
            case 512:
               return CroppingLabel.POS_BOTTOM;
            case 1024:
               return CroppingLabel.POS_TOP;
            case 8192:
               return CroppingLabel.POS_TOP_LEFT;
            case 32768:
               return CroppingLabel.POS_BOTTOM_LEFT;
            case 16384:
               return CroppingLabel.POS_TOP_RIGHT;
            case 65536:
               return CroppingLabel.POS_BOTTOM_RIGHT;
            case 2048:
               return CroppingLabel.POS_LEFT;
            case 4096:
               return CroppingLabel.POS_RIGHT;
            case 2:
               return CroppingLabel.POS_NORTH_WEST;
            case 4:
               return CroppingLabel.POS_NORTH_EAST;
            case 128:
               return CroppingLabel.POS_SOUTH_EAST;
            case 64:
               return CroppingLabel.POS_SOUTH_WEST;
            case 1:
               return CroppingLabel.POS_NORTH;
            case 32:
               return CroppingLabel.POS_SOUTH;
            case 8:
               return CroppingLabel.POS_EAST;
            case 16:
               return CroppingLabel.POS_WEST;
            default:
               break;
         }
      }
      if ( this.model instanceof FreeLabelModel ) return CroppingLabel.POS_ANYWHERE;
      if ( this.model instanceof EdgeLabelPositioner )
         return CroppingLabel.POS_DYNAMIC;
      return CroppingLabel.POS_UNDEFINED;
   }

   /**
    * Manually sets the offset to be applied to this label's origin point.
    * This method only works if the <code>MODEL_FREE</code> layout model is currently
    * in use.
    */
   public void setFreeOffset ( final double dx, final double dy ) {
      if (modelType != MODEL_FREE ) {
         System.err.println ( "WARNING: cannot set label offset directly. " +
               "Label is not freely positionable." );
         return;
      }
      // Relies on modelType matching the model, which setModelType keeps in step; a model swapped
      // in through setModel can break that.
      FreeLabelModel flm = ( FreeLabelModel ) model;
      ( ( FreeLabelModel.FreeOffset )value ).setOffset( dx, dy );
      // a free label's place is its own location, relative to the node
      setLocation( dx, dy );
      this.refresh();
   }

   public Point getOrigin() {
      // Label x and y are relative to the node, so the origin adds the node's position; node must
      // not be null.
      return new Point ( node.getX() + getX(), node.getY() + getY() );
   }

   /**
    * The available layout model types for this label.
    * The returned map contains the model constant as key and the model name as
    * mapped value.
    * @see #MODEL_INTERNAL
    */
   public static Map getModelNames() {
      Map retValue = new HashMap(11);
      retValue.put( new Byte(MODEL_INTERNAL), "Internal" );
      retValue.put( new Byte(MODEL_CORNERS), "Corners" );
      retValue.put( new Byte(MODEL_SANDWICH), "Sandwich" );
      retValue.put( new Byte(MODEL_SIDES), "Sides" );
      retValue.put( new Byte(MODEL_FREE), "Free" );
      retValue.put( new Byte(MODEL_EIGHT_POS), "8-Pos" );
      retValue.put( new Byte(MODEL_EDGE_OPPOSITE), "Edge Opposite" );

      return retValue;
   }

   /**
    * The available layout position types for this label.
    * The returned map contains the type constant as key and the type name as
    * mapped value.
    * @see #POS_ANYWHERE
    */
   public static Map getPositionNames() {
      Map retValue = new Hashtable(21);
      retValue.put( new Byte(POS_CENTER), "Center" );
      retValue.put( new Byte(POS_BOTTOM), "Bottom" );
      retValue.put( new Byte(POS_TOP), "Top" );
      retValue.put( new Byte(POS_TOP_LEFT), "Topleft" );
      retValue.put( new Byte(POS_TOP_RIGHT), "Topright" );
      retValue.put( new Byte(POS_BOTTOM_LEFT), "Bottomleft" );
      retValue.put( new Byte(POS_BOTTOM_RIGHT), "Bottomright" );
      retValue.put( new Byte(POS_LEFT), "Left" );
      retValue.put( new Byte(POS_RIGHT), "Right" );
      retValue.put( new Byte(POS_CENTER_X), "Center X" );
      retValue.put( new Byte(POS_NORTH_WEST), "NorthWest" );
      retValue.put( new Byte(POS_NORTH_EAST), "NorthEast" );
      retValue.put( new Byte(POS_SOUTH_EAST), "SouthEast" );
      retValue.put( new Byte(POS_SOUTH_WEST), "SouthWest" );
      retValue.put( new Byte(POS_NORTH), "North" );
      retValue.put( new Byte(POS_SOUTH), "South" );
      retValue.put( new Byte(POS_EAST), "East" );
      retValue.put( new Byte(POS_WEST), "West" );
      retValue.put( new Byte(POS_UNDEFINED), "Undefined" );
      retValue.put( new Byte(POS_DYNAMIC), "Dynamic" );
      retValue.put( new Byte(POS_ANYWHERE), "Anywhere" );

      return retValue;
   }

   /**
    * Convenience function.
    * Returns an array of all
    * position constants that are legal with respect
    * to the specified model.
    * @param model a model constant, i.e., {@link #MODEL_INTERNAL} etc.
    * @return an array containing all
    * legal position constants.
    */
   public static byte[] getPositionSet ( final byte model ) {
      // The model byte indexes POSITION_TABLE directly, so anything outside 0 to 6 throws
      // ArrayIndexOutOfBoundsException.
      return POSITION_TABLE[model];
   }

   /**
    * Returns a vector of all
    * position constants that are legal with respect
    * to the specified model, or only <code>POS_UNDEFINED</code>
    * if the model is <code>null</code>.
    * @param model a model constant, i.e., {@link #MODEL_INTERNAL} etc.
    * @return a vector containing all
    * legal position constants.
    */
   public static Vector getAllowedPositions ( final Byte model ) {
      Vector retValue = new Vector(10);
      if ( model != null ) {
         final byte[] modelPositions = getPositionSet ( model.byteValue() );
         for ( int i = 0; i < modelPositions.length; ++i )
            retValue.add( new Byte ( modelPositions[i] ) );
      } else {
         retValue.add( new Byte ( POS_UNDEFINED ) );
      }
      return retValue;
   }

   /**
    * Determines whether this label has a custom size.
    * <p>
    * This method always returns true if the model type of this label
    * is <code>MODEL_EDGE_OPPOSITE</code>.
    * @return whether this label has a custom size.
    */
   public boolean isCustomSize() {
      // MODEL_EDGE_OPPOSITE always counts as custom size, so intersects and unionBounds recompute
      // the offset for it every time.
      if (modelType == MODEL_EDGE_OPPOSITE) return true;
      return customSize;
   }

   public void updateOffset() {
      if (!isFree()) {
         NodeRealizer nlr = node;
         // The model returns an absolute location; subtracting the node position stores it as a
         // node-relative offset.
         Point loc = getLabelModel().getLabelLocation
               ( new Point2 ( getWidth(), getHeight() ),
                  nlr, getValue() );

         setLocation(loc.getX()-nlr.getX(),loc.getY()-nlr.getY());
      }
   }

    public Node getGraphNode() {
        if ( node != null ) return node.getNode();
        else return null;
    }

    public NodeRealizer getNode() {
        return node;
    }

    public Graph getGraph() {
        Node n = getGraphNode();
        if ( n != null ) return ( Graph ) n.getGraph();
        else return null;
    }
       /**
        * Sets the node realizer that holds this label.
        * This method can also be invoked with <code>null</code>
        * to remove this label from its owning node.
        * @param owner the <code>NodeRealizer</code> that holds this label or <code>null</code>.
        */
       public void setNode( final NodeRealizer owner ) {
           node = owner;
           refresh();
       }

    public NodeBounds getBounds() {
        // Converts node-relative coordinates to absolute ones; requires a non-null node.
        return new NodeBounds( getX() + node.getX(), getY() + node.getY(),
                getWidth(), getHeight() );
    }

    public void updateBounds() {
        if ( node != null && node.getBoundsTracker() != null ) {
            NodeBounds bounds = getBounds();
            node.getBoundsTracker().update( bounds.getX(), bounds.getY(), bounds.getWidth(),
                    bounds.getHeight() );
        }
    }

    public boolean intersects( double x, double y, double width, double height ) {
        // Layout and offset are brought up to date before testing, so stale sizes or positions are
        // not used.
        if ( isDirty() ) updateLayout();
        if ( isCustomSize() ) updateOffset();
        double thisX = this.x + node.getX();
        double thisY = this.y + node.getY();
        return thisX + this.width >= x
                && thisX <= x + width
                && thisY + this.height >= y
                && thisY <= y + height;
    }

    public void unionBounds( Rectangle2D bounds ) {
        if ( isDirty() ) updateLayout();
        if ( isCustomSize() ) updateOffset();
        double thisX = this.x + node.getX();
        double thisY = this.y + node.getY();
        // A negative width marks an empty rectangle, which is replaced by this label's frame
        // rather than merged with it.
        if ( bounds.getWidth() < 0 ) bounds.setFrame( thisX, thisY, width, height );
        else bounds.setFrameFromDiagonal(
                Math.min( thisX, bounds.getX() ),
                Math.min( thisY, bounds.getY() ),
                Math.max( thisX + this.width, bounds.getX() + bounds.getWidth() ),
                Math.max( thisY + this.height, bounds.getY() + bounds.getHeight() ) );
    }

   public void writeState(java.io.ObjectOutputStream out) throws java.io.IOException {
       // Writes format version 2: version byte, superclass state, then the offset; readState must
       // stay in step.
       out.writeByte(2);
       super.writeState(out);
       out.writeDouble( getOffset() );
   }

   public void readState(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
       final byte ver = in.readByte();
       switch ( ver ) {
           case 0:
               super.readState(in);
               break;
           case 1:
               super.readState(in);
               setOffset( in.readDouble() );
               // Version 1 also stored an alignment byte after the offset; version 2 no longer
               // writes it.
               setAlignment(in.readByte());
               break;
           case 2:
               super.readState(in);
               setOffset( in.readDouble() );
               break;
           default:
               // Unknown versions are rejected rather than read as a guess.
               throw new graph.io.FormatException();
       }
   }


    static final class GrowSizer implements Sizer {
        public void resize( Label label, FontRenderContext frc ) {
            if ( label instanceof CroppingLabel ) {
                CroppingLabel target = (CroppingLabel) label;
                // The default sizer runs first to set minWidth and minHeight, which sizeMode 1 to
                // 3 then widen to at least the node's width, height or both.
                Sizers.DEFAULT_SIZER.resize( label, frc );
                // Cleared before setSize so the label is not treated as needing layout again.
                target.dirty = false;
                double height = target.minHeight;
                double width = target.minWidth;
                switch ( target.sizeMode ) {
                    case 1:
                        NodeRealizer node = target.getNode();
                        if ( node != null ) width = Math.max( width, node.getWidth() );
                        break;
                    case 2:
                        NodeRealizer node2 = target.getNode();
                        if ( node2 != null ) height = Math.max( height, node2.getHeight() );
                        break;
                    case 3:
                        NodeRealizer node3 = target.getNode();
                        if ( node3 != null ) {
                            width = Math.max( width, node3.getWidth() );
                            height = Math.max( height, node3.getHeight() );

                        }
                        break;
                };
                target.setSize( width, height );
            }
        }
        public boolean contains( Label label, double x, double y ) {
            NodeBounds bounds = label.getBounds();
            return x >= bounds.getX()
                    && y >= bounds.getY()
                    && x <= bounds.getX() + bounds.getWidth()
                    && y <= bounds.getY() + bounds.getHeight();
        }
    }


    static final class FitSizer implements Sizer {
        public void resize( Label label, FontRenderContext frc ) {
            if ( label instanceof CroppingLabel ) {
                CroppingLabel target = (CroppingLabel) label;
                target.dirty = false;
                // Unlike GrowSizer, sizeMode 1 to 3 take the node's width or height exactly, so
                // the label can shrink below its content.
                PreferredSizer.HELPER.resize( label, frc, target.sizeMode );
                double height = target.minHeight;
                double width = target.minWidth;
                switch ( target.sizeMode ) {
                    case 1:
                        NodeRealizer node = target.getNode();
                        if ( node != null ) {
                            width = node.getWidth();
                        }
                        break;
                    case 2:
                        NodeRealizer node2 = target.getNode();
                        if ( node2 != null ) {
                            height = node2.getHeight();
                        }
                        break;
                    case 3:
                        NodeRealizer node3 = target.getNode();
                        if ( node3 != null ) {
                            width = node3.getWidth();
                            height = node3.getHeight();
                        }
                        break;
                };
                target.setSize( width, height );
            }
        }
        public boolean contains( Label label, double x, double y ) {
            NodeBounds bounds = label.getBounds();
            return x >= bounds.getX()
                    && y >= bounds.getY()
                    && x <= bounds.getX() + bounds.getWidth()
                    && y <= bounds.getY() + bounds.getHeight();
        }
    }

}
