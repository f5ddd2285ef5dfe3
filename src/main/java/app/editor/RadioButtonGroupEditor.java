/*
 * Edits one option as a group of radio buttons, one per allowed item, laid out in a row or a
 * column according to the key's alignment property. A ButtonGroup links the buttons with an extra
 * button never added to the panel; selecting that extra button clears the visible ones and stands
 * for the null state. selectedIndex and a ValueArray map the selection to item values; clicks and
 * setValue both update selectedIndex and fire value events through BaseEditor. Button labels come
 * from a ButtonFactory, by default built from the Messages under a prefix derived from the key.
 */
package app.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import app.convert.Converter;
import app.convert.Converters;

class RadioButtonGroupEditor extends BaseEditor {

    public static final LayoutType HORIZONTAL;
    public static final LayoutType VERTICAL;
    public static final String ALIGNMENT_KEY;
    public static final String FACTORY_KEY;
    public static final String ALIGNMENT_PROPERTY;
    public static final String FACTORY_PROPERTY;

    private ValueArray model;
    private JRadioButton[] buttons;
    private JRadioButton nullButton;
    /**
     * Index of the chosen item, or -1 before anything is chosen; it is kept while the null button
     * is selected so the choice can be restored.
     */
    private int selectedIndex;
    private JPanel panel;
    private LayoutType layout;
    private ButtonFactory factory;

    static {
        ALIGNMENT_KEY = "JRadioButtonGroupEditor.alignment";
        FACTORY_KEY = "JRadioButtonGroupEditor.buttonFactory";
        ALIGNMENT_PROPERTY = "alignment";
        FACTORY_PROPERTY = "factory";
        HORIZONTAL = new LayoutType();
        VERTICAL = new LayoutType();
    }
    public RadioButtonGroupEditor(Key key, Messages context) {
        super(key);
        if (key instanceof ItemArrayHolder) {
            initialize(key, context, ((ItemArrayHolder)key).getItems());
        } else {
            initialize(key, context, null);
        }
    }

