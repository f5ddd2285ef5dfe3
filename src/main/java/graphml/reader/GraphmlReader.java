package graphml.reader;

import app.edit.edge.Graph;
import graph.io.gml.GmlInput.GmlReadContext;
import graphml.writer.GmlReader;
import graphml.writer.GraphElementFactory;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads graph files given by URL, through the handlers of {@link GraphElementFactory}. */
public class GraphmlReader {

    /** Adds the graph of the file at url to graph. */
    public void read(Graph graph, String url) throws IOException {
        // The file is always read as UTF-8. The stream closes even when reading throws.
        try (Reader in = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
            new GmlReader(new GmlReadContext(graph, new GraphElementFactory())).read(in);
        }
    }

    /** The colour of "#rrggbb" or "#rrggbbaa". */
    public static Color parseColor(String text) {
        String s = text.trim();
        // The first character is skipped unchecked. Text shorter than 7 characters throws
        // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
        int rgb = Integer.parseInt(s.substring(1, 7), 16);
        if (s.length() == 9) {
            // The last two hex digits are alpha: "#ff000080" gives red with alpha 128.
            return new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, Integer.parseInt(s.substring(7, 9), 16));
        }
        // Other lengths ignore any characters after the seventh. The colour is opaque.
        return new Color(rgb);
    }
}
