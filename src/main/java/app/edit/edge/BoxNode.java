/*
 * Paints a node by borrowing a Swing component from the factory and painting it in place, or by
 * filling and outlining the node's box when that isn't possible. For a full paint, paintContent
 * parents the component through hostPanel inside the diagram's container and turns off double
 * buffering across the component's tree. It then paints the component translated to the node and
 * undoes each step. NO_OP_ACCESSOR gives a model whose object values live in a StyledNode
 * realizer's user data.
 */
package app.edit.edge;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import graph.base.ArcCosts;
import graph.base.BaseGraph;
import graph.base.ArcCosts;
import graph.base.Node;

public class BoxNode extends StyledPainter implements StyledNode.Painter {
    /**
     * Supplies the value that createComponent hands the factory, read with model.get on the
     * realizer's node.
     */
    private ArcCosts model;
    /**
     * A null or non-JComponent result from it makes paintContent fall back to paintOverlay.
     */
    private ComponentFactory factory;

    /**
     * Numeric and boolean reads return 0 or false, and their writes are ignored. Object get/set
     * reach the realizer's user data only when the owner is a Node in a Graph whose realizer is a
     * StyledNode. Otherwise get returns null and set does nothing.
     */
    public static final ArcCosts NO_OP_ACCESSOR = new ArcCosts() {
        public int getInt(Object owner) {
            return 0;
        }

        public double getDouble(Object owner) {
            return 0.0;
        }

        public boolean getBool(Object owner) {
            return false;
        }

        public void setDouble(Object owner, double value) {
        }

        public void setInt(Object owner, int value) {
        }

        public void setBool(Object owner, boolean value) {
        }

        public Object get(Object owner) {
            if (owner instanceof Node) {
                graph.base.Graph graph =
                        ((Node)owner).getGraph();
                if (graph instanceof Graph) {
                    NodeRealizer realizer =
                            ((Graph)graph).getNodeRealizer((Node)owner);
                    if (realizer instanceof StyledNode) {
                        return ((StyledNode)realizer).getUserData();
                    }
                }
            }
            return null;
        }

        public void set(Object owner, Object value) {
            if (owner instanceof Node) {
                graph.base.Graph graph =
                        ((Node)owner).getGraph();
                if (graph instanceof Graph) {
                    NodeRealizer realizer =
                            ((Graph)graph).getNodeRealizer((Node)owner);
                    if (realizer instanceof StyledNode) {
                        ((StyledNode)realizer).setUserData(value);
                    }
                }
            }
        }
    };

    public BoxNode(ComponentFactory factory, ArcCosts model) {
        this.factory = factory;
        this.model = model;
    }

    public ComponentFactory getFactory() {
        return factory;
    }

    public ArcCosts getModel() {
        return model;
    }

    /**
     * Replaces the inherited save-and-restore version. It fills the box with the gradient start
     * color, darker when selected, then outlines it with the fill color, skipping either step
     * whose color is null.
     */
    @Override
    public void paintOverlay(NodeRealizer realizer, Graphics2D g) {
        Color start = getStartColor(realizer, realizer.isSelected());
        if (start != null) {
            g.setColor(start);
            g.fillRect((int)realizer.getX(), (int)realizer.getY(),
                    (int)realizer.getWidth(), (int)realizer.getHeight());
        }

        Color primary = getPrimaryColor(realizer, realizer.isSelected());
        if (primary != null) {
            g.setColor(primary);
            g.drawRect((int)realizer.getX(), (int)realizer.getY(),
                    (int)realizer.getWidth(), (int)realizer.getHeight());
        }
    }

    /**
     * The selection state is passed so the component can reflect it.
     */
    protected Component createComponent(Diagram diagram, NodeRealizer realizer) {
        return factory.create(diagram, realizer, model.get(realizer.getNode()),
                realizer.isSelected());
    }

