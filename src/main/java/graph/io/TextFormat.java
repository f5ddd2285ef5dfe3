package graph.io;

import app.edit.edge.Graph;
import graph.io.gml.GmlInput.GmlReadContext;
import graphml.writer.GraphElementFactory;
import graphml.writer.WriterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * A format whose files are text (UTF-8): writes through the graph writers of a
 * {@link WriterFactory} and reads through the read contexts of a {@link ReaderFactory}.
 */
public abstract class TextFormat extends GraphFormat {
    private final WriterFactory writerFactory = new WriterFactory();
    /**
     * Each call builds a new read context with its own GraphElementFactory, so the contexts of
     * different graphs share no factory.
     */
    private final ReaderFactory readerFactory = graph -> new GmlReadContext(graph, new GraphElementFactory());

    /** Makes the read context of a graph. */
    public interface ReaderFactory {
        GmlReadContext create(Graph graph);
    }

    public WriterFactory getWriterFactory() {
        return writerFactory;
    }

    public ReaderFactory getReaderFactory() {
        return readerFactory;
    }

    @Override
    public void load(Graph graph, InputStream in) throws IOException {
        // Bytes are always decoded as UTF-8, and malformed input becomes replacement characters
        // rather than an error. The stream is not closed here.
        load(graph, new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Adds the graph read from reader to graph. */
    protected abstract void load(Graph graph, Reader reader) throws IOException;
}
