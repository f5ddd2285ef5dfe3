/*
 * Checks that a Binder enables option editors from the values of other options. The anonymous
 * model looks keys up in the shared data item, hands out the shared builder list and records each
 * listener the Binder registers. Because of this, a test fills the item and the list before it
 * creates the Binder, and it can later fire a recorded listener by hand.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BinderTest {
  private final List nodes = new ArrayList();
  private final List listeners = new ArrayList();
  /**
   * JUnit builds a fresh instance for each test, so every test starts with an empty item, builder
   * list and listener list.
   */
  private final DataItem data = new DataItem("");

  /** Names resolve to the options of the data item; nodes are forms over it. */
  private final Model model = new Model() {
    // Returns the first option whose name matches, or null if none does; an option serves directly
    // as its key.
    public Key getKey(String name) {
      for (OptionItem item : data) {
        if (item.getName().equals(name)) {
          return item;
        }
      }
      return null;
    }

    public List getNodes() {
      return nodes;
    }

    public void addActionListener(EditableItem.ActionEventListener l) {
      listeners.add(l);
    }
  };

  /**
   * Matches children by the identity of their option and casts every child to ItemEditor; null
   * comes back when no editor edits the item.
   */
  private static ItemEditor editorOf(OptionPanelBuilder node, OptionItem item) {
    for (int i = 0; i < node.getChildCount(); i++) {
      ItemEditor e = (ItemEditor) node.getChild(i);
      if (e.getOption() == item) {
        return e;
      }
    }
    return null;
  }

  @Test
  void enablesFromValuesAndCombinedTriggers() {
    BooleanValue flag = new BooleanValue("flag", true);
    Descriptor count = new Descriptor("count", 3);
    StringOptionItem name = new StringOptionItem("name", "x");
    StringOptionItem other = new StringOptionItem("other", "y");
    data.add(flag);
    data.add(count);
    data.add(name);
    data.add(other);
    OptionPanelBuilder node = new OptionPanelBuilder(data, new DefaultEditorFactory());
    nodes.add(node);

    Binder binder = new Binder(model);
    binder.bindProperty("flag", Boolean.TRUE, "name");
    // Other is enabled only while flag is TRUE and count is not 3: at the start (true, 3) it is
    // off, count 4 turns it on, and flag false turns it off again.
    binder.addTrigger(binder.matchValue("flag", Boolean.TRUE)
        .and(binder.matchValue("count", 3).not()), model.getKey("other"));

    ItemEditor flagEditor = editorOf(node, flag);
    ItemEditor countEditor = editorOf(node, count);
    ItemEditor nameEditor = editorOf(node, name);
    ItemEditor otherEditor = editorOf(node, other);
    assertTrue(nameEditor.isEnabled());
    assertFalse(otherEditor.isEnabled());

    countEditor.setValue(4);
    assertTrue(otherEditor.isEnabled());
    flagEditor.setValue(Boolean.FALSE);
    assertFalse(nameEditor.isEnabled());
    assertFalse(otherEditor.isEnabled());

    // A builder made after the Binder is handed in through the first recorded listener, and the
    // test expects its editors to follow flag just as the first builder's do.
    OptionPanelBuilder later = new OptionPanelBuilder(data, new DefaultEditorFactory());
    ((EditableItem.ActionEventListener) listeners.get(0))
        .onEnter(new EditableItem.ActionEvent2(model, later));
    assertTrue(editorOf(later, name).isEnabled());
    editorOf(later, flag).setValue(Boolean.FALSE);
    assertFalse(editorOf(later, name).isEnabled());
  }

  @Test
  void eachNodeIsBoundOnItsOwn() {
    BooleanValue flag = new BooleanValue("flag", false);
    StringOptionItem name = new StringOptionItem("name", "x");
    data.add(flag);
    data.add(name);
    DataItem first = new DataItem("first");
    first.add(flag);
    DataItem second = new DataItem("second");
    second.add(name);
    nodes.add(new OptionPanelBuilder(first, new DefaultEditorFactory()));
    OptionPanelBuilder node = new OptionPanelBuilder(second, new DefaultEditorFactory());
    nodes.add(node);

    // Flag is false, yet name stays enabled: flag's editor lives in the first builder and name's
    // in the second, and the test expects a binding to act within one builder only.
    new Binder(model).bindProperty("flag", Boolean.TRUE, "name");
    assertTrue(editorOf(node, name).isEnabled());
  }
}
