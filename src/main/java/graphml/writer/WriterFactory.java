package graphml.writer;

/**
 * Makes the graph writers of a format: nodes get their group data ({@link GraphDataWriter}),
 * edges their inter-edge ids ({@link EdgeIdWriter}); all writers of a factory share one
 * {@link KeyMap}.
 */
public class WriterFactory {
    private final KeyMap keys = new KeyMap();

    /** A writer of whole files: creator and version, then the graph block. */
    public GraphWriter create() {
        return createWriter(new HeaderWriter());
    }

    /** A writer that puts header before the graph; null writes only the graph's contents (an inner graph). */
    public GraphWriter createWriter(HeaderWriter header) {
        // Each writer gets new data writers but the factory's one key map, so all of them read and
        // empty the same inter-edge list.
        return new GraphWriter(header, new GraphDataWriter(keys, this), new EdgeIdWriter(null, keys), keys);
    }
}
