package app.editor;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Looks up buttons, strings and actions by key.
 */
public interface Messages {
	public default JButton getButton(String key) {
		return createButton(key);
	}

	/** The text for the key; same as {@link #resolve} (implementations override one). */
	public default String getString(String key) {
		return resolve(key);
	}

	/** The action for the key; none unless the implementation supplies actions. */
	public default Action getAction(String key) {
		return null;
	}

	public default String resolve(String key) {
		return getString(key);
	}

	public default String get(String key) {
		return getString(key);
	}

	public default String translate(String key) {
		return getString(key);
	}

	public default String getMessage(String key) {
		return getString(key);
	}

	/** A button labeled with the text for the key; the action command is the key. */
	public default JButton createButton(String key) {
		JButton button = new JButton(getString(key));
		button.setActionCommand(key);
		return button;
	}
}
