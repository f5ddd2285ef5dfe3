package app.diagram.group;

import app.edit.edge.BaseShape;
import app.edit.edge.CroppingLabel;
import app.edit.edge.Graph;
import app.edit.edge.ShapeGroup;
import app.edit.edge.NodeRealizer;
import app.edit.edge.RenderHints;
import app.edit.edge.Renderer;
import graph.base.Node;
import graph.base.NodeCursor;
import app.io.VersionMismatchException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A figure for group nodes that can size itself to fit its children.
 */
public class GroupFigure extends BaseShape implements MarginedView {
    /**
     * Default icon; drawn as a boxed plus sign when the resource is missing.
     */
    public static final Icon defaultClosedIcon;
    /**
     * Default icon; drawn as a boxed minus sign when the resource is missing.
     */
    public static final Icon defaultOpenIcon;

    static {
        // Both icons stay null if loading throws, so each one separately falls back to the painted
        // icon below.
        Icon closed = null;
        Icon open = null;
        Class owner = MarginedView.class;

        try {
            closed = new ImageIcon(owner.getResource("resource/default_closed_group_icon.gif"));
            open = new ImageIcon(owner.getResource("resource/default_open_group_icon.gif"));
        } catch (Exception e) {
        }

        if (closed == null) {
            // Fallback closed icon: a 16x16 white box with a black border and a plus sign. The
            // caller's color is restored afterwards so painting leaves the Graphics unchanged.
            closed = new Icon() {
                public void paintIcon(Component component, Graphics graphics, int x, int y) {
                    Color color = graphics.getColor();
                    graphics.setColor(Color.white);
                    graphics.fillRect(x + 1, y + 1, 14, 14);
                    graphics.setColor(Color.black);
                    graphics.drawLine(x + 8, y + 4, x + 8, y + 12);
                    graphics.drawLine(x + 4, y + 8, x + 12, y + 8);
                    graphics.drawRect(x + 1, y + 1, 14, 14);
                    graphics.setColor(color);
                }

                public int getIconWidth() {
                    return 16;
                }

                public int getIconHeight() {
                    return 16;
                }
            };
        }

        if (open == null) {
            // Fallback open icon: the same box with only the horizontal bar, a minus sign.
            open = new Icon() {
                public void paintIcon(Component component, Graphics graphics, int x, int y) {
                    Color color = graphics.getColor();
                    graphics.setColor(Color.white);
                    graphics.fillRect(x + 1, y + 1, 14, 14);
                    graphics.setColor(Color.black);
                    graphics.drawLine(x + 4, y + 8, x + 12, y + 8);
                    graphics.drawRect(x + 1, y + 1, 14, 14);
                    graphics.setColor(color);
                }

                public int getIconWidth() {
                    return 16;
                }

                public int getIconHeight() {
                    return 16;
                }
            };
        }

        defaultClosedIcon = closed;
        defaultOpenIcon = open;
    }

    private Icon openIcon;
    private Icon closedIcon;
    /**
     * openWidth and openHeight hold the size to restore on expanding. Collapsing refreshes them
     * from the current size.
     */
    private boolean expanded = false;
    private double openWidth = 100.0;
    private double openHeight = 80.0;
    private boolean autoSize = true;
    private double marginTop = 15.0;
    private double marginBottom = 15.0;
    private double marginLeft = 15.0;
    private double marginRight = 15.0;
    private double paddingTop = 0.0;
    private double paddingBottom = 0.0;
    private double paddingLeft = 0.0;
    private double paddingRight = 0.0;
    private CroppingLabel decorator;
    private boolean contentVisible = false;
    private boolean shadeEnabled = true;
    /**
     * A pending relayout. Only updateLayout clears it, and only when it actually resizes.
     */
    private boolean needsLayout;

    /**
     * Creates a new group figure with the default label and icons.
     */
    public GroupFigure() {
        initDefaults();
    }

    /**
     * Creates a new instance of the {@link GroupFigure} class.
     */
    public GroupFigure(NodeRealizer realizer) {
        // A GroupFigure source also passes on its group state; for any other realizer the default
        // icons are assigned.
        super(realizer);

        if (realizer instanceof GroupFigure) {
            copyFrom((GroupFigure) realizer);
        } else {
            this.openIcon = defaultClosedIcon;
            this.closedIcon = defaultOpenIcon;
        }
    }

