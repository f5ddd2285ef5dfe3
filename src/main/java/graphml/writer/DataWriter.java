package graphml.writer;

import java.io.IOException;

/** Writes the data of one element (a graph, node or edge); writers chain through delegates. */
public interface DataWriter {
    /**
     * Output failures surface as IOException from the writer h.
     */
    void write(Object element, XmlWriter h) throws IOException;
}
