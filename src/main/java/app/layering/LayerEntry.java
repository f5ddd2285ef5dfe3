/*
 * One item of a layer ordering. It is either a node entry, which has a node, a target, a lane id
 * and a layer index and optionally an element and an origin, or a group entry that wraps an
 * ElementList. Each entry also carries a working lane, a saved lane, a slot, a position, a marked
 * flag and the ListCell it occupies in a LayerList. The one-line methods near the end are
 * alternative names for the other accessors.
 */
package app.layering;

import graph.base.ListCell;
import graph.base.Node;

public class LayerEntry {
	private Node node;
	private Element element;
	
	private Node target;
	private Node origin;
	
	private ElementList group;
	private boolean fixed = false;
	private boolean marked = false;
	
	// position within moving list
	private ListCell linkNode;
	
	private int layerIndex;
	private int laneId;
	private int slot;
	private int savedLane;
	
	// positioning
	private int lane;
	private double position;
	
	/**
	 * Node entry without element or origin; fixed stays false and origin stays null, so hasOrigin
	 * returns false.
	 */
	public LayerEntry(Node node, Node target, int laneId, int layerIndex) {
		this.node = node;
		this.target = target;
		this.laneId = laneId;
		this.layerIndex = layerIndex;
	}
	
	public LayerEntry(Node node, Element element, Node origin, Node target, boolean fixed, int laneId, int layerIndex) {
		this.node = node;
		this.element = element;
		this.origin = origin;
		this.fixed = fixed;
		this.target = target;
		this.laneId = laneId;
		this.layerIndex = layerIndex;
	}
	
	/**
	 * Group entry: node stays null, so isNode is false and getLaneId reads from the group instead.
	 */
	public LayerEntry(ElementList group, int layerIndex) {
		this.group = group;
		this.layerIndex = layerIndex;
	}
	
	public boolean isGroup() {
		return this.group != null;
	}
	
	public boolean isNode() {
		return this.node != null;
	}
	
	public int getLane() {
		return this.lane;
	}
	
	public double getPosition() {
		return position;
	}
	
	/**
	 * A node entry returns its stored lane id, and a group entry returns the layer of its group's
	 * last element; an entry that is neither throws.
	 */
	public int getLaneId() {
		if (this.isNode()) {
			return this.laneId;
		}
		else if (this.isGroup()) {
			return this.group.getLast().getLayer();
		}
		else {
			throw new RuntimeException("no lane id for layer element!");
		}
	}
	
	public int getLayerIndex() {
		return this.layerIndex;
	}
	
	public void setLane(int lane) {
		this.lane = lane;
	}
	
	public void setPosition(double position) {
		this.position = position;
	}
	
	public ElementList getGroup() {
		return this.group;
	}
	
	public Node getNode() {
		return this.node;
	}

	public int getSavedLane() {
		return savedLane;
	}
	
	/**
	 * saveLane and restoreLane copy lane to and from savedLane, so a lane assignment can be tried
	 * and then undone.
	 */
	public void saveLane() {
		this.savedLane = lane;
	}
	
	public void restoreLane() {
		this.lane = this.savedLane;
	}
	
	public Node getOrigin() {
		return this.origin;
	}
	
	public boolean isFixed() {
		return fixed;
	}
	
	/**
	 * True only for a non-fixed entry that has an origin, so under the alternative names no entry
	 * is both a path start and a path end.
	 */
	public boolean hasOrigin() {
		return !fixed && this.origin != null;
	}

	public ListCell getLinkNode() {
		return linkNode;
	}
	
	public void setLinkNode(ListCell node) {
		linkNode = node;
	}
	
	public int getSlot() {
		return this.slot;
	}
	
	public void setSlot(int slot) {
		this.slot = slot;
	}
	
	public boolean isMarked() {
		return marked;
	}
	
	public void setMarked(boolean marked) {
		this.marked = marked;
	}
	
	/**
	 * A layer index of -1 marks an entry outside every layer; LayerList.computeLayerCenters leaves
	 * such entries out of its min and max.
	 */
	public boolean isInLayer() {
		return this.layerIndex != -1;
	}
	
	/**
	 * Number of lanes the entry occupies: the group size for a group, otherwise 1.
	 */
	public int getSpan() {
		if (this.isGroup()) 
			return this.group.size();
		else 
			return 1;
	}
	
	public Node getTarget() {
		return this.target;
	}
	
	public void setTarget(Node target) {
		this.target = target;
	}
	
	public Element getElement() {
		return this.element;
	}
	
	// names used by LayeredLayouter: a segment is a group, its weight the span, the offset the
	// lane id, the band the layer, the work node the target, the partner the origin; a path
	// starts at a fixed entry and ends at one with an origin; the priority is the position
	public boolean isSegment() { return isGroup(); }
	public ElementList getElements() { return getGroup(); }
	public int getWeight() { return getSpan(); }
	public int getOffset() { return getLaneId(); }
	public int getBand() { return getLayerIndex(); }
	public Node getWorkNode() { return getTarget(); }
	public Node getPartner() { return getOrigin(); }
	public boolean isPathStart() { return isFixed(); }
	public boolean isPathEnd() { return hasOrigin(); }
	public void setCell(ListCell cell) { setLinkNode(cell); }
	public boolean isSplit() { return isMarked(); }
	public void setSplit(boolean split) { setMarked(split); }
	public int getIndex() { return getSlot(); }
	public double getPriority() { return getPosition(); }
	public void setPriority(double priority) { setPosition(priority); }

	public String toString() {
		if (this.isNode()) {
			return this.getNode().toString();
		}
		else {
			return this.getGroup().toString() + "(size:" + this.getGroup().size() + ")";
		}
	}
}
