/*
 * Adapts Graph2D to the java.beans listener interfaces: each property change goes to handleChange,
 * and each vetoable change goes to handleVeto with false as its second argument.
 */
package app.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

class ModelBridge extends Graph2D implements PropertyChangeListener, VetoableChangeListener {
	public ModelBridge(Object item) {
		super(item);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		handleChange(evt);
	}

	@Override
	public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
		handleVeto(evt, false);
	}
}