    @Override
    protected void paintContent(NodeRealizer realizer, Graphics2D g, boolean selectionOnly) {
        // A selection-only paint never builds a component; it just draws the box.
        if (!selectionOnly) {
            // A box under one unit in either dimension, say 0.5 wide, paints nothing, not even the
            // fallback box.
            if (realizer.getHeight() < 1 || realizer.getWidth() < 1) {
                return;
            }

            Diagram diagram = null;

            // The cast requires the node's graph to be a Graph.
            EditorView editorView = ((Graph)realizer.getNode().getGraph()).getEditorView();
            Container container = null;

            if (editorView != null && editorView instanceof Diagram) {
                container = ((Diagram)editorView).getContainer();
                diagram = (Diagram)editorView;
            }

            if (diagram != null) {
                Component component = createComponent(diagram, realizer);
                if (component != null && component instanceof JComponent) {
                    double x = realizer.getX();
                    double y = realizer.getY();

                    // With buffering off, paint draws straight into g rather than through an
                    // offscreen buffer.
                    disableDoubleBuffering((JComponent)component);

                    // Placing the component in hostPanel inside the container gives it a parent
                    // chain for validate and paint. hostPanel is a validate root, so validation
                    // stops there.
                    container.add(hostPanel);
                    hostPanel.add(component);

                    // The component paints from its own origin, so translating g puts its output
                    // over the node.
                    g.translate(x, y);

                    try {
                        component.setBounds(0, 0, (int)realizer.getWidth(),
                                (int)realizer.getHeight());
                        component.validate();
                        component.paint(g);
                    } finally {
                        // Done in finally so that a failing validate or paint still leaves g
                        // untranslated, the container without hostPanel and buffering restored.
                        g.translate(-x, -y);

                        container.remove(hostPanel);
                        hostPanel.remove(component);

                        restoreDoubleBuffering((JComponent)component);
                    }
                } else {
                    paintOverlay(realizer, g);
                }
            } else {
                paintOverlay(realizer, g);
            }
        } else {
            paintOverlay(realizer, g);
        }
    }

    /**
     * Marks each component it unbuffers with a client property, recursing into JComponent
     * children, so restoreDoubleBuffering knows which components were buffered before.
     */
    private void disableDoubleBuffering(JComponent component) {
        if (component.isDoubleBuffered()) {
            component.putClientProperty(
                    "NodeCellRendererPainter.WAS_DOUBLE_BUFFERED", Boolean.TRUE);
            component.setDoubleBuffered(false);
        }

        for (int i = component.getComponentCount() - 1; i >= 0; i--) {
            Component c = component.getComponent(i);
            if (c instanceof JComponent) {
                disableDoubleBuffering((JComponent)c);
            }
        }
    }

    /**
     * Re-enables buffering only where the marker is set, so a child that was unbuffered beforehand
     * stays unbuffered. The == test works because the marker is the Boolean.TRUE constant itself.
     */
    private void restoreDoubleBuffering(JComponent component) {
        if (component.getClientProperty(
                "NodeCellRendererPainter.WAS_DOUBLE_BUFFERED") == Boolean.TRUE) {

            component.setDoubleBuffered(true);
            component.putClientProperty(
                    "NodeCellRendererPainter.WAS_DOUBLE_BUFFERED", null);
        }

        for (int i = component.getComponentCount() - 1; i >= 0; i--) {
            Component c = component.getComponent(i);
            if (c instanceof JComponent) {
                restoreDoubleBuffering((JComponent)c);
            }
        }
    }

    /**
     * Zero-size host without a layout manager, so it never moves or resizes the hosted component;
     * it sits in the container only for the length of one paint.
     */
    private final JComponent hostPanel = new JComponent() {
        {
            setSize(0, 0);
            setLayout(null);
            setVisible(true);
            setDoubleBuffered(false);
        }

        @Override
        public boolean isValidateRoot() {return true;}
    };

}
