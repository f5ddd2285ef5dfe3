/*
 * Ordered list of LayerEntry objects built on ItemList. Every insert, move and sort stores the
 * entry's ListCell back into the entry, so later positional calls can start from that cell. Lane
 * numbers come from list order and entry spans, and computeLayerCenters turns them into one center
 * per layer. The one-line methods before toString are alternative names for the other methods.
 */
package app.layering;

import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.ListCell;

import java.util.Arrays;
import java.util.Comparator;

public class LayerList extends ItemList {
	// more efficient storage for default implementation
	private LayerEntry[] sortedBuffer = new LayerEntry[0];
	
	public LayerList() {
		super();
	}
	
	public void saveLanes() {
		ItemIterator i = this.cursor();
		while (i.ok()) {
			LayerEntry entry = (LayerEntry) i.current();
			entry.saveLane();
			i.next();
		}
	}

	public void restoreLanes() {
		ItemIterator i = this.cursor();
		while (i.ok()) {
			LayerEntry entry = (LayerEntry) i.current();
			entry.restoreLane();
			i.next();
		}
	}
		
	/**
	 * Lanes start at 1 and advance by each entry's span, while slots count entries from 0. For
	 * example, spans 1, 3, 1 give lanes 1, 2, 5 and slots 0, 1, 2.
	 */
	public void assignLanes() {
		int currId = 1;
		int currentCount = 0;
		ItemIterator iter = this.cursor();
		while (iter.ok()) {
			LayerEntry curr = (LayerEntry) iter.current();
			curr.setLane(currId);
			currId += curr.getSpan();
			curr.setSlot(currentCount++);
			
			iter.next();
		}
	}
	
	/**
	 * Renumbers lanes as assignLanes does, but skips fixed entries when isUpDir and entries with
	 * an origin otherwise; skipped entries keep their lane and take up no lane space. For each
	 * layer it finds the first and last lane covered and stores their midpoint: entries of layer 2
	 * at lane 3 with span 1 and lane 5 with span 2 give (3 + 6) / 2 = 4.5. A min of 0 means unset,
	 * which works because lanes start at 1, and a layer with no entries gets 0. Every layer index
	 * must be below corePositions.length.
	 */
	public void computeLayerCenters(boolean isUpDir, double[] corePositions) {
		int[] min = new int[corePositions.length];
	    int[] max = new int[corePositions.length];
	    
	    int currId = 1;
		ItemIterator i = this.cursor();
		while (i.ok()) {
			LayerEntry entry = (LayerEntry) i.current();
			
			// do only compute if not inserted within last round
			if ((isUpDir && entry.isFixed()) || (!isUpDir && entry.hasOrigin())) {
				i.next();
				continue;
			}
			
	    	if (entry.isInLayer()) {
	    		int layer = entry.getLayerIndex();
	    		
	    		// update min and max
	    		if (min[layer] == 0) {
	    			min[layer] = currId;
	    		}
	    		max[layer] = currId + entry.getSpan() - 1;
	    	}
	    	
			entry.setLane(currId);
			currId += entry.getSpan();
			i.next();
		}
		
		// compute center for each layer
		for (int cnt = 0; cnt < corePositions.length; ++cnt) {
			corePositions[cnt] = (min[cnt] + max[cnt]) / 2.;
		}
	}
	
	public void positionElement(LayerEntry el) {
		el.setLinkNode(super.addLast(el));
	}
	
	/**
	 * Inserts el before es, using the cell stored in es, which must already be in this list;
	 * placeBelow does the same after base.
	 */
	public void placeBetween(LayerEntry el, LayerEntry es) {
		el.setLinkNode(super.insertBefore(el, es.getLinkNode()));
	}
	
	public void placeBelow(LayerEntry el, LayerEntry base) {
		el.setLinkNode(super.insertAfter(el, base.getLinkNode()));
	}
	
	public void removeFromList(LayerEntry el) {
		super.removeCell(el.getLinkNode());
	}
	
	/**
	 * Exchanges the entries held by the two cells and updates both stored cells; the cells
	 * themselves stay where they are.
	 */
	public void swapElements(LayerEntry e1, LayerEntry e2) {
		ListCell t = e1.getLinkNode();
		ListCell c = e2.getLinkNode();
		
		t.setValue(e2);
		e1.setLinkNode(c);
		
		c.setValue(e1);
		e2.setLinkNode(t);
	}
	
	// sort using intern buffer and re-create links between elements
	@Override
	public void sort(Comparator c) {
		// Copies the entries into the reused buffer, sorts them with Arrays.sort, and writes them
		// back into the same cells in order, relinking each entry to its new cell. The buffer only
		// grows. Lists of 0 or 1 entries are left unchanged.
		int count = super.size();
		if (count <= 1) {
			return;
		}
		
		if (this.sortedBuffer.length < count) {
			this.sortedBuffer = new LayerEntry[count];
		}
		
		int idx = 0;
		ListCell curr = super.firstCell();
		while (curr != null) {
			this.sortedBuffer[idx] = (LayerEntry) curr.getValue();
			curr = curr.next();
			idx++;
		}
		
		Arrays.sort(this.sortedBuffer, 0, count, c);
		
		idx = 0;
		curr = super.firstCell();
		while (curr != null) {
			LayerEntry entry = this.sortedBuffer[idx];
			curr.setValue(entry);
			entry.setLinkNode(curr);
			curr = curr.next();
			idx++;
		}
	}
	
	// removes all group entries
	public void expandGroups() {
		// Removes group entries through the iterator, leaving node entries in their order.
		ItemIterator iter = this.cursor();
		while (iter.ok()) {
			LayerEntry el = (LayerEntry) iter.current();
			if (el.isGroup()) {
				this.removeAt(iter);
			}
			iter.next();
		}
	}
	
	// names used by LayeredLayouter
	public void addEntry(LayerEntry el) { positionElement(el); }
	public void insertAfter(LayerEntry el, LayerEntry base) { placeBelow(el, base); }
	public void insertBefore(LayerEntry el, LayerEntry ref) { placeBetween(el, ref); }
	public void removeEntry(LayerEntry el) { removeFromList(el); }
	public void swap(LayerEntry e1, LayerEntry e2) { swapElements(e1, e2); }
	public void renumber() { assignLanes(); }
	public void saveOrder() { saveLanes(); }
	public void restoreOrder() { restoreLanes(); }
	public void updateBandPositions(boolean isUpDir, double[] corePositions) { computeLayerCenters(isUpDir, corePositions); }
	public void reset() { expandGroups(); }

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		ItemIterator iter = this.cursor();
		while (iter.ok()) {
			LayerEntry el = (LayerEntry) iter.current();
			buffer.append(el.toString());
			buffer.append(",");
			iter.next();
		}
		
		return buffer.toString();
	}
}
