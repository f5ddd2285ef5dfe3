/*
 * Element whose child list is found by climbing parent links from its SplayList node to the root
 * and returning that root's owner.
 */
package app.layering;

public class LinkedElement extends Element {
	private SplayList.SplayNode head;

	public SplayList.SplayNode getHead() {
		return head;
	}
	
	public void setHead(SplayList.SplayNode head) {
		this.head = head;
	}
	
	public ElementList getChildList() {
		SplayList.SplayNode currLink = this.head;
		while (currLink.parent != null) {
			currLink = currLink.parent;
		}
		
		return currLink.getOwner();
	}
}
