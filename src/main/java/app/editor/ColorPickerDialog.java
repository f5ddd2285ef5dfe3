/*
 * A color chooser that lets the user pick alpha as well as red, green and blue. Its selection
 * model keeps the current alpha whenever the standard panels set a color. setColor and the added
 * RGBA panel write all four channels through setColorDirect. The RGBA panel replaces the stock RGB
 * panel and mirrors the model into four slider and spinner pairs, using an updating flag so that
 * copying the model into its controls is not pushed back into the model. showDialog wraps a
 * chooser in a modal dialog and reads the result from a listener attached to the OK button.
 */
package app.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicColorChooserUI;

/**
 * Both constructors call replaceDefaultPanel after super returns. By then the superclass
 * constructor has run updateUI, so the UI and its default panels already exist when the RGB panel
 * is swapped out.
 */
class ColorPickerDialog extends JColorChooser {
    /**
     * Creates a color chooser pane with an initial color of white.
     */
    public ColorPickerDialog() {
        // Starts from the model's default of opaque white. Until the RGBA panel or setColor
        // changes alpha, every pick made through the other panels stays fully opaque.
        super(new AlphaSelectionModel());
        replaceDefaultPanel();
    }

    private void replaceDefaultPanel() {
        RgbaChooserPanel panel = new RgbaChooserPanel();
        // The stock RGB panel is matched by its class name rather than by a type test. All other
        // panels are kept, and the RGBA panel is appended after them.
        AbstractColorChooserPanel panels[] = super.getChooserPanels();

        for (int i = 0; i < panels.length; ++i) {
            AbstractColorChooserPanel p = panels[i];
            if ("javax.swing.colorchooser.DefaultRGBChooserPanel".equals(p.getClass().getName())) {
                super.removeChooserPanel(p);
            }
        }

        super.addChooserPanel(panel);
    }

    /**
     * Creates a color chooser pane with the specified initial color.
     *
     * @param initialColor the initial color set in the chooser
     */
    public ColorPickerDialog(Color initialColor) {
        // initialColor, including its alpha, becomes the starting color. Later changes from other
        // panels keep that alpha.
        super(new AlphaSelectionModel(initialColor));

        replaceDefaultPanel();
    }

    /**
     * @see JColorChooser class specification.
     */
    public void setColor(Color c) {
        // Goes through setColorDirect because the model's setSelectedColor keeps the old alpha.
        // For example, setColor(new Color(10, 20, 30, 128)) on an opaque selection stores alpha
        // 128 here, but the overridden setSelectedColor would keep 255.
        ColorSelectionModel model = getSelectionModel();
        if (model instanceof AlphaSelectionModel) {
            ((AlphaSelectionModel) model).setColorDirect(c);
        } else {
            super.setColor(c);
        }
    }

