/*
 * Defines a shared rendering-hint key whose values must be Double. RenderingHints.Key refuses a
 * second DoubleHintKey with the same integer.
 */
package app.edit.edge;

import java.awt.RenderingHints;

public class RenderHints {
    public static RenderingHints.Key DOUBLE_KEY = new DoubleHintKey();
    
    private static class DoubleHintKey extends RenderingHints.Key {
        DoubleHintKey() { super( 6001 ); }

        @Override
        public boolean isCompatibleValue( Object o ) {
            return o instanceof Double;
        }
    }
    
}
