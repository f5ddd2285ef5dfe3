package app.edit.edge;

import javax.swing.JPopupMenu;

/**
 * The popup menu that a mode shows on its canvas (see {@link AbstractEditMode#showPopup}).
 */
public class ContextMenu extends JPopupMenu {
}
