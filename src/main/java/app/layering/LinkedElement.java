package app.layering;

public class LinkedElement extends Element {
	private SwatchList.Link head;

	public SwatchList.Link getHead() {
		return head;
	}
	
	public void setHead(SwatchList.Link head) {
		this.head = head;
	}
	
	public ElementList getChildList() {
		// Climbs parent links to the root, whose list is the child list; head must not be null.
		SwatchList.Link currLink = this.head;
		while (currLink.parent != null) {
			currLink = currLink.parent;
		}
		
		return currLink.getList();
	}
}
