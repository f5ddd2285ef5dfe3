/*
 * Presents an already built Swing component as an option item: the component is both its value and
 * its editor, and setValue and refresh do nothing.
 */
package app.editor;

import javax.swing.JComponent;

public class ComponentItem extends OptionItem {

JComponent component;

public ComponentItem(String label, JComponent component) {
	super(label);
	this.component = component;
}

/**
 * Always "Component"; the label passed to the constructor is not returned here.
 */
@Override
public String getLabel() {
	return "Component";
}

@Override
public Object getValue() {
	return component;
}

@Override
public void setValue(Object value) { }

@Override
public boolean isSelectable() {
	return true;
}

@Override
public void refresh() { }

@Override
public JComponent getEditorComponent() {
	return component;
}

}