    /**
     * Uses the basic color chooser UI under the GTK look and feel.
     */
    public void updateUI() {

        // Under GTK the basic chooser UI is installed instead of the look and feel's own UI; any
        // other look and feel gets its usual UI.
        if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
            setUI(BasicColorChooserUI.createUI(this));
        } else {
            super.updateUI();
        }
    }

    /**
     * Deploy a dialog to request a user value.
     * @param parent  Component Window owner.
     * @param title   Dialog title.
     * @param initial Initial color setting.
     * @throws HeadlessException Headless environment.
     * @return The chosen color, or null if the dialog was not confirmed.
     */
    public static Color showDialog(Component parent, String title, Color initial) throws HeadlessException {
        // A null initial color falls back to opaque white.
        ColorPickerDialog cc = new ColorPickerDialog((initial != null) ? initial : Color.white);
        // ColorCapture is passed to createDialog as the OK listener, and the cancel listener is
        // null. Its color therefore stays null unless OK is pressed.
        ColorCapture read = new ColorCapture(cc);

        cc.setLocale(UIManager.getDefaults().getDefaultLocale());
        JDialog d = createDialog(parent, title, true, cc, read, null);

        // Closing the window only hides it. The component listener added next disposes the dialog
        // whenever it is hidden, whatever hid it.
        d.addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    e.getWindow().hide();
                }
            });

        d.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                ((Window) e.getComponent()).dispose();
            }

        });

        // show blocks because the dialog is modal, so read.getColor runs only after the dialog has
        // been hidden.
        d.show();

        return read.getColor();
    }

    /** Add support for transparency capture. */
    private static class AlphaSelectionModel extends DefaultColorSelectionModel {
        public AlphaSelectionModel() {
            super();
        }

        public AlphaSelectionModel(Color color) {
            super(color);
        }

        /**
         * Replaces the incoming alpha with the current one, so panels that set opaque colors
         * cannot change transparency. For example, a current color of (0,0,0,100) and an incoming
         * (255,0,0,255) store (255,0,0,100).
         */
        public void setSelectedColor(Color color) {
            int alpha = getSelectedColor().getAlpha();
            super.setSelectedColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        }

        /**
         * Changes only alpha, keeping the current red, green and blue. An alpha outside 0 to 255
         * makes the Color constructor throw IllegalArgumentException.
         */
        void setAlpha(int alpha) {
            Color color = getSelectedColor();
            super.setSelectedColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        }

        /**
         * Stores the color exactly as given, alpha included, bypassing the alpha-keeping override.
         */
        void setColorDirect(Color c) {
            super.setSelectedColor(c);
        }
    }

    /**
     * The panel reaches the enclosing chooser's selection model and casts it to
     * AlphaSelectionModel. It therefore relies on the chooser having been built with that model,
     * as both constructors do.
     */
    class RgbaChooserPanel extends AbstractColorChooserPanel implements ChangeListener {

        protected JSlider alphaSlider;
        protected JSpinner alphaSpinner;
        protected JSlider redSlider;
        protected JSlider greenSlider;
        protected JSlider blueSlider;
        protected JSpinner redSpinner;
        protected JSpinner blueSpinner;
        protected JSpinner greenSpinner;

        /**
         * Bounds for every slider and spinner, matching the 0 to 255 range of Color components.
         */
        private final int minValue = 0;
        private final int maxValue = 255;

        /**
         * True while updateChooser copies the model into the controls. stateChanged ignores events
         * raised during that time, so those copies do not feed back into the model.
         */
        private boolean updating = false;

        public RgbaChooserPanel() {
        }

        /**
         * Runs when the panel is installed in a chooser, so the selection model already exists.
         * Every control starts from the current model color, alpha included.
         */
        protected void buildChooser() {
            String alphaName = "Alpha";
            String redName = UIManager.getString("ColorChooser.rgbRedText");
            String greenName = UIManager.getString("ColorChooser.rgbGreenText");
            String blueName = UIManager.getString("ColorChooser.rgbBlueText");
            Color color = getSelectionModel().getSelectedColor();

            JLabel redLabel = new JLabel(redName);
            redSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getRed());
            // Spacing 85 puts major ticks and labels at 0, 85, 170 and 255. Spacing 17 gives
            // fifteen minor steps; both numbers divide 255 evenly.
            redSlider.setMajorTickSpacing(85);
            redSlider.setMinorTickSpacing(17);
            redSlider.setPaintTicks(true);
            redSlider.setPaintLabels(true);
            redLabel.setLabelFor(redSlider);

            redSpinner = new JSpinner(new SpinnerNumberModel(color.getRed(), minValue, maxValue, 1));
            JPanel redSpinnerPanel = new JPanel();
            // This panel listens to both the spinner and the slider of each channel, and
            // stateChanged tells them apart by the type of the event source.
            redSpinner.addChangeListener(this);
            redSpinnerPanel.add(redSpinner);

            redSlider.addChangeListener(this);
            // A look-and-feel hint that asks for a filled slider track; look and feels that ignore
            // it draw the slider as usual.
            redSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

            JLabel greenLabel = new JLabel(greenName);
            greenSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getGreen());
            greenSlider.setMajorTickSpacing(85);
            greenSlider.setMinorTickSpacing(17);
            greenSlider.setPaintTicks(true);
            greenSlider.setPaintLabels(true);
            greenLabel.setLabelFor(greenSlider);

            greenSpinner = new JSpinner(new SpinnerNumberModel(color.getGreen(), minValue, maxValue, 1));
            JPanel greenSpinnerPanel = new JPanel();
            greenSpinner.addChangeListener(this);
            greenSpinnerPanel.add(greenSpinner);

            greenSlider.addChangeListener(this);
            greenSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

            JLabel blueLabel = new JLabel(blueName);
            blueSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getBlue());
            blueSlider.setMajorTickSpacing(85);
            blueSlider.setMinorTickSpacing(17);
            blueSlider.setPaintTicks(true);
            blueSlider.setPaintLabels(true);
            blueLabel.setLabelFor(blueSlider);

            blueSpinner = new JSpinner(new SpinnerNumberModel(color.getBlue(), minValue, maxValue, 1));
            JPanel blueSpinnerPanel = new JPanel();
            blueSpinner.addChangeListener(this);
            blueSpinnerPanel.add(blueSpinner);

            blueSlider.addChangeListener(this);
            blueSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

            JLabel alphaLabel = new JLabel(alphaName);
            alphaSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getAlpha());
            alphaSlider.setMajorTickSpacing(85);
            alphaSlider.setMinorTickSpacing(17);
            alphaSlider.setPaintTicks(true);
            alphaSlider.setPaintLabels(true);

            alphaSpinner = new JSpinner(new SpinnerNumberModel(color.getAlpha(), minValue, maxValue, 1));
            alphaLabel.setLabelFor(alphaSlider);
            JPanel alphaSpinnerPanel = new JPanel();
            alphaSpinner.addChangeListener(this);
            alphaSpinnerPanel.add(alphaSpinner);

            alphaSlider.addChangeListener(this);
            alphaSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

            setLayout(new BorderLayout());
            setLayout(new GridBagLayout());

            // Four rows of label, slider and spinner panel: labels are anchored at the line start
            // and the rest are centred. The same constraints object is reused, so each add changes
            // only the fields that differ from the previous one.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.anchor = GridBagConstraints.LINE_START;
            add(redLabel, constraints);

            constraints.gridx = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            add(redSlider, constraints);

            constraints.gridx = 2;
            add(redSpinnerPanel, constraints);

            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.LINE_START;
            add(greenLabel, constraints);

            constraints.gridx = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            add(greenSlider, constraints);

            constraints.gridx = 2;
            add(greenSpinnerPanel, constraints);

            constraints.gridx = 0;
            constraints.gridy = 2;
            constraints.anchor = GridBagConstraints.LINE_START;
            add(blueLabel, constraints);

            constraints.gridx = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            add(blueSlider, constraints);

            constraints.gridx = 2;
            add(blueSpinnerPanel, constraints);

            constraints.gridx = 0;
            constraints.gridy = 3;
            constraints.anchor = GridBagConstraints.LINE_START;
            add(alphaLabel, constraints);

            constraints.gridx = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            add(alphaSlider, constraints);

            constraints.gridx = 2;
            add(alphaSpinnerPanel, constraints);
        }

        public void updateChooser() {

            if (!updating) {
                updating = true;
                // Example: another panel sets (0,0,255) while the model's alpha is 100. The model
                // stores (0,0,255,100), and the sliders and spinners move to those values while
                // updating suppresses their change events.
                Color color = getColorFromModel();

                syncControls(color);

                updating = false;
            }
        }

        /**
         * Looks up <code>ColorChooser.rgbMnemonic</code> through the
         * <code>UIManager</code>; an <code>Integer</code> is returned as is,
         * a <code>String</code> is parsed.
         *
         * @return The mnemonic, or -1 if it is missing or not a number.
         */
        public int getMnemonic() {
            Object value = UIManager.get("ColorChooser.rgbMnemonic");
            if (value instanceof Integer)
                return ((Integer) value).intValue();
            if (value instanceof String) {
                try {
                    return Integer.parseInt((String) value);
                } catch (NumberFormatException nfe) {
                }
            }
            return -1;
        }

        /**
         * Looks up <code>ColorChooser.rgbDisplayedMnemonicIndex</code> through the
         * <code>UIManager</code>; an <code>Integer</code> is returned as is,
         * a <code>String</code> is parsed.
         *
         * @return The mnemonic index, or -1 if it is missing or not a number.
         */
        public int getDisplayedMnemonicIndex() {
            Object value = UIManager.get("ColorChooser.rgbDisplayedMnemonicIndex");
            if (value instanceof Integer)
                return ((Integer) value).intValue();
            if (value instanceof String) {
                try {
                    return Integer.parseInt((String) value);
                } catch (NumberFormatException nfe) {
                }
            }
            return -1;
        }

        /**
         * Gets the icon which represents the panel.
         *
         * This implementation returns <code>null</code>.
         *
         * @return an Icon object used to visually represent the panel
         */
        public Icon getLargeDisplayIcon() {
            return null;
        }

        /**
         * Gets the icon which represents the panel.
         *
         * This implementation returns <code>null</code>.
         *
         * @return an Icon object used to visually represent the panel
         */
        public Icon getSmallDisplayIcon() {
            return null;
        }

        /**
         * Gets the human readable name of the panel.
         *
         * @return name of the panel.
         */
        public String getDisplayName() {
            return "RGBA";
        }

        /**
         * Pushes a slider or spinner change into the selection model.
         */
        public void stateChanged(ChangeEvent e) {

            // A slider event reads all four sliders and a spinner event reads all four spinners,
            // so the model always receives a full color from one kind of control. Example:
            // dragging red to 200 stores (200,g,b,a) directly; the model change triggers
            // updateChooser, which moves the red spinner to 200 and ignores the spinner's event.
            if (e.getSource() instanceof JSlider && !updating) {
                int red;
                int blue;
                int green;
                int alpha;
                alpha = alphaSlider.getValue();
                red = redSlider.getValue();
                green = greenSlider.getValue();
                blue = blueSlider.getValue();
                ((AlphaSelectionModel) ColorPickerDialog.this.getSelectionModel()).setColorDirect(new Color(red, green,
                    blue, alpha));

            } else if (e.getSource() instanceof JSpinner && !updating) {
                int red;
                int blue;
                int green;
                int alpha;
                alpha = ((Integer) alphaSpinner.getValue()).intValue();
                red = ((Integer) redSpinner.getValue()).intValue();
                green = ((Integer) greenSpinner.getValue()).intValue();
                blue = ((Integer) blueSpinner.getValue()).intValue();
                ((AlphaSelectionModel) ColorPickerDialog.this.getSelectionModel()).setColorDirect(new Color(red, green,
                    blue, alpha));
            }
        }

        /** This makes sure the sliders and spinners are consistent. */
        private void syncControls(Color color) {
            // Each control is set only when its value differs, so channels that already match
            // raise no change events.
            int red = color.getRed();
            int blue = color.getBlue();
            int green = color.getGreen();
            int alpha = color.getAlpha();
            if (redSlider.getValue() != red)
                redSlider.setValue(red);
            if (greenSlider.getValue() != green)
                greenSlider.setValue(green);
            if (blueSlider.getValue() != blue)
                blueSlider.setValue(blue);
            if (alphaSlider.getValue() != alpha)
                alphaSlider.setValue(alpha);

            // Spinner values are compared as ints after unboxing the Integer held by the number
            // model.
            if (((Integer) redSpinner.getValue()).intValue() != red)
                redSpinner.setValue(new Integer(red));
            if (((Integer) greenSpinner.getValue()).intValue() != green)
                greenSpinner.setValue(new Integer(green));
            if (((Integer) blueSpinner.getValue()).intValue() != blue)
                blueSpinner.setValue(new Integer(blue));
            if (((Integer) alphaSpinner.getValue()).intValue() != alpha)
                alphaSpinner.setValue(new Integer(alpha));
        }
    } // End class RgbaChooserPanel

    /**
     * Records the chooser's color when its action fires; until then getColor returns null.
     */
    private static class ColorCapture implements ActionListener, Serializable {
        JColorChooser chooser;
        Color color;

        public ColorCapture(JColorChooser c) {
            chooser = c;
        }

        public void actionPerformed(ActionEvent e) {
            color = chooser.getColor();
        }

        public Color getColor() {
            return color;
        }
    }

}
