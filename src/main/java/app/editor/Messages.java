package app.editor;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Looks up buttons, strings and actions by key.
 */
public interface Messages {
	public JButton getButton(String key);

	public String getString(String key);

	public Action getAction(String key);
}
