/*
 * Default factory that supplies SplayList lists and LinkedElement elements.
 */
package app.layering;

public class DefaultElementFactory implements ElementFactory {
    public ElementList createList() {
        return new SplayList();
    }

    public Element createElement() {
        return new LinkedElement();
    }
}
