/*
 * Doubly linked list of elements in which next points toward head and prev toward tail. addLast
 * grows the head end and addFirst the tail end, so getLast returns the head element and getFirst
 * the tail element. Only the head link records the list as its owner, and that record moves
 * whenever the head changes. Each added element is cast to SplayCursor and given its link, which
 * is how removeElement and splitAt find it, so every element must be a SplayCursor.
 */
package app.layering;

public class ElementLinkedList implements ElementList {
	private int size = 0;
	private Link head;
	private Link tail;
	private LayerEntry info;
	
	public ElementLinkedList() {
		super();
	}
	
	public int size() {
		return size;
	}
	
	public boolean isEmpty() {
		return (this.size == 0);
	}
	
	public void clear() {
		this.tail = null;
		this.head = null;
		this.size = 0;
	}
	
	public Element getLast() {
		return (this.head != null ? this.head.element : (Element) null);
	}
	
	public Element getFirst() {
		return (this.tail != null ? this.tail.element : (Element) null);
	}
	
	public Link getHead() {
		return this.head;
	}
	
	public Link getTail() {
		return this.tail;
	}
	
	public Link prevLink(Link in) {
		return in.prev;
	}
	
	public Link nextLink(Link in) {
		return in.next;
	}
	
	// use to "jump" from tail to head of list
	public Link prevOrHead(Link in) {
		return (in.prev == null)? this.head : in.prev;
	}
	
	// use to "jump" from head to tail of list
	public Link nextOrTail(Link in) {
		return (in.next == null)? this.tail : in.next;
	}
	
	public Element elementOf(Link in) {
		return in.element;
	}
	
	// remove given element from list
	public boolean removeElement(Element element) {
		Link link = ((SplayCursor) element).getNode2();
		if (link != null) {
			unlink(link);
			return true;
		}
		return false;
	}
	
	// unlink given element
	public Element unlink(Link link) {
		// unlink below
		if (link != this.head) {
			// Both neighbours are re-pointed past the link. When the link is the head, the owner
			// moves to the new head; when it is the tail, the tail moves up. The removed link
			// keeps its own old pointers.
			link.next.prev = link.prev;
		}
		else {
			// set new head
			link.setOwner(null);
			this.head = link.prev;
			if (this.head != null) {
				this.head.setOwner(this);
			}
		}
		
		// unlink above
		if (link != this.tail) {
			link.prev.next = link.next;
		}
		else {
			this.tail = link.next;
		}
		
		--this.size;
		return link.element;
	}
	
	public void addLast(Element element) {
		Link link = new Link(element);
		((SplayCursor) element).setNode(link);
		
		if (this.head == null) {
			this.tail = link;
			this.head = link;
			link.setOwner(this);
		}
		else {
			link.setOwner(this);
			this.head.setOwner(null);

			this.head.next = link;
			link.prev = this.head;
			this.head = link;
		}
		++this.size;
	}
	
	public void addFirst(Element element) {
		Link link = new Link(element);
		((SplayCursor) element).setNode(link);
		
		if (this.tail == null) {
			this.tail = link;
			this.head = link;
			link.setOwner(this);
		}
		else {
			this.tail.prev = link;

			link.next = this.tail;
			this.tail = link;
		}
		++this.size;
	}
	
	/**
	 * Moves every link of list beyond the current tail of this list and empties list; if this list
	 * is empty, it takes over list's head and tail instead. For example, A,B from tail to head
	 * with C,D appended gives C,D,A,B from tail to head.
	 */
	public void append(ElementList list) {
		ElementLinkedList linkedList = (ElementLinkedList) list;
		
		if (this.head == null) {
			if (linkedList.head != null) {
				this.head = linkedList.head;
				this.head.setOwner(this);
				
				this.tail = linkedList.tail;
			}
		}
		else if (linkedList.head != null) {
			linkedList.head.setOwner(null);
			
			this.tail.prev = linkedList.head;
			linkedList.head.next = this.tail;
			this.tail = linkedList.tail;
		}
		
		this.size += linkedList.size;
		
		// remove all data from linked list
		linkedList.tail = null;
		linkedList.head = null;
		linkedList.size = 0;
	}
	
	/**
	 * Counts from the head: 1 is the head element and 2 the one before it. Locations 0 and 1 both
	 * return the head, and any location above size returns null.
	 */
	public Element getAt(int location) {
		if (location <= this.size) {
			Link link = this.head;
			
			for (int i = 1; i < location; ++i) {
				link = link.prev;
			}
			
			return link.element;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Cuts the list at the given element. This list keeps the links on the head side of it, and
	 * the returned list holds those on the tail side. For example, with A..E from tail to head,
	 * splitting at C counts D and E, so this list keeps D,E with size 2 and the result holds A,B
	 * with size 5-2-1=2; C ends up in neither list.
	 */
	public ElementList splitAt(Element element) {
		Link link = ((SplayCursor) element).getNode2();
		ElementLinkedList newList = new ElementLinkedList();
		int newCount = 0;
		
		// update list heads
		Link curr = link;
		while (curr.next != null) {
			curr = curr.next;
			newCount += 1;
		}
		
		if (this.tail == link) {
			newList.tail = null;
			newList.head = null;
		}
		else {
			// set new head
			newList.head = link.prev;
			newList.head.setOwner(newList);
			newList.head.next = null;
			
			// set new tail
			newList.tail = this.tail;
		}
		
		if (this.head == link) {
			this.tail = null;
			this.head = null;
		}
		else {
			// set new tail
			this.tail = link.next;
			this.tail.prev = null;
		}
		
		Object o = null;
		newList.size = size - newCount - 1;
		
		this.size = newCount;
		return newList;
	}
	
	public LayerEntry getInfo() {
		return this.info;
	}
	
	public void setInfo(LayerEntry info) {
		this.info = info;
	}
	
	/**
	 * One list cell. owner is set on the head link and cleared by addLast or append when the link
	 * stops being the head.
	 */
	class Link {
		ElementLinkedList owner;
		Link prev;
		Link next;
		Element element;
				
		public Link(Element element) {
			this.element = element;
		}
		
		public void setOwner(ElementLinkedList owner) {
			this.owner = owner;
		}
		
		public ElementLinkedList getOwner() {
			return this.owner;
		}
	}
}