    // Initializes this figure's properties to be equal those of the source argument.
    private void copyFrom(GroupFigure source) {
        // autoSize and needsLayout are not copied, so the copy starts with their field defaults.
        this.openWidth = source.openWidth;
        this.openHeight = source.openHeight;
        this.openIcon = source.openIcon;
        this.closedIcon = source.closedIcon;
        this.expanded = source.expanded;
        this.decorator = source.decorator;
        this.marginTop = source.marginTop;
        this.marginBottom = source.marginBottom;
        this.marginLeft = source.marginLeft;
        this.marginRight = source.marginRight;
        this.paddingTop = source.paddingTop;
        this.paddingBottom = source.paddingBottom;
        this.paddingLeft = source.paddingLeft;
        this.paddingRight = source.paddingRight;

        if (this.decorator != null) {
            // The decorator is cloned and bound to this figure, so the copy's label points at the
            // copy and not at the source.
            this.decorator = (CroppingLabel) this.decorator.clone();
            this.decorator.setNode(this);
        }

        this.contentVisible = source.contentVisible;
        this.shadeEnabled = source.shadeEnabled;
    }

    // Initializes default look for the label and the icons.
    private void initDefaults() {
        // The label position and model values are passed as they stand. The icons are set here
        // too, because the no-argument constructor does not otherwise assign them.
        CroppingLabel label = getLabel();
        label.setPosition((byte) 102);
        label.setModelType((byte) 16);
        label.setTextColor(Color.darkGray);
        label.setBackgroundColor(Color.white);
        label.setModelKind((byte) 2);
        label.setAlignment((byte) 1);
        label.setOffset(0.0);
        this.openIcon = defaultClosedIcon;
        this.closedIcon = defaultOpenIcon;
    }

    /** Constructs a duplicate of this figure.
     * @param realizer the original node realizer.
     * @return a duplicate of this figure. */
    @Override
    public NodeRealizer duplicate(NodeRealizer realizer) {
        // If the realizer is a GroupFigure, the constructor has already copied its group state.
        // Otherwise the group settings come from this figure, on top of the base state taken from
        // the realizer.
        GroupFigure copy = new GroupFigure(realizer);

        if (!(realizer instanceof GroupFigure)) {
            copy.copyFrom(this);
        }

        return copy;
    }

    /**
     * Returns the margins, enlarged by the space of a visible label.
     *
     * @return All four margins.
     */
    public Insets getMargin() {
        // Label space is added only on the side the label's computed position puts it. Top and
        // bottom use the extent and skip model types 2 and 3; left and right use the span and skip
        // types 1 and 3.
        double labelTop = 0.0;
        double labelBottom = 0.0;
        double labelLeft = 0.0;
        double labelRight = 0.0;

        if (getLabelCount() > 0) {
            CroppingLabel label = getLabel();

            if (label.isVisible()) {
                switch (label.computePosition()) {
                    case 101:
                    case 119:
                    case 120:
                        if ((label.getModelType() != 2) &&
                                (label.getModelType() != 3)) {
                            labelBottom = label.getExtent();
                        }

                        break;
                    case 102:
                    case 117:
                    case 118:
                        if ((label.getModelType() != 2) &&
                                (label.getModelType() != 3)) {
                            labelTop = label.getExtent();
                        }

                        break;
                    case 115:
                        if ((label.getModelType() != 1) &&
                                (label.getModelType() != 3)) {
                            labelLeft = label.getSpan();
                        }

                        break;
                    case 116:
                        if ((label.getModelType() != 1) &&
                                (label.getModelType() != 3)) {
                            labelRight = label.getSpan();
                        }

                        break;
                }
            }
        }

        // Each side is rounded after the label is added, e.g. marginTop 15 plus extent 18.4 gives
        // top 33. Math.rint rounds halves to even: 17.5 gives 18 and 16.5 gives 16.
        return new Insets((int) Math.rint(marginTop + labelTop),
                (int) Math.rint(marginLeft + labelLeft),
                (int) Math.rint(marginBottom + labelBottom),
                (int) Math.rint(marginRight + labelRight));
    }

