/*
 * Builds the editor for a group of data items. Each item is tagged with the group's name, and the
 * factory creates a typed editor for it, which is added as a child of this node. The components
 * are laid out either bare, for a single item with an empty value, or as one tab per item. Any
 * component narrower than the group's minimum width is widened to it, and the resulting component
 * carries a client property pointing back to this node.
 */
package app.editor;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * A container of EditableItems that uses a one tab per item format.
 */
class GroupEditor extends BaseNode {
    private JComponent editor;

    /**
     * The count passed to the base node equals the number of children that buildComponent adds in
     * either branch.
     */
    GroupEditor(EditorGroup group, DefaultEditorFactory factory) {
        super(group.getCount());
        String groupName = group.getName();
        final int count = group.getCount();

        // Items are tagged before buildComponent runs, so the attribute is already present when
        // the factory creates their editors.
        for (int i = 0; i < count; ++i) {
            group.getItem(i).setAttribute(DataItem.GROUP_NAME_KEY, groupName);
        }

        this.editor = buildComponent(group, factory);
        // Stored under this key so that code holding only the component can get back to this
        // editor with getClientProperty.
        editor.putClientProperty("DefaultEditor.editor", this);
    }

    public JComponent getComponent() {
        return editor;
    }

    void setEnabledDeep(boolean enabled) {
        setCollapsedRecursive(enabled, this);
    }

    void setVisibleDeep(boolean visible) {
        setExpandedRecursive(visible, this);
    }

    private JComponent buildComponent(EditorGroup group, DefaultEditorFactory factory) {
        final int count = group.getCount();
        // A group with no items takes the tabbed branch and yields an empty tabbed pane.
        if ((count == 1) && (group.getItem(0).getValue().length() == 0)) {
            // A single item with an empty value is shown without tabs.
            EditableItem child = factory.createTypedEditor(group.getItem(0));
            addChild(child);
            JComponent result = child.getComponent();
            Dimension size = result.getPreferredSize();
            // Only the width is raised. For example, a preferred size of 120x30 with minWidth 200
            // becomes 200x30, while a wider component keeps its size.
            if (size.width < group.minWidth) {
                size.width = group.minWidth;
                result.setPreferredSize(size);
            }
            result.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            return result;
        } else {
            Messages localizer = factory.getContext();

            // A tabbed pane with one tab per item.
            JTabbedPane tabs = new JTabbedPane();
            tabs.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            for (int i = 0; i < count; ++i) {
                DataItem item = group.getItem(i);
                EditableItem e = factory.createTypedEditor(item);
                addChild(e);
                JComponent child = e.getComponent();
                Dimension size = child.getPreferredSize();
                if (size.width < group.minWidth) {
                    size.width = group.minWidth;
                    child.setPreferredSize(size);
                }

                tabs.add(OptionUtils.getLocalizedName(item, localizer), child);
            }

            return tabs;
        }
    }
}
