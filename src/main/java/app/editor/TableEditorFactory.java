/*
 * Builds the table-based option editors for an EditorGroup and chooses a cell editor and a cell
 * renderer for each option by testing its type. createEditor and configure install the model's
 * Messages as the factory's editor context while the panel is built or refreshed, then clear it
 * again. While that context is set, getCellEditor and getCellRenderer pass it to the color and
 * list editors and list renderers they create. Most editors and renderers are static single
 * instances shared by every factory and table; each implements ItemHolder, so the ItemEditor it
 * works on must be bound with setItem before use. The dialog-based editors are inner classes
 * because they read the factory's converter and messages.
 */
package app.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.Document;

import graph.util.Logger2;
import app.convert.Converter;

/**
 * Creates {@link TableEditor}s and supplies the cell editors and renderers
 * used for their options.
 */

public class TableEditorFactory implements EditorSource
{
    public static final String TABLE_EDITOR_KEY = "TableEditorFactory.tableEditor";

    public static final String TABLE_RENDERER_KEY = "TableEditorFactory.tableRenderer";

    /**
     * Option property holding the {@literal String} that's shown in the table
     * for values of the option that aren't themselves strings.
     */

    public static final String STRING_REPRESENTATION_KEY = "TableEditorFactory.stringRepresentation";

    public static final String INFO_POSITION_KEY = "TableEditor.infoPosition";

    public static final String THEME_KEY = "TableEditor.theme";

    /**
     * Type-safe constants with a private constructor, so exactly these five instances exist and
     * they are compared by identity.
     */
    public static final class InfoPosition
    {
        private InfoPosition() { }

        public static final InfoPosition POSITION_TOP = new InfoPosition();

        public static final InfoPosition POSITION_BOTTOM = new InfoPosition();

        public static final InfoPosition POSITION_LEFT = new InfoPosition();

        public static final InfoPosition POSITION_RIGHT = new InfoPosition();

        public static final InfoPosition POSITION_HIDDEN = new InfoPosition();
    }

    /**
     * Editors in static fields are created once per class load and shared by every factory and
     * every table, so per-cell state must be set again on each call.
     */
    private static final DefaultCellEditor CHECKBOX_EDITOR = new DefaultCellEditor(new JCheckBox());

    private static final FileCellEditor FILE_EDITOR = new FileCellEditor();

    /**
     * Unsigned text editor with a DigitFilter document; getCellEditor returns it for Descriptor
     * options that have neither a signed flag nor an Integer bound.
     */
    private static final DefaultCellEditor TEXT_EDITOR = new DefaultCellEditor(new JTextField()
    {
{
        // Runs in the instance initializer of the anonymous JTextField subclass, so the document
        // is in place before DefaultCellEditor attaches its listeners.
        setDocument(new DigitFilter());
    }
    });

    private static final DefaultCellEditor INTEGER_EDITOR = new IntegerCellEditor();

    /**
     * Same as TEXT_EDITOR except that the filter is marked signed; getCellEditor returns it for
     * Descriptor options whose SIGNED_KEY property is Boolean.TRUE.
     */
    private static final DefaultCellEditor FILTERED_TEXT_EDITOR = new DefaultCellEditor(new JTextField()
    {
{
        DigitFilter filter = new DigitFilter();

        filter.setSigned(true);
        setDocument(filter);
    }
    });

    /**
     * Unsigned decimal editor with '.' as separator, used for Options without a signed flag or a
     * Double bound.
     */
    private static final DefaultCellEditor DECIMAL_TEXT_EDITOR = new DefaultCellEditor(new JTextField()
    {
{
        DecimalFilter filter = new DecimalFilter();

        filter.setDecimalSeparator('.');
        setDocument(filter);
    }
    });

    /**
     * The DecimalFilter is an anonymous subclass whose initializer sets the separator, because
     * DoubleCellEditor takes the document itself rather than a text field.
     */
    private static final DefaultCellEditor DOUBLE_EDITOR = new DoubleCellEditor(new DecimalFilter()
    {
{
        setDecimalSeparator('.');
    }
    });


    /**
     * Signed decimal editor; chosen for any Options whose SIGNED_KEY is Boolean.TRUE, whatever
     * bounds it has, so signed values are not clamped.
     */
    private static final DefaultCellEditor SIGNED_DECIMAL_EDITOR = new DefaultCellEditor(new JTextField()
    {
{
        DecimalFilter filter = new DecimalFilter();

        filter.setDecimalSeparator('.');
        filter.setSigned(true);
        setDocument(filter);
    }
    });

    /**
     * Text field without a filter document, used for multiline options with at most one row.
     */
    private static final DefaultCellEditor PLAIN_TEXT_EDITOR = new DefaultCellEditor(new JTextField());

    /**
     * Renderers are also single shared instances; each getTableCellRendererComponent call resets
     * colors, text and enabled state, so nothing from the previous cell leaks into the next.
     */
    private static final CheckBoxRenderer CHECKBOX_RENDERER = new CheckBoxRenderer();

    private static final SwatchRenderer COLOR_RENDERER = new SwatchRenderer();

    private static final TextCellRenderer TEXT_RENDERER = new TextCellRenderer();

    private static final LabelRenderer LABEL_RENDERER = new LabelRenderer();

    /**
     * Used only by getActiveConverter, when setConverter has been given null.
     */
    private static final DefaultEditorFactory DEFAULT_CONVERTER = new DefaultEditorFactory();

    /*
     * Background of unselected cells whose value is undefined.
     */
    private static final Color BACKGROUND_COLOR = UiDefaults.getBackground();

    /**
     * Creates the editors shown by {@link DialogCellEditor}'s dialog;
     * {@code null} falls back to the default converter.
     *
     * @see #getConverter
     * @see #setConverter
     */
    private EditorFactory converter = new DefaultEditorFactory();

    /**
     * Passed to the editors created or configured by this factory.
     * @see #isTooltipsEnabled
     * @see #setTooltipsEnabled
     */

    private boolean tooltipsEnabled = true;

    /**
     * Passed to the editors created or configured by this factory.
     * @see #isValidated
     * @see #setValidated
     */

    private boolean validated = true;

    /**
     * Set only for the span of createEditor or configure unless a caller sets it beforehand; null
     * means the editors fall back in resolveContext.
     */
    private Messages editorContext = null;

    /**
     * One instance per factory, returned for every option type that no earlier branch of
     * getCellEditor matches.
     */
    private DialogCellEditor defaultEditor = new DialogCellEditor();

    /**
     * Per-factory instance for multiline options whose ROWS_KEY is an Integer above one.
     */
    private MultilineCellEditor multilineEditor = new MultilineCellEditor();

    /**
     * Return the {@link Converter} that creates the editors shown in edit dialogs.
     *
     * @see #setConverter
     */
    public EditorFactory getConverter() {
        // Returns the stored value, which may be null; getActiveConverter is what substitutes the
        // default.
        return converter;
    }

    /**
     * Specify the {@link Converter} that creates the editors shown in edit dialogs,
     * {@code null} means use the default converter.
     *
     * @see #getConverter
     */
    public void setConverter(EditorFactory converter) {
        // Accepts null; the null is kept and resolved at use by getActiveConverter, so
        // getConverter keeps returning null.
        this.converter = converter;
    }

     /**
      * Configure {@code editor} with {@code model}.  This
      * method delegates to {@link TableEditor#configure}.
      *
      * @param model the {@link EditorNode} used to configure {@code editor}
      * @param editor the {@link TableEditor} to configure
      * @exception IllegalArgumentException if {@code editor} isn't an instance of {@link TableEditor}.
      * @see #createEditor
      */
    public void configure(EditorGroup model, EditableItem editor)
    {
        // A null context is passed through to EditorPanel.refresh unchanged.
        configure(model, null, editor);
    }