    /**
     * Sets the padding; same as {@link #setPadding(Insets)}.
     *
     * @param margin The new padding.
     */
    public void setMargin(Insets margin) {
        // This changes the padding; setMargins is what changes the margins.
        setPadding(margin);
    }

    /**
     * Returns if automatic re-sizing is enabled and the group is collapsed.
     *
     * @return true if auto-sizing is enabled, false otherwise.
     */
    public boolean isEnabled() {
        // Also false without a hierarchy or without children, so this reports whether updateLayout
        // would resize now.
        return autoSize && !expanded && !isLayoutBlocked();
    }

    /**
     * Enables or disables auto-adjusting when the group figure is collapsed.
     *
     * @param flag True to enable, false to disable.
     */
    public void setFlag(boolean flag) {
        // On enabling, padding becomes the rounded distance the current frame reaches past the
        // inset bounds on each side, or 0. The relayout then keeps the frame instead of shrinking
        // it to the children. Example: frame x 0, width 200, inset right edge 180 gives
        // paddingRight 20. A side where the frame lies inside the bounds gets 0, so the group
        // grows there. Disabling leaves the padding as it is.
        autoSize = flag;

        if (autoSize) {
            Rectangle2D bounds = computeInsetBounds();
            double right = bounds.getX() + bounds.getWidth();
            double bottom = bounds.getY() + bounds.getHeight();
            paddingRight = (x + width) > right ? Math.rint((x + width) - right) : 0.0;
            paddingTop = y < bounds.getY() ? Math.rint(bounds.getY() - y) : 0.0;
            paddingBottom = (y + height) > bottom ? Math.rint((y + height) - bottom) : 0.0;
            paddingLeft = x < bounds.getX() ? Math.rint(bounds.getX() - x) : 0.0;
            updateLayout();
        }
    }

    /**
     * Returns the bounds of the contents of this nodes and the current, specified margins.
     *
     * @return Bounds of the contents.
     */
    public Rectangle2D getBounds() {
        return computeInsetBounds();
    }

    /**
     * Relayouts this figure.
     */
    public void relayout() {
        updateLayout();
    }

    /**
     * Sets the bottom, top, right, and left margin.
     *
     * @param margins The insets.
     */
    public void setMargins(Insets margins) {
        marginBottom = margins.bottom;
        marginTop = margins.top;
        marginLeft = margins.left;
        marginRight = margins.right;
        updateLayout();
    }

    /**
     * Returns the bottom, top, right, and left margin.
     *
     * @return The insets.
     */
    public Insets getMargins() {
        return new Insets((int) Math.rint(marginTop), (int) Math.rint(marginLeft),
                (int) Math.rint(marginBottom), (int) Math.rint(marginRight));
    }

    /**
     * Sets the bottom, top, right, and left padding.
     *
     * @param pad The insets.
     */
    public void setPadding(Insets pad) {
        paddingTop = pad.top;
        paddingBottom = pad.bottom;
        paddingRight = pad.right;
        paddingLeft = pad.left;
        updateLayout();
    }

    /**
     * Returns the bottom, top, right, and left padding.
     *
     * @return The insets.
     */
    public Insets getPadding() {
        return new Insets((int) Math.rint(paddingTop), (int) Math.rint(paddingLeft),
                (int) Math.rint(paddingBottom), (int) Math.rint(paddingRight));
    }

    /**
     * Assigns an open state icon to the current group node. The icon is shown by the
     * group node decorator.
     *
     * @param icon The icon to assign.
     */
    public void setOpenIcon(Icon icon) {
        // The decorator shows the new icon only when the figure is in the matching state;
        // otherwise it appears on the next setExpanded.
        openIcon = icon;

        if (expanded) {
            getDecorator().setIcon(openIcon);
        }
    }

    /**
     * Assigns a closed state icon to the current group node. The icon is shown by the
     * group node decorator.
     *
     * @param closed The icon to assign.
     */
    public void setClosedIcon(Icon closed) {
        closedIcon = closed;

        if (!expanded) {
            getDecorator().setIcon(closedIcon);
        }
    }

