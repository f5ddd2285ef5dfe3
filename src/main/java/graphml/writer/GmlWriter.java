package graphml.writer;

import java.io.PrintWriter;

/** Writes GML blocks to a print writer. */
public class GmlWriter extends XmlWriter {
    /**
     * Blocks go to out. This class adds nothing to XmlWriter.
     */
    public GmlWriter(PrintWriter out) {
        super(out);
    }
}
