/*
 * View contract giving the editor its graph, redraw, viewport, frame and component.
 */
package app.edit.edge;

import java.awt.Component;
import java.awt.Frame;

public interface EditorView
{
   Graph getGraph();

   void update();

    void setViewport(double x, double y, double width, double height);

   Frame getFrame();

   Component getComponent();
}