    /**
     * Sets whether the current group node's contents are visible or not.
     * If the contents are visible, the bounds should change
     * to fit all of the currently visible children.
     *
     * @param visible True to dislay the group node as expanded, false to display it collapsed.
     */
    public void setExpanded(boolean visible) {
        // The decorator icon is refreshed even when the state does not change.
        getDecorator().setIcon(visible ? openIcon : closedIcon);

        if (expanded != visible) {
            expanded = visible;

            if (expanded) {
                // Expanding restores the saved open size at the current x and y.
                super.setBounds(x, y, openWidth, openHeight);
            } else {
                // The current size must be saved before updateLayout shrinks the figure to its
                // children; otherwise the open size would become the collapsed size.
                openWidth = width;
                openHeight = height;
                markNeedsLayout();
                updateLayout();
            }
        }
    }

    /**
     * Determines if this figure is expanded.
     *
     * @return true if this figure is expanded, false otherwise.
     */
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Sets whether the current group node's content is visible or not.
     *
     * @param visible True to visible, false otherwise.
     */
    public void setContentVisible(boolean visible) {
        contentVisible = visible;
    }

    /**
     * Determines whether the current group node's content is visible or not.
     *
     * @return True if visible, false otherwise.
     */
    public boolean isContentVisible() {
        return contentVisible;
    }

    /**
     * Paints the border of a GroupFigure.
     */
    @Override
    public void paintBorder(Graphics2D g) {
        // Pending relayouts are applied only while collapsed; an expanded figure keeps its size.
        if (needsLayout && !expanded) {
            updateLayout();
        }

        super.paintBorder(g);
    }

    /**
     * Paints the shape, darkened by its nesting depth when shading is enabled.
     */
    @Override
    protected void paintShape(Graphics2D g) {
        // Without a hierarchy only the base shape is painted: no shading, no content and no
        // decorator.
        if (isNeedsLayout() && !isExpanded()) {
            updateLayout();
        }

        GroupHierarchy adapter = getAdapter();

        if (adapter != null) {
            Color color = getColor();

            if ((color != null) && shadeEnabled) {
                Color fc = color;
                int d = adapter.getDepth(getNode());

                if (d > 0) {
                    // Each nesting level darkens every channel by 20, floored at 0, and alpha is
                    // kept. Example: (200,200,200) at depth 3 becomes (140,140,140); at depth 10
                    // or more it becomes black.
                    fc = new Color(Math.max(color.getRed() - (20 * d), 0),
                            Math.max(color.getGreen() - (20 * d), 0),
                            Math.max(color.getBlue() - (20 * d), 0),
                            color.getAlpha());
                }

                setStrokeColor(fc);
                paintFigure(g);
                // The stroke color is swapped only for this paint and then restored, so the stored
                // color never changes.
                setStrokeColor(color);
            } else {
                paintFigure(g);
            }

            if (isExpanded()) {
                if (isContentVisible()) {
                    paintContentScaled(g);
                }
            }

            getDecorator().paint(g);
        } else {
            paintFigure(g);
        }
    }

    /**
     * Paints this figure.
     *
     * @param g The graphics context.
     */
    protected void paintFigure(Graphics2D g) {
        // This calls the superclass directly; calling paintShape here would re-enter this class's
        // override.
        super.paintShape(g);
    }

    /**
     * Paints the labels and, when not expanded, the decorator.
     */
    @Override
    public void paintLabel(Graphics2D g) {
        super.paintLabel(g);

        if (!expanded) {
            getDecorator().paint(g);
        }
    }

    //// Shading ////

    /**
     * Enables or disables shading.
     *
     * @param flag True to enable, false to disable.
     */
    public void setShadeEnabled(boolean flag) {
        shadeEnabled = flag;
    }

    /**
     * Returns if shading is enabled.
     *
     * @return true if shading is enabled, false otherwise.
     */
    public boolean isShadeEnabled() {
        return shadeEnabled;
    }

    //// Utility Methods ////

    /**
     * Sets the decorator label, which displays the open and closed indicators.
     *
     * @param decorator Decorator label that displays the icon.
     */
    public void setDecorator(CroppingLabel decorator) {
        this.decorator = decorator;
        // The label is bound to this node. A null argument throws a NullPointerException here.
        decorator.setNode(this);
    }

