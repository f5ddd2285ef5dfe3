/*
 * Builds a Swing view of an EditorGroup as a tree-shaped table. Each section becomes a GroupNode
 * row with its OptionItems as LeafNode rows beneath it, or the items go straight under this root
 * node when the group has a single untitled section. The table has a fixed expand-icon column, a
 * label column drawn by ItemCellRenderer from Messages, and a value column. That column hands
 * rendering and editing to per-item renderers and editors, looked up by itemKey in maps filled
 * from a TableEditorFactory. Selecting a row shows its description in an optional HTML pane placed
 * beside, above or below the table in a split pane, and refresh rebuilds nodes and maps in place
 * before firing a data change so the table re-reads its rows.
 */
package app.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import app.convert.Converter;
import app.convert.Converters;

/**
 * Panel showing the option items of an <code>EditorGroup</code> in a table,
 * with an optional description pane.
 * <p>
 * The cell editors and renderers for each item are obtained from a
 * <code>TableEditorFactory</code>.
 */
class EditorPanel
		extends BaseNode {
	/**
	 * Icons shown in the first column for collapsed and expanded section rows; the collapsed
	 * icon's width also sets that column's width in createTable.
	 */
	private static final Icon collapsedIcon = UiDefaults.getCollapsedIcon();
	private static final Icon expandedIcon = UiDefaults.getExpandedIcon();
	/**
	 * Property key whose String value, when non-empty, prefixes the item name in itemKey.
	 */
	private static final String parentKey = OptionItem.CONTEXT;
	/**
	 * An item property under one of these two keys that holds a TableCellEditor or
	 * TableCellRenderer takes precedence over what the factory supplies (see putEditor and
	 * putRenderer).
	 */
	private static final String editorKey = TableEditorFactory.TABLE_EDITOR_KEY;
	private static final String rendererKey = TableEditorFactory.TABLE_RENDERER_KEY;

	/**
	 * Markup put in the description pane at creation and whenever there is no text to show.
	 */
	private static final String emptyHtml =
			"<html>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
					"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br><br></html>";

	private JTable table;
	private JEditorPane descriptionPane;
	private JComponent rootComponent;
	private ItemCellRenderer optionRenderer;
	private CategoryCellRenderer sectionRenderer;
	private ItemCellEditor itemEditor;
	private RootTableModel tableModel;
	/**
	 * Field initializers run before the constructor body, so this scheme already exists when
	 * createTable and applyColors read it; it is the fallback for every null field of a supplied
	 * scheme.
	 */
	private final TableEditorFactory.ColorScheme defaultColors = createDefaultColors();

	EditorPanel(EditorGroup defaultData, TableEditorFactory factory) {
		this(defaultData, factory, null);
	}

	EditorPanel(EditorGroup defaultData, TableEditorFactory factory, final Map optSettings) {
		// The nodes are added before buildLayout creates the table model over this root node.
		addSections(defaultData);
		buildLayout(defaultData, factory, optSettings);
	}

	public Dimension getContentSize() {
		return rootComponent.getPreferredSize();
	}

	public void setContentSize(Dimension size) {
		rootComponent.setPreferredSize(size);
	}

	public JComponent getComponent() {
		return rootComponent;
	}

	/**
	 * Rebuilds the panel for new settings without recreating the table: the node tree is replaced,
	 * the label renderer gets the factory's Messages (which empties its label cache), the editor
	 * and renderer maps are emptied and refilled, and colors are reapplied. fireTableDataChanged
	 * runs last so the table reads rows only after everything is rebound.
	 */
	void refresh(EditorGroup settings, final Map optSettings, TableEditorFactory factory) {
		removeChildren();
		addSections(settings);
		optionRenderer.setMessages(factory.getEditorContext());
		// Clearing first drops entries for items no longer in the group; bindValues alone would
		// only overwrite the keys it meets again.
		resetEditors();
		bindValues(settings, factory);
		applyColors(settings, optSettings);
		tableModel.fireTableDataChanged();
	}

	void cancelEditing() {
		if (table.isEditing()) {
			// The value column's editor is ItemCellEditor, so the cancel reaches whichever
			// per-item editor supplied the last component.
			table.getCellEditor().cancelCellEditing();
		}
	}

	/** Shows or hides the tooltips of the table. */
	void setTooltipsEnabled(boolean enabled) {
		if (enabled) {
			ToolTipManager.sharedInstance().registerComponent(table);
		} else {
			ToolTipManager.sharedInstance().unregisterComponent(table);
		}
	}

	/** Whether an edit is stopped, so its value is taken, when the table loses the focus. */
	void setValidated(boolean validated) {
		table.putClientProperty("terminateEditOnFocusLost", Boolean.valueOf(validated));
	}

	void setDetailsVisible(boolean isVisible) {
		setCollapsedRecursive(isVisible, this);
	}

	void setOptionsVisible(boolean isVisible) {
		setExpandedRecursive(isVisible, this);
	}

	private TableEditorFactory.ColorScheme createDefaultColors() {
		Color panelColor = UiDefaults.getColor("Panel.background", Color.gray);
		Color menuColor = UiDefaults.getColor("Table.background", Color.white);
		Color blacktext = UiDefaults.getColor("Table.foreground", Color.black);
		Color imageBlue = UiDefaults.getColor("Table.selectionBackground", new Color(204, 204, 255));
		Color imageText = UiDefaults.getColor("Table.selectionForeground", Color.black);

		// applyColors decides which widget property each field drives; for example borderColor
		// becomes the table's selection background and backgroundColor its grid color, so a change
		// to these keys must follow that mapping.
		TableEditorFactory.ColorScheme c = TableEditorFactory.createColorScheme();
		c.disabledForegroundColor = UiDefaults.getColor("TableEditor.info.background", menuColor);
		c.focusColor = UiDefaults.getColor("TableEditor.info.foreground", blacktext);
		c.alternateColor = UiDefaults.getColor("TableEditor.info.selectionBackground", imageBlue);
		c.headerColor = UiDefaults.getColor("TableEditor.info.selectionForeground", imageText);
		c.selectionBackgroundColor = UiDefaults.getColor("TableEditor.table.background", menuColor);
		c.selectionForegroundColor = UiDefaults.getColor("TableEditor.table.foreground", blacktext);
		c.borderColor = UiDefaults.getColor("TableEditor.table.selectionBackground", imageBlue);
		c.disabledBackgroundColor = UiDefaults.getColor("TableEditor.table.selectionForeground", imageText);
		c.backgroundColor = UiDefaults.getColor("TableEditor.table.gridColor", panelColor);
		c.foregroundColor = UiDefaults.getColor("TableEditor.table.viewportBackground", panelColor);
		return c;
	}

	private void addSections(EditorGroup defaultData) {
		// Gives one of two layouts. Exactly one section with an empty title puts its items
		// directly under this root with no section row. Any other case, including a single titled
		// section or no sections, gives a GroupNode per section with its items as children. For
		// example, one untitled section of three items gives three leaf nodes, and two sections of
		// two items each give six nodes, two of them GroupNodes. Each LeafNode is also added to
		// its item as an option listener.
		int c = defaultData.getSectionCount();
		// this if-block is for the special case where there's a blank title
		if (c == 1) {
			DataItem section = defaultData.getSection(0);
			if (section.getTitle().length() == 0) {
				// there is only one, nameless, section
				int num = section.getItemCount();
				for (int j = 0; j < num; j++) {
					OptionItem item = section.getItem(j);
					LeafNode node = LeafNode.create(item);
					addChild(node);
					item.addOptionListener(node);
				}
			} else {
				for (int i = 0; i < c; i++) {
					section = defaultData.getSection(i);
					GroupNode group = new GroupNode(section);
					addChild(group);
					int num = section.getItemCount();
					for (int j = 0; j < num; j++) {
						OptionItem item = section.getItem(j);
						LeafNode node = LeafNode.create(item);
						group.addChild(node);
						item.addOptionListener(node);
					}
				}
			}
		} else {
			for (int i = 0; i < c; i++) {
				DataItem section = defaultData.getSection(i);
				GroupNode group = new GroupNode(section);
				addChild(group);
				int num = section.getItemCount();
				for (int j = 0; j < num; j++) {
					OptionItem item = section.getItem(j);
					LeafNode node = LeafNode.create(item);
					group.addChild(node);
					item.addOptionListener(node);
				}
			}
		}
	}

	/**
	 * Wraps the table in a scroll pane inside a ValidatingPanel, adding a split with the
	 * description pane unless the position is POSITION_HIDDEN.
	 */
	private JComponent buildLayout(EditorGroup defaultData, TableEditorFactory factory, final Map optSettings) {
		table = createTable(defaultData, factory, optSettings);

		JScrollPane scroll = new JScrollPane(table);

		// The info position is taken from the settings map, then from the group's property, then
		// POSITION_RIGHT; a value that isn't an InfoPosition at one level falls through to the
		// next.
		Object pos = optSettings != null
				? optSettings.get(TableEditorFactory.INFO_POSITION_KEY) : null;
		if (!(pos instanceof TableEditorFactory.InfoPosition)) {
			pos = defaultData.getProperty(TableEditorFactory.INFO_POSITION_KEY);
		}
		if (!(pos instanceof TableEditorFactory.InfoPosition)) {
			pos = TableEditorFactory.InfoPosition.POSITION_RIGHT;
		}

		rootComponent = new ValidatingPanel(new BorderLayout());
		// With POSITION_HIDDEN no description pane is created and descriptionPane stays null;
		// showDescription and applyColors check for that.
		if (TableEditorFactory.InfoPosition.POSITION_HIDDEN == pos) {
			rootComponent.add(scroll, BorderLayout.CENTER);
		} else {
			descriptionPane = new JEditorPane("text/html", emptyHtml);
			descriptionPane.setEditable(false);

			// Only LEFT and RIGHT place the panes side by side; TOP and BOTTOM stack them
			// vertically.
			int orientation = TableEditorFactory.InfoPosition.POSITION_LEFT == pos
					|| TableEditorFactory.InfoPosition.POSITION_RIGHT == pos
					? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;

			JSplitPane split;
			// LEFT and TOP put the description first in the split. A resize weight of 0 gives
			// extra space to the second component and 1 to the first, so in every arrangement the
			// table, not the description, grows when the panel is enlarged.
			if (TableEditorFactory.InfoPosition.POSITION_LEFT == pos
					|| TableEditorFactory.InfoPosition.POSITION_TOP == pos) {
				split = new JSplitPane(orientation, new JScrollPane(descriptionPane), scroll);
				split.setResizeWeight(0);
			} else {
				split = new JSplitPane(orientation, scroll, new JScrollPane(descriptionPane));
				split.setResizeWeight(1);
			}
			split.setOneTouchExpandable(true);
			rootComponent.add(split, BorderLayout.CENTER);
		}
		// Colors are applied only after the table sits inside its scroll pane, because applyColors
		// reaches the viewport through the table's parent.
		applyColors(defaultData, optSettings);
		return rootComponent;
	}

	/**
	 * Return JTable showing items, with cell editors for each row.
	 */
	private JTable createTable(EditorGroup defaultData, TableEditorFactory factory, final Map optSettings) {
		tableModel = new RootTableModel(this);
		sectionRenderer = new CategoryCellRenderer(defaultColors.backgroundColor);
		itemEditor = new ItemCellEditor(optSettings);
		optionRenderer = new ItemCellRenderer(factory.getEditorContext());
		JTable table = new TreeTable(tableModel);
		// The selection listener drives the description pane; bindValues then fills the per-item
		// renderer and editor maps used by column 2.
		table.getSelectionModel().addListSelectionListener(new SelectionListener());
		bindValues(defaultData, factory);

		// Column 0 is fixed to the larger of the collapsed icon width plus two and the row height;
		// for example a 9-pixel icon and 16-pixel rows give a 16-pixel column that cannot be
		// resized.
		int dim = Math.max(collapsedIcon.getIconWidth() + 2, table.getRowHeight());
		TableColumnModel columnModel = table.getColumnModel();
		TableColumn c = columnModel.getColumn(0);
		c.setMinWidth(dim);
		c.setPreferredWidth(dim);
		c.setMaxWidth(dim);
		c.setResizable(false);
		c.setCellRenderer(new SectionCellRenderer(defaultColors.backgroundColor));
		// Column 1 shows labels; column 2 shows and edits values through delegating objects whose
		// maps bindValues fills, keyed by itemKey.
		c = columnModel.getColumn(1); // option renderer
		c.setCellRenderer(optionRenderer);
		c = columnModel.getColumn(2);
		c.setCellRenderer(sectionRenderer); // editor renderer
		c.setCellEditor(itemEditor);
		return table;
	}

	private void resetEditors() {
		sectionRenderer.clearRenderers();
		itemEditor.clearEditors();
	}

	/**
	 * Registers a renderer and an editor for every item of every section under itemKey, whichever
	 * layout addSections chose; items that share a key end with the entries of the last one bound.
	 */
	private void bindValues(EditorGroup defaultData, TableEditorFactory factory) {
		int c = defaultData.getSectionCount();
		for (int i = 0; i < c; i++) {
			DataItem section = defaultData.getSection(i);
			int num = section.getItemCount();
			for (int j = 0; j < num; j++) {
				OptionItem item = section.getItem(j);
				sectionRenderer.putRenderer(item, factory.getCellRenderer(item));
				itemEditor.putEditor(item, factory.getCellEditor(item));
			}
		}
	}

	/**
	 * Display a description in the text pane. Null or empty strings show a blank placeholder.
	 */
	private void showDescription(String s) {
		// descriptionPane is null for POSITION_HIDDEN, and then nothing is shown.
		if (descriptionPane != null) {
			// Text not already marked as HTML is wrapped in html tags, so "Port number" becomes
			// "<html>Port number</html>"; null or empty text shows the blank placeholder.
			if (s != null && s.length() > 0) {
				if (BasicHTML.isHTMLString(s)) {
					descriptionPane.setText(s);
				} else {
					descriptionPane.setText("<html>" + s + "</html>");
				}
			} else {
				descriptionPane.setText(emptyHtml);
			}
			// Moving the caret to 0 keeps the pane scrolled to the start of the new text.
			descriptionPane.setCaretPosition(0);
		}
	}

	/**
	 * Key shared by both delegating maps: the context property joined to the item name with a dot,
	 * or the name alone when the context is null or empty; context "net" and name "port" give
	 * "net.port".
	 */
	private static String itemKey(OptionItem item) {
		String n = (String) item.getProperty(parentKey);
		return n != null && n.length() > 0 ? n + "." + item.getName() : item.getName();
	}

	/**
	 * Apply colors to various UI components, taken from the settings map,
	 * the group's properties or the defaults.
	 */
	private void applyColors(EditorGroup defaultData, final Map optSettings) {
		// The scheme comes from the settings map, then the group's property, then defaultColors;
		// each null field of the chosen scheme is then replaced by the same field of
		// defaultColors.
		String key = TableEditorFactory.THEME_KEY;
		Object c = optSettings != null ? optSettings.get(key) : null;
		if (!(c instanceof TableEditorFactory.ColorScheme)) {
			c = defaultData.getProperty(key);
		}
		TableEditorFactory.ColorScheme colorScheme =
				c instanceof TableEditorFactory.ColorScheme
						? (TableEditorFactory.ColorScheme) c : defaultColors;

		Color c2;
		c2 = colorScheme.selectionBackgroundColor != null
				? colorScheme.selectionBackgroundColor : defaultColors.selectionBackgroundColor;
		table.setBackground(c2);

		c2 = colorScheme.selectionForegroundColor != null
				? colorScheme.selectionForegroundColor : defaultColors.selectionForegroundColor;
		table.setForeground(c2);

		c2 = colorScheme.borderColor != null
				? colorScheme.borderColor : defaultColors.borderColor;
		table.setSelectionBackground(c2);

		c2 = colorScheme.disabledBackgroundColor != null
				? colorScheme.disabledBackgroundColor : defaultColors.disabledBackgroundColor;
		table.setSelectionForeground(c2);

		c2 = colorScheme.backgroundColor != null
				? colorScheme.backgroundColor : defaultColors.backgroundColor;
		table.setGridColor(c2);

		c2 = colorScheme.foregroundColor != null
				? colorScheme.foregroundColor : defaultColors.foregroundColor;
		// Inside the JScrollPane built by buildLayout the table's parent is its viewport, which
		// takes the foreground field as its background before the loop stops.
		Container cc;
		while ((cc = table.getParent()) != null) {
			if (cc instanceof JViewport) {
				cc.setBackground(c2);
				break;
			}
			if (cc instanceof JScrollPane) {
				((JScrollPane) cc).getViewport().setBackground(c2);
				break;
			}
		}

		if (descriptionPane != null) {
			c2 = colorScheme.disabledForegroundColor != null
					? colorScheme.disabledForegroundColor : defaultColors.disabledForegroundColor;
			descriptionPane.setBackground(c2);

			c2 = colorScheme.focusColor != null
					? colorScheme.focusColor : defaultColors.focusColor;
			descriptionPane.setForeground(c2);
			// Setting the foreground on the style sheet's body style lets the HTML text take the
			// color, not only the pane itself.
			HTMLEditorKit kit = (HTMLEditorKit) descriptionPane.getEditorKit();
			StyleSheet sheet = kit.getStyleSheet();
			Style s = sheet.getStyle("body");
			StyleConstants.setForeground(s, c2);

			c2 = colorScheme.alternateColor != null
					? colorScheme.alternateColor : defaultColors.alternateColor;
			descriptionPane.setSelectionColor(c2);

			c2 = colorScheme.headerColor != null
					? colorScheme.headerColor : defaultColors.headerColor;
			descriptionPane.setSelectedTextColor(c2);
		}
	}

	/**
	 * Panel that acts as a validate root and caches its minimum
	 * and preferred sizes.
	 */
	private static final class ValidatingPanel
			extends JPanel {
		/**
		 * Sizes are computed on the first request and reused; only setPreferredSize discards the
		 * preferred cache, and the minimum size is kept once computed.
		 */
		private Dimension minimumSizeCache;
		private Dimension preferredSizeCache;

		public ValidatingPanel() {
			super();
		}

		public ValidatingPanel(boolean isDoubleBuffered) {
			super(isDoubleBuffered);
		}

		public ValidatingPanel(LayoutManager layout) {
			super(layout);
		}

		public ValidatingPanel(LayoutManager layout, boolean isDoubleBuffered) {
			super(layout, isDoubleBuffered);
		}

		/**
		 * Returning true makes revalidation started by components inside this panel stop here
		 * instead of going on to its ancestors.
		 */
		public boolean isValidateRoot() {
			return true;
		}

		public Dimension getMinimumSize() {
			if (minimumSizeCache == null) {
				minimumSizeCache = super.getMinimumSize();
			}
			return minimumSizeCache;
		}

		public Dimension getMaximumSize() {
			return super.getMaximumSize();
		}

		public Dimension getPreferredSize() {
			if (preferredSizeCache == null) {
				preferredSizeCache = super.getPreferredSize();
			}
			return preferredSizeCache;
		}

		/**
		 * After the cache is cleared, the next getPreferredSize stores what JPanel then reports,
		 * which is the size set here; setContentSize goes through this method.
		 */
		public void setPreferredSize(Dimension size) {
			preferredSizeCache = null;
			super.setPreferredSize(size);
		}
	}

	/**
	 * Renders the expand/collapse icon column for section rows.
	 */
	private static final class SectionCellRenderer
			implements TableCellRenderer {
		final DefaultTableCellRenderer plainRenderer;
		final DefaultTableCellRenderer sectionLabel;

		/**
		 * The grid color passed in is only the initial background; each render reads the table's
		 * current grid color, so later applyColors calls show.
		 */
		public SectionCellRenderer(Color gridColor) {
			plainRenderer = new DefaultTableCellRenderer();
			sectionLabel = new DefaultTableCellRenderer();
			sectionLabel.setText("");
			sectionLabel.setBackground(gridColor);
			sectionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Section rows show the icon matching isExpanded; every other row gets an empty cell
			// with selection and focus ignored, so this column never highlights.
			if (value instanceof GroupNode) {
				sectionLabel.setIcon(((GroupNode) value).isExpanded() ? expandedIcon : collapsedIcon);
				sectionLabel.setBackground(table.getGridColor());
				return sectionLabel;
			} else {
				plainRenderer.getTableCellRendererComponent(table, null, false, false, row, column);
				plainRenderer.setBackground(table.getGridColor());
				return plainRenderer;
			}
		}
	}

	/**
	 * Cell renderer labelling option item rows in the label column.
	 * Uses messages instance to generate label, and renders section
	 * labels in bold.
	 */
	private static final class ItemCellRenderer
			implements TableCellRenderer {
		private Messages messages;
		private final DefaultTableCellRenderer sectionLabelRenderer;
		private final DefaultTableCellRenderer itemRenderer;
		/**
		 * Labels cached by message key; setMessages empties it because the cached labels came from
		 * the previous Messages.
		 */
		private final Map labelCache;
		private Font boldFont;

		public ItemCellRenderer(Messages messages) {
			this.messages = messages;
			this.sectionLabelRenderer = new DefaultTableCellRenderer();
			this.itemRenderer = new DefaultTableCellRenderer();
			this.labelCache = new HashMap();
			Font f = sectionLabelRenderer.getFont();
			boldFont = new Font(f.getFontName(), Font.BOLD, f.getSize());
		}

		public Messages getMessages() {
			return messages;
		}

		public void setMessages(Messages context) {
			messages = context;
			labelCache.clear();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			OptionModel model = (OptionModel) value;
			// Required models get the bold section style with a grid-colored background unless
			// selected; all other models are cast to LeafNode and also get a tooltip.
			if (model.isRequired()) {
				// we're dealing with a section
				sectionLabelRenderer.getTableCellRendererComponent(table, labelFor(model), isSelected, false, row, column);
				if (!isSelected) {
					sectionLabelRenderer.setBackground(table.getGridColor());
				}
				sectionLabelRenderer.setFont(boldFont);
				return sectionLabelRenderer;
			} else {
				itemRenderer.getTableCellRendererComponent(table, labelFor(model), isSelected, false, row, column);
				updateTooltip((LeafNode) model);
				return itemRenderer;
			}
		}

		private void updateTooltip(LeafNode item) {
			try {
				OptionItem opt = item.getOptionItem();
				String text = opt.getTipText();
				// The item's own tip text wins. Otherwise the Messages key is the qualified name
				// plus ".TOOLTIP", and a result ending in "TOOLTIP", such as the key returned
				// unchanged, counts as none. Empty text removes the tooltip, and on
				// MissingResourceException the shared renderer's tooltip is left unchanged.
				if (text == null && messages != null) {
					String key = OptionUtils.getQualifiedName(opt) + ".TOOLTIP";
					text = messages.getString(key);
					if (text != null && text.endsWith("TOOLTIP")) {
						text = null;
					}
				}
				itemRenderer.setToolTipText(text != null && text.length() > 0 ? text : null);
			} catch (MissingResourceException mre) {
				// ignore missing resource
			}
		}

		private String labelFor(OptionModel model) {
			String s = "";
			// A non-empty String context attribute becomes a dot-ended prefix of the model's kind;
			// context "net" and kind "port" give the key "net.port", and no context gives "port".
			Object c = model.getAttribute(model.isRequired() ? "OptionSection.context" : "OptionItem.context");
			if (c instanceof String) {
				s = (String) c;
				if (s.length() > 0) {
					s = s + ".";
				}
			}
			return lookupLabel(s, model.getKind());
		}

		/**
		 * Get label for context s and desired bundle-specific value.
		 */
		private String lookupLabel(String s, String value) {
			// Labels come from the cache, else from Messages; a message equal to its own key, or
			// null, falls back to the bare kind, and either outcome is cached. Without Messages
			// the kind is returned and nothing is cached.
			String key = s + value;
			String label = (String) labelCache.get(key);
			if (label == null) {
				if (messages != null) {
					label = messages.getString(key);
					if (label != null) {
						if (label.equals(key)) {
							label = value;
						}
						labelCache.put(key, label);
					} else {
						label = value;
						labelCache.put(key, label);
					}
				} else {
					label = value;
				}
			}
			return label;
		}
	}

	/**
	 * Table cell editor delegating to per-item cell editors.
	 */
	private static final class ItemCellEditor
			implements TableCellEditor {
		final Map editors;
		final Map settings;
		final Converter prefs;
		/**
		 * Receives every cancel, stop and value call; it is the last editor that supplied a
		 * component, and starts as a check-box editor so those calls work before any edit.
		 */
		TableCellEditor activeEditor;

		public ItemCellEditor(final Map settings) {
			this.settings = settings;
			this.editors = new HashMap();
			this.prefs = Converters.getDefault();
			activeEditor = new DefaultCellEditor(new JCheckBox());
		}

		/**
		 * A TableCellEditor in the item's editor property wins over the factory's editor; with
		 * neither, nothing is put and any earlier entry under the same key stays.
		 */
		public void putEditor(OptionItem item, TableCellEditor editor) {
			String key = itemKey(item);
			Object custom = item.getProperty(editorKey);
			if (custom instanceof TableCellEditor) {
				editors.put(key, custom);
			} else if (editor != null) {
				editors.put(key, editor);
			}
		}

		public void clearEditors() {
			editors.clear();
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			OptionModel model = (OptionModel) value;
			// A component is supplied only for a model that is both hidden and changed and whose
			// key has a registered editor; every other case returns null.
			if (model.isHidden() && model.isChanged()) {
				LeafNode item = (LeafNode) model;
				String key = itemKey(item.getOptionItem());
				if (key != null) {
					TableCellEditor e = (TableCellEditor) editors.get(key);
					if (e != null) {
						// ItemHolder editors are told which node they edit before they produce a
						// component.
						activeEditor = e;
						if (e instanceof TableEditorFactory.ItemHolder) {
							((TableEditorFactory.ItemHolder) activeEditor).setItem(item);
						}
						Object editorValue = item.getValue();
						// For a derived item whose OptionItem is a DefaultValueProvider, the
						// editor starts from that default value instead of the node's value.
						if (item.isDerived()) {
							OptionItem dimmest = item.getOptionItem();
							if (dimmest instanceof DefaultValueProvider) {
								editorValue = ((DefaultValueProvider) dimmest).getDefaultValue();
							}
						}
						Component c = activeEditor.getTableCellEditorComponent(table, editorValue, isSelected, row, column);

						// select all text on focus only if configured
						boolean selectTextOnFocus = false;
						// When a settings map was given it alone decides, so a map without the key
						// turns text selection off even if the item attribute asks for it; only
						// without a map is the item attribute read.
						if (settings != null) {
							Object stext = settings.get("ItemEditor.selectTextOnFocusGained");
							selectTextOnFocus = Boolean.TRUE.equals(stext);
						} else {
							Object stext = item.getAttribute("ItemEditor.selectTextOnFocusGained");
							selectTextOnFocus = Boolean.TRUE.equals(stext);
						}
						if (selectTextOnFocus && c instanceof JTextComponent) {
							JTextComponent textC = (JTextComponent) c;
							if (textC.isEditable()) {
								textC.selectAll();
							}
						}
						c.requestFocus();
						return c;
					}
				}
			}
			return null;
		}

		public void cancelCellEditing() {
			activeEditor.cancelCellEditing();
		}

		public boolean stopCellEditing() {
			return activeEditor.stopCellEditing();
		}

		public Object getCellEditorValue() {
			return activeEditor.getCellEditorValue();
		}

		/**
		 * Every cell counts as editable here; getTableCellEditorComponent makes the real choice by
		 * returning null.
		 */
		public boolean isCellEditable(EventObject event) {
			return true;
		}

		public boolean shouldSelectCell(EventObject event) {
			return true;
		}

		/**
		 * The listener goes to the editors in the map at the time of the call; editors put later,
		 * for example by refresh, and the initial check-box editor do not receive it.
		 */
		public void addCellEditorListener(CellEditorListener l) {
			Iterator x = editors.values().iterator();
			while (x.hasNext()) {
				((TableCellEditor) x.next()).addCellEditorListener(l);
			}
		}

		public void removeCellEditorListener(CellEditorListener l) {
			Iterator x = editors.values().iterator();
			while (x.hasNext()) {
				((TableCellEditor) x.next()).removeCellEditorListener(l);
			}
		}
	}

	/**
	 * Cell renderer delegating to per-item renderers.
	 */
	private static final class CategoryCellRenderer
			implements TableCellRenderer {
		/**
		 * Background for the blank cell shown for derived items when the row isn't selected.
		 */
		private static final Color sectionBackground = UiDefaults.getSectionBackground();
		final DefaultTableCellRenderer defaultRenderer;
		final DefaultTableCellRenderer sectionRenderer;
		final DefaultTableCellRenderer selectedRenderer;
		final Map renderers;

		public CategoryCellRenderer(Color gridColor) {
			this.defaultRenderer = new DefaultTableCellRenderer();
			this.sectionRenderer = new DefaultTableCellRenderer();
			sectionRenderer.setText("");
			sectionRenderer.setIcon(null);
			sectionRenderer.setBackground(gridColor);
			this.selectedRenderer = new DefaultTableCellRenderer();
			selectedRenderer.setText("");
			selectedRenderer.setIcon(null);
			selectedRenderer.setBackground(sectionBackground);
			renderers = new HashMap();
		}

		/**
		 * Same precedence rule as putEditor: the item's renderer property wins, and a null factory
		 * renderer leaves any earlier entry in place.
		 */
		public void putRenderer(OptionItem item, TableCellRenderer renderer) {
			String key = itemKey(item);
			Object custom = item.getProperty(rendererKey);
			if (custom instanceof TableCellRenderer) {
				renderers.put(key, custom);
			} else if (renderer != null) {
				renderers.put(key, renderer);
			}
		}

		public void clearRenderers() {
			renderers.clear();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The row's node comes from the table: a check box cell editor hands in the cell's
			// value instead.
			OptionModel model = (OptionModel) table.getValueAt(row, column);
			// Required rows render an empty cell in the table's grid color unless selected.
			if (model.isRequired()) {
				sectionRenderer.getTableCellRendererComponent(table, "", isSelected, false, row, column);
				if (!isSelected) {
					sectionRenderer.setBackground(table.getGridColor());
				}
				return sectionRenderer;
			} else {
				LeafNode item = (LeafNode) model;
				String key = itemKey(item.getOptionItem());
				if (key != null) {
					TableCellRenderer renderer = (TableCellRenderer) renderers.get(key);
					if (renderer != null) {
						// ItemHolder renderers are told their node and then render the item's
						// value even when it is derived. Other renderers are not called for
						// derived items, which show a blank cell in the section background, or in
						// the selection background when selected.
						if (renderer instanceof TableEditorFactory.ItemHolder) {
							((TableEditorFactory.ItemHolder) renderer).setItem(item);
						} else if (item.isDerived()) {
							selectedRenderer.setBackground(isSelected ? table.getSelectionBackground() : sectionBackground);
							return selectedRenderer;
						}
						return renderer.getTableCellRendererComponent(table, item.getValue(), isSelected, false, row, column);
					}
				}
				// Items with no registered renderer use a plain renderer showing the cell value
				// the table handed in.
				return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			}
		}
	}

	class SelectionListener
			implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Selection events still adjusting are skipped, so the description changes once per
			// finished selection.
			if (!e.getValueIsAdjusting()) {
				int row = table.getSelectedRow();
				if (row < 0) {
					showDescription(null);
				} else {
					// The node is read from column 0; required rows show the section description
					// and others the item's long description, while a missing or non-String
					// attribute shows the blank placeholder.
					OptionModel model = (OptionModel) tableModel.getValueAt(row, 0);
					Object description = model.getAttribute(model.isRequired()
							? DataItem.SECTION_DESCRIPTION : OptionItem.LONG_DESCRIPTION);
					if (description instanceof String) {
						showDescription((String) description);
					} else {
						showDescription(null);
					}
				}
			}
		}
	}
}