    /**
     * Refreshes an existing EditorPanel with a model and context map, then copies the factory's
     * tooltip and validation flags onto it.
     */
    public void configure(EditorGroup model, Map context, EditableItem editor)
    {
        // Only EditorPanel is accepted; anything else, including null, ends in the
        // IllegalArgumentException below.
        if (editor instanceof EditorPanel) {
            EditorPanel tableEditor = (EditorPanel)editor;

            // When a caller has already set a context it is kept and not cleared afterwards;
            // otherwise the model's messages are borrowed just for the refresh.
            if (getEditorContext() == null) {
                setEditorContext(model.getMessages());
                try {
                    tableEditor.refresh(model, context, this);
                }
                finally {
                    // Reset in finally so the borrowed messages do not leak into later calls even
                    // when refresh throws.
                    setEditorContext((Messages)null);
                }
            } else {
                tableEditor.refresh(model, context, this);
            }
            // The flags are copied only here and in createEditor, so changing them later does not
            // update panels that already exist.
            tableEditor.setTooltipsEnabled(isTooltipsEnabled());
            tableEditor.setValidated(isValidated());
        } else {
            throw new IllegalArgumentException("Invalid editor type");
        }
    }

    /**
     * Return true (the default) if tooltips are enabled for editors
     * created or configured by this factory.
     *
     * @see #setTooltipsEnabled
     */
    public boolean isTooltipsEnabled() {
        return tooltipsEnabled;
    }

    /**
     * Sets whether tooltips are enabled for editors created or configured by this factory.
     * @param enabled whether tooltips are enabled
     * @see #isTooltipsEnabled
     */
    public void setTooltipsEnabled(boolean enabled) {
        this.tooltipsEnabled = enabled;
    }

    /**
     * Return the value of the {@code validated} property, which is true
     * by default.
     *
     * @see #setValidated
     */
    public boolean isValidated() {
        return validated;
    }

    /**
     * Set the value of the {@code validated} property, which is true by default.
     *
     * @param validated the new value of the {@code validated} property
     * @see #isValidated
     */
    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    /**
     * Create a {@link TableEditor} for {@code model} and register it
     * as the model's editor.
     *
     * @param model the model that needs to be edited
     * @return the new editor
     * @see #configure
     */
    public EditableItem createEditor(EditorGroup model)
    {
        return createEditor(model, null);
    }

    /**
     * Builds a new EditorPanel for the model, using the same temporary context handling as
     * configure, applies the flags and registers the panel as the model's editor.
     */
    public EditableItem createEditor(EditorGroup model, Map context)
    {
        EditorPanel tableEditor = null;

        // The panel is constructed while the model's messages are the context, so cell editors and
        // renderers obtained during construction can translate names.
        if (getEditorContext() == null) {
            setEditorContext(model.getMessages());
            try {
                tableEditor = new EditorPanel(model, this, context);
            }
            finally {
               setEditorContext((Messages)null);
            }
        } else {
            tableEditor = new EditorPanel(model, this, context);
        }
        // Flags are applied after construction, so a panel built and then reconfigured keeps the
        // factory's current settings.
        tableEditor.setTooltipsEnabled(isTooltipsEnabled());
        tableEditor.setValidated(isValidated());
        // Registering happens last, after the panel is fully set up; if construction throws, the
        // model is left without a new editor.
        model.setEditor(tableEditor);
        return tableEditor;
    }

    /**
     * Return the default {@link TableCellEditor} for {@code option}.
     */

    protected TableCellEditor getCellEditor(OptionItem option)
    {
        // Branches are tested in order and the first instanceof match wins, so an option
        // implementing several of these types gets the earliest editor listed.
        if (option instanceof BooleanValue) {
            return CHECKBOX_EDITOR;
        }
        if (option instanceof ColorOption) {
            // Color and list editors are built per call because they keep the option, the messages
            // and popup or item state.
            return new ColorCellEditor((ColorOption) option, getEditorContext());
        }
        if (option instanceof ListOption) {
            return new ComboCellEditor((ListOption) option, getEditorContext());
        }
        if (option instanceof FileOption) {
            return FILE_EDITOR;
        }
        // For Descriptor options a signed flag takes precedence; otherwise an Integer
        // MIN_VALUE_KEY or MAX_VALUE_KEY selects the clamping INTEGER_EDITOR. For example, min=0
        // gives INTEGER_EDITOR, and no bounds gives TEXT_EDITOR.
        if (option instanceof Descriptor) {
            Object signed = option.getProperty(Descriptor.SIGNED_KEY);

            // Boolean.TRUE.equals is false for null and for non-Boolean values, so only an
            // explicit TRUE counts as signed.
            if (Boolean.TRUE.equals(signed)) {
                return FILTERED_TEXT_EDITOR;
            } else {
                // A bound of another type, such as a Long or a String, does not count, and the
                // option falls through to TEXT_EDITOR.
                Object mark = option.getProperty(Descriptor.MIN_VALUE_KEY);

                if (mark instanceof Integer) {
                    return INTEGER_EDITOR;
                }
                mark = option.getProperty(Descriptor.MAX_VALUE_KEY);
                if (mark instanceof Integer) {
                    return INTEGER_EDITOR;
                }
            }

            return TEXT_EDITOR;
        }

        // Mirrors the Descriptor branch, but with Double bounds and the decimal editors; for
        // example max=1.5 with no signed flag gives DOUBLE_EDITOR.
        if (option instanceof Options) {
            Object sign = option.getProperty(Options.SIGNED_KEY);

            if (Boolean.TRUE.equals(sign)) {
                return SIGNED_DECIMAL_EDITOR;
            } else {
                Object mark = option.getProperty(Options.MIN_VALUE_KEY);
                if (mark instanceof Double) {
                    return DOUBLE_EDITOR;
                }
                mark = option.getProperty(Options.MAX_VALUE_KEY);
                if (mark instanceof Double) {
                    return DOUBLE_EDITOR;
                }
            }
            // Reached for unsigned Options without a Double bound.
            return DECIMAL_TEXT_EDITOR;
        }

        // Example: ROWS_KEY = 3 gives multilineEditor; ROWS_KEY = 1, a missing value or a
        // non-Integer gives PLAIN_TEXT_EDITOR.
        if (option instanceof MultilineOption) {
            Object rows = option.getProperty(MultilineOption.ROWS_KEY);

            if (rows instanceof Integer  &&  ((Integer)rows).intValue() > 1)
            {
                return multilineEditor;
            } else {
                return PLAIN_TEXT_EDITOR;
            }
        }

        // The dialog editor shows the value as a label and edits it in a dialog built by the
        // active converter.
        return defaultEditor;
    }

    /**
     * Return the default {@link TableCellRenderer} for {@code option}.
     */

    protected TableCellRenderer getCellRenderer(OptionItem option)
    {
        // The order here matches getCellEditor, so an option gets a renderer from the same type
        // test that picked its editor.
        if (option instanceof BooleanValue) {
            return CHECKBOX_RENDERER;
        }

        if (option instanceof ColorOption) {
            return COLOR_RENDERER;
        }

        // List renderers are created per call, since each one keeps the option's renderer property
        // and listens for changes to it.
        if (option instanceof ListOption) {
            return new DelegatingRenderer((ListOption)option, getEditorContext());
        }

        if (option instanceof FileOption) {
            return TEXT_RENDERER;
        }

        // Multiline options and every unmatched type share LABEL_RENDERER.
        if (option instanceof MultilineOption) {
            return LABEL_RENDERER;
        }

        return LABEL_RENDERER;
    }

    /**
     * Return the {@link Messages} object that provides access to translated key
     * strings.  {@link #createEditor} and {@link #configure} set it to the
     * model's messages for their duration when none is set.
     *
     * @return the Messages object that provides access to translated keys.
     */

    public Messages getEditorContext()
    {
        return editorContext;
    }

    /**
     * Set the {@link Messages} object that provides access to translated key
     * strings.
     *
     * @param messages the Messages object that provides access to translated keys for this factory.
     */

    public void setEditorContext(Messages messages)
    {
        this.editorContext = messages;
    }

