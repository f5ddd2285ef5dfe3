/*
 * Builds a JButton whose label comes from resolve and whose action command is always the key; when
 * resolve gives no distinct label, known action keys get built-in English text and mnemonics.
 */
package app.editor;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;

public abstract class ButtonFactory implements Messages {
    public JButton createButton(String key) {
        String label = resolve(key);
        JButton button = new JButton(label);

        // True when resolve returned the key itself or a suffix of it, e.g. resolve("OK_ACTION")
        // returning "OK_ACTION"; only then are the built-in texts applied.
        if (key.endsWith(label)) {
            if (key.equals("OK_ACTION")) {
                button.setText("Ok");
                button.setMnemonic(KeyEvent.VK_O);
                button.setDefaultCapable(true);
            }
            if (key.equals("CANCEL_ACTION")) {
                button.setText("Cancel");
            }
            if (key.equals("APPLY_ACTION")) {
                button.setText("Apply");
                button.setMnemonic(KeyEvent.VK_A);
                button.setDefaultCapable(true);
            }
            if (key.equals("RESET_ACTION")) {
                button.setText("Reset");
                button.setMnemonic(KeyEvent.VK_R);
            }
            if (key.equals("QUERY_ACTION")) {
                button.setText("Query");
                button.setMnemonic(KeyEvent.VK_Q);
            }
            if (key.equals("HELP_ACTION")) {
                button.setText("Help");
                button.setMnemonic(KeyEvent.VK_H);
            }
        }

        // Set whatever text the button ended up with, so handlers can tell buttons apart by key
        // rather than by label.
        button.setActionCommand(key);
        return button;
    }

    public Action createAction(String key) {
        return null;
    }

}
