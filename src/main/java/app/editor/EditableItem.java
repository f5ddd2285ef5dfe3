/*
 * Declares an editor that can apply, refresh and reset its value and expose a Swing component,
 * plus an event naming a target editor and a listener told on enter and exit.
 */
package app.editor;

import java.util.EventObject;

import javax.swing.JComponent;

public interface EditableItem {

    void apply();

    void refresh();

    void reset();

    public JComponent getComponent();

    public static class ActionEvent2 extends EventObject {
        private EditableItem target;

        public ActionEvent2(Object source, EditableItem target) {
            super(source);
            this.target = target;
        }

        public EditableItem getTarget() {
            return target;
        }
    }

    public static interface ActionEventListener {

        public void onEnter(EditableItem.ActionEvent2 event);

        public void onExit(EditableItem.ActionEvent2 event);

    }

}