    /**
     * The only place the converter is read for use; a null converter falls back to the shared
     * default.
     */
    private EditorFactory getActiveConverter()
    {
        return (converter != null) ? converter : DEFAULT_CONVERTER;
    }

    /**
     * Edits a Number as decimal text and clamps the typed value to bounds taken from the bound
     * option; getCellEditorValue returns a Double, or the original value when nothing usable was
     * typed.
     */
    private static class DoubleCellEditor extends DefaultCellEditor implements ItemHolder
    {
        /**
         * Default bounds are the finite double extremes, so huge inputs such as "1e400" clamp to
         * Double.MAX_VALUE instead of turning into Infinity.
         */
        private final static BigDecimal MIN_VALUE = new BigDecimal(-Double.MAX_VALUE);
        private final static BigDecimal MAX_VALUE = new BigDecimal(Double.MAX_VALUE);
        /**
         * Holds the cell's starting value until stopCellEditing replaces it with a parsed one; it
         * is what the table receives.
         */
        private Number currentValue;
        private ItemEditor item;
        private BigDecimal maxValue;
        private BigDecimal minValue;

        /**
         * The document is supplied by the caller, so the shared instance uses whichever
         * DecimalFilter the factory built.
         */
        public DoubleCellEditor(Document filter)
        {
            super(new JTextField());
            ((JTextField)getComponent()).setDocument(filter);
            currentValue = null;
            item = null;
            minValue = null;
            maxValue = null;
        }

        public ItemEditor getItem()
        {
            return item;
        }

        /**
         * Reads the bounds from the option each time an item is bound; the bounds stay null until
         * then, so setItem must come before non-empty text is committed.
         */
        public void setItem(ItemEditor editor)
        {
            item = editor;

            OptionItem option = editor.getOption();
            Object min = option.getProperty(Options.MIN_VALUE_KEY);
            Object max = option.getProperty(Options.MAX_VALUE_KEY);

            // Bounds are parsed from the Double's decimal string, so max=10.0 becomes BigDecimal
            // 10.0 and compares exactly against typed text.
            if (min instanceof Double) {
                minValue = new BigDecimal(min.toString());
            } else {
                minValue = MIN_VALUE;
            }
            if (max instanceof Double) {
                maxValue = new BigDecimal(max.toString());
            } else {
                maxValue = MAX_VALUE;
            }
        }

        /**
         * Returns the stored Number instead of the field's String, so the table gets a numeric
         * value.
         */
        @Override
        public Object getCellEditorValue()
        {
            return currentValue;
        }

        @Override
        public Component getTableCellEditorComponent(
            JTable table,
            Object aValue, boolean isSelected, int row, int colum)
        {
            // Keeps the incoming value, so that an empty or unparsable edit leaves the cell
            // unchanged.
            currentValue = (Number)aValue;
            return super.getTableCellEditorComponent(table, aValue, isSelected, row, colum);
        }

        /**
         * Parses the text, clamps it and stores a Double before letting DefaultCellEditor finish
         * the edit, which then reads getCellEditorValue.
         */
        @Override
        public boolean stopCellEditing()
        {
            String newValue = (String)super.getCellEditorValue();

            // An empty field commits the original value, because currentValue was not touched.
            if (newValue == null  || newValue.length() == 0) {
                return super.stopCellEditing();
            } else {
                try {
                    // BigDecimal handles any length of digits exactly, so clamping happens before
                    // any loss of precision. Example: max 10.0 and text "12.5" give 12.5 > 10.0,
                    // which is clamped to 10.0.
                    BigDecimal ival = new BigDecimal(newValue);

                    // Constrain ival to its legal range
                    if (ival.compareTo(maxValue) > 0) {
                        ival = maxValue;
                    }
                    if (ival.compareTo(minValue) < 0) {
                        ival = minValue;
                    }
                    // Applied only when parsing succeeds; a NumberFormatException skips it, and
                    // the edit still ends with the previous value.
                    currentValue = new Double(ival.doubleValue());
                } catch (NumberFormatException formatException) {
                }
                // Editing ends even when the text could not be parsed.
                return super.stopCellEditing();
            }
        }
    }

    /**
     * Integer counterpart of DoubleCellEditor: it parses with BigInteger, clamps to the bound
     * option's Integer bounds or to the int range, and returns an Integer.
     */
    private static class IntegerCellEditor extends DefaultCellEditor implements ItemHolder
    {
        /**
         * The int range as BigIntegers; typed "3000000000" with no bounds clamps to 2147483647
         * instead of wrapping.
         */
        private final static BigInteger MIN_VALUE = new BigInteger(Integer.toString(Integer.MIN_VALUE));
        private final static BigInteger MAX_VALUE = new BigInteger(Integer.toString(Integer.MAX_VALUE));
        private Number currentValue;
        private ItemEditor item;
        private BigInteger maxValue;
        private BigInteger minValue;

        public IntegerCellEditor()
        {
            super(new JTextField());
            ((JTextField)getComponent()).setDocument(new DigitFilter());
            currentValue = null;
            item = null;
            minValue = null;
            maxValue = null;
        }

        public ItemEditor getItem()
        {
            return item;
        }

        public void setItem(ItemEditor editor)
        {
            item = editor;

            OptionItem option = editor.getOption();
            Object min = option.getProperty(Descriptor.MIN_VALUE_KEY);
            Object max = option.getProperty(Descriptor.MAX_VALUE_KEY);

            if (min instanceof Integer) {
                minValue = new BigInteger(min.toString());
            } else {
                minValue = MIN_VALUE;
            }
            if (max instanceof Integer) {
                maxValue = new BigInteger(max.toString());
            } else {
                maxValue = MAX_VALUE;
            }
        }

        @Override
        public Object getCellEditorValue()
        {
            return currentValue;
        }

        @Override
        public Component getTableCellEditorComponent(
            JTable table,
            Object aValue, boolean isSelected, int row, int colum)
        {
            currentValue = (Number)aValue;
            return super.getTableCellEditorComponent(table, aValue, isSelected, row, colum);
        }

        @Override
        public boolean stopCellEditing()
        {
            String newValue = (String)super.getCellEditorValue();

            if (newValue == null  || newValue.length() == 0) {
                return super.stopCellEditing();
            } else {
                try {
                    // Example: with min 0 and max 100, text "250" becomes 100 and "-5" becomes 0.
                    BigInteger ival = new BigInteger(newValue);

                    // Constrain ival to its legal range
                    if (ival.compareTo(maxValue) > 0) {
                        ival = maxValue;
                    }
                    if (ival.compareTo(minValue) < 0) {
                        ival = minValue;
                    }
                    // intValue is exact here because the value was clamped into int range above.
                    currentValue = new Integer(ival.intValue());
                } catch (NumberFormatException formatException) {
                }
                return super.stopCellEditing();
            }
        }
    }

    /**
     * Editor for file options: a text field with a "..." button that opens a JFileChooser; the
     * value it returns is the field's raw text.
     */
    private static class FileCellEditor extends AbstractCellEditor implements TableCellEditor, ItemHolder
    {
        private JPanel panel;
        private JButton browseButton;
        private JTextField textField;
        /**
         * Used only to turn the incoming cell value into text; File values show as their canonical
         * path.
         */
        private Converter formatter = new DefaultValueConverter();
        private ItemEditor item;

