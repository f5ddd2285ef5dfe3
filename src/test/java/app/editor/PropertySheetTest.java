package app.editor;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class PropertySheetTest {
  @Test
  void sheetShowsSectionsAndCellEditChangesOption() {
    Descriptor count = new Descriptor("count", 3);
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
    assertEquals(5, table.getRowCount());
    assertTrue(table.getValueAt(0, 1) instanceof GroupNode);
    assertEquals("count", ((LeafNode) table.getValueAt(1, 1)).getKind());

    assertTrue(table.editCellAt(1, 2));
    JTextField field = (JTextField) table.getEditorComponent();
    field.setText("9");
    table.getCellEditor().stopCellEditing();
    assertEquals(Integer.valueOf(9), count.getValue());

    table.setValueAt(Boolean.FALSE, 0, 0);
    assertEquals(3, table.getRowCount());
    assertEquals("name", ((LeafNode) table.getValueAt(2, 1)).getKind());
  }
}
