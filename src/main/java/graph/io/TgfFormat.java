package graph.io;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.Logger2;
import app.edit.edge.EdgeLayout;
import app.edit.edge.Graph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Serializes a graph in tgf format.
 *
 */
public class TgfFormat extends GraphFormat {
    private Graph graph;

    /**
     * Specifies whether or not node labels have to be ignored when reading or writing graph.
     * Defaults to false, i.e. node labels are written.
     */
    private boolean noNodeLabels = false;

    /**
     * Specifies whether or not edge labels have to be ignored when reading or writing graph.
     * Defaults to true, i.e. edge labels are not written.
     */
    private boolean edgeLabels = true;


    /**
     * Maps from node id (as parsed in the tgf file) to node.
     */
    private Map nodesByLabel;


    /**
     * Specifies whether or not node labels have to be ignored when reading or writing graph.
     * Defaults to false, i.e. node labels are written.
     */
    public void setNoNodeLabels(boolean b) {
        noNodeLabels = b;
    }

    /**
     * Specifies whether or not edge labels have to be ignored when reading or writing graph.
     * Defaults to true, i.e. edge labels are not written.
     */
    public void setEdgeLabels(boolean b) {
        edgeLabels = b;
    }

    /**
     * @see #setNoNodeLabels
     */
    public boolean isNoNodeLabels() {
        return noNodeLabels;
    }

    /**
     * @see #setEdgeLabels
     */
    public boolean isEdgeLabels() {
        return edgeLabels;
    }


    @Override
    public String getName() {
        return "TGF Format";
    }

    @Override
    public String getExtension() {
        return "tgf";
    }