    /**
     * Returns a decorator label that displays the open and closed indicators.
     *
     * @return The decorator label.
     */
    public CroppingLabel getDecorator() {
        // Created lazily, so this never returns null.
        if (decorator == null) {
            decorator = new CroppingLabel();
            decorator.setPosition((byte) 117);
            decorator.setOffset(1.0);
            decorator.setNode(this);
        }

        return decorator;
    }

    /**
     * Returns the frame of this figure.
     *
     * @return The frame.
     */
    @Override
    public Rectangle2D.Double getFrame() {
        // Unlike the other getters, this relayouts on every call while collapsed, not only when a
        // relayout is pending.
        if (needsLayout || !expanded) {
            updateLayout();
        }

        return super.getFrame();
    }

    private boolean isLayoutBlocked() {
        // Blocked when there is no node, the graph has no hierarchy, or the node has no children.
        GroupHierarchy hier = getAdapter();

        if (hier == null) {
            return true;
        }

        return !hier.childrenOf(getNode()).valid();
    }

    // Updates the size and position of this group node by resizing it to fit
    // all children currently displayed within its subtree. Does nothing unless
    // auto-sizing is enabled, the figure is not expanded and the node has children.
    protected void updateLayout() {
        // Otherwise needsLayout is left as it is, so it stays pending.
        if (autoSize && !expanded && !isLayoutBlocked()) {
            Rectangle2D bounds = computeLayoutBounds();
            // The flag is cleared before resizing and moving, so overridden getters reached from
            // those calls do not run updateLayout again.
            needsLayout = false;
            setSize(bounds.getWidth(), bounds.getHeight());
            setLocation(bounds.getX(), bounds.getY());
        }
    }

    /**
     * Calculates the container boundaries, including margins.
     *
     * @return The frame.
     */
    protected Rectangle2D computeInsetBounds() {
        // Example: children at (100,100,50,40) with margins of 15 and a top label of extent 20
        // give (85,65,80,90).
        Rectangle2D bounds = computeChildBounds();
        Insets insets = getMargin();
        bounds.setFrame(bounds.getX() - insets.left, bounds.getY() - insets.top,
                bounds.getWidth() + insets.left + insets.right,
                bounds.getHeight() + insets.top + insets.bottom);
        return bounds;
    }

    /**
     * Calculates the container boundaries, including padding of the container.
     *
     * @return The frame with padding applied.
     */
    protected Rectangle2D computeLayoutBounds() {
        Rectangle2D r = computeInsetBounds();
        r.setFrame(r.getX() - paddingLeft, r.getY() - paddingTop,
                r.getWidth() + paddingLeft + paddingRight,
                r.getHeight() + paddingTop + paddingBottom);
        return r;
    }

    /**
     * Calculates the bounds of all children (no margins).
     *
     * @return The frame.
     */
    protected Rectangle2D computeChildBounds() {
        // If there is no hierarchy, the node is not a group, or it has no children, this initial
        // rectangle is returned unchanged.
        Rectangle2D.Double bounds = new Rectangle2D.Double(-1, -1, -1, -1);
        GroupHierarchy adapter = getAdapter();

        if (adapter != null) {
            Node node = getNode();
            Graph graph = (Graph) node.getGraph();

            // Union the bounds of all children of this group node.
            if ((adapter != null) && adapter.isGroup(node)) {
                for (NodeCursor nc = adapter.childrenOf(node); nc.valid(); nc.next()) {
                    // A child that is itself a GroupFigure refits in its unionBounds override
                    // while collapsed, so nested groups are measured at their current fit.
                    graph.getRealizer(nc.node()).unionBounds(bounds);
                }
            }
        }

        return bounds;
    }

    /**
     * Returns the group hierarchy adapter for this group node.
     *
     * @return The hierarchy adapter.
     */
    protected GroupHierarchy getAdapter() {
        Node node = getNode();

        if (node == null) {
            return null;
        }

        // This may still be null when the graph has no hierarchy; callers check for it.
        return GroupHierarchy.of(node.getGraph());
    }

    /**
     * Returns if a layout update is pending.
     *
     * @return true if a relayout is pending, false otherwise.
     */
    protected boolean isNeedsLayout() {
        return needsLayout;
    }

