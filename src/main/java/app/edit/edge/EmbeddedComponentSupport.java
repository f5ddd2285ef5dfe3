package app.edit.edge;

import javax.swing.JComponent;

/**
 * Hosts Swing components that float on a canvas: a hosted component keeps its host panel in the
 * client property "JCOMPONENT_PARENT_KEY", so that the floating repaint manager maps its repaints
 * onto the canvas (see FloatingEventDispatcher).
 */
public class EmbeddedComponentSupport {
  /** The panel inside the canvas that holds hosted components. */
  public static class HostPanel extends JComponent {
    public HostPanel() {
      // With no layout manager, hosted components keep the bounds set on them and revalidation
      // does not move them.
      setLayout(null);
    }
  }
}
