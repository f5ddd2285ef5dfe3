package graph.io;

import app.edit.edge.Diagram;
import app.edit.edge.Graph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A format that writes the picture of a graph: what the graph's view shows, at the view's size,
 * zoom and view point (a graph without a view is drawn whole at zoom 1). Images are not read back.
 */
public abstract class ImageFormat extends GraphFormat {
    /** Whether the image gets a white background before the graph is painted. */
    private final boolean opaque;

    protected ImageFormat(boolean opaque) {
        this.opaque = opaque;
    }

    /** An empty image of the given size. */
    protected abstract BufferedImage createImage(int w, int h);

    /** Encodes the image to out. */
    protected abstract void writeImage(BufferedImage image, OutputStream out) throws IOException;

    @Override
    public void load(Graph graph, InputStream in) throws IOException {
        throw new FormatException(getName() + " files hold pictures, not graphs");
    }

    @Override
    public void save(Graph graph, OutputStream out) throws IOException {
        Diagram view = graph.getDiagram();
        // Without a view, a temporary one is made, sized to the graph bounds (at least 1) and
        // scrolled to their corner.
        boolean ownView = view == null;
        if (ownView) {
            Rectangle b = graph.getBounds();
            view = new Diagram(graph);
            view.setSize(Math.max(1, b.width), Math.max(1, b.height));
            view.setViewPoint(b.x, b.y);
        }
        // Width and height stay at least 1, since an image of size 0 cannot be created.
        int w = Math.max(1, view.getWidth());
        int h = Math.max(1, view.getHeight());
        BufferedImage image = createImage(w, h);
        Graphics2D g = image.createGraphics();
        try {
            // The background goes down before painting so the graph is drawn over it.
            if (opaque) {
                g.setColor(Color.white);
                g.fillRect(0, 0, w, h);
            }
            // The clip limits painting to the image area.
            g.setClip(0, 0, w, h);
            view.paint(g);
        } finally {
            // Released in finally, so the graphics and the temporary view are let go even when
            // paint throws.
            g.dispose();
            if (ownView) {
                graph.setEditorView(null);
            }
        }
        // Encoding happens only after painting succeeded. A failed paint writes nothing to out.
        writeImage(image, out);
    }
}
