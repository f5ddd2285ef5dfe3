/*
 * Defines a URL-valued option item and the table cell editor it registers for itself. The editor
 * shows the URL as text in a field beside a browse button. The button opens a file chooser, taken
 * from the item's constants when one is stored there, starting in the directory named by the
 * field. It then writes the chosen file's URL back into the field as text. The editor hands back
 * the field's unconverted text as its value.
 */
package app.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import app.convert.AbstractConverter;
import app.convert.Converter;
import graph.util.Logger2;

class UrlEditor extends ObjectValue {
    /**
     * One editor instance is shared by every UrlEditor item; the item it serves is whichever was
     * last passed to setItem.
     */
    private static TableCellEditor cellEditor = new FileChooserEditor();

    /**
     * Create a URL item with the given name and value.
     */
    public UrlEditor(String name, URL value) {
        super(name, value);
        setClassType(URL.class);
        // Registers the shared editor under the table editor key for this item.
        putProperty(TableEditorFactory.TABLE_EDITOR_KEY, cellEditor);
    }

    public void setValue(Object value) {
        // Only a URL or null is accepted. Anything else, even a String holding URL text, throws
        // IllegalArgumentException naming the actual class.
        if (value instanceof URL || value == null) {
            super.setValue(value);
        } else {
            String msg = "Argument type mismatch. Expected java.net.URL but was " + value.getClass().getName();

            throw new IllegalArgumentException(msg);
        }
    }

    public String getLabel() {
        return "URL";
    }

    private static class UrlConverter extends AbstractConverter {
        /**
         * Create a URLConverter.
         */
        protected UrlConverter() {
            super(URL.class);
        }

        /**
         * @see AbstractConverter abstract class.
         */
        protected Object parse(String text) throws IllegalArgumentException {
            // Malformed text gives null rather than an exception.
            URL result = null;
            try {
                result = new URL(text);
            } catch (MalformedURLException ignore) {
            }
            return result;
        }

        /**
         * @see AbstractConverter abstract class.
         */
        protected String format(Object value) throws IllegalArgumentException {
            return value.toString();
        }
    }

    private static class FileChooserEditor extends AbstractCellEditor implements TableCellEditor, TableEditorFactory.ItemHolder {
        private JPanel panel;
        private JButton browseButton;
        private JTextField pathField;
        private Converter converter;
        private ItemEditor item;

        public FileChooserEditor() {
            converter = new UrlConverter();
            pathField = new JTextField();
            // Pressing Enter in the field stops editing with the text as typed.
            pathField.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        fireEditingStopped();
                    }
                });

            browseButton = new JButton("...");
            // Zero margins, plus a height taken from the text field, keep the button compact and
            // level with the field.
            browseButton.setMargin(new Insets(0, 0, 0, 0));
            browseButton.setPreferredSize(
                new Dimension(browseButton.getPreferredSize().width, pathField.getPreferredSize().height));

            browseButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        JFileChooser chooser = getChooser();
                        setChooserDirectory(chooser);
                        if (showChooser(chooser) == JFileChooser.APPROVE_OPTION) {
                            Object value = null;
                            try {
                                final URL file;
                                // toURL can throw MalformedURLException, a kind of IOException.
                                // That is logged and leaves the field text unchanged.
                                file = chooser.getSelectedFile().toURL();

                                // The URL is shown through the converter's formatting, so a chosen
                                // /tmp/a.png appears as file:/tmp/a.png.
                                pathField.setText(converter.format(file, file.getClass()));
                            } catch (IOException x) {
                                Logger2.log((Object) ("file problem: " + x));
                            }
                            fireEditingStopped();
                        }
                        fireEditingCanceled();
                    }
                });

            panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
            panel.add(pathField, BorderLayout.CENTER);
            panel.add(browseButton, BorderLayout.EAST);
        }

        /**
         * Remove the file:// prefix if the FileOptionItem.prefixFileProtocol attribute is true.
         * @param name Path coming from the JTextField that may contain
         *             a prefix of file://.
         */
        String stripFilePrefix(String name) {
            if (Boolean.TRUE.equals(getItem().getConstants().getProperty(FileOption.PREFIX_PROTOCOL_KEY))
                && name.startsWith("file://")) {
                name = name.substring("file://".length());
            }

            return name;
        }

        public ItemEditor getItem() {
            return item;
        }

        public void setItem(ItemEditor item) {
            this.item = item;
        }

        public Object getCellEditorValue() {
            // Returns the field text as a String, not a parsed URL.
            return pathField.getText();
        }

        public Component getTableCellEditorComponent(
            JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column) {
            // Loads the cell's value into the shared field each time editing starts, then repaints
            // that cell.
            pathField.setText(formatValue(value));
            Rectangle region = table.getCellRect(row, column, false);
            table.repaint(region);

            return panel;
        }

        private String formatValue(Object value) {
            // A null value is formatted with Object.class as its type.
            return converter.format(value, value != null ? value.getClass() : Object.class);
        }

        private JFileChooser getChooser() {
            if (item != null) {
                // A chooser stored under FILE_CHOOSER_KEY is reused, keeping its settings between
                // browses. With no item or no such chooser, a fresh open dialog is created each
                // time.
                Object obj = item.getConstants().getProperty(FileOption.FILE_CHOOSER_KEY);
                if (obj instanceof JFileChooser) {
                    return (JFileChooser) obj;
                }
            }
            // Use defaults.
            JFileChooser result = new JFileChooser();
            result.setDialogType(JFileChooser.OPEN_DIALOG);

            return result;
        }

        private void setChooserDirectory(JFileChooser chooser) {
            // Set the directory for select based on the value of the
            // path field at the time of browse button press.

            String fileText = stripFilePrefix(pathField.getText());
            // Empty text leaves the chooser's directory as it was. For a path that is not a
            // directory, its parent is used: /home/u/a.png gives /home/u.
            if (fileText.length() > 0) {
                File current = new File(fileText);

                if (!current.isDirectory()) {
                    current = current.getParentFile();
                }

                chooser.setCurrentDirectory(current);
            }
        }

        private int showChooser(JFileChooser chooser) {
            // Custom dialogs use the chooser's approve button text; any other dialog type falls
            // back to an open dialog.
            switch (chooser.getDialogType()) {
                case JFileChooser.OPEN_DIALOG :
                    return chooser.showOpenDialog(panel);

                case JFileChooser.SAVE_DIALOG :
                    return chooser.showSaveDialog(panel);

                case JFileChooser.CUSTOM_DIALOG :
                    return chooser.showDialog(panel, chooser.getApproveButtonText());

                default :
                    return chooser.showOpenDialog(panel);
            }
        }
    }
}
