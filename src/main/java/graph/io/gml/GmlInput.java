package graph.io.gml;

import app.edit.edge.Graph;
import graphml.writer.GraphParser.ElementHandler;
import graphml.writer.HandlerFactory;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits GML text into tokens: keys, values (quoted strings, integers, reals, other words) and
 * the brackets that open and close a block ("key [ ... ]").
 */
public class GmlInput {
    public static final int END = 0;
    public static final int OPEN = 1;
    public static final int CLOSE = 2;
    public static final int WORD = 3;
    public static final int STRING = 4;

    private final Reader in;
    /**
     * -2 marks an empty look-ahead slot. -1 cannot serve, since Reader.read() returns it at end of
     * input.
     */
    private int ahead = -2;
    private String text;

    public GmlInput(Reader in) {
        this.in = in;
    }

    /** Reads the next token and returns its kind; {@link #getText()} holds words and strings. */
    public int next() throws IOException {
        int c = read();
        while (c >= 0 && Character.isWhitespace(c)) {
            c = read();
        }
        if (c < 0) {
            return END;
        }
        // Brackets are tokens of their own even when glued to a word, as in "graph[".
        if (c == '[') {
            return OPEN;
        }
        if (c == ']') {
            return CLOSE;
        }
        StringBuilder b = new StringBuilder();
        if (c == '"') {
            // The opening quote is dropped and the closing one consumed. There is no backslash
            // escape, so a string ends at the next quote, or at end of input if it is never
            // closed.
            for (c = read(); c >= 0 && c != '"'; c = read()) {
                b.append((char) c);
            }
            text = unescape(b.toString());
            return STRING;
        }
        while (c >= 0 && !Character.isWhitespace(c) && c != '[' && c != ']') {
            b.append((char) c);
            c = read();
        }
        // The character that ended the word (whitespace, a bracket or -1) is kept for the next
        // call, so "key[" yields WORD, then OPEN.
        ahead = c;
        text = b.toString();
        return WORD;
    }

    public String getText() {
        return text;
    }

    /** The value of a word: an Integer, a Double, or the word itself. */
    public Object getValue() {
        // Integer is tried first, so "3" becomes an Integer and "3.0" a Double. A number beyond
        // int range, such as "3000000000", becomes a Double.
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException notInt) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException notReal) {
                return text;
            }
        }
    }

    private int read() throws IOException {
        if (ahead != -2) {
            int c = ahead;
            ahead = -2;
            return c;
        }
        return in.read();
    }

    /** Undoes the entities that the writer puts for '&amp;', '"' and characters above 127. */
    static String unescape(String s) {
        // Without an ampersand the input is returned as it is.
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            int semi = s.indexOf(';', i);
            // An ampersand with no later semicolon is copied as a plain character.
            if (s.charAt(i) == '&' && semi > i) {
                String entity = s.substring(i + 1, semi);
                if (entity.equals("amp")) {
                    b.append('&');
                } else if (entity.equals("quot")) {
                    b.append('"');
                } else if (entity.startsWith("#x")) {
                    // Example: "&#xe9;" becomes 'é'. A hex part that does not parse throws
                    // NumberFormatException.
                    b.append((char) Integer.parseInt(entity.substring(2), 16));
                } else {
                    // Unknown entities are kept verbatim, ampersand and semicolon included.
                    b.append(s, i, semi + 1);
                }
                i = semi;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    /** What a read fills: the graph and the handler tree that builds it. */
    public static class GmlReadContext {
        private final Graph graph;
        private final HandlerFactory factory;

        public GmlReadContext(Graph graph, HandlerFactory factory) {
            this.graph = graph;
            this.factory = factory;
        }

        /** A new handler tree for the graph. */
        public ElementHandler createRootHandler() {
            return factory.createRootHandler(graph);
        }
    }
}
