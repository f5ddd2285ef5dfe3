/*
 * Builds a Swing component for a diagram item, either editable or read-only.
 */
package app.edit.edge;

import javax.swing.JComponent;

public interface ComponentFactory {
    public JComponent create(Diagram diagram, NodeRealizer nodeRealizer,
            Object item, boolean canEdit);
}
