package app.edit.edge;

import java.util.HashMap;
import java.util.Map;

/** The named arrow heads of edge files, each drawn as one of the edge's arrow shapes. */
public final class ArrowType {
    /**
     * BY_NAME must stay above the constants. Static fields initialise in textual order, and each
     * constructor below puts itself into this map, so a map declared later would still be null
     * when the constructors run.
     */
    private static final Map<String, ArrowType> BY_NAME = new HashMap<>();

    public static final ArrowType NONE = new ArrowType("none", EdgeLayout.Arrow.NONE);
    public static final ArrowType STANDARD = new ArrowType("standard", EdgeLayout.Arrow.STANDARD);
    /**
     * Several names share one shape: delta, short and white_delta all draw as STANDARD. The shape
     * alone therefore does not give back the name.
     */
    public static final ArrowType DELTA = new ArrowType("delta", EdgeLayout.Arrow.STANDARD);
    public static final ArrowType SHORT = new ArrowType("short", EdgeLayout.Arrow.STANDARD);
    public static final ArrowType WHITE_DELTA = new ArrowType("white_delta", EdgeLayout.Arrow.STANDARD);
    public static final ArrowType DIAMOND = new ArrowType("diamond", EdgeLayout.Arrow.DIAMOND);
    public static final ArrowType WHITE_DIAMOND = new ArrowType("white_diamond", EdgeLayout.Arrow.DIAMOND);

    private final String name;
    private final EdgeLayout.Arrow shape;

    private ArrowType(String name, EdgeLayout.Arrow shape) {
        this.name = name;
        this.shape = shape;
        BY_NAME.put(name, this);
    }

    /** The arrow called name, or null. */
    public static ArrowType forName(String name) {
        // Gives null for an unknown name and for null.
        return BY_NAME.get(name);
    }

    /** The shape the edge draws. */
    public EdgeLayout.Arrow getShape() {
        return shape;
    }

    public String toString() {
        return name;
    }
}
