package app.diagram.group;

import app.data.Measure;
import app.edit.edge.Graph;
import graph.base.ArcCosts;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.edge.grouping.StyleKeys;

import java.awt.Insets;
import java.util.HashMap;

/**
 * Helper type to supply custom styles for drawing groups with insets
 * and padding, saving any defaults replaced.
 */
public class GroupExpander {
    private Graph document;
    private GroupHierarchy adapter;

    // Fields for storing previous style settings.
    private ArcCosts savedPrimaryStyle;
    private ArcCosts savedSecondaryStyle;
    private ArcCosts savedTertiaryStyle;
    private ArcCosts savedInsetsStyle;
    /**
     * Figures whose isEnabled was false at collapse; restoreFigures skips them.
     */
    private HashMap collapsedFigures;


    /**
     * Creates a new group expander.
     *
     * @param graph The operating graph or subgraph.
     */
    public GroupExpander(Graph graph) {
        document = graph;
        adapter = GroupHierarchy.of(graph);
    }

    /**
     * Assigns the styles need for rendering the group nodes.
     */
    public void applyStyles() {
        if (adapter != null) {
            // Existing styles are saved before they are replaced. A null entry means none was set,
            // and restoring then removes the key.
            savedPrimaryStyle = document.getStyle(StyleKeys.PRIMARY);
            savedSecondaryStyle = document.getStyle(StyleKeys.SECONDARY);
            savedTertiaryStyle = document.getStyle(StyleKeys.TERTIARY);

            if (savedPrimaryStyle != null) {
                document.removeStyle(StyleKeys.PRIMARY);
            }

            if (savedSecondaryStyle != null) {
                document.removeStyle(StyleKeys.SECONDARY);
            }

            if (savedTertiaryStyle != null) {
                document.removeStyle(StyleKeys.TERTIARY);
            }

            // After saving the existing primary, secondary, and tertiary styles,
            // install the styles of the group hierarchy.
            document.setStyle(StyleKeys.PRIMARY, adapter.getPrimaryStyle());
            // Must be paired with restoreStyles. A second call first would save the group styles
            // over the originals.
            document.setStyle(StyleKeys.TERTIARY, adapter.getTertiaryStyle());
            document.setStyle(StyleKeys.SECONDARY, adapter.getSecondaryStyle());
        }
    }

    /**
     * Installs an insets provider that uses the margins of margined figures.
     */
    public void installInsetsProvider() {
        if (adapter != null) {
            savedInsetsStyle = document.getStyle(StyleKeys.INSETS);
            document.setStyle(StyleKeys.INSETS, new Measure() {
                // Margined realizers supply their own getMargin; all other nodes get 15 on each
                // side. One Insets instance serves every node.
                private Insets defaultInsets = new Insets(15, 15, 15, 15);

                @Override
                public Object measure(Object item) {
                    if (document.getRealizer(((Node) item)) instanceof MarginedView) {
                        MarginedView figure = (MarginedView) document.getRealizer(((Node) item));
                        Insets insets = figure.getMargin();
                        return insets;
                    }
                    return defaultInsets;
                }
            });
        }
    }

    /**
     * Restores the original style settings that were used prior to the changes made by this
     * adapter.
     */
    public void restoreStyles() {
        if (adapter != null) {
            if (savedPrimaryStyle == null) {
                document.removeStyle(StyleKeys.PRIMARY);
            } else {
                document.setStyle(StyleKeys.PRIMARY, savedPrimaryStyle);
            }

            if (savedTertiaryStyle == null) {
                document.removeStyle(StyleKeys.TERTIARY);
            } else {
                document.setStyle(StyleKeys.TERTIARY, savedTertiaryStyle);
            }

            if (savedSecondaryStyle == null) {
                document.removeStyle(StyleKeys.SECONDARY);
            } else {
                document.setStyle(StyleKeys.SECONDARY, savedSecondaryStyle);
            }

            // Cleared so a repeated restore removes the keys instead of reinstalling stale styles.
            savedPrimaryStyle = null;
            savedSecondaryStyle = null;
            savedTertiaryStyle = null;
        }
    }

    /**
     * Disables auto-sizing of all margined figures, remembering those where it was already off.
     */
    public void collapseFigures() {
        if (adapter != null) {
            applyToFigures(true);
        }
    }

    /**
     * Restores the original insets style that was replaced by this expander.
     */
    public void restoreInsetsProvider() {
        if (adapter != null) {
            if (savedInsetsStyle != null) {
                document.setStyle(StyleKeys.INSETS, savedInsetsStyle);
            } else {
                document.removeStyle(StyleKeys.INSETS);
            }
        }
    }

    /**
     * Re-enables auto-sizing of the figures for which it was disabled by this expander.
     */
    public void restoreFigures() {
        if (adapter != null) {
            applyToFigures(false);
        }
    }

    // With flag set, disables auto-sizing of all margined figures and remembers the
    // figures where it was already off; otherwise re-enables it for all other figures.
    private void applyToFigures(boolean flag) {
        if (flag) {
            // The map is created only on collapse, so restoreFigures must follow collapseFigures.
            collapsedFigures = new HashMap();
        }

        NodeCursor nc = document.nodes();

        while (nc.valid()) {
            Node node = nc.node();

            if (document.realizerOf(node) instanceof MarginedView) {
                MarginedView figure = (MarginedView) document.realizerOf(node);

                if (flag) {
                    // isEnabled is false for expanded or childless group figures too, so they are
                    // remembered and not re-enabled.
                    if (figure.isEnabled()) {
                        figure.setFlag(false);
                    } else {
                        collapsedFigures.put(figure, Boolean.TRUE);
                    }
                } else if (collapsedFigures.get(figure) != Boolean.TRUE) {
                    // Re-enabling makes a GroupFigure recompute its padding from its current
                    // frame, which keeps the frame the layout produced. Figures added after the
                    // collapse are enabled as well.
                    figure.setFlag(true);
                }
            }

            nc.next();
        }
    }

    /**
     * Installs this group expander by applying the group styles, the insets provider
     * and disabling auto-sizing of the figures.
     */
    public void install() {
        // uninstall undoes these steps in reverse order.
        if (adapter != null) {
            applyStyles();
            installInsetsProvider();
            collapseFigures();
        }
    }

    /**
     * Uninstalls this group expander by restoring the styles and group node
     * realizers to the state before this group expander was initialized.
     */
    public void uninstall() {
        if (adapter != null) {
            restoreFigures();
            restoreInsetsProvider();
            restoreStyles();
        }
    }
}
