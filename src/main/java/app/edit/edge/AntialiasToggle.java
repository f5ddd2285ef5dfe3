/*
 * Keeps a quality counter for each Graphics2D in a private rendering hint and uses it to switch
 * antialiasing. raiseQuality adds one to the counter and turns shape and text antialiasing on once
 * the counter is positive. lowerQuality takes one away and turns both off once the counter is zero
 * or below. Paired calls therefore nest: raise, raise, lower leaves the counter at 1, so
 * antialiasing stays on. The class also exposes shared scratch geometry objects and a tolerance
 * constant.
 */
package app.edit.edge;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public final class AntialiasToggle {
    public static float[] scratchFloat2 = new float[ 2 ];
    public static float[] scratchFloat6 = new float[ 6 ];
    public static double[] scratchDouble2 = new double[ 2 ];
    public static Point2D scratchPoint = new Point2D.Double();
    public static AffineTransform scratchTransform = new AffineTransform();
    
    public final static double EPSILON = 0.000001d;
    
    private AntialiasToggle() { }

    /**
     * This is the only key instance. RenderingHints.Key refuses a second key of the same class
     * with the same integer, so building another QualityKey would throw.
     */
    private static final RenderingHints.Key QUALITY_HINT = new QualityKey();

    /**
     * Caches the levels -8 to 7, where index i holds the value i - 8. Counter values in that range
     * reuse one object instead of allocating a new one.
     */
    private static final QualityKey.QualityLevel[] QUALITY_LEVELS = new QualityKey.QualityLevel[ 16 ];
    static {
        for( int i = 0; i < QUALITY_LEVELS.length; i++ ) QUALITY_LEVELS[ i ] = new QualityKey.QualityLevel( i - 8 );
    }

    public static void raiseQuality( Graphics2D destination ) {

        // The cast holds because QualityKey.isCompatibleValue admits only QualityLevel values.
        QualityKey.QualityLevel level = (QualityKey.QualityLevel) destination.getRenderingHint( QUALITY_HINT );
        if( level == null ) {
            // With no hint set, the counter starts from an implied 0, so index 9 gives the value
            // 1.
            level = QUALITY_LEVELS[ 9 ];
            destination.setRenderingHint( QUALITY_HINT, level );
        } else {
            // A value v from -9 to 6 maps to the cached entry v + 9, which holds v + 1. For
            // example, 6 maps to index 15, value 7. Values outside that range get a new level.
            if( level.value >= -9 && level.value < 7 ) level = QUALITY_LEVELS[ level.value + 9 ];
            else level = new QualityKey.QualityLevel( level.value + 1 );
            destination.setRenderingHint( QUALITY_HINT, level );
        }
        // Only a positive counter turns antialiasing on. A counter at or below zero leaves the
        // current hints as they are.
        if( level.value > 0 ) {
            destination.  setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            destination.  setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        } 

    }

    public static void lowerQuality( Graphics2D destination ) {
        QualityKey.QualityLevel level = (QualityKey.QualityLevel) destination.getRenderingHint( QUALITY_HINT );
        if( level == null ) {
            // With no hint set, the implied 0 drops to index 7, which holds the value -1.
            level = QUALITY_LEVELS[ 7 ];
            destination.setRenderingHint( QUALITY_HINT, level );
        } else {
            // A value v from -6 to 8 maps to the entry v + 7, which holds v - 1. For example, 8
            // maps to index 15, value 7.
            if( level.value > -7 && level.value <= 8 ) level = QUALITY_LEVELS[ level.value + 7 ];
            else level = new QualityKey.QualityLevel( level.value - 1 );
            destination.setRenderingHint( QUALITY_HINT, level );
        }
        // This mirrors raiseQuality: both antialiasing hints are switched off only once the
        // counter is no longer positive.
        if( level.value <= 0 ) {
            destination.  setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
            destination.  setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
        }

    }

    /**
     * Its values must be QualityLevel objects, so the casts in raiseQuality and lowerQuality hold.
     */
    static final class QualityKey extends RenderingHints.Key {

        QualityKey() {
            super( 0x6C4A4 );
        }

        @Override
        public final boolean isCompatibleValue( Object obj ) {
            return ( obj instanceof QualityLevel );
        }

        static final class QualityLevel {
            final int value;

            QualityLevel( int i ) {
                value = i;
            }

        }

    }
    
}
