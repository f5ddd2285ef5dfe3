/*
 * Ordered list of Element objects that supports adding at either end, appending, splitting at an
 * element, indexed access and an attached LayerEntry. The default methods forward alternative
 * names to the abstract methods.
 */
package app.layering;

public interface ElementList {
	public abstract int size();
	
	public abstract void addFirst(Element element);
	
	public abstract void addLast(Element element);
	
	public abstract void append(ElementList list);
	
	public abstract ElementList splitAt(Element element);
	
	public abstract Element getFirst();
	
	public abstract Element getLast();
	
	public abstract Element getAt(int i);
	
	public abstract LayerEntry getInfo();
	
	public abstract void setInfo(LayerEntry info);

	// names used by LayeredLayouter
	default LayerEntry getRoot() { return getInfo(); }
	default void setRoot(LayerEntry root) { setInfo(root); }
	default void appendAll(ElementList list) { append(list); }
	default Element first() { return getFirst(); }
	default Element last() { return getLast(); }
}
