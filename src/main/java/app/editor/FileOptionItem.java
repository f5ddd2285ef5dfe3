package app.editor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import graph.util.Logger2;

class FileOptionItem extends TextEditorBase {

private JComponent panel;

private JButton browseButton;

public FileOptionItem(OptionItem base, Map inter) {
	super(base, inter, new JTextField(5));
	final JTextField field = (JTextField) textField;
	field.addKeyListener(new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			// Only a plain Enter commits; with modifier keys held the key press is left alone.
			if (KeyEvent.VK_ENTER == e.getKeyCode() && 0 == e.getModifiers()) {
				setText(field.getText(), true);
			}
		}
	});
	JButton button = new JButton("...");
	// Zero margin plus the field's preferred height make the button as tall as the field, so the
	// two line up in the row.
	button.setMargin(new Insets(0, 0, 0, 0));
	Dimension size = button.getPreferredSize();
	size.height = field.getPreferredSize().height;
	button.setPreferredSize(size);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = getFileChooser();
			setChooserDirectory(chooser);
			if (showChooser(chooser) == JFileChooser.APPROVE_OPTION) {
				try {
					File file = chooser.getSelectedFile();
					// Outside a save dialog, when the chosen file does not exist, its parent directory is used instead.
					if (!file.exists() && chooser.getDialogType() != JFileChooser.SAVE_DIALOG) {
						file = file.getParentFile();
					}
					String dir = file.getCanonicalPath(); // get nice and neat, without ..'s, etc.
					setText(toFileUrl(dir), true);
					// A chosen path is a real value, so the null marker is cleared once the text
					// is set.
					setNullSelected(false);
				} catch (IOException ex) {
					((Logger2) null).report("file problem: " + ex);
				}	
			}
		}
	});
	browseButton = button;

	JPanel pan = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();

	gbc.anchor = GridBagConstraints.EAST;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.gridx = 0;
	gbc.gridy = 0;
	// The field takes all extra width, while the button in column 1 keeps its preferred size.
	gbc.weightx = 1.0;
	gbc.weighty = 0.0;
	pan.add(field, gbc);
	
	gbc = new GridBagConstraints();
	gbc.anchor = GridBagConstraints.WEST;
	gbc.fill = GridBagConstraints.NONE;
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.gridx = 1;
	gbc.gridy = 0;
	gbc.weightx = 0.0;
	gbc.weighty = 0.0;
	pan.add(button, gbc);
	panel = pan;
}

@Override
public void setFieldEnabled(boolean f) {
	boolean oldVal = textField.isEnabled();
	// When the state is unchanged nothing is updated and no event fires.
	if (oldVal != f) {
		browseButton.setEnabled(f);
		textField.setEnabled(f);
		panel.setEnabled(f);
		fireEnabledChanged(oldVal, f);
	}
}

public void setNullSelected(boolean b) {
	if (isNullSelected() != b) {
		boolean oldVal = nullSelected;
		nullSelected = b;

		// The null state shows an empty field on the null background; leaving it restores the
		// normal or the inactive background, depending on whether the field is enabled.
		if (b) {
			textField.setBackground(UiDefaults.getNullBackground());
			textField.setText("");
		} else {
			textField.setBackground(isFieldEnabled() ? UiDefaults.getColor("TextField.background") : UiDefaults.getColor("TextField.inactiveBackground"));
		}
		
		fireNullSelectedChanged(oldVal, b);
	}
}

@Override
public JComponent getComponent() {
	return panel;
}

private JFileChooser getFileChooser() {
	JFileChooser result = null;
	
	// A chooser stored on the option is reused, so the last visited directory is kept; otherwise a
	// new open dialog is made each time.
	Object userChooser = getContext().getProperty(FileOption.FILE_CHOOSER_KEY);
	if (userChooser instanceof JFileChooser) {
		result = (JFileChooser) userChooser;
	} else {
		result = new JFileChooser();
		result.setDialogType(JFileChooser.OPEN_DIALOG);
	}
	return result;
}

// ask whether to prefix the string with file:// 

String toFileUrl(String s) {
	String ret = s;
	
	Object result = getContext().getProperty("FileOptionItem.prefixFileProtocol");
	if (Boolean.TRUE.equals(result)) {
		if (!ret.startsWith("file://") && s.trim().length() > 0) {
			ret = "file://" + ret;
        }
    }
	return ret;
}

String fromFileUrl(String s) {
	String ret = s;
	Object result = getContext().getProperty("FileOptionItem.prefixFileProtocol");
	if (Boolean.TRUE.equals(result)) {
		if (ret.startsWith("file://")) {
			ret = ret.substring(7);
		}
    }
	return ret;
}

private void setChooserDirectory(JFileChooser chooser) {
	String selection = textField.getText();
	selection = fromFileUrl(selection);
	// Empty text leaves the chooser's directory as it is. A path that is not a directory is
	// replaced by its parent; a bare name has no parent, and JFileChooser treats a null directory
	// as its default one.
	if (selection.length() > 0) {
		File selectedFile = new File(selection);
		if (!selectedFile.isDirectory()) {
			selectedFile = selectedFile.getParentFile();
		}
		chooser.setCurrentDirectory(selectedFile);
	}
}

private int showChooser(JFileChooser chooser) {
	switch (chooser.getDialogType()) {
		case JFileChooser.OPEN_DIALOG:
			return chooser.showOpenDialog(panel);
		case JFileChooser.SAVE_DIALOG:
			return chooser.showSaveDialog(panel);
		case JFileChooser.CUSTOM_DIALOG:
			// Custom dialogs use the chooser's own approve button text; unknown types fall back to
			// an open dialog.
			return chooser.showDialog(panel, chooser.getApproveButtonText());
		default:
			return chooser.showOpenDialog(panel);
	}
}

}