    public RadioButtonGroupEditor(Key key, Messages context, Object[] items) {
        super(key);
        initialize(key, context, items);
    }
    /**
     * Order matters: the buttons and group must exist before setNullSelected and setEnabled, the
     * panel is built after them, and the initial value is applied last, which fires value events
     * during construction.
     */
    private void initialize(final Key key, Messages context, Object[] givenItems) {
        Object o = key.getProperty(ALIGNMENT_KEY);
        if (o != null && o instanceof LayoutType) {
            layout = (LayoutType) o;
        } else {
            layout = VERTICAL;
        }
        o = key.getProperty(FACTORY_KEY);
        if (o != null && o instanceof ButtonFactory) {
            factory = (ButtonFactory) o;
        } else {
            factory = new DefaultButtonFactory(context);
        }

        model = new ValueArray(givenItems);

        // With no items the editor has zero buttons and only the hidden null button.
        buttons = (givenItems != null ? new JRadioButton[givenItems.length] : new JRadioButton[0]);
        selectedIndex = -1;

        ButtonGroup group = new ButtonGroup();
        nullButton = new JRadioButton();
        nullButton.setSelected(false);

        for (int i=0; i<buttons.length; i++) {
            // A final copy of the loop index lets each button's listener know which item it
            // selects.
            final int halfvalue = i;
            buttons[halfvalue] = factory.createButton(givenItems[halfvalue]);
            buttons[halfvalue].setSelected(false);
            buttons[halfvalue].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The old value is read before selectedIndex changes, so the event carries
                    // both values.
                    Object oldValue = getValue();
                    selectedIndex = halfvalue;
                    fireValueChanged(oldValue, model.getValueAt(halfvalue));
                }
            });
            group.add(buttons[halfvalue]);
        }
        // The null button shares the group, so selecting it deselects every visible button.
        group.add(nullButton);
        setNullSelected(key.isNullSelected());
        setEnabled(key.isEnabled());

        if (layout == HORIZONTAL) {
            buildGridBagPanel();
        } else {
            buildLinearPanel();
        }
        if (!isNullSelected()) {
            setValue(key.getValue());
        }
    }

    private void buildLinearPanel() {
        // Called only when the layout is not HORIZONTAL, so the GridLayout gives one column with
        // one row per button.
        panel = (layout == HORIZONTAL
                ? new JPanel(new GridLayout(1, buttons.length))
                : new JPanel(new GridLayout(buttons.length, 1)));
        for (int i = 0; i < buttons.length; i++) {
            panel.add(buttons[i]);
        }
    }

    /**
     * Places all buttons in row 0 anchored west with a 5-pixel gap after each but the last; the
     * last takes all extra width, which keeps the group pressed to the left.
     */
    private void buildGridBagPanel() {
        panel = new JPanel(new GridBagLayout());
        for (int i=0; i<buttons.length; i++) {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.WEST;
            if (i < buttons.length - 1) {
                constraints.fill = GridBagConstraints.NONE;
                constraints.weightx = 0.0;
                constraints.insets = new Insets(0, 0, 0, 5);
            } else {
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.weightx = 1.0;
            }
            constraints.gridx = i;
            constraints.gridy = 0;
            panel.add(buttons[i], constraints);
        }
    }

    public Object getValue() {
        return model.getValueAt(selectedIndex);
    }

    /**
     * A value not found among the items is ignored after the veto check, leaving the selection
     * unchanged. The event carries the stored item from the model rather than the argument.
     */
    public void setValue(Object newValue) {
        Object oldValue = getValue();

        // Nothing is fired when the value is unchanged according to OptionUtils.isDifferent. A veto
        // is raised before the selection moves.
        if (OptionUtils.isDifferent(oldValue, newValue)) {
            try {
                fireVetoableChange(target, oldValue, newValue);
            } catch (PropertyVetoException e) {
                // After a veto the previous button is selected again, so the display matches the
                // unchanged value.
                if (selectedIndex >= 0) {
                    buttons[selectedIndex].setSelected(true);
                }
                return;
            }
            int newIndex = model.indexOfValue(newValue);
            if (newIndex < 0) return;

            selectedIndex = newIndex;
            buttons[newIndex].setSelected(true);
            fireValueChanged(oldValue, model.getValueAt(newIndex));
        }
    }

    public boolean isEnabled() {
        return nullButton.isEnabled();
    }

    /**
     * The null button's enabled state is the one read by isEnabled; since oldValue differs from
     * enabled, the event's new value equals enabled.
     */
    public void setEnabled(boolean enabled) {
        boolean oldValue = nullButton.isEnabled();
        if (oldValue != enabled) {
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setEnabled(enabled);
            }
            // the panel does not exist yet while the constructor runs
            if (panel != null) {
                panel.setEnabled(enabled);
            }
            nullButton.setEnabled(enabled);
            fireEnabledChanged(oldValue, !oldValue);
        }
    }

    public boolean isNullSelected() {
        return nullButton.isSelected();
    }

    public void setNullSelected(boolean newNull) {
        boolean oldNullSelected = nullButton.isSelected();
        if (oldNullSelected != newNull) {
            // Clearing null reselects the remembered button; with no earlier choice the whole
            // group is cleared, leaving no button selected.
            if (newNull) {
                nullButton.setSelected(true);
            } else if (selectedIndex >= 0) {
                buttons[selectedIndex].setSelected(true);
            } else {
                ((DefaultButtonModel) nullButton.getModel()).getGroup().clearSelection();
            }
            fireNullSelectedChanged(oldNullSelected, newNull);
        }
    }

    public JComponent getComponent() {
        return panel;
    }

    /**
     * Compared by identity; the private constructor leaves the two constants as the only
     * instances.
     */
    final static class LayoutType {
        private LayoutType() {}
    }

    interface ButtonFactory {
        JRadioButton createButton(Object item);
    }
    class DefaultButtonFactory implements ButtonFactory {
        private Messages messages;
        private Converter converter;
        private final String keyPrefix;

        public DefaultButtonFactory(Messages context) {
            this.messages = context;
            this.converter = Converters.getDefault();

            Object obj = key.getProperty(Key.CONTEXT);
            // Example: context "print" and key name "mode" give "print.mode.VALUE."; an item DRAFT
            // then looks up "print.mode.VALUE.DRAFT", or "mode.VALUE.DRAFT" when the key has no
            // context.
            keyPrefix = (obj != null ? obj.toString() + "." : "") + key.getName() + ".VALUE.";
        }

        public JRadioButton createButton(Object itemValue) {
            String text;
            // UNDEFINED_VALUE gets an empty label; a null item, or no Messages, falls back to the
            // default converter, which receives Object.class for null.
            if (itemValue == Key.UNDEFINED_VALUE) {
                text = "";
            } else if (itemValue == null || messages == null) {
                text = converter.convert(itemValue, (itemValue != null) ? itemValue.getClass() : Object.class);
            } else {
                text = messages.getString(keyPrefix + itemValue.toString());
            }
            return new JRadioButton(text);
        }
    }
}
