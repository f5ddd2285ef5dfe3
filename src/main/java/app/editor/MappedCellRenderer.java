package app.editor;

import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a value by mapping it to another value through a map.
 * Values without an entry in the map are rendered unchanged.
 */
public class MappedCellRenderer extends DefaultListCellRenderer implements TableCellRenderer {
    /**
     * Keys are looked up with the map's own equality, and containsKey decides, so a key mapped to
     * null renders as null rather than unchanged.
     */
    private final Map mapping;
    /**
     * Table cells get their own renderer instance, so the component returned for lists is never
     * the one handed to tables.
     */
    private final TableCellRenderer tableRenderer = new DefaultTableCellRenderer();

    /**
     * Create a listCellRenderer that maps values according to
     * the specified map.
     *
     * @param mapping A map from values to their corresponding
     * renderings.
     */
    public MappedCellRenderer(Map mapping) {
        // A null map is rejected here so rendering never has to check for it.
        if (mapping == null) {
            throw new NullPointerException();
        }

        this.mapping = mapping;
    }

    /**
     * Provide the component for list rendering.  Maps the value to
     * a new value and renders that value using the super class.
     * @see DefaultListCellRenderer super class.
     */
    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus) {
        // Apply map to arg value to obtain attribute used in rendering.
        if (value != null && mapping.containsKey(value)) {
            value = mapping.get(value);
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

    /**
     * Provide the component for table rendering.  Maps the value to
     * a new value and renders that value.
     */
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column) {
        // Apply map to arg value to obtain attribute used in rendering.
        if (value != null && mapping.containsKey(value)) {
            value = mapping.get(value);
        }

        return tableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
