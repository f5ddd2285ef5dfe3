package graphml.writer;

import app.edit.edge.NodeRealizer;
import graphml.reader.GraphmlReader;

/**
 * Reads the graphics block of a node into a realizer: centre (x, y), size (w, h), fill and
 * outline colours.
 */
public class GraphicsData extends RootHandler {
    /** The width and height of nodes whose graphics give none; null keeps the realizer's. */
    public Double size;

    private NodeRealizer realizer;

    @Override
    public void endElement() {
        super.endElement();
        realizer = new NodeRealizer();
        // A missing w or h falls back to size when it is set, else to the new realizer's own size.
        double w = size != null ? size : realizer.getWidth();
        double h = size != null ? size : realizer.getHeight();
        w = getDouble("w", w);
        h = getDouble("h", h);
        realizer.setSize(w, h);
        // Without x and y the centre is half the size, which puts the top-left corner at the
        // origin. For example, w 30 and h 20 give a centre of (15, 10).
        realizer.setCenter(getDouble("x", w / 2), getDouble("y", h / 2));
        // Colours change only when given, so the realizer keeps its defaults otherwise.
        if (attributes.containsKey("fill")) {
            realizer.setFillColor(GraphmlReader.parseColor(getAttributeString("fill")));
        }
        if (attributes.containsKey("outline")) {
            realizer.setStrokeColor(GraphmlReader.parseColor(getAttributeString("outline")));
        }
    }

    @Override
    public Object getResult() {
        return realizer;
    }
}
