package graph.io;

import app.edit.edge.Graph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file format of view graphs: reads a graph from a stream and writes one to a stream or to a
 * file.
 */
public abstract class GraphFormat {

    /** The name shown to users. */
    public abstract String getName();

    /** The file extension, without the dot. */
    public abstract String getExtension();

    /** Adds the graph read from in to graph. */
    public abstract void load(Graph graph, InputStream in) throws IOException;

    /** Writes graph to out. */
    public abstract void save(Graph graph, OutputStream out) throws IOException;

    /** Whether a graph is written to one file. */
    public boolean isSingleFile() {
        // Formats that write several files return false.
        return true;
    }

    /** Whether the format keeps edge labels. */
    public boolean supportsEdgeLabels() {
        return true;
    }

    /**
     * Writes graph to the file called filename; the graph's URL becomes that file's.
     */
    public void exportTiles(Graph graph, String filename) throws IOException {
        File file = new File(filename);
        // try-with-resources closes the file even when save throws.
        try (OutputStream out = new FileOutputStream(file)) {
            save(graph, out);
        }
        // The URL is set only after save returned without an exception.
        graph.setUrl(file.toURI().toURL());
    }
}
