package graphml.writer;

import graph.io.FormatException;
import graph.io.gml.GmlInput;

import java.io.IOException;

/**
 * Reads GML tokens and hands the elements to a tree of handlers: each top-level block is the
 * element of the root handler; what lies inside goes to the handler of the innermost open element
 * that has one.
 */
public final class GraphParser {

    /** Builds something from the elements of one kind. */
    public interface ElementHandler {
        /** A new element of this handler begins. */
        void reset();

        /** An element called name begins directly inside the current one. */
        void startElement(String name);

        /** A value of the current element. */
        void setAttribute(String name, Object value);

        /** The element of this handler ends. */
        void endElement();

        /** What the handler built from its last element. */
        Object getResult();
    }

    private GraphParser() {
    }

    /** Reads in to its end, handing each top-level block to root. */
    public static void parse(GmlInput in, RootHandler root) throws IOException {
        // Depth of open blocks. At 0 the parser is between top-level blocks.
        int level = 0;
        for (int t = in.next(); t != GmlInput.END; t = in.next()) {
            if (t == GmlInput.CLOSE) {
                // Closing a top-level block ends the root element. Deeper closes are passed down
                // the chain of open handlers.
                if (--level == 0) {
                    root.endElement();
                } else {
                    root.close();
                }
                continue;
            }
            // Every entry must start with a key word.
            if (t != GmlInput.WORD) {
                throw new FormatException("key expected");
            }
            String key = in.getText();
            int v = in.next();
            if (v == GmlInput.OPEN) {
                // A top-level block starts a new root element, whatever its key. Inner blocks open
                // child elements under their key.
                if (level++ == 0) {
                    root.reset();
                } else {
                    root.open(key);
                }
            } else if (v == GmlInput.WORD || v == GmlInput.STRING) {
                // Values outside any block are read and dropped.
                if (level > 0) {
                    // WORD values are handed on as parsed values, STRING values as their text.
                    root.value(key, v == GmlInput.WORD ? in.getValue() : in.getText());
                }
            } else {
                throw new FormatException("no value for " + key);
            }
        }
    }
}
