/*
 * Saves a graph as text by wrapping the output stream in a writer and running a graph writer from
 * the writer factory inside one xgml block. Loads a graph by giving a read context from the reader
 * factory to a GmlReader.
 */
package graph.io;

import graph.io.gml.GmlInput.GmlReadContext;
import graphml.writer.GmlReader;
import graphml.writer.GmlWriter;
import graphml.writer.GraphWriter;
import graphml.writer.XmlWriter;
import graph.util.Logger2;
import app.edit.edge.Graph;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;

/**
 * Serializes a graph in the xgml format.
 *
 */
public class XgmlFormat extends TextFormat {

    @Override
    public String getName() {
        return "GML/XML Format";
    }

    @Override
    public String getExtension() {
        return "xgml";
    }


    @Override
    public void save(Graph graph, OutputStream out) throws IOException {
        // serialize graph
        PrintWriter pw = new PrintWriter(out);
        XmlWriter w = new GmlWriter(pw);
        GraphWriter writer = getWriterFactory().create();
        Logger2.info(this, "saving in xgml format....");
        // startBlock and endBlock enclose the whole graph in one xgml block, so the two calls must
        // stay paired around the write.
        w.startBlock("xgml");
        writer.write(graph, w);
        w.endBlock();
        // Flushing sends the buffered text to the stream, which is left open for the caller.
        pw.flush();
    }

    @Override
    protected void load(Graph graph, Reader reader) throws IOException {
        GmlReadContext ctx = getReaderFactory().create(graph);
        new GmlReader(ctx).read(reader);
    }
}
