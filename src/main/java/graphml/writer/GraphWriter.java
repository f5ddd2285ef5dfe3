/*
 * Turns a graph into nested GML blocks through an XmlWriter, where each startBlock is closed by a
 * matching endBlock. When a header writer is given, the constructor hands it a delegate that calls
 * back into the contents writing, so the header decides where the graph's blocks go; without one,
 * write emits the contents alone. The node blocks come first, then the edge blocks, then the
 * inter-edges collected in the shared key map, which is emptied once they are written.
 */
package graphml.writer;

import app.edit.edge.EdgeLayout;
import app.edit.edge.Graph;
import app.edit.edge.NodeRealizer;
import app.edit.edge.PatternStroke;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Node;
import graph.base.NodeCursor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Writes a view graph as GML: a node block per node (id, label, graphics with fill and outline,
 * then the node writer's data), an edge block per edge (source, target, label, graphics with the
 * arrows, line style, width, smooth bends and path, then the edge writer's data) and an interedge
 * block per inter-edge met. With a header writer the contents go inside its graph block.
 */
public class GraphWriter {
    private final HeaderWriter header;
    private final DataWriter nodeWriter;
    private final DataWriter edgeWriter;
    private final KeyMap keys;

    public GraphWriter(HeaderWriter header, DataWriter nodeWriter, DataWriter edgeWriter, KeyMap keys) {
        this.header = header;
        this.nodeWriter = nodeWriter;
        this.edgeWriter = edgeWriter;
        this.keys = keys;
        if (header != null) {
            // The header calls this delegate with the element it was given, so the graph passed to
            // write comes back here as the contents to write.
            header.setDelegate((element, h) -> writeContents((Graph) element, h));
        }
    }

    public void write(Graph graph, XmlWriter h) throws IOException {
        if (header != null) {
            header.write(graph, h);
        } else {
            writeContents(graph, h);
        }
    }

    private void writeContents(Graph graph, XmlWriter h) throws IOException {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            NodeRealizer r = graph.getRealizer(v);
            h.startBlock("node");
            // The node's index is its id; edge blocks name their ends by the same index, so their
            // source and target match the node ids written here.
            h.writeIntAttribute("id", v.index());
            h.writeStringAttribute("label", graph.getLabel(v));
            h.startBlock("graphics");
            h.writeDoubleAttribute("x", r.getCenterX());
            h.writeDoubleAttribute("y", r.getCenterY());
            h.writeDoubleAttribute("w", r.getWidth());
            h.writeDoubleAttribute("h", r.getHeight());
            h.writeStringAttribute("fill", toText(r.getFillColor()));
            h.writeStringAttribute("outline", toText(r.getStrokeColor()));
            h.endBlock();
            nodeWriter.write(v, h);
            h.endBlock();
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            EdgeLayout el = graph.getLayout(e);
            h.startBlock("edge");
            h.writeIntAttribute("source", e.source().index());
            h.writeIntAttribute("target", e.target().index());
            // An edge without labels gets no label key at all rather than an empty one.
            if (el.getLabelCount() > 0) {
                h.writeStringAttribute("label", el.getLabelText());
            }
            h.startBlock("graphics");
            h.writeStringAttribute("fill", toText(el.getColor()));
            // Locale.ROOT keeps the lowercased arrow names the same under any default locale.
            h.writeStringAttribute("sourceArrow", el.getSourceArrow().name().toLowerCase(Locale.ROOT));
            h.writeStringAttribute("targetArrow", el.r().name().toLowerCase(Locale.ROOT));
            Stroke s = el.getStroke();
            // Only a BasicStroke gives a style and width; a BasicStroke that is not a
            // PatternStroke counts as solid and is written as "line".
            if (s instanceof BasicStroke) {
                byte type = s instanceof PatternStroke ? ((PatternStroke) s).getType() : PatternStroke.TYPE_SOLID;
                h.writeStringAttribute("style", type == PatternStroke.TYPE_DASHED ? "dashed"
                        : type == PatternStroke.TYPE_DOTTED ? "dotted" : "line");
                // The width is rounded to the nearest int, so a line width of 1.5 is written as 2.
                h.writeIntAttribute("width", Math.round(((BasicStroke) s).getLineWidth()));
            }
            h.writeBooleanAttribute("smoothBends", el.isCurved());
            // The path lists the source point, then each bend in order, then the target point, so
            // an edge with two bends gets four point blocks.
            h.startBlock("Line");
            writePoint(h, el.getSourcePoint().getX(), el.getSourcePoint().getY());
            for (int i = 0; i < el.pointCount(); i++) {
                writePoint(h, el.getBend(i).getX(), el.getBend(i).getY());
            }
            Point2D t = el.getTargetPoint();
            writePoint(h, t.getX(), t.getY());
            h.endBlock();
            h.endBlock();
            // The edge writer's data goes inside the edge block, after its graphics block has
            // closed.
            edgeWriter.write(e, h);
            h.endBlock();
        }
        // the inter-edges of this graph (those of inner graphs were written with them)
        List<EdgeEndpoints> ends = keys.getEdgeEndpoints();
        for (EdgeEndpoints ee : ends) {
            h.startBlock("interedge");
            h.writeIntAttribute("representative", ee.getIndex());
            h.writeStringAttribute("source", ee.getSource());
            h.writeStringAttribute("target", ee.getTarget());
            h.endBlock();
        }
        // The key map's list is shared, so emptying it keeps a later call from writing these
        // inter-edges again.
        ends.clear();
    }

    private static void writePoint(XmlWriter h, double x, double y) throws IOException {
        h.startBlock("point");
        h.writeDoubleAttribute("x", x);
        h.writeDoubleAttribute("y", y);
        h.endBlock();
    }

    /** "#rrggbb", or "#rrggbbaa" for a colour that is not opaque. */
    private static String toText(Color c) {
        // Masking with 0xffffff drops the alpha byte of getRGB, and %06x pads with zeros: red 0,
        // green 128, blue 255 gives "#0080ff".
        String rgb = String.format("#%06x", c.getRGB() & 0xffffff);
        // Only a colour that is not opaque gets its alpha as two more hex digits, so the same
        // colour at alpha 128 becomes "#0080ff80".
        return c.getAlpha() == 255 ? rgb : rgb + String.format("%02x", c.getAlpha());
    }
}