    /**
     * Updates the internal state to indicate a layout update could be performed.
     * The update could be performed the next time the size or position of this node
     * is queried.
     */
    protected void markNeedsLayout() {
        needsLayout = true;
    }

    /**
     * Paints the content of this group node. This functions paints the contents
     * of this group node by painting its subgraph scaled so as to fit tightly within
     * the negative space of this group node.
     */
    protected void paintContentScaled(Graphics2D g) {
        GroupHierarchy adapter = getAdapter();

        if (adapter == null) {
            return;
        }

        Node parent = getNode();

        if ((parent != null) && adapter.isExpanded(parent)) {
            // The subgraph holding the content of this group node.
            Graph contents = (Graph) adapter.getSubgraph(parent);

            // Compute an effective width and height that does not encompass the margins.
            double h = getHeight() - marginTop - marginBottom;
            double w = getWidth() - marginLeft - marginRight;
            // x and y are the center of the area left inside the margins.
            double x = getX() + marginLeft + (0.5d * w);
            double y = getY() + marginTop + (0.5d * h);

            // Compute a new effective with and height by reserving room for inset labels.
            if (getLabelCount() > 0) {
                CroppingLabel label = getLabel();

                if (label.isVisible()) {
                    switch (label.getPlacement()) {
                        // Only placement 1 reserves room. The label's extent or span is removed
                        // from the area, and the center moves half of it away from the label.
                        // Example: h 100 with a bottom label of extent 20 gives h 80, with y moved
                        // up by 10.
                        case 1:

                            switch (label.computePosition()) {
                                case 101:
                                case 119:
                                case 120:
                                    h -= label.getExtent();
                                    y -= label.getExtent() / 2.0;

                                    break;

                                case 102:
                                case 117:
                                case 118:
                                    h -= label.getExtent();
                                    y += label.getExtent() / 2.0;

                                    break;

                                case 115:
                                    w -= label.getSpan();
                                    x += label.getSpan() / 2.0;

                                    break;

                                case 116:
                                    w -= label.getSpan();
                                    x -= label.getSpan() / 2.0;

                                    break;
                            }

                            break;
                    }
                }
            }

            if ((w <= 5.0) || (h <= 5.0)) {
                // Too small to paint the content.
                return;
            }

            Object realizer = null;
            double proportion = 1.0;
            double iwidth = 1.0;
            double iheight = 1.0;

            // Save the transform so it can be restored after painting.
            AffineTransform at = g.getTransform();

            g.translate(x, y);

            Rectangle r = contents.getBounds();
            // Uniform scale that fits the content bounds in w by h, e.g. w 200, h 100, content
            // 400x100 gives min(0.5, 1) = 0.5. The three transform steps put the content's center
            // on (x, y).
            double factor = Math.min(w / r.getWidth(), h / r.getHeight());
            g.scale(factor, factor);
            g.translate(-r.getCenterX(), -r.getCenterY());

            // Choose the renderer by comparing the effective zoom with the rendering hint.
            double scale = factor * at.getScaleX();
            Double requiredZoom = (Double) g.getRenderingHint(RenderHints.DOUBLE_KEY);
            Renderer graphRenderer = new Renderer();

            // Example: with a hint of 0.5, an effective zoom of 0.6 paints normally, 0.2 uses
            // paintReversed (0.8 > 0.5), and 0.1 paints nothing.
            if ((requiredZoom == null) || (scale > requiredZoom.doubleValue())) {
                graphRenderer.paint(g, contents);
            } else if ((requiredZoom != null) &&
                    ((4.0 * scale) > requiredZoom.doubleValue())) {
                graphRenderer.paintReversed(g, contents);
            }

            // getTransform returned a copy, so this undoes the translate and scale steps.
            g.setTransform(at);
        }
    }

    /**
     * Returns the superclass value after performing a pending relayout.
     */
    @Override
    public double getHeight() {
        // This and the geometry overrides below run a pending relayout first, so callers never see
        // a stale collapsed size.
        if (needsLayout) {
            updateLayout();
        }

        return super.getHeight();
    }

