package graphml.writer;

import java.util.HashMap;
import java.util.Map;

/** The values a read uses where a file gives none. */
public final class Defaults {
    /**
     * Filled once in the static block and never changed afterwards.
     */
    private static final Map<String, Integer> INTS = new HashMap<>();

    static {
        // group nodes: room for the title above the children
        INTS.put("topBorderInset", 20);
        INTS.put("bottomBorderInset", 5);
        INTS.put("leftBorderInset", 5);
        INTS.put("rightBorderInset", 5);
    }

    private Defaults() {
    }

    public static int getInt(String key) {
        // A key that is not in the map gives null, and unboxing it throws NullPointerException.
        return INTS.get(key);
    }
}
