/*
 * Wraps a DataItem as a group row that can be expanded or collapsed. Kind and attribute lookups go
 * to the wrapped item, while the expanded flag is held here and starts out true.
 */
package app.editor;

import javax.swing.JComponent;

/**
 * GroupNode is a group row in the TreeTable model that can be
 * expanded or collapsed.
 */
final class GroupNode extends BaseNode implements OptionModel {
    private DataItem source;
    private boolean expandedFlag;

    public GroupNode(DataItem source) {
        this.source = source;
        expandedFlag = true;
    }

    public JComponent getComponent() {
        throw new UnsupportedOperationException();
    }

    /**
     * TreeTable takes an OptionModel whose isRequired returns true to be a group and casts it to
     * GroupNode, so this must stay true.
     */
    public boolean isRequired() {
        return true;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isChanged() {
        return true;
    }

    public String getKind() {
        return source.getKind();
    }

    public Object getAttribute(String name) {
        return source.getAttribute(name);
    }

    public boolean isExpanded() {
        return expandedFlag;
    }

    public void setExpanded(boolean expandedFlag) {
        this.expandedFlag = expandedFlag;
    }
}
