/*
 * Checks DefaultEditorFactory: which editor each option kind and style property gets, and that a
 * typed value reaches its option only on apply while option changes show at once. It also covers
 * clamping to a bound and a built panel with labels, a titled frame and cards switched by a
 * controller option. A group becomes one tab per section, and a colour option gets a button. The
 * static find is shared with the other test classes to locate components by type.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Test;

class FormEditorTest {
  private final DefaultEditorFactory factory = new DefaultEditorFactory();

  /**
   * Walks depth-first and includes c itself, adding a container before its children; the given
   * list is filled in that order and returned, so callers can index into it.
   */
  static List find(Component c, Class type, List found) {
    if (type.isInstance(c)) {
      found.add(c);
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        find(child, type, found);
      }
    }
    return found;
  }

  /**
   * Sends a synthetic Enter key press straight to each key listener, so the field reacts without
   * being shown or focused.
   */
  private static void typeAndEnter(JTextField field, String text) {
    field.setText(text);
    KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
    for (KeyListener l : field.getKeyListeners()) {
      l.keyPressed(enter);
    }
  }

  @Test
  void editorPerTypeAndTypedValueReachesOption() {
    assertTrue(factory.createNodeEditor(new BooleanValue("b", true)) instanceof CheckBoxEditor);
    assertTrue(factory.createNodeEditor(new MultilineOption("m", "x")) instanceof TextAreaEditor);
    ListOption mode = new ListOption("mode", new Object[] {"A", "B"}, "A");
    assertTrue(factory.createNodeEditor(mode) instanceof ComboBoxItemEditor);
    // The alternate style marker switches a list option from a combo box to radio buttons.
    mode.putProperty(DefaultEditorFactory.ENUM_STYLE_KEY, DefaultEditorFactory.ALTERNATE_STYLE_MARKER);
    assertTrue(factory.createNodeEditor(mode) instanceof RadioButtonGroupEditor);
    Descriptor ranged = new Descriptor("r", 5);
    // With both bounds a number gets a slider; with only a maximum, as in the next test, it keeps
    // a text field.
    ranged.putProperty(Descriptor.MINIMUM_KEY, 0);
    ranged.putProperty(Descriptor.MAXIMUM_KEY, 10);
    assertTrue(factory.createNodeEditor(ranged) instanceof SliderEditor);

    Descriptor count = new Descriptor("count", 5);
    ItemEditor editor = factory.createNodeEditor(count);
    assertTrue(editor instanceof TextFieldEditor);
    JTextField field = (JTextField) editor.getComponent();
    assertTrue(field.getDocument() instanceof DigitFilter);
    typeAndEnter(field, "12");
    // Enter alone does not commit: the option holds 5 until apply copies the field's 12.
    assertEquals(Integer.valueOf(5), count.getValue());
    editor.apply();
    assertEquals(Integer.valueOf(12), count.getValue());
    // The other direction needs no apply: setting the option rewrites the field at once.
    count.setValue(7);
    assertEquals("7", field.getText());
  }

  @Test
  void oneBoundClampsTypedNumber() {
    Descriptor count = new Descriptor("count", 5);
    count.putProperty(Descriptor.MAXIMUM_KEY, 10);
    ItemEditor editor = factory.createNodeEditor(count);
    JTextField field = (JTextField) editor.getComponent();
    // 25 is over the maximum of 10, so the field already shows 10 after Enter, and apply stores
    // 10.
    typeAndEnter(field, "25");
    assertEquals("10", field.getText());
    editor.apply();
    assertEquals(Integer.valueOf(10), count.getValue());
  }

  @Test
  void panelHasLabelsFramesAndCards() {
    BooleanValue flag = new BooleanValue("flag", true);
    StringOptionItem name = new StringOptionItem("name", "x");
    ListOption mode = new ListOption("mode", new Object[] {"A", "B"}, "A");
    // The mode option and both card contexts share the controller id, and each card id is one of
    // the list's values, which decides the card shown.
    mode.putProperty(DefaultEditorFactory.CONTROLLER_ID_KEY, "modes");
    StringOptionItem a = new StringOptionItem("a", "1");
    StringOptionItem b = new StringOptionItem("b", "2");

    BindingContext frame = new BindingContext();
    // A context with a group title puts its options in a panel with a titled border.
    frame.setProperty(BindingContext.OPTION_GROUP_TITLE_KEY, "Frame");
    frame.attach(name);
    BindingContext cardA = new BindingContext();
    cardA.setProperty(DefaultEditorFactory.CONTROLLER_ID_KEY, "modes");
    cardA.setProperty(DefaultEditorFactory.CARD_ID_KEY, "A");
    cardA.attach(a);
    BindingContext cardB = new BindingContext();
    cardB.setProperty(DefaultEditorFactory.CONTROLLER_ID_KEY, "modes");
    cardB.setProperty(DefaultEditorFactory.CARD_ID_KEY, "B");
    cardB.attach(b);

    DataItem data = new DataItem("");
    data.add(flag);
    data.add(name);
    data.add(mode);
    data.add(a);
    data.add(b);
    OptionPanelBuilder builder = new OptionPanelBuilder(data, factory);
    JComponent panel = builder.getComponent();

    List labels = new ArrayList();
    for (Object o : find(panel, JLabel.class, new ArrayList())) {
      labels.add(((JLabel) o).getText());
    }
    assertTrue(labels.containsAll(List.of("flag", "name", "mode", "a", "b")));
    JPanel framed = null;
    JPanel cards = null;
    for (Object o : find(panel, JPanel.class, new ArrayList())) {
      JPanel p = (JPanel) o;
      if (p.getBorder() instanceof TitledBorder
          && "Frame".equals(((TitledBorder) p.getBorder()).getTitle())) {
        framed = p;
      }
      if (p.getLayout() instanceof CardLayout) {
        cards = p;
      }
    }
    assertNotNull(framed);
    // Two cards, one per context; the first shows because mode starts at A.
    assertEquals(2, cards.getComponentCount());
    assertTrue(cards.getComponent(0).isVisible());

    ComboBoxItemEditor controller = null;
    for (int i = 0; i < builder.getChildCount(); i++) {
      if (builder.getChild(i) instanceof ComboBoxItemEditor) {
        controller = (ComboBoxItemEditor) builder.getChild(i);
      }
    }
    // Picking B in the controller editor swaps the visible card.
    controller.setValue("B");
    assertTrue(cards.getComponent(1).isVisible());
    assertFalse(cards.getComponent(0).isVisible());
  }

  @Test
  void groupGetsOneTabPerSection() {
    DataItem first = new DataItem("First");
    first.add(new BooleanValue("flag", true));
    DataItem second = new DataItem("Second");
    second.add(new StringOptionItem("name", "x"));
    EditorGroup group = new EditorGroup("dialog", null);
    group.addSection(first);
    group.addSection(second);
    // Each section of the group becomes a tab titled with the section's name, in the order the
    // sections were added.
    EditableItem editor = factory.createEditor(group);
    JTabbedPane tabs = (JTabbedPane) editor.getComponent();
    assertEquals("First", tabs.getTitleAt(0));
    assertEquals(2, tabs.getTabCount());
  }

  @Test
  void colourOptionGetsButtonAndPickedColourReachesOption() {
    ColorOption color = new ColorOption("color", Color.red);
    DataItem look = new DataItem("Look");
    look.add(color);
    EditorGroup group = new EditorGroup("dialog", null);
    group.addSection(look);
    EditableItem editor = factory.createEditor(group);
    ColorButton button =
        (ColorButton) find(editor.getComponent(), ColorButton.class, new ArrayList()).get(0);
    button.setColor(Color.blue);
    // The button's colour stays in the editor until apply writes it to the option.
    assertEquals(Color.red, color.getValue());
    editor.apply();
    assertEquals(Color.blue, color.getValue());
  }
}
