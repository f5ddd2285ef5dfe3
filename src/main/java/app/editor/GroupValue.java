package app.editor;

import javax.swing.JComponent;

/**
 * An option that shows a group of option sections; its editor component is the group's form,
 * made on first use.
 */
public class GroupValue extends ComponentItem {
  private final EditorGroup group;

  public GroupValue(String name, EditorGroup group) {
    // There is no component yet; the form is built on the first getEditorComponent call.
    super(name, null);
    this.group = group;
  }

  public JComponent getEditorComponent() {
    // The form is built once; later calls return the same component for as long as the field holds
    // it.
    if (component == null) {
      component = new GroupEditor(group, new DefaultEditorFactory()).getComponent();
    }
    return component;
  }
}
