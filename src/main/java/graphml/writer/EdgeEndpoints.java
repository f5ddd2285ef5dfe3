/*
 * Holds an edge's resolved source id, target id and an index; the values are set only by the
 * constructors and have no setters.
 */
package graphml.writer;

public final class EdgeEndpoints
{
    private String source;
    private String target;
    private int index;

    public EdgeEndpoints( String sourceId, String targetId )
    {
        // The two-argument form stores -1 as the index.
        this( sourceId, targetId, -1 );
    }

    public EdgeEndpoints( String sourceId, String targetId, int index )
    {
        source = sourceId;
        target = targetId;

        this.index = index;
    }

    public String getSource()
    {
        return source;
    }

    public String getTarget()
    {
        return target;
    }

    public int getIndex()
    {
        return index;
    }

}

// end of class EdgeEndpoints
