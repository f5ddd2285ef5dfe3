package app.layering;

/**
 * Constructs element lists and cursors on demand.
 */
public class SplayListFactory implements ElementFactory
{
    /**
     * Returns a new element list
     */
    @Override
    public ElementList createList()
    {
        // Lists come from ElementLinkedList, not SplayList.
        return new ElementLinkedList();
    }

    @Override
    public Element createElement() {
        return new SplayCursor();
    }
    
}
