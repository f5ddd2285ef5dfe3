/*
 * Lays the model's colors out as a grid of small borderless, unfocusable buttons, a fixed number
 * per row and as many rows as needed. build rebuilds the whole grid from scratch at construction
 * and on each list data event of the model, so the buttons follow its contents. Clicking a button
 * makes its color the model's selection, then fires an ActionEvent whose command is the color's
 * text to the listeners kept in the panel's listenerList.
 */
package app.editor;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A popup menu entry showing the colors of a swatch model as a grid of buttons, a given number
 * per row. Clicking a swatch selects its color in the model and notifies the action listeners.
 * The grid follows changes of the model.
 */
class SwatchMenuItem extends JPanel {
  private final SwatchModel model;
  private final int columns;

  SwatchMenuItem(SwatchModel model, int columns) {
    this.model = model;
    this.columns = columns;
    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    build();
    model.addListDataListener(new ListDataListener() {
      public void intervalAdded(ListDataEvent e) {
        build();
      }

      public void intervalRemoved(ListDataEvent e) {
        build();
      }

      public void contentsChanged(ListDataEvent e) {
        build();
      }
    });
  }

  public SwatchModel getModel() {
    return model;
  }

  private void build() {
    removeAll();
    int count = model.getSize();
    // Zero rows lets GridLayout fix the column count and add rows as needed: 7 colors in 3 columns
    // give three rows, the last holding one button.
    setLayout(new GridLayout(0, columns, 1, 1));
    for (int i = 0; i < count; i++) {
      // Each element must be a Color, or the cast throws.
      final Color color = (Color) model.getElementAt(i);
      JButton swatch = new JButton(new ColorSwatchIcon(10, 10, color));
      swatch.setToolTipText(swatch.getIcon().toString());
      swatch.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      swatch.setFocusable(false);
      swatch.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          model.setSelectedItem(color);
          fireActionPerformed(color.toString());
        }
      });
      add(swatch);
    }
    revalidate();
  }

  public void addActionListener(ActionListener l) {
    listenerList.add(ActionListener.class, l);
  }

  private void fireActionPerformed(String command) {
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
    ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].actionPerformed(event);
    }
  }
}
