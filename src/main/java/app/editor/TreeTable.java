/*
 * Shows a RootTableModel as a tree-like table with three fixed columns: toggle, names and values.
 * Each row is either a group or an ordinary value. ColumnResizeHandler lets the user drag the
 * border between names and values, and ToggleClickListener and the arrow-key actions flip a
 * GroupNode's expanded flag. After flipping, they fire a structure change and then select the same
 * row again. Group rows are painted a second time, after normal painting, as one cell spanning
 * names and values. Selection is steered to the toggle column on group rows and to the values
 * column on other rows.
 */
package app.editor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class TreeTable extends JTable {
    /**
     * These keys link the InputMap entries to the ActionMap entries in installKeyBindings.
     */
    protected static final String collapseKey = "collapse";
    protected static final String cycleDownKey = "cycleDown";
    protected static final String cycleUpKey = "cycleUp";
    protected static final String expandKey = "expand";

    /**
     * Null-checked in changeSelection and processKeyEvent, which superclass code may call before
     * the constructor body assigns it.
     */
    private final ColumnResizeHandler columnResizer;

    /**
     * Width of the zone left of the border between the names and
     * values columns in which pressing the mouse starts a resize
     */
    private final static int handleWidth = 6;

    /**
     * Shared by every TreeTable and created lazily by the getters below; each action finds its
     * table through the event source rather than holding a reference.
     */
    protected static Action collapseAction;
    protected static Action expandAction;
    protected static Action cycleUpAction;
    protected static Action cycleDownAction;

    public TreeTable(RootTableModel model) {
        super(model, new TreeColumnModel());

        // Single-row selection with no header; AUTO_RESIZE_LAST_COLUMN lets the values column
        // absorb width changes.
        setColumnSelectionAllowed(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        setTableHeader(null);
        setShowGrid(true);
        setFocusCycleRoot(true);
        setSurrendersFocusOnKeystroke(true);
        // Ends an active cell edit when focus leaves the table.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Both handlers read their columns from the TreeColumnModel already passed to super, so
        // they must be built after it exists.
        columnResizer = new ColumnResizeHandler();
        addMouseListener(columnResizer);
        addMouseMotionListener(columnResizer);
        addMouseListener(new ToggleClickListener());
    }

    /**
     * Repaints the cell that is about to be edited.
     */
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        Component comp = super.prepareEditor(editor, row, column);
        Rectangle rect = getCellRect(row, column, false);
        // The cell area is repainted so it is redrawn under the newly placed editor component.
        repaint(rect);
        return comp;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Group rows are painted over the normal output, so their spanning cell covers the grid
        // line between names and values.
        paintCellRenderers(g);
    }

    /**
     * Paint each group row as a single cell spanning
     * the names and values columns.
     */
    private void paintCellRenderers(Graphics g) {
        RootTableModel model = (RootTableModel)getModel();
        for (int row = 0, size = getRowCount(); row < size; row++) {
            if (model.isGroupRow(row)) {

                // Determine the bounds covered by the combined name
                // and values columns.
                Rectangle rect = getCellRect(row, 1, false);
                // rect.add grows the names cell rectangle to the union with the values cell,
                // giving one span across both columns.
                rect.add(getCellRect(row, 2, false));

                // Group rows outside the clip are skipped, so only damaged areas are redrawn.
                if (g.hitClip(rect.x, rect.y, rect.width, rect.height)) {
                    // The renderer and value of column 1 stand for the whole span; the selected
                    // flag follows the row, and focus is always passed as false.
                    TableCellRenderer renderer = getCellRenderer(row, 1);
                    Component component = renderer.getTableCellRendererComponent(this,
                            getValueAt(row, 1),
                            getSelectedRow() == row,
                            false,
                            row, 1);
                    paintComponentInRect(g, component, rect);
                }
            }
        }
    }

    private void paintComponentInRect(Graphics g, Component component, Rectangle rect) {
        // We take our coordinates, which are relative to our
        // coordinate space and translate them to the coordinate
        // space of the cell currently being drawn on.
        Rectangle oldBounds = component.getBounds();
        // The shared renderer component is given the span's bounds so it lays out at that size,
        // then its old bounds are put back for other cells.
        component.setBounds(rect);

        int xOffset = rect.x;
        int yOffset = rect.y;
        // The Graphics is shifted so the component paints at its own origin, and shifted back by
        // the same amount afterwards.
        g.translate(xOffset, yOffset);
        component.paint(g);
        // Restore the offset
        g.translate(-xOffset, -yOffset);
        component.setBounds(oldBounds);
    }

    /**
     * Explicitly set the column to toggle or values depending on
     * which type of row is being selected. Selection changes are
     * ignored while hovering over the resize handle or while another
     * row is being edited.
     */
    public void changeSelection(int newRow, int newColumn, boolean toggle, boolean extend) {
        // While the resize handle is hovered, presses belong to the drag, so the selection is left
        // unchanged.
        if (columnResizer != null && columnResizer.isHovering())
            return;
        // During an edit only the editing row may be reselected; moves to any other row are
        // refused until the edit ends.
        if (isEditing() && getEditingRow() != newRow)
            return;
        // The column argument is replaced, so callers cannot select the names column or the wrong
        // column for a row type.
        super.changeSelection(newRow, ((RootTableModel)getModel()).isGroupRow(newRow)
                ? TreeColumnModel.COLUMN_TOGGLE
                : TreeColumnModel.COLUMN_VALUES,
                toggle, extend);
    }

    /**
     * Leave the resize hover state before any key event is processed
     */
    protected void processKeyEvent(KeyEvent e) {
        // Any key press drops the hover state and resets the cursor, even if the mouse is still
        // over the handle.
        if (columnResizer != null && columnResizer.isHovering())
            columnResizer.setHovering(false);
        super.processKeyEvent(e);
    }

    /**
     * JTable's constructor calls updateUI, and a look-and-feel change replaces the maps, so
     * bindings are installed here; installKeyBindings may therefore touch only static state.
     */
    public void updateUI() {
        super.updateUI();
        installKeyBindings();
    }

    protected void installKeyBindings() {
        InputMap input = this.getInputMap();
        // Left collapses and Right expands the selected group, Enter and Tab move down, and
        // Shift+Tab moves up; the up and down actions built below wrap at the table ends.
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), collapseKey);
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), expandKey);
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), cycleDownKey);
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), cycleDownKey);
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), cycleUpKey);

        ActionMap actions = this.getActionMap();
        actions.put(collapseKey, getCollapseAction());
        actions.put(expandKey, getExpandAction());
        actions.put(cycleDownKey, getCycleDownAction());
        actions.put(cycleUpKey, getCycleUpAction());
    }

    /**
     * Lazily created on first use and then reused by every table instance.
     */
    private static Action getCollapseAction() {
        if (collapseAction == null) {
            collapseAction = new ToggleExpandAction(false);
        }
        return collapseAction;
    }

    private static Action getCycleDownAction() {
        if (cycleDownAction == null) {
            cycleDownAction = new CycleRowAction(false, true);
        }
        return cycleDownAction;
    }

    private static Action getExpandAction() {
        if (expandAction == null) {
            expandAction = new ToggleExpandAction(true);
        }
        return expandAction;
    }

    private static Action getCycleUpAction() {
        if (cycleUpAction == null) {
            cycleUpAction = new CycleRowAction(true, true);
        }
        return cycleUpAction;
    }

    /**
     * Move the row selection up or down one tick
     */
    static final class CycleRowAction extends AbstractAction {
        /**
         * up picks the direction; wrap decides whether moving past either end jumps to the other
         * end or does nothing.
         */
        final boolean up;
        final boolean wrap;

        public CycleRowAction(boolean up) {
            this(up, false);
        }

        public CycleRowAction(boolean up, boolean wrap) {
            this.up = up;
            this.wrap = wrap;
        }

        public void actionPerformed(ActionEvent e) {
            final Object source = e.getSource();
            if (source instanceof TreeTable) {
                moveSelection((TreeTable)source);
            }
        }

        private void moveSelection(TreeTable table) {
            RootTableModel model = (RootTableModel)table.getModel();

            int row = table.getSelectedRow();
            if (up) {
                // With 5 rows, moving up from row 0 gives -1 and wraps to 4, or returns without
                // wrap. With no selection the row is -1, becomes -2 and also wraps to the last
                // row.
                if (--row < 0) {
                    if (!wrap) {
                        return;
                    }
                    row = model.getRowCount() - 1;
                }
                // changeSelection recomputes the column itself, so this column choice only repeats
                // the same rule.
                table.changeSelection(row,
                        model.isGroupRow(row)
                        ? TreeColumnModel.COLUMN_TOGGLE
                        : TreeColumnModel.COLUMN_VALUES, false, false);
            }
            else {
                // Moving down from the last row wraps to 0; with no selection, -1 becomes 0 and
                // the first row is chosen.
                if (++row > model.getRowCount() - 1) {
                    if (!wrap) {
                        return;
                    }
                    row = 0;
                }
                table.changeSelection(row,
                        model.isGroupRow(row)
                        ? TreeColumnModel.COLUMN_TOGGLE
                        : TreeColumnModel.COLUMN_VALUES, false, false);
            }
        }
    }

    static final class ToggleExpandAction extends AbstractAction {
        final boolean expand;

        public ToggleExpandAction(boolean expand) {
            this.expand = expand;
        }

        public void actionPerformed(ActionEvent e) {
            final Object source = e.getSource();
            if (source instanceof TreeTable) {
                applyRowState((TreeTable)source);
            }
        }

        private void applyRowState(TreeTable table) {
            // Without a selected row the key does nothing.
            int row = table.getSelectedRow();
            if (row < 0) {
                return;
            }
            // The toggle column holds an OptionModel, and isRequired returning true marks a group
            // that can be cast to GroupNode; other rows are ignored.
            OptionModel option = (OptionModel)table.getValueAt(row, TreeColumnModel.COLUMN_TOGGLE);
            if (option.isRequired()) {
                GroupNode group = (GroupNode)option;
                // Nothing is fired when the group is already in the requested state, for example
                // Left on a collapsed group.
                if (group.isExpanded() != expand) {
                    group.setExpanded(expand);
                    ((RootTableModel)table.getModel()).fireTableStructureChanged();

                    // We must restore the highlighted row
                    table.getSelectionModel().setSelectionInterval(row, row);
                }
            }
        }
    }

    /**
     * A fixed model of exactly three columns. Its setters and listener registrations do nothing,
     * adding or removing columns throws, and no column is ever reported as selected.
     */
    static final class TreeColumnModel implements TableColumnModel {
        final TableColumn toggleColumn;
        final TableColumn namesColumn;
        final TableColumn valuesColumn;

        final static int COLUMN_TOGGLE = 0;
        final static int COLUMN_NAMES = 1;
        final static int COLUMN_VALUES = 2;

        /**
         * Identifiers that getColumnIndex maps back to the column constants; any other identifier
         * throws.
         */
        static final Object toggleId = "toggle";
        static final Object namesId = "names";
        static final Object valuesId = "values";

        /**
         * Returned to callers, but the model itself never reports selected columns.
         */
        ListSelectionModel selectionModel;

        public TreeColumnModel() {
            toggleColumn = new TableColumn(COLUMN_TOGGLE);
            toggleColumn.setIdentifier(toggleId);

            namesColumn = new TableColumn(COLUMN_NAMES);
            namesColumn.setIdentifier(namesId);

            valuesColumn = new TableColumn(COLUMN_VALUES);
            valuesColumn.setIdentifier(valuesId);

            selectionModel = new DefaultListSelectionModel();
        }

        public TableColumn getColumn(int columnIndex) {
            switch (columnIndex) {
                case COLUMN_TOGGLE:
                    return toggleColumn;
                case COLUMN_NAMES:
                    return namesColumn;
                case COLUMN_VALUES:
                    return valuesColumn;
                default:
                    throw new IllegalArgumentException("Invlid column index: " + columnIndex);
            }
        }

        public int getColumnCount() {
            return 3;
        }

        /**
         * Always 1 regardless of setColumnMargin, which ignores its argument.
         */
        public int getColumnMargin() {
            return 1;
        }

        public int getSelectedColumnCount() {
            return 0;
        }

        public int getTotalColumnWidth() {
            return toggleColumn.getWidth() + namesColumn.getWidth() + valuesColumn.getWidth();
        }

        public boolean getColumnSelectionAllowed() {
            return false;
        }

        public int[] getSelectedColumns() {
            return new int[0];
        }

        /**
         * Finds the column by adding widths from left to right. With widths 20, 100 and 200, x=19
         * is toggle, x=20 is names, x=120 is values, and x=320 or any negative x gives -1.
         */
        public int getColumnIndexAtX(int x) {
            if (x < 0) {
                return -1;
            }
            int width = toggleColumn.getWidth();
            if (x < width) {
                return COLUMN_TOGGLE;
            }
            width += namesColumn.getWidth();
            if (x < width) {
                return COLUMN_NAMES;
            }
            width += valuesColumn.getWidth();
            if (x < width) {
                return COLUMN_VALUES;
            }
            else {
                return -1;
            }
        }

        public int getColumnIndex(Object identifier) {
            if (toggleId.equals(identifier)) {
                return COLUMN_TOGGLE;
            }
            else if (namesId.equals(identifier)) {
                return COLUMN_NAMES;
            }
            else if (valuesId.equals(identifier)) {
                return COLUMN_VALUES;
            }
            else {
                throw new IllegalArgumentException("Invlid column identifier: " + identifier);
            }
        }

        /**
         * Each call returns a new enumeration over the three columns in index order; after the
         * third, nextElement returns null instead of throwing.
         */
        public Enumeration getColumns() {
            return new Enumeration() {
                int index = 0;

                public boolean hasMoreElements() {
                    return index < 3;
                }

                public Object nextElement() {
                    switch (index) {
                        case COLUMN_TOGGLE:
                            ++index;
                            return toggleColumn;
                        case COLUMN_NAMES:
                            ++index;
                            return namesColumn;
                        case COLUMN_VALUES:
                            ++index;
                            return valuesColumn;
                        default:
                            return null;
                    }
                }
            };
        }

        public ListSelectionModel getSelectionModel() {
            return selectionModel;
        }

        public void setColumnMargin(int value) {
        }

        public void moveColumn(int a, int b) {
        }

        public void setColumnSelectionAllowed(boolean value) {
        }

        public void setSelectionModel(ListSelectionModel selectionModel) {
        }

        public void addColumnModelListener(TableColumnModelListener listener) {
        }

        public void removeColumnModelListener(TableColumnModelListener listener) {
        }

        public void addColumn(TableColumn column) {
            throw new UnsupportedOperationException();
        }

        public void removeColumn(TableColumn column) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Keeps two states. Hovering is set while the cursor is in the handle strip just left of the
     * names/values border. Dragging is set by a press there while not editing. Drag events move
     * the border, and a release ends the drag.
     */
    final class ColumnResizeHandler extends MouseAdapter implements MouseMotionListener {
        final TableColumn toggleColumn;
        final TableColumn namesColumn;
        final TableColumn valuesColumn;

        private boolean hovering;
        private boolean dragging;
        /**
         * Last border position accepted by mouseDragged; -1 until a drag reports a position in
         * range.
         */
        private int dragX;
        /**
         * Time of the press, used by finishDrag to tell a quick click from a real drag.
         */
        private long pressTime;

        public ColumnResizeHandler() {
            toggleColumn = getColumnModel().getColumn(TreeColumnModel.COLUMN_TOGGLE);
            namesColumn = getColumnModel().getColumn(TreeColumnModel.COLUMN_NAMES);
            valuesColumn = getColumnModel().getColumn(TreeColumnModel.COLUMN_VALUES);
            hovering = false;
            dragging = false;
            dragX = -1;
        }

        // MouseListener methods

        /**
         * Do not cancel an active drag operation when the cursor
         * leaves the table
         */
        public void mouseExited(MouseEvent e) {
            // Leaving the table clears the hover only when no drag is active, so a drag can
            // continue outside the table.
            if (!isDragging()) {
                setHovering(false);
            }
        }

        public void mousePressed(MouseEvent e) {
            // A press starts a drag only if the cursor was already hovering and is still over the
            // handle; during an edit the hover is dropped instead.
            if (isHovering() && isOverHandle(e)) {
                if (!isEditing()) {
                    beginDrag();
                }
                else {
                    setHovering(false);
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (isDragging()) {
                finishDrag();
                setHovering(false);
            }
        }

        // MouseMotionListener

        public void mouseDragged(MouseEvent e) {
            // Drag events with neither hover nor drag are ignored, so ordinary cell drags never
            // resize.
            if (!isHovering() && !isDragging()) {
                return;
            }
            int dragX = e.getPoint().x;

            // namesX is the lowest allowed border: names keeps its minimum width and values at
            // most its maximum, capped at 100000. valuesX is the highest: names at most its
            // maximum and values at least its minimum. With width 400, toggle 20, minimums 15 and
            // very large maximums, the border may move from 35 to 365.
            int namesX = Math.max(toggleColumn.getWidth() + namesColumn.getMinWidth(),
                    getWidth() - (Math.min(
                            100000,
                            valuesColumn.getMaxWidth())
                            + toggleColumn.getWidth()));

            int valuesX = Math.min(toggleColumn.getWidth() + Math.min(
                    100000,
                    namesColumn.getMaxWidth()),
                    getWidth() - (valuesColumn.getMinWidth()
                            + toggleColumn.getWidth()));

            // Positions outside the range are dropped, and the last accepted border stays in
            // place.
            if (dragX >= namesX && dragX <= valuesX) {
                this.dragX = dragX;
                resizeColumns();
            }
        }

        public void mouseMoved(MouseEvent e) {
            // Hovering follows the cursor on each move but never starts while a cell is being
            // edited.
            setHovering(!isEditing() && isOverHandle(e));
        }

        public boolean isHovering() {
            return hovering;
        }

        public void setHovering(boolean hovering) {
            // The cursor is changed only when the state actually flips, which avoids repeated
            // setCursor calls on every mouse move.
            if (this.hovering != hovering) {
                this.hovering = hovering;
                if (this.hovering) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                }
                else {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        }

        public boolean isDragging() {
            return dragging;
        }

        public void endDrag() {
            dragging = false;
            setHovering(false);
            repaint();
        }

        private void beginDrag() {
            dragging = true;
            pressTime = System.currentTimeMillis();
        }

        private void finishDrag() {
            dragging = false;
            // A release within 400 ms of the press applies the last dragX again; a longer drag
            // ends through endDrag, which clears the hover and repaints.
            if (System.currentTimeMillis() - pressTime < 400) {
                resizeColumns();
            }
            else {
                endDrag();
            }
        }

        private boolean isOverHandle(MouseEvent e) {
            return isOverHandleX(e.getPoint().x);
        }

        private boolean isOverHandleX(int x) {
            int bx = toggleColumn.getWidth() + namesColumn.getWidth();
            // The handle covers x values strictly between border minus handleWidth and the border.
            // With toggle 20 and names 100, the border is at 120 and x from 115 to 119 counts.
            return (x > bx - handleWidth) && (x < bx);
        }

        private void resizeColumns() {
            final int namesWidth;
            final int valuesWidth;

            // dragX starts at -1, so a quick click before any accepted drag position only
            // repaints.
            if (dragX < 0 || dragX > TreeTable.this.getWidth()) {
                repaint();
                return;
            }

            // Names gets the space from the end of the toggle column up to dragX, and values gets
            // the rest. With width 400, toggle 20 and dragX 150, names becomes 130 and values 250.
            namesWidth = dragX - toggleColumn.getWidth();
            valuesWidth = TreeTable.this.getWidth() - dragX;

            // Both width and preferred width are set so layout keeps the new sizes; the AWT tree
            // lock is held while both columns change.
            synchronized (getTreeLock()) {
                namesColumn.setWidth(namesWidth);
                namesColumn.setPreferredWidth(namesWidth);
                valuesColumn.setWidth(valuesWidth);
                valuesColumn.setPreferredWidth(valuesWidth);
            }
            repaint();
        }
    }

    /**
     * Handles presses in the toggle column, flipping a group's expanded state on every click.
     */
    final class ToggleClickListener extends MouseAdapter {
        final TableColumn toggleColumn;
        final RootTableModel model;
        final ListSelectionModel selectionModel;

        public ToggleClickListener() {
            toggleColumn = getColumnModel().getColumn(TreeColumnModel.COLUMN_TOGGLE);
            model = (RootTableModel)getModel();
            selectionModel = getSelectionModel();
        }

        public void mousePressed(MouseEvent e) {
            final int column = columnAtPoint(e.getPoint());
            if (TreeColumnModel.COLUMN_TOGGLE == column) {
                int row = rowAtPoint(e.getPoint());
                // A press on a non-group row's toggle cell does nothing; on a group row the
                // expanded flag is inverted.
                OptionModel option = (OptionModel)model.getValueAt(row, column);
                if (option.isRequired()) {
                    GroupNode group = (GroupNode)option;
                    group.setExpanded(!group.isExpanded());
                    // A structure change clears the table's selection, so the pressed row is
                    // selected again afterwards.
                    model.fireTableStructureChanged();

                    // We must restore the highlighted row
                    selectionModel.setSelectionInterval(row, row);
                }
            }
        }
    }
}
