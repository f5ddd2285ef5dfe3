/*
 * Creates the list and element objects used for layering; createElementList is another name for
 * createList.
 */
package app.layering;

public interface ElementFactory {
	public abstract ElementList createList();

	public abstract Element createElement();

	default ElementList createElementList() { return createList(); }
}
