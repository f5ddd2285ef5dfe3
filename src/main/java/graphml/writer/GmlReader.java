package graphml.writer;

import graph.io.gml.GmlInput;
import graph.io.gml.GmlInput.GmlReadContext;

import java.io.IOException;
import java.io.Reader;

/** Reads GML text into the graph of a read context. */
public class GmlReader {
    private final GmlReadContext context;

    public GmlReader(GmlReadContext context) {
        this.context = context;
    }

    /**
     * Parses the whole of reader into the context's graph. Each top-level block becomes one
     * element of the context's root handler.
     */
    public void read(Reader reader) throws IOException {
        GraphParser.parse(new GmlInput(reader), (RootHandler) context.createRootHandler());
    }
}
