package app.layering;

import graph.base.Node;

/**
 * A layered element tied to a graph node with a layer and lane; each subtype supplies its child
 * list.
 */
public abstract class Element {
	private Node node;
	private int layer;
	private int lane;

	public abstract ElementList getChildList();
	
	public Node getNode() {
		return node;
	}
	
	public void setNode(Node node) {
		this.node = node;
	}
	
	public int getLayer() {
		return layer;
	}
	
	public void setLayer(int layer) {
		this.layer = layer;
	}
	
	public int getLane() {
		return lane;
	}
	
	public void setLane(int lane) {
		this.lane = lane;
	}

	// names used by LayeredLayouter: a segment element keeps its offset as layer and its random
	// key as lane
	public ElementList getList() { return getChildList(); }
	public void setOffset(int offset) { setLayer(offset); }
	public void setKey(int key) { setLane(key); }
	public int getKey() { return getLane(); }
}