    /**
     * Returns the superclass value after performing a pending relayout.
     */
    @Override
    public double getX() {
        if (needsLayout) {
            updateLayout();
        }

        return super.getX();
    }

    /**
     * Returns if this node contains the specified point.
     *
     * @param xx the x-coordinate.
     * @param yy the y-coordinate.
     * @return true if this node contains the specified point, false otherwise.
     */
    @Override
    public boolean containsPoint(double xx, double yy) {
        if (needsLayout) {
            updateLayout();
        }

        return super.containsPoint(xx, yy);
    }

    /**
     * Returns the superclass value after performing a pending relayout.
     */
    @Override
    public double getScale() {
        if (needsLayout) {
            updateLayout();
        }

        return super.getScale();
    }

    /**
     * Returns the superclass value after performing a pending relayout.
     */
    @Override
    public double getWidth() {
        if (needsLayout) {
            updateLayout();
        }

        return super.getWidth();
    }

    /**
     * Performs a pending relayout before delegating to the superclass.
     */
    @Override
    public boolean contains(double x1, double y1, double x2, double y2, Point2D lc) {
        if (needsLayout) {
            updateLayout();
        }

        return super.contains(x1, y1, x2, y2, lc);
    }

    /**
     * Returns the superclass value after performing a pending relayout.
     */
    @Override
    public double getRotation() {
        if (needsLayout) {
            updateLayout();
        }

        return super.getRotation();
    }

    /**
     * Returns the superclass value after performing a pending relayout.
     */
    @Override
    public double getY() {
        if (needsLayout) {
            updateLayout();
        }

        return super.getY();
    }

    /**
     * Marks a relayout when not expanded and performs it before delegating to the superclass.
     */
    @Override
    public boolean hitTest(double xx, double yy, double cwidth, double cheight) {
        if (!isExpanded()) {
            // Hit tests refit on every call while collapsed, not only when a relayout is pending.
            needsLayout = true;
        }

        if (needsLayout && !expanded) {
            updateLayout();
        }

        return super.hitTest(xx, yy, cwidth, cheight);
    }

    /**
     * Marks a relayout when not expanded and performs it before delegating to the superclass.
     *
     * @param r The rectangle to union with.
     */
    @Override
    public void unionBounds(Rectangle2D r) {
        if (!isExpanded()) {
            // Same as hitTest. computeChildBounds reaches this through child realizers, so a
            // collapsed child refits before its parent measures it.
            needsLayout = true;
        }

        if (needsLayout && !expanded) {
            updateLayout();
        }

        super.unionBounds(r);
    }

    /**
     * Performs a pending relayout before delegating to the superclass.
     */
    @Override
    public boolean intersects(double x1, double y1, double x2, double y2, Point2D pts) {
        if (needsLayout) {
            updateLayout();
        }

        return super.intersects(x1, y1, x2, y2, pts);
    }

    /**
     * Writes the state of this object to the specified output stream.
     */
    @Override
    public void writeState(ObjectOutputStream out) throws IOException {
        // Version byte first, then the superclass state. readState must read in exactly this
        // order.
        out.writeByte(2);
        super.writeState(out);

        // While expanded, the current size is the size to restore.
        if (isExpanded()) {
            // openWidth and openHeight are updated only on collapsing, so while expanded the
            // current size is the up-to-date one. autoSize is not written.
            out.writeDouble(width);
            out.writeDouble(height);
        } else {
            out.writeDouble(openWidth);
            out.writeDouble(openHeight);
        }

        out.writeObject(closedIcon);
        out.writeObject(openIcon);
        out.writeBoolean(expanded);
        out.writeBoolean(contentVisible);
        out.writeDouble(marginTop);
        out.writeDouble(marginBottom);
        out.writeDouble(marginLeft);
        out.writeDouble(marginRight);
        out.writeDouble(paddingTop);
        out.writeDouble(paddingBottom);
        out.writeDouble(paddingLeft);
        out.writeDouble(paddingRight);
        out.writeBoolean(shadeEnabled);
    }

    /**
     * Reads the state of this object to the specified input stream.
     */
    @Override
    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The version is read before the superclass state, mirroring writeState.
        byte v = in.readByte();
        super.readState(in);

