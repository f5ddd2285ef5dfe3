package app.editor;

import java.awt.Color;

import javax.swing.MutableComboBoxModel;

/**
 * Swatches that back color combo boxes.
 */
interface SwatchModel extends MutableComboBoxModel {

    /**
     * @param index Swatch position.
     * @param value New color for position.
     *
     */
    void setColorAt(int index, Color value);

    /**
     * @return Number of colors in combo.
     */
    int getColorCount();

    /**
     * Add to the end of the model.
     *
     * @param color Color to add.
     */
    int addColor(Color color);

    Color getSelectedColor();

    void setSelectedColor(Color color);

    Color getColorAt(int index);

    int getCapacity();

    void setCapacity(int capacity);

    /**
     * @param color Color to find.
     * @return The index of the color in the model.
     */
    int indexOfColor(Color color);
}
