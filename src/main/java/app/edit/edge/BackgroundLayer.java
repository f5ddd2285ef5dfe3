/*
 * Callback that paints a background into one rectangle of a Graphics2D.
 */
package app.edit.edge;

import java.awt.Graphics2D;

public interface BackgroundLayer {
    void paint(Graphics2D g, int x, int y, int width, int height);
}
