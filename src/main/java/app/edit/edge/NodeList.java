package app.edit.edge;

import graph.base.ItemList;

/**
 * An ItemList holding Nodes, with a cursor that wraps around at both ends.
 */
public class NodeList extends ItemList {
	/**
	 * Creates an empty NodeList.
	 */
	public NodeList() {
	}
	
	public NodeList(PortCursor cursor) {
		super(cursor);
	}
	
	/**
	 * Returns the first Node of this list.
	 */
	public Node getNode() {
		return (Node)first();
	}
	/**
	 * Returns a cursor over the Nodes of this list that wraps around
	 * when moved past either end.
	 */
	public PortCursor nodeCursor() {
		// Each call returns a new cursor that starts at the list's default position.
		return new PathIterator();
	}
	
	class PathIterator extends Cursor implements PortCursor {

		PathIterator() {
			super();
		}
		
		public Node current() {
			return (Node)super.current();
		}

		/**
		 * Moving past the last node continues at the first. An empty list stays not ok after the
		 * wrap.
		 */
		public void next() {
			advance();
			if(!ok()) {
				wrapToStart();
			}
		}

		/**
		 * Moving before the first node continues at the last.
		 */
		public void previous() {
			retreat();
			if(!ok()) {
				wrapToEnd();
			}
		}
	}


}