    @Override
    public void load(Graph graph, InputStream in) throws IOException {
        // initialize ivars
        nodesByLabel = new HashMap();
        this.graph = graph;

        // read file
        StringBuffer sb = new StringBuffer();
        // Bytes are decoded with the platform default charset, so a file written on a machine with
        // a different default may read back with altered labels.
        BufferedReader input = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = input.readLine()) != null) {
            sb.append(line).append("\n");
        }
        input.close();
        // An empty stream leaves the graph unchanged; the node map stays allocated until the next
        // load or save.
        if (sb.length() == 0) {
            return;
        }

        // parse contents
        String contents = sb.toString();
        parse(contents);

        // clean ivars
        nodesByLabel = null;
    }

    /**
     * Parses the specified input and generates corresponding graph.
     */
    private void parse(String input) {
        // clear the node map
        nodesByLabel.clear();

        // parse input
        String nodes;
        String edges;
        // The text is split on every '#', so only the first two pieces count: before the first '#'
        // are nodes, after it edges. A label containing '#' cuts the edge part short.
        StringTokenizer tok = new StringTokenizer(input, "#");
        // With a single piece the whole input is read as edges, and their nodes are created on
        // demand below.
        if (tok.countTokens() == 1) { // no nodes.
            edges = tok.nextToken().trim();
        } else { // nodes
            nodes = tok.nextToken().trim();
            // Input holding text before a '#' but nothing after it yields only one token, so a
            // node list with no trailing separator is parsed as edges.
            edges = tok.nextToken().trim();


            // build nodes
            tok = new StringTokenizer(nodes, "\n\r");
            while (tok.hasMoreTokens()) {
                String id = null;
                String line = tok.nextToken();
                StringTokenizer tok2 = new StringTokenizer(line);

                String label = null;
                if (tok2.hasMoreTokens()) {
                    id = tok2.nextToken();
                }
                if (tok2.hasMoreTokens()) {
                    // The label is everything after the id on the line, inner spaces kept; for "3
                    // a b" the id is "3" and the label "a b".
                    label = line.substring(id.length()).trim();
                }

                // create node
                Node n = graph.createNode();
                // A duplicate id replaces the earlier map entry, so later edges attach to the last
                // node read with that id.
                nodesByLabel.put(id, n);
                if (!noNodeLabels && label != null) {
                    graph.setLabel(n, label);
                }
            }
        }

        // build edges
        tok = new StringTokenizer(edges, "\n\r");
        try {
            while (tok.hasMoreTokens()) {
                String line = tok.nextToken();
                StringTokenizer tok2 = new StringTokenizer(line);

                String n1 = null;
                String n2 = null;
                String label = null;
                if (tok2.hasMoreTokens()) { // should always be true
                    n1 = tok2.nextToken();
                    line = line.substring(n1.length()).trim();
                    // A line with a single id becomes a self loop on that node.
                    if (!tok2.hasMoreTokens()) { // corrupted file
                        n2 = n1;
                    } else {// ok
                        n2 = tok2.nextToken();
                        line = line.substring(n2.length()).trim();
                        if (tok2.hasMoreTokens()) { // has a label
                            // The label is the rest of the line after both ids, trimmed.
                            label = line;
                        }
                    }

                    // get or create corresponding nodes
                    Node s = (Node) nodesByLabel.get(n1);
                    // Ids that never appeared in the node section get a fresh node whose label is
                    // the id itself.
                    if (s == null) { // create missing node
                        s = graph.createNode();
                        nodesByLabel.put(n1, s);
                        if (!noNodeLabels) {
                            graph.setLabel(s, n1);
                        }
                    }
                    Node t = (Node) nodesByLabel.get(n2);
                    if (t == null) { // create missing node
                        t = graph.createNode();
                        nodesByLabel.put(n2, t);
                        if (!noNodeLabels) {
                            graph.setLabel(t, n2);
                        }
                    }
                    // create edge.
                    Edge e = graph.createEdge(s, t);
                    // Edge labels are applied only when the flag is false, so the flag acts as
                    // "ignore edge labels".
                    if (!edgeLabels && label != null) {
                        graph.setLabel(e, label);
                    }
                }
            }
        } catch (Exception direx) {
            // Any failure stops edge parsing; edges created up to that point remain in the graph.
            Logger2.error(direx);
        }
    }

    @Override
    public void save(Graph graph, OutputStream out) throws IOException {
        // initialize ivars
        this.graph = graph;
        nodesByLabel = new HashMap();

        // serialize graph
        Logger2.info(this, "saving in tgf format....");
        String contents = serialize();
        // Encoded with the platform default charset, matching how load decodes.
        byte[] bytes = contents.getBytes();
        out.write(bytes, 0, bytes.length);
        Logger2.info(this, "done.");

        // clean ivars
        nodesByLabel = null;
    }

    /**
     * Serializes graph in a tgf format string.
     */
    private String serialize() {
        StringBuffer resBuf = new StringBuffer();
        String CR = System.getProperty("line.separator");
        // Node lines are always written so that nodes without edges survive a reload; with node
        // labels ignored each line holds only the node id.
        // write each node
        NodeCursor ncIt = graph.nodes();
        while (ncIt.ok()) {
            // get node
            Node n = ncIt.node();
            // Line breaks in labels become spaces, since each node must fit on one line.
            String label = graph.getLabel(n).replace('\n', ' ').replace('\r', ' ');

            // write node index and label
            resBuf.append(n.index() + 1);
            if (!noNodeLabels) {
                resBuf.append(' ');
                resBuf.append(label);
            }
            resBuf.append(CR);

            ncIt.next();
        }
        // write separator
        resBuf.append("#" + CR);


        // write each edge
        EdgeCursor ecIt = graph.edges();
        while (ecIt.ok()) {
            // get edge
            Edge e = ecIt.edge();

            // write indices of start and end nodes of edge
            resBuf.append(e.source().index() + 1);
            resBuf.append(' ');
            resBuf.append(e.target().index() + 1);
            // write edge label if present and not ignored
            if (!edgeLabels) {
                EdgeLayout el = graph.getLayout(e);
                int nr = el.getLabelCount();
                if (nr > 0) {// has a label.
                    resBuf.append(' ' + el.getLabelText().replace('\n', ' ').replace('\r', ' '));
                }
            }

            resBuf.append(CR);//nl

            ecIt.next();
        }
        return resBuf.toString();
    }
}