        switch (v) {
            // Versions 0 and 1 set the expanded field directly. Fields they lack (margins and
            // padding for version 0, shading for both) keep their current values.
            case 0:
                openWidth = in.readDouble();
                openHeight = in.readDouble();
                closedIcon = (Icon) in.readObject();
                openIcon = (Icon) in.readObject();
                expanded = in.readBoolean();
                contentVisible = in.readBoolean();

                break;

            case 1:
                openWidth = in.readDouble();
                openHeight = in.readDouble();
                closedIcon = (Icon) in.readObject();
                openIcon = (Icon) in.readObject();
                expanded = in.readBoolean();
                contentVisible = in.readBoolean();
                marginTop = in.readDouble();
                marginBottom = in.readDouble();
                marginLeft = in.readDouble();
                marginRight = in.readDouble();
                paddingTop = in.readDouble();
                paddingBottom = in.readDouble();
                paddingLeft = in.readDouble();
                paddingRight = in.readDouble();

                break;

            case 2: {
                openWidth = in.readDouble();
                openHeight = in.readDouble();
                closedIcon = (Icon) in.readObject();
                openIcon = (Icon) in.readObject();

                boolean currentExpanded = in.readBoolean();
                contentVisible = in.readBoolean();
                marginTop = in.readDouble();
                marginBottom = in.readDouble();
                marginLeft = in.readDouble();
                marginRight = in.readDouble();
                paddingTop = in.readDouble();
                paddingBottom = in.readDouble();
                paddingLeft = in.readDouble();
                paddingRight = in.readDouble();
                shadeEnabled = in.readBoolean();

                // Version 2 goes through setExpanded so size and icon follow. It resizes only when
                // the stored state differs from the current one.
                setExpanded(currentExpanded);

                break;
            }

            default:
                // 2 is the expected version and v the version found.
                throw new VersionMismatchException((byte) 2, v);
        }
    }

    /**
     * Resizes this figure to a different size.
     *
     * @param cx The new width.
     * @param cy The new height.
     */
    @Override
    public void setSize(double cx, double cy) {
        super.setSize(cx, cy);

        // An existing decorator follows the new bounds; none is created here.
        if (decorator != null) {
            decorator.refresh();
        }
    }

    /**
     * Listener that updates group figures when group nodes change.
     */
    public static class GroupChangeListener implements HierarchyListener {
        /**
         * Set by kind-6 events to whether that node is a leaf, and read by later kind-4 events.
         * The event source must be a GroupHierarchy.
         */
        boolean firstSelection = true;

        /**
         * Notifies this listener that a graph event occurred.
         *
         * @param event The graph change.
         */
        public void graphChanged(GraphEvent event) {
            GroupHierarchy adapter = (GroupHierarchy) event.getSource();

            if (event.getKind() == 6) {
                firstSelection = adapter.isLeaf((Node) event.getPayload());

                return;
            }

            if (event.getKind() == 4) {
                Node node = (Node) event.getPayload();
                NodeRealizer realizer = ((Graph) node.getGraph()).getRealizer(node);

                // Leaf nodes and other event kinds are ignored.
                if (!adapter.isLeaf(node)) {
                    ShapeGroup group = null;

                    if (realizer instanceof GroupFigure) {
                        ((GroupFigure) realizer).setExpanded(adapter.isExpanded(node));
                    } else if (realizer instanceof ShapeGroup) {
                        group = (ShapeGroup) realizer;

                        // A NodeGroup shows child 0, collapsed, for group nodes and child 1,
                        // expanded, otherwise.
                        if (adapter.isGroup(node)) {
                            NodeRealizer child = group.getChild(0);
                            group.setSelected(child);

                            if (child instanceof GroupFigure) {
                                ((GroupFigure) child).setExpanded(false);
                            }
                        } else {
                            NodeRealizer child = group.getChild(1);
                            group.setSelected(child);

                            // Child 1 is moved to child 0's getX() and getY() unless the
                            // last kind-6 node was a leaf.
                            if (!firstSelection) {
                                child.setLocation(group.getChild(0).getX(),
                                        group.getChild(0).getY());
                            }

                            if (child instanceof GroupFigure) {
                                ((GroupFigure) child).setExpanded(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
