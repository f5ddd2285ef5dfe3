/*
 * Checks the colour widgets: the picker dialog keeps the alpha channel, the popup reports a
 * clicked swatch to its listeners and adds it to its recent row, and the button shows the chosen
 * colour as text.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

class ColorsTest {
  @Test
  void pickerKeepsAlpha() {
    ColorPickerDialog chooser = new ColorPickerDialog(new Color(10, 20, 30, 40));
    assertEquals(40, chooser.getColor().getAlpha());
    chooser.setColor(new Color(1, 2, 3, 4));
    assertEquals(new Color(1, 2, 3, 4), chooser.getColor());
  }

  @Test
  void popupPicksSwatchAndRecordsIt() {
    final List picked = new ArrayList();
    ColorPopup popup = new ColorPopup(new ColorOption("c", Color.red), new JPanel(), null);
    popup.addListener(new ColorPopup.ColorPopupListener() {
      public void onClosed() {
        picked.add("closed");
      }

      public void onSelected(JPopupMenu menu, Object value) {
        picked.add(value);
      }
    });
    // find adds a container before its children; the test takes the first swatch item found as the
    // palette and the second as the recent row.
    List menus = FormEditorTest.find(popup.getPopupMenu(), SwatchMenuItem.class, new ArrayList());
    SwatchMenuItem swatches = (SwatchMenuItem) menus.get(0);
    SwatchMenuItem recent = (SwatchMenuItem) menus.get(1);
    assertEquals(40, swatches.getComponentCount());
    ((JButton) swatches.getComponent(1)).doClick();
    // Clicking the second of the forty palette buttons records only this colour, so no onClosed
    // call is expected.
    Color chosen = new Color(0x993300);
    assertEquals(List.of(chosen), picked);
    SwatchModel recentModel = recent.getModel();
    // The pick is appended last to the recent row, which keeps one button per colour in its model.
    assertEquals(chosen, recentModel.getColorAt(recentModel.getColorCount() - 1));
    assertEquals(recentModel.getColorCount(), recent.getComponentCount());
  }

  @Test
  void buttonShowsChosenColor() {
    ColorButton button = new ColorButton(Color.red);
    assertEquals(Color.red, button.getColor());
    button.setColor(Color.blue);
    assertEquals(Color.blue, button.getColor());
    assertEquals("RGB[0,0,255]", button.getText());
  }
}
