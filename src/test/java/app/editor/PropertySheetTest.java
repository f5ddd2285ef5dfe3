/*
 * Checks the table sheet built by TableEditorFactory. Sections become collapsible rows above their
 * options, and column 2 edits a value. Auto-commit options change at once while the others wait
 * for apply; reset restores the option's value, and numbers are clamped to their bounds.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class PropertySheetTest {
  @Test
  void sheetShowsSectionsAndCellEditChangesOption() {
    Descriptor count = new Descriptor("count", 3);
    // With auto-commit the cell edit below reaches the option without apply; the options used by
    // sheet() lack it.
    count.putProperty(OptionTarget.AUTO_COMMIT, Boolean.TRUE);
    BooleanValue flag = new BooleanValue("flag", true);
    StringOptionItem name = new StringOptionItem("name", "x");
    DataItem general = new DataItem("General");
    general.add(count);
    general.add(flag);
    DataItem more = new DataItem("More");
    more.add(name);
    EditorGroup group = new EditorGroup("sheet", null);
    group.addSection(general);
    group.addSection(more);

    EditableItem sheet = new TableEditorFactory().createEditor(group);
    assertTrue(sheet instanceof EditorPanel);
    JTable table = (JTable) FormEditorTest.find(sheet.getComponent(), TreeTable.class,
        new java.util.ArrayList()).get(0);
    // Two section rows and three option rows; column 1 holds the tree node of each row.
    assertEquals(5, table.getRowCount());
    assertTrue(table.getValueAt(0, 1) instanceof GroupNode);
    assertEquals("count", ((LeafNode) table.getValueAt(1, 1)).getKind());

    assertTrue(table.editCellAt(1, 2));
    JTextField field = (JTextField) table.getEditorComponent();
    field.setText("9");
    table.getCellEditor().stopCellEditing();
    assertEquals(Integer.valueOf(9), count.getValue());

    // Writing FALSE into column 0 of the General row collapses it, leaving General, More and name.
    table.setValueAt(Boolean.FALSE, 0, 0);
    assertEquals(3, table.getRowCount());
    assertEquals("name", ((LeafNode) table.getValueAt(2, 1)).getKind());
  }

  /**
   * Kept as fields so the tests can read the options after editing them through the sheet.
   */
  private final Descriptor nodes = new Descriptor("nodes", 12);
  private final Descriptor depth = new Descriptor("depth", 4);
  private final Options weight = new Options("weight", 1.5);
  private final BooleanValue flag = new BooleanValue("flag", true);
  private final ListOption mode = new ListOption("mode", new Object[] {"A", "B"}, "A");
  private final ColorOption color = new ColorOption("color", Color.red);

  /** A sheet without auto-commit: rows 1-4 nodes, depth, weight, flag; rows 6-7 mode, color. */
  private EditableItem sheet() {
    // Depth is bounded to 1 through 8, so the 99 typed later is stored as 8.
    depth.putProperty(Descriptor.MINIMUM_KEY, 1);
    depth.putProperty(Descriptor.MAXIMUM_KEY, 8);
    DataItem numbers = new DataItem("Numbers");
    numbers.add(nodes);
    numbers.add(depth);
    numbers.add(weight);
    numbers.add(flag);
    DataItem look = new DataItem("Look");
    look.add(mode);
    look.add(color);
    EditorGroup group = new EditorGroup("sheet", null);
    group.addSection(numbers);
    group.addSection(look);
    return new TableEditorFactory().createEditor(group);
  }

  private static JTable table(EditableItem sheet) {
    return (JTable) FormEditorTest.find(sheet.getComponent(), TreeTable.class,
        new java.util.ArrayList()).get(0);
  }

  /**
   * Edits column 2 of a row through its text editor and commits the cell, without apply.
   */
  private static void type(JTable table, int row, String text) {
    assertTrue(table.editCellAt(row, 2));
    ((JTextField) table.getEditorComponent()).setText(text);
    table.getCellEditor().stopCellEditing();
  }

  @Test
  void cellEditsWaitForApplyAndResetRestoresOption() {
    EditableItem sheet = sheet();
    JTable table = table(sheet);
    type(table, 1, "30");
    // Reset drops the pending 30, and the cell shows the option's 12 again.
    sheet.reset();
    assertEquals(Integer.valueOf(12), ((LeafNode) table.getValueAt(1, 2)).getValue());

    type(table, 1, "30");
    type(table, 2, "99");
    type(table, 3, "2.5");
    // Row 6 is mode, edited through a combo box.
    assertTrue(table.editCellAt(6, 2));
    ((JComboBox) table.getEditorComponent()).setSelectedItem("B");
    // what the colour cell's swatch pick does
    table.setValueAt(Color.blue, 7, 2);
    // No edit has reached an option before apply.
    assertEquals(Integer.valueOf(12), nodes.getValue());
    sheet.apply();
    assertEquals(Integer.valueOf(30), nodes.getValue());
    assertEquals(Integer.valueOf(8), depth.getValue());
    assertEquals(Double.valueOf(2.5), weight.getValue());
    assertEquals("B", mode.getValue());
    assertEquals(Color.blue, color.getValue());
  }

  @Test
  void booleanCellToggles() {
    EditableItem sheet = sheet();
    JTable table = table(sheet);
    // Row 4 is flag; one click on its check box turns true to false once applied.
    assertTrue(table.editCellAt(4, 2));
    ((JCheckBox) table.getEditorComponent()).doClick();
    sheet.apply();
    assertEquals(Boolean.FALSE, flag.getValue());
  }
}
