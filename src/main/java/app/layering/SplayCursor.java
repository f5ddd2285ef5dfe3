package app.layering;

/**
 * Cursor element that keeps a link into an element linked list.
 */
public class SplayCursor extends Element
{
    private ElementLinkedList.Link node2;

    public ElementLinkedList.Link getNode2() {return node2;}
    
    public void setNode(ElementLinkedList.Link j) {node2 = j;}

    /**
     * Returns the Element list that owns the given element
     */
    @Override
    public ElementList getChildList()
    {
        // Follows next links to the end of the chain and returns that link's owner; setNode must
        // have been called first.
        ElementLinkedList.Link parent = node2;
        while (parent.next != null) {parent = parent.next;}
        return parent.getOwner();
    }

}