        public FileCellEditor()
        {
            textField = new JTextField();
            // Pressing Enter in the field ends the edit with the text as typed.
            textField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    fireEditingStopped();
                }
            });

            browseButton = new JButton("...");
            browseButton.setMargin(new Insets(0, 0, 0, 0));
            // The button takes the text field's height, so it fits the row height the field needs.
            browseButton.setPreferredSize(
                    new Dimension(browseButton.getPreferredSize().width,
                                  textField.getPreferredSize().height));

            browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    // The chooser comes from the option's properties when one is stored there, so
                    // a shared chooser keeps its own filters and dialog type between edits.
                    JFileChooser fileChooser = createFileChooser();
                    initChooserDirectory(fileChooser);

                    int option = showChooser(fileChooser);

                    if (option == JFileChooser.APPROVE_OPTION) {

                        try {
                            File file = fileChooser.getSelectedFile();

                            // Outside a save dialog, a chosen file that does not exist is replaced
                            // by its parent directory, so a name typed into the chooser stores that folder.
                            if (!file.exists() && fileChooser.getDialogType() != JFileChooser.SAVE_DIALOG) {
                                // Example: in an open dialog, choosing the missing "/data/new.txt"
                                // stores "/data".
                                file = file.getParentFile();
                            }
                            textField.setText(toFileUrl(file.getCanonicalPath()));
                        } catch (IOException exception) {
                            // A path failure is only logged; the field keeps its previous text.
                            Logger2.log((Object) ("file problem: " + exception));
                        }

                        // Reached only after the chooser was approved; cancelling the chooser
                        // skips straight to the cancel notification below.
                        fireEditingStopped();
                    }
                    fireEditingCanceled();
                }
            });

            // A transparent panel, so the table's cell background shows around the field and the
            // button.
            panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
            panel.add(textField, BorderLayout.CENTER);
            panel.add(browseButton, BorderLayout.EAST);
        }

        String toFileUrl(String filePath) {
            if (Boolean.TRUE.equals(getItem().getOption().getProperty("FileOptionItem.prefixFileProtocol")) &&
                    !filePath.startsWith("file://") &&
                    filePath.trim().length()>0 ) {
                filePath="file://" + filePath;
            }
            return filePath;
        }

        String fromFileUrl(String filePath) {
            if (Boolean.TRUE.equals(getItem().getOption().getProperty("FileOptionItem.prefixFileProtocol")) &&
                    filePath.startsWith("file://") )
                filePath=filePath.substring("file://".length(),filePath.length());
            return filePath;
        }

        public ItemEditor getItem()
        {
            return item;
        }

        public void setItem(ItemEditor editor)
        {
            item = editor;
        }

        /**
         * Returns a String, not a File, so whatever receives the edited value gets text.
         */
        public Object getCellEditorValue()
        {
            return textField.getText();
        }

        public Component getTableCellEditorComponent(
            JTable table,
            Object aValue, boolean isSelected, int row, int colum)
        {
            // formatValue gives "" for values that are neither File nor String, so such cells open
            // with an empty field.
            textField.setText(formatValue(aValue));
            // Repaints the cell so that the editor panel replaces the rendered content at once.
            table.repaint(table.getCellRect(row, colum, false));
            return panel;
        }

        /**
         * Return the string representation of {@code aValue}.  The converter
         * is told the value's class, or {@code Object} when the value is null.
         */
        private String formatValue(Object aValue)
        {
            return formatter.toText(aValue, (aValue != null) ? aValue.getClass() : Object.class);
        }

        /**
         * Return the {@link JFileChooser} stored in the option's properties,
         * or a new open dialog chooser if there is none.
         *
         * @return the {@link JFileChooser} that's displayed to browse for a value
         */

        private JFileChooser createFileChooser()
        {
            // Without a bound item, or without a JFileChooser in the property, a new open dialog
            // is created on each browse.
            if (item != null) {
                Object fileChooser = item.getOption().getProperty(FileOption.FILE_CHOOSER_KEY);

                if (fileChooser instanceof JFileChooser) {
                    return (JFileChooser)fileChooser;
                }
            }
            JFileChooser fd = new JFileChooser();
            fd.setDialogType(JFileChooser.OPEN_DIALOG);
            return fd;
        }

        private void initChooserDirectory(JFileChooser fileChooser)
        {
            String path = fromFileUrl(textField.getText());

            if (path.length() > 0) {
                File file = new File(path);

                // A path to a file, or to something that does not exist, starts the chooser in its
                // parent folder; an empty field leaves the chooser's directory as it is.
                if (!file.isDirectory()) {
                    file = file.getParentFile();
                }
                fileChooser.setCurrentDirectory(file);
            }
        }

        private int showChooser(JFileChooser fileChooser)
        {
            // Shows the dialog kind the chooser is configured for, and returns its result code.
            switch (fileChooser.getDialogType()) {
                case JFileChooser.OPEN_DIALOG:
                    return fileChooser.showOpenDialog(panel);
                case JFileChooser.SAVE_DIALOG:
                    return fileChooser.showSaveDialog(panel);
                case JFileChooser.CUSTOM_DIALOG:
                    return fileChooser.showDialog(panel, fileChooser.getApproveButtonText());
            }
            // Dialog types not listed above fall back to an open dialog.
            return fileChooser.showOpenDialog(panel);
        }
    }

    /**
     * Combo box editor for list options: items come from the option, and display goes through a
     * CompositeRenderer whose list delegate is the option's renderer property or an
     * OptionCellRenderer.
     */
    private static class ComboCellEditor extends DefaultCellEditor implements ItemHolder
    {
        private ItemEditor item;
        /**
         * The item array last loaded from the bound ItemArrayHolder, kept so the combo is rebuilt
         * only when the array changes.
         */
        private Object[] items;
        private ItemListener itemListener;
        private final CompositeRenderer renderer;

        public ComboCellEditor(ListOption option, Messages resources)
        {
            // Items are taken once from the option here; refreshModel can replace them later.
            this(option, option.getItems(), resources);
        }

        protected ComboCellEditor(OptionItem option, Object[] newItems, Messages resources)
        {
            super(new JComboBox());

            JComboBox combo = (JComboBox)getComponent();

            // A null item array leaves the combo empty.
            if (newItems != null) {
                for (int i = 0; i < newItems.length; i += 1) {
                    combo.addItem(newItems[i]);
                }
            }

            // The CompositeRenderer is final and also gets the bound item in setItem.
            renderer = new CompositeRenderer();
            combo.setRenderer(renderer);

            // Removes the borders of the combo's child components, such as the arrow button, so
            // the combo fits flat inside the cell.
            for (int i = 0; i < combo.getComponentCount(); i += 1) {
                Component c = combo.getComponent(i);

                if (c instanceof JComponent) {
                    ((JComponent)c).setBorder(BorderFactory.createEmptyBorder());
                }
            }

            // A ListCellRenderer stored on the option replaces the default OptionCellRenderer as
            // the list delegate.
            Object value = option.getProperty(ListOption.RENDERER_KEY);

            if (value instanceof ListCellRenderer) {
                renderer.setListDelegate((ListCellRenderer)value);
            } else {
                renderer.setListDelegate((ListCellRenderer) new OptionCellRenderer(option, resources));
            }

            // The listener from the property is kept in itemListener, so refreshModel can remove
            // it when the property changes.
            value = option.getProperty(ListOption.ITEM_LISTENER_KEY);
            if (value instanceof ItemListener) {
                itemListener = (ItemListener)value;
                combo.addItemListener(itemListener);
            }
        }

        public ItemEditor getItem()
        {
            return item;
        }

        public void setItem(ItemEditor editor)
        {
            item = editor;
            renderer.setItem(editor);
        }

        @Override
        public Component getTableCellEditorComponent(
            JTable table,
            Object aValue, boolean isSelected, int row, int colum)
        {
            // Brings items, listener and renderer in line with the bound item before each edit
            // starts.
            refreshModel();
            return super.getTableCellEditorComponent(table, aValue, isSelected, row, colum);
        }

        private void refreshModel()
        {
            // Only items that also implement ItemArrayHolder supply items that can change; other
            // items keep the constructor's list.
            if (item != null && item instanceof ItemArrayHolder) {
                JComboBox combo = (JComboBox)getComponent();
                Object[] newItems = ((ItemArrayHolder)item).getItems();

                // The rebuild happens only when the array differs from the last one loaded; items
                // is null until the first rebuild.
                if (OptionUtils.isDifferent(items, newItems)) {
                    combo.removeAllItems();
                    if (newItems != null) {
                        for (int i = 0; i < newItems.length; i += 1) {
                            combo.addItem(newItems[i]);
                        }
                    }
                    items = newItems;
                }

                // Listener and renderer updates happen only for active items; the cast assumes an
                // active item's option is a ListOption.
                if (item.isActive()) {
                    ListOption list = (ListOption)item.getOption();
                    Object value = list.getProperty(ListOption.ITEM_LISTENER_KEY);

                    if (value instanceof ItemListener) {
                        if (OptionUtils.isDifferent(itemListener, value)) {
                            combo.removeItemListener(itemListener);
                            itemListener = (ItemListener)value;
                            combo.addItemListener(itemListener);
                        }
                    }

                    value = list.getProperty(ListOption.RENDERER_KEY);
                    if (value instanceof ListCellRenderer) {
                        // The option's renderer is installed directly on the combo when it differs
                        // from the current one.
                        if (OptionUtils.isDifferent(combo.getRenderer(), value)) {
                            combo.setRenderer((ListCellRenderer)value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Editor for color options. When editing starts it shows the current color as a swatch label
     * and, on the next event cycle, opens either a color popup or a modal color chooser; the
     * chosen color becomes the cell value.
     */
    private static class ColorCellEditor extends AbstractCellEditor
                                         implements TableCellEditor, ColorPopup.ColorPopupListener {
        private DefaultTableCellRenderer label;
        private ColorSwatchIcon swatch;
        private Runnable openTask;
        private JTable table;
        private final String title;
        private int row;
        private int column;
        private ColorOption option;
        private Messages editorContext;
        /**
         * True while the popup is open; stopCellEditing refuses to end the edit during that time,
         * so the table cannot stop it while a color is being chosen.
         */
        private boolean popupShowing = false;

        public ColorCellEditor(ColorOption option, Messages context)
        {
            this.option = option;
            this.editorContext = context;

            // Without messages the dialog title is the option's plain name; otherwise it is the
            // translation of its qualified name.
            if (editorContext == null) {
                this.title = option.getName();
            } else {
                this.title = editorContext.translate(OptionUtils.getQualifiedName(option));
            }

            label = new DefaultTableCellRenderer();
            swatch = new ColorSwatchIcon(10, 10, OptionItem.DEFAULT_COLOR);

            // A single Runnable reused for every edit, posted with invokeLater.
            openTask = new Runnable() {
                public void run()
                {
                    showColorPicker();
                }
            };
        }

        public Object getCellEditorValue()
        {
            return swatch.getColor();
        }

        public Component getTableCellEditorComponent(
            JTable aTable,
            Object aValue, boolean isSelected, int row, int column)
        {
            table = aTable;
            this.row = row;
            this.column = column;

            // The swatch holds the value being edited, and getCellEditorValue returns its color.
            swatch.setColor(OptionUtils.toColor(aValue));
            label.getTableCellRendererComponent(table, swatch.toString(), isSelected, false, row, column);
            label.setIcon(swatch);
            // The picker opens after the table has installed the returned label, so the popup can
            // be placed over the cell in the table.
            SwingUtilities.invokeLater(openTask);
            return label;
        }

        void showColorPicker() {

            // Any of the three popup features selects the popup; when all are off, a modal dialog
            // is used instead.
            if (option.showsSwatches()  ||  option.showsRecentColors()  ||  option.showsMoreColors()) {
                ColorPopup popup = new ColorPopup(this.option, table, editorContext);

                popup.addListener(this);

                // The popup is shown at the top-left corner of the edited cell, including its
                // spacing.
                Rectangle r = table.getCellRect(row, column, true);

                // Set before show, so that focus changes while the popup opens do not end the
                // edit.
                popupShowing = true;
                popup.getPopupMenu().show(table, r.x, r.y);
            } else {
                // A Boolean TRUE "ColorOptionItem.showAlpha" selects ColorPickerDialog; anything
                // else uses the standard JColorChooser.
                Color result = null;
                Object value = option.getProperty("ColorOptionItem.showAlpha");
                if (value instanceof Boolean  &&  ((Boolean)value).booleanValue()) {
                    result = ColorPickerDialog.showDialog(label, title, swatch.getColor());
                } else {
                    result = JColorChooser.showDialog(label, title, swatch.getColor());
                }

                // A null result means the dialog was cancelled; the old color stays, but the edit
                // is still stopped below.
                if (result != null) {
                    swatch.setColor(result);
                }
                // Dialog path: stop first so the table takes the swatch color, then give focus
                // back to the table.
                stopCellEditing();
                restoreFocus();
            }
        }

        /**
         * Called when a color is selected in the popup; sets the swatch, closes the popup and
         * commits the color.
         */
        void applyColor(JPopupMenu menu, Color color)
        {
            swatch.setColor(color);
            // Must be cleared before stopCellEditing, which returns false while the flag is set.
            popupShowing = false;
            if (menu != null) {
                menu.setVisible(false);
            }
            stopCellEditing();
            restoreFocus();

            // Writes the color into the table directly as well, when the cell's value is not this
            // same Color object.
            if (table != null && table.getValueAt(row, column) != color) {
                table.setValueAt(color, row, column);
            }
        }

        private void restoreFocus()
        {
            if (table != null  &&  !table.hasFocus()) {
                table.requestFocus();
            }
        }

        /**
         * The popup's selection callback; its value is cast to Color.
         */
        public void onSelected(JPopupMenu menu, Object value)
        {
            applyColor(menu, (Color)value);
        }

        /**
         * Closing the popup without a choice cancels the edit and keeps the old color.
         */
        public void onClosed()
        {
            popupShowing = false;
            cancelCellEditing();
            restoreFocus();
        }

        @Override
        public boolean stopCellEditing()
        {
            // Returning false keeps the edit going; the popup callbacks clear the flag and then
            // stop or cancel.
            return popupShowing ? false : super.stopCellEditing();
        }

        @Override
        public void cancelCellEditing()
        {
            // Cancelling always clears the flag, so a later stop is not blocked.
            popupShowing = false;
            super.cancelCellEditing();
        }

    }

    /**
     * Renders a file option's value as text and uses that text as the
     * cell's tooltip.
     */

    private static class TextCellRenderer implements TableCellRenderer, ItemHolder
    {
        /**
         * A single label renderer is reused for every cell; text, tooltip, background and enabled
         * state are set again on each call.
         */
        private DefaultTableCellRenderer delegate = new DefaultTableCellRenderer();
        private Converter formatter = new DefaultValueConverter();
        private ItemEditor item;

        public TextCellRenderer()
        {
        }

        public ItemEditor getItem()
        {
            return item;
        }

        public void setItem(ItemEditor editor)
        {
            item = editor;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int rowIndex, int columnIndex)
        {
            // Requires a bound item; an undefined value shows as blank text on the undefined-value
            // background.
            boolean notSpecified = item.isValueUndefined();

            String text = formatValue(value);

            // The text passed depends on whether the value is defined, but the tooltip below uses
            // the formatted value either way.
            delegate.getTableCellRendererComponent(table, (!notSpecified) ? text : "", isSelected, hasFocus, rowIndex, columnIndex);
            // Blank text clears the tooltip, so whitespace-only paths show no tooltip.
            if (text.trim().length() > 0) {
                delegate.setToolTipText(text);
            } else {
                delegate.setToolTipText(null);
            }
            // Selected cells keep the selection background set by DefaultTableCellRenderer.
            if (!isSelected) {
                delegate.setBackground((!notSpecified) ? table.getBackground() : BACKGROUND_COLOR);
            }
            delegate.setEnabled(item.isEnabled());
            return delegate;
        }

        /**
         * Return the string representation of {@code aValue}.  The converter
         * is told the value's class, or {@code Object} when the value is null.
         */
        private String formatValue(Object aValue)
        {
            return formatter.toText(aValue, (aValue != null) ? aValue.getClass() : Object.class);
        }
    }

    /**
     * One-way converter for display: Files become paths, Strings pass through, and everything
     * else, including null, becomes the empty string.
     */
    private static class DefaultValueConverter implements Converter
    {
        public String toText(Object value, Class type) throws IllegalArgumentException
        {
            // The canonical path resolves "." and ".." parts; if that fails with IOException, the
            // absolute path is used.
            if (value instanceof File) {
                try {
                    return ((File)value).getCanonicalPath();
                } catch (IOException exception) {
                    return ((File)value).getAbsolutePath();
                }
            } else if (value instanceof String) {
                return (String)value;
            } else {
                return "";
            }
        }

        public Object fromText(String text, Class type) throws IllegalArgumentException
        {
            // Parsing is never supported; callers here use only toText.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Renderer for list options. It hands cells to a CompositeRenderer whose table delegate is the
     * option's renderer property or an OptionCellRenderer, shows a blank cell for undefined values
     * and follows later changes of the renderer property.
     */
    private static class DelegatingRenderer implements TableCellRenderer, ItemHolder
    {
        private ItemEditor item;
        private final CompositeRenderer delegate = new CompositeRenderer();
        private final DefaultTableCellRenderer emptyRenderer;

        public DelegatingRenderer(ListOption editor, Messages resources)
        {
            // Only a TableCellRenderer in the property is used; other values fall back to
            // OptionCellRenderer.
            Object delegateKey = editor.getProperty(ListOption.RENDERER_KEY);

            if (delegateKey instanceof TableCellRenderer) {
                delegate.setTableDelegate((TableCellRenderer) delegateKey);
            } else {
                delegate.setTableDelegate((TableCellRenderer) new OptionCellRenderer(editor, resources));
            }
            // A prebuilt blank renderer with the default background, returned as is for undefined
            // values.
            emptyRenderer = new DefaultTableCellRenderer();
            emptyRenderer.setText("");
            emptyRenderer.setIcon(null);
            emptyRenderer.setBackground(UiDefaults.getBackground());
            // The listener registers itself on the option and holds this renderer only weakly, so
            // the option's listener list does not keep the renderer alive.
            new RendererListener(editor, this);
        }

        public ItemEditor getItem()
        {
            return item;
        }

        public void setItem(ItemEditor editor)
        {
            item = editor;
            delegate.setItem(editor);
        }

        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus,
            int rowIndex, int columnIndex)
        {
            // Unlike the other renderers, a null item is allowed here and renders through the
            // delegate.
            if (item != null && item.isValueUndefined()) {
                return emptyRenderer;
            } else {
                return delegate.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, rowIndex, columnIndex);
            }
        }

        /**
         * Property listener for the option's renderer key that updates the owning renderer's
         * delegate, or removes itself once the owner has been garbage collected.
         */
        private static final class RendererListener implements PropertyChangeListener
        {
            private final WeakReference ownerRef;

            public RendererListener(OptionItem option, DelegatingRenderer owner)
            {
                // A WeakReference lets the renderer be collected while the option still references
                // this listener.
                ownerRef = new WeakReference(owner);
                option.addPropertyChangeListener(ListOption.RENDERER_KEY, this);
            }

            public void propertyChange(PropertyChangeEvent evt)
            {
                DelegatingRenderer owner = (DelegatingRenderer) ownerRef.get();
                // A collected owner is noticed only on the next property change; the listener then
                // removes itself when the event source is a ListenerBinder.
                if (owner == null) {
                    Object source = evt.getSource();

                    if (source instanceof ListenerBinder) {
                        ((ListenerBinder) source).removePropertyChangeListener(ListOption.RENDERER_KEY, this);
                    }
                } else {
                    applyNewRenderer(owner, evt);
                }
            }

            private void applyNewRenderer(DelegatingRenderer renderer, PropertyChangeEvent evt)
            {
                ItemEditor item = renderer.getItem();

                // The delegate is swapped only for an active bound item and only when the new
                // value is a TableCellRenderer; other values leave the current delegate.
                if (item != null && item.isActive()) {
                    Object value = evt.getNewValue();

                    if (value instanceof TableCellRenderer) {
                        renderer.delegate.setTableDelegate((TableCellRenderer) value);
                    }
                }
            }
        }
    }

    /**
     * Renderer for color options: a label with a 10x10 swatch icon and the swatch's text. A shared
     * icon is recolored on each call.
     */
    private static class SwatchRenderer implements TableCellRenderer, ItemHolder
    {
        private DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        private ColorSwatchIcon swatch = new ColorSwatchIcon(10, 10, OptionItem.DEFAULT_COLOR);
        private ItemEditor item;

        public SwatchRenderer()
        {
        }

        public ItemEditor getItem()
        {
            return item;
        }

        public void setItem(ItemEditor editor)
        {
            item = editor;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int rowIndex, int columnIndex)
        {
            // Requires a bound item; an undefined value shows neither icon nor text.
            boolean notSpecified = item.isValueUndefined();

            swatch.setColor(OptionUtils.toColor(value));
            renderer.getTableCellRendererComponent(
                table,
                (!notSpecified) ? swatch.toString() : "",
                isSelected, hasFocus, rowIndex, columnIndex);
            // The icon is cleared for undefined values, because the shared label would otherwise
            // keep the last swatch.
            renderer.setIcon((!notSpecified) ? swatch : null);
            renderer.setEnabled(item.isEnabled());

            // Colors are set in both branches, because the label and swatch are shared between
            // cells.
            if (isSelected) {
                renderer.setForeground(table.getSelectionForeground());
                renderer.setBackground(table.getSelectionBackground());
            } else {
                renderer.setForeground(table.getForeground());
                renderer.setBackground((!notSpecified) ? table.getBackground() : BACKGROUND_COLOR);
            }
            return renderer;
        }
    }

    /**
     * Renderer for boolean options that reuses one JCheckBox for every cell; value, colors and
     * enabled state are set again each call.
     */
    private static class CheckBoxRenderer implements TableCellRenderer, ItemHolder
    {
        private JCheckBox checkBox = new JCheckBox();
        private ItemEditor item;

        public CheckBoxRenderer()
        {
        }

        public ItemEditor getItem()
        {
            return item;
        }

        public void setItem(ItemEditor editor)
        {
            item = editor;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int rowIndex, int columnIndex)
        {
            // Selection colors win over the undefined background; only unselected undefined cells
            // get BACKGROUND_COLOR.
            if (isSelected) {
                checkBox.setForeground(table.getSelectionForeground());
                checkBox.setBackground(table.getSelectionBackground());
            } else {
                if (item.isValueUndefined()) {
                    checkBox.setForeground(table.getForeground());
                    checkBox.setBackground(BACKGROUND_COLOR);
                } else {
                    checkBox.setForeground(table.getForeground());
                    checkBox.setBackground(table.getBackground());
                }
            }

            // The value is converted with OptionUtils.toBoolean, so the cell value need not itself
            // be a Boolean.
            checkBox.setSelected(OptionUtils.toBoolean(value));
            checkBox.setEnabled(item.isEnabled());

            return checkBox;
        }
    }

    /**
     * {@link TableCellRenderer} that displays the cell's value as a label;
     * if the value isn't a {@literal String}, then it's represented by the
     * option's string representation property or its {@literal toString} method.
     */

    private static final class LabelRenderer extends DefaultTableCellRenderer implements ItemHolder
    {
        private ItemEditor item;

        public ItemEditor getItem()
        {
            return item;
        }

        public void setItem(ItemEditor item)
        {
            this.item = item;
        }


        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object aValue,
                                                       boolean isSelected, boolean hasFocus,
                                                       int rowIndex, int columnIndex)
        {
            // Requires a bound item; an undefined value is passed on as "", which setValue renders
            // as blank text with no tooltip.
            boolean notSpecified = item.isValueUndefined();

            // DefaultTableCellRenderer calls the overridden setValue with this value, which sets
            // the text and tooltip.
            Component c = super.getTableCellRendererComponent(aTable, (!notSpecified) ? aValue : "", isSelected, hasFocus, rowIndex, columnIndex);

            // Selected cells keep the selection background chosen by the superclass.
            if (!isSelected) {
                c.setBackground((!notSpecified) ? aTable.getBackground() : BACKGROUND_COLOR);
            }
            c.setEnabled(item.isEnabled());
            return c;
        }

        /**
         * Render {@code aValue} as a {@link String} and use that text as the
         * cell's tool tip, unless it is blank.
         *
         * @param aValue the cell's value that's used to set the renderer's appearance
         */

        @Override
        protected void setValue(Object aValue)
        {
            // Example: a non-String value with STRING_REPRESENTATION_KEY "(list)" shows "(list)";
            // without that property it shows its toString text.
            String str = textOf(aValue);
            setText(str);

            if (str.trim().length() > 0) {
                setToolTipText(str);
            } else {
                setToolTipText(null);
            }
        }

        /**
         * Return the string representation of {@code aValue}, giving precedence to:
         *
         * <OL>
         *  <LI>{@literal String} value, if applicable
         *  <LI>{@link #STRING_REPRESENTATION_KEY} property, if set
         *  <LI>{@literal toString} representation of {@code aValue}, or an empty string if it is null
         * </OL>
         *
         * @param aValue the value to be rendered
         * @return the text to set in the cell bound to {@code aValue}
         */

        private String textOf(Object aValue)
        {
            // Reads the bound item's option, so a non-String value needs a bound item here.
            if (aValue instanceof String) {
                return (String)aValue;
            } else {
                Object text = item.getOption().getProperty(STRING_REPRESENTATION_KEY);

                if (text instanceof String) {
                    return (String)text;
                } else {
                    return (aValue != null) ? aValue.toString() : "";
                }
            }
        }
    }

    /**
     * Edits single-line strings inline; values that contain a newline
     * are edited in the dialog instead.
     */

    private class MultilineCellEditor extends DialogCellEditor
    {
        /**
         * Single-line editor shown in place of the inherited label panel; the inherited value
         * field is kept in step with it.
         */
        private JTextField inlineField;
        private JLabel label2;

        private boolean showingLabel = false;

        public MultilineCellEditor()
        {
            // The superclass builds its label panel first; the constructor then replaces the panel
            // field with the inline one.
            super();

            inlineField = new JTextField();
            label2 = new JLabel();

            // A second browse button of the same kind, which opens the inherited dialog.
            JButton browse2 = createBrowseButton();

            // Enter copies the typed text into value before stopping, because the superclass
            // writes value to the item.
            inlineField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    value = inlineField.getText();
                    stopCellEditing();
                }
            });

            // Replaces the panel built by DialogCellEditor, so getTableCellEditorComponent returns
            // the inline field and button here.
            panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
            panel.add(inlineField, BorderLayout.CENTER);
            panel.add(browse2, BorderLayout.EAST);
        }

        @Override
        public Component getTableCellEditorComponent(
            JTable aTable,
            Object aValue, boolean isSelected, int row, int colum)
        {
            // Resets the mode on each edit; showingLabel decides what getCellEditorValue and
            // stopCellEditing read.
            table = aTable;
            showingLabel = false;

            // Three cases: a String with a newline goes to the label and dialog, any other String
            // goes to the inline field, and a non-String is shown as a label only.
            if (aValue instanceof String) {
                String value = (String)aValue;

                // Multi-line text cannot be edited in a single-line field, so it is shown
                // read-only while the dialog opens.
                if (containsNewline(value)) {
                    label2.setFont(aTable.getFont());
                    label2.setBackground(aTable.getBackground());
                    table.repaint(table.getCellRect(row, colum, false));
                    // The label shows the value stored by setItem, not the incoming cell value; an
                    // undefined value shows blank.
                    label2.setText((item.isValueUndefined()) ? "" : formatValue(this.value));
                    showingLabel = true;

                    // The dialog opens on a later event cycle, after the table has installed the
                    // returned label.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run()
                        {
                            openDialog();
                        }
                    });
                    return label2;
                } else {
                    // An undefined value starts as an empty field rather than the cell's value.
                    inlineField.setText((item.isValueUndefined()) ? "" : value);
                    inlineField.setFont(aTable.getFont());
                    inlineField.setBackground(aTable.getBackground());
                    table.repaint(table.getCellRect(row, colum, false));
                    return panel;
                }
            } else {
                // Non-String values leave showingLabel false.
                label2.setText(formatValue(aValue));
                label2.setFont(aTable.getFont());
                label2.setBackground(aTable.getBackground());
                table.repaint(table.getCellRect(row, colum, false));
                return label2;
            }
        }

        /**
         * Only '\n' counts; a string with just '\r' stays in the inline field.
         */
        private boolean containsNewline(String string)
        {
            return string.indexOf('\n') >= 0;
        }

        @Override
        public boolean stopCellEditing()
        {
            // The superclass first writes value to the item and ends the edit; after that the
            // field and value are brought into agreement.
            boolean result = super.stopCellEditing();

            // In label mode the dialog's result is copied into the field; in inline mode value
            // takes the field's text.
            if (showingLabel) {
                inlineField.setText(formatValue(value));
            } else {
                value = inlineField.getText();
            }
            return result;
        }

        @Override
        public void setItem(ItemEditor editor)
        {
            super.setItem(editor);

            // An undefined value starts as "" instead of whatever getValue returned.
            if (editor.isValueUndefined()) {
                this.value = "";
            }
        }

        @Override
        public Object getCellEditorValue() {
            // Label mode reports the dialog's value; inline mode reports the live field text.
            return (showingLabel) ? value : inlineField.getText();
        }

    }

    /**
     * Shows the value as a label with a browse button that edits it in a
     * modal dialog holding an editor created by the active converter.
     */

    private class DialogCellEditor extends AbstractCellEditor implements TableCellEditor, ItemHolder
    {
        /**
         * Protected so MultilineCellEditor can swap in its own panel.
         */
        protected JPanel panel;
        private JLabel label = new JLabel();
        protected ItemEditor item;
        protected JTable table;
        /**
         * The value being edited: set from the item in setItem, replaced by the dialog's OK and
         * written back to the item in stopCellEditing.
         */
        protected Object value;

        public DialogCellEditor()
        {
            JButton browse2 = createBrowseButton();

            panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
            panel.add(label, BorderLayout.CENTER);
            panel.add(browse2, BorderLayout.EAST);
        
            // Focus on the panel is passed to the browse button, so keyboard users land on the
            // button that opens the dialog.
            panel.addFocusListener(new FocusListener(){
                public void focusGained(FocusEvent e) {
                    if( !browse2.hasFocus() )
                        browse2.requestFocus();
                }
                public void focusLost(FocusEvent e) {
                }
            });
        }

        /**
         * Creates a "..." button that opens the edit dialog; its height matches the label so that
         * it fits in a row.
         */
        protected JButton createBrowseButton() {
            JButton browse2 = new JButton("...");
            browse2.setMargin(new Insets(0, 0, 0, 0));
            // Uses this instance's label, so callers must create the button after the label field
            // is initialized.
            browse2.setPreferredSize(
                    new Dimension(browse2.getPreferredSize().width, label.getPreferredSize().height));

            browse2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    openDialog();
                }
            });
            return browse2;
        }

        protected void openDialog()
        {
            // Requires a bound item, since the option, its key and the editor all come from it.
            final OptionItem option = getItem().getOption();
            String key = OptionUtils.getQualifiedName(option);
            Frame parent = JOptionPane.getFrameForComponent(table);
            // Modal dialog owned by the frame that holds the table, titled with the translated
            // qualified name or the option's name.
            final JDialog dialog = new JDialog(parent, chooseLabel(key, option.getName()), true);
            // Each opening gets a new editor from the active converter, built for the option.
            final ItemEditor newEditor = getActiveConverter().createNodeEditor(option);

            // OK takes the editor's value, closes the dialog and commits; stopCellEditing then
            // writes the value to the item.
            ActionListener okAction = new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    value = newEditor.getValue();
                    dialog.setVisible(false);
                    dialog.dispose();
                    stopCellEditing();
                    restoreFocus();
                }
            };

            // Cancel closes the dialog and abandons the edit, leaving value as it was.
            ActionListener cancelAction = new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    dialog.setVisible(false);
                    dialog.dispose();
                    cancelCellEditing();
                    restoreFocus();
                }
            };

            // Button labels come from the resolved messages, which are never null.
            JButton okButton = resolveContext().createButton("OK_ACTION.NAME");
            okButton.addActionListener(okAction);

            JButton cancelButton = resolveContext().createButton("CANCEL_ACTION.NAME");
            cancelButton.addActionListener(cancelAction);

            // The default button makes Enter trigger OK even when the editor component has focus.
            dialog.getRootPane().setDefaultButton(okButton);
            // Escape cancels from any component inside the dialog, since the binding applies to
            // ancestors of the focused component.
            dialog.getRootPane().registerKeyboardAction(
                cancelAction,
                "CANCEL_ACTION.NAME",
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            // Enter and Ctrl+Enter both run OK; Ctrl+Enter lets an editor that uses plain Enter
            // still confirm.
            dialog.getRootPane().registerKeyboardAction(
                okAction,
                "OK_ACTION.NAME",
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            dialog.getRootPane().registerKeyboardAction(
                okAction,
                "OK_ACTION.NAME",
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            // The two buttons share one grid row with an 11-pixel gap, so they get equal widths.
            JPanel panel1 = new JPanel(new GridLayout(1, 2, 11, 0));
            panel1.add(okButton);
            panel1.add(cancelButton);


            JPanel panel2 = new JPanel();
            panel2.setBorder(BorderFactory.createEmptyBorder(6, 12, 12, 12));
            panel2.add(panel1);

            JComponent editor = newEditor.getComponent();
            JPanel editor2 = new JPanel(new BorderLayout());
            // The editor sits in a titled border whose title is the same label as the dialog,
            // followed by a colon.
            editor2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12), chooseLabel(key, option.getName()) + ":"));
            editor2.add(editor, BorderLayout.CENTER);                

            JPanel dialogPanel = new JPanel(new BorderLayout());
            dialogPanel.add(panel2, BorderLayout.SOUTH);
            dialogPanel.add(editor2, BorderLayout.CENTER);

            dialog.setContentPane(dialogPanel);
            // Packs to preferred size before centering, because centerWindow reads the dialog's
            // size.
            dialog.pack();
            centerWindow(dialog);

            // The dialog is modal, so this call returns only after the dialog is hidden.
            dialog.setVisible(true);
            okButton.requestFocus();
        }

        public ItemEditor getItem()
        {
            return item;
        }

        public void setItem(ItemEditor editor)
        {
            item = editor;
            // Bound items are read at once; the value editing starts from is the item's value when
            // it is bound.
            value = editor.getValue();
        }

        public Object getCellEditorValue()
        {
            return value;
        }

        public Component getTableCellEditorComponent(
            JTable aTable,
            Object aValue, boolean isSelected, int row, int colum)
        {
            table = aTable;
            // Shows the incoming cell value through formatValue, using the table's font.
            label.setText(formatValue(aValue));
            label.setFont(aTable.getFont());
            label.setBackground(aTable.getBackground());
            table.repaint(table.getCellRect(row, colum, false));
            return panel;
        }

        /**
         * Same order as LabelRenderer: a String as is, then STRING_REPRESENTATION_KEY, then
         * toString, with null giving "". Needs a bound item for non-Strings.
         */
        protected String formatValue(Object value) {
            if (value instanceof String)
                return (String)value;
            else {
                Object rep = item.getOption().getProperty(STRING_REPRESENTATION_KEY);
                if (rep instanceof String)
                    return (String)rep;
                else
                    return (value != null) ? value.toString() : "";
            }
        }

        private String chooseLabel(String key, String defaultText)
        {
            Messages resources = resolveContext();
            // A null context would leave the key itself; resolveContext never returns null, so
            // translation always runs.
            String text = (resources != null) ? resources.translate(key) : key;

            // A translation equal to its key means none was found, so the option's own name is
            // used; "x.y" translated to "x.y" shows the name.
            return text.equals(key) ? defaultText : text;
        }

        /**
         * Falls back from the factory's context to EditorGroup.defaultMessages and then to a new
         * ColorPreviewModel, so the result is never null.
         */
        private Messages resolveContext()
        {
            Messages resources = getEditorContext();

            if (resources == null) {
                resources = EditorGroup.defaultMessages();
                if (resources == null) {
                    resources = new ColorPreviewModel();
                }
            }
            return resources;
        }

        private void restoreFocus()
        {
            if (table != null  &&  !table.hasFocus()) {
                table.requestFocus();
            }
        }

        @Override
        public boolean stopCellEditing()
        {
            // The value goes to the item before the edit ends, so listeners notified by the
            // superclass see the updated item.
            item.setValue(value);
            restoreFocus();
            return super.stopCellEditing();
        }

        /**
         * Places the window centered horizontally and one third of the way down the screen.
         */
        private void centerWindow(Window window)
        {
            Dimension windowSize = window.getSize();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int newX = screenSize.width - windowSize.width;
            int newY = screenSize.height - windowSize.height;

            // Example: a 1920x1080 screen and a 400x300 dialog give x = 1520/2 = 760 and y = 780/3
            // = 260; a window larger than the screen is pinned at 0.
            newX = (newX > 0) ? newX / 2 : 0;
            newY = (newY > 0) ? newY / 3 : 0;
            window.setLocation(newX, newY);
        }

    }

    /**
     * Lets the panel's code bind an editor or renderer to the ItemEditor of the option it serves;
     * the shared instances hold only the last bound item.
     */
    public static interface ItemHolder {
        ItemEditor getItem();
        void setItem(ItemEditor editor);
    }

    /**
     * Returns a new {@link ColorScheme} whose colors are all {@code null}.
     */

    public static ColorScheme createColorScheme()
    {
        return new ColorScheme();
    }

    /**
     * Plain holder of ten optional colors, all null until set; the package-private constructor
     * means outside code obtains one through createColorScheme.
     */
    public static class ColorScheme
    {
        Color backgroundColor = null;
        Color foregroundColor = null;
        Color selectionBackgroundColor = null;
        Color selectionForegroundColor = null;
        Color borderColor = null;
        Color disabledBackgroundColor = null;
        Color disabledForegroundColor = null;
        Color focusColor = null;
        Color alternateColor = null;
        Color headerColor = null;

        ColorScheme()
        {
        }

        public Color getBackgroundColor()
        {
            return backgroundColor;
        }

        public void setBackgroundColor(Color bg)
        {
           backgroundColor = bg;
        }

        public Color getForegroundColor()
        {
            return foregroundColor;
        }

        public void setForegroundColor(Color fg)
        {
            foregroundColor = fg;
        }

        public Color getSelectionBackgroundColor()
        {
            return selectionBackgroundColor;
        }

        public void setSelectionBackgroundColor(Color bg)
        {
            selectionBackgroundColor = bg;
        }

        public Color getSelectionForegroundColor()
        {
            return selectionForegroundColor;
        }

        public void setSelectionForegroundColor(Color fg)
        {
            selectionForegroundColor = fg;
        }

        public Color getBorderColor()
        {
            return borderColor;
        }

        public void setBorderColor(Color bc)
        {
            borderColor = bc;
        }

        public Color getDisabledBackgroundColor()
        {
            return disabledBackgroundColor;
        }

        public void setDisabledBackgroundColor(Color bg)
        {
            disabledBackgroundColor = bg;
        }

        public Color getDisabledForegroundColor()
        {
            return disabledForegroundColor;
        }

        public void setDisabledForegroundColor(Color fg)
        {
            disabledForegroundColor = fg;
        }

        public Color getFocusColor()
        {
            return focusColor;
        }

        public void setFocusColor(Color fc)
        {
            focusColor = fc;
        }

        public Color getAlternateColor()
        {
            return alternateColor;
        }

        public void setAlternateColor(Color fc)
        {
            alternateColor = fc;
        }

        public Color getHeaderColor()
        {
            return headerColor;
        }

        public void setHeaderColor(Color hc)
        {
            headerColor = hc;
        }
    }
}
