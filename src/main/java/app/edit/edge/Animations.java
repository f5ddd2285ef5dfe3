package app.edit.edge;

import app.edit.anim.Animation;
import app.edit.motion.Accessor;
import app.edit.motion.Anchor;
import app.edit.motion.Curve;
import app.edit.motion.Size;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The animations of {@link AnimationFactory} and what they are built from: layers that stand for
 * a layer, node, edge or label while it is animated, hooks run at the start and end of an
 * animation, parameters and accessors.
 *
 * <p>An animated thing is painted by an overlay layer of the graph while the animation runs; the
 * thing itself is hidden then and gets its final visibility when the animation ends, before the
 * hook's {@code end}. Animations built with a listener tell it {@code changed()} after each
 * frame.</p>
 */
public final class Animations {
  private Animations() {
  }

  /** The accessor that applies its values to nothing. */
  public static final Accessor NONE = new Accessor() {
    // Values given to this accessor are dropped, so a path walk may feed only one of its two
    // accessors.
    public void setFirst(double value) {
    }

    public void setSecond(double value) {
    }
  };

  /** Stands for a layer while it is animated; shown, the layer is one of the graph's layers. */
  public static Source wrap(Layer layer) {
    // The layer is taken out of the graph while animated and put back only if it is shown at the
    // end.
    return new LayerSource(layer);
  }

  /** A transparent image of the size of r (at least one pixel). */
  public static BufferedImage createImage(Rectangle r) {
    // BufferedImage rejects a width or height of 0, so an empty rectangle still gives a 1x1 image.
    return new BufferedImage(Math.max(1, r.width), Math.max(1, r.height), BufferedImage.TYPE_INT_ARGB);
  }

  // ---------------------------------------------------------------- hooks and parameters

  /** Runs at the start and at the end of an animation. */
  public interface Hook {
    /**
     * begin runs before the animation's own begin; end runs after its own end.
     */
    void begin();

    void end();
  }

  /** A hook that does nothing unless a subclass says what. */
  public static class Step implements Hook {
    public void begin() {
    }

    public void end() {
    }
  }

  /** An on/off switch. */
  public static class Toggle {
    private boolean on;

    public Toggle(boolean on) {
      this.on = on;
    }

    public boolean isOn() { return on; }

    public void set(boolean on) { this.on = on; }
  }

  /** A turn in radians. */
  public static class Angle {
    final double radians;

    public Angle(double radians) {
      this.radians = radians;
    }
  }

  /** The progress that the time 0..1 of an animation is mapped to: from 'from' to 'to'. */
  public static class Range {
    final int from, to;

    public Range(int from, int to) {
      this.from = from;
      this.to = to;
    }

    /**
     * Range(1, 0) at t = 0.25 gives 0.75.
     */
    double at(double t) { return from + (to - from) * t; }
  }

  /**
   * How a layer comes in or goes out: at progress 0 it is scaled by the hidden size and turned by
   * the angle, at progress 1 it is as it is; the range maps time to progress; the toggle says
   * whether the layer shows when the animation has ended.
   */
  public static class Flip {
    final Toggle shown;
    final Angle angle;
    final Size hidden;
    final Range range;

    /** Scales the layer in (true) or out (false). */
    public Flip(boolean in) {
      // In: shown at the end, no turn, grows from size 0 as progress runs 0 to 1. Out: progress
      // runs 1 to 0 and the layer is hidden at the end.
      this(new Toggle(in), new Angle(0), Ease.IN, in ? new Range(0, 1) : new Range(1, 0));
    }

    public Flip(Toggle shown, Angle angle, Size hidden, Range range) {
      this.shown = shown;
      this.angle = angle;
      this.hidden = hidden;
      this.range = range;
    }
  }

  /** Scale factors: IN is no size (where a layer comes in from), OUT the full size. */
  public enum Ease implements Size {
    IN(0), OUT(1);

    private final double factor;

    Ease(double factor) {
      this.factor = factor;
    }

    public double width() { return factor; }

    public double height() { return factor; }
  }

  /** Corners of a rectangle: START the upper left one, END the lower right one. */
  public enum Anchors implements Anchor {
    START, END;

    public Point2D pointOf(Rectangle2D b) {
      // Y grows downward in AWT, so min x and min y give the upper left corner.
      return this == START ? new Point2D.Double(b.getMinX(), b.getMinY()) : new Point2D.Double(b.getMaxX(), b.getMaxY());
    }
  }

  /** Gives the node the visibility 'shown' at the end. */
  static class NodeFlag extends Step {
    private final NodeRealizer node;
    private final boolean shown;

    NodeFlag(NodeRealizer node, boolean shown) {
      this.node = node;
      this.shown = shown;
    }

    public void end() { node.setVisible(shown); }
  }

  /** Gives the edge item the visibility 'shown' at the end. */
  static class ItemFlag extends Step {
    private final EdgeLayout item;
    private final boolean shown;

    ItemFlag(EdgeLayout item, boolean shown) {
      this.item = item;
      this.shown = shown;
    }

    public void end() { item.setVisible(shown); }
  }

  /** Gives the edge item the visibility of another item at the end. */
  static class ItemPairFlag extends Step {
    private final EdgeLayout item, model;

    ItemPairFlag(EdgeLayout item, EdgeLayout model) {
      this.item = item;
      this.model = model;
    }

    public void end() { item.setVisible(model.isVisible()); }
  }

  /** Gives the edge item back its visibility and colour of the time the hook was made. */
  static class ItemReset extends Step {
    private final EdgeLayout item;
    private final boolean visible;
    private final Color color;

    ItemReset(EdgeLayout item) {
      this.item = item;
      // Visibility and colour are read when the hook is made, not when the animation starts.
      visible = item.isVisible();
      color = item.getColor();
    }

    public void end() {
      item.setColor(color);
      item.setVisible(visible);
    }
  }

  /** Gives the node back its frame and visibility of the time the hook was made. */
  static class NodeReset extends Step {
    private final NodeRealizer node;
    private final Rectangle2D frame;
    private final boolean visible;

    NodeReset(NodeRealizer node) {
      this.node = node;
      // The frame is read when the hook is made, so end restores that frame even if the node moved
      // before the animation started.
      frame = node.getFrame();
      visible = node.isVisible();
    }

    public void end() {
      node.setFrame(frame);
      node.setVisible(visible);
    }
  }

  /** Gives the port label the visibility 'shown' at the end. */
  static class LabelSwitch extends Step {
    private final PortInfo port;
    private final boolean shown;

    LabelSwitch(PortInfo port, boolean shown) {
      this.port = port;
      this.shown = shown;
    }

    public void end() { port.setVisible(shown); }
  }

  // ---------------------------------------------------------------- sources

  /** A layer that stands for an animated thing; settle gives the thing its visibility. */
  public abstract static class Source implements Layer {
    abstract void settle(Graph graph, boolean shown);
  }

  static class LayerSource extends Source {
    private final Layer layer;

    LayerSource(Layer layer) {
      this.layer = layer;
    }

    public void paint(Graphics2D g) { layer.paint(g); }

    public Rectangle getBounds() { return layer.getBounds(); }

    void settle(Graph graph, boolean shown) {
      // Removed first, so the layer is in the graph at most once after settling.
      graph.removeLayer(layer);
      if (shown) graph.addLayer(layer);
    }
  }

  /** Paints a node (also while it is hidden). */
  static class NodeLayer extends Source {
    private final NodeRealizer node;

    NodeLayer(NodeRealizer node) {
      this.node = node;
    }

    /** The layer of the realizer of v, a node of a view graph. */
    NodeLayer(graph.base.Node v) {
      // v's graph must be an edge-package Graph with a realizer for v.
      this(((Graph) v.getGraph()).getRealizer(v));
    }

    public void paint(Graphics2D g) {
      // A visible copy is painted, so the hidden node itself stays hidden while it is animated.
      NodeRealizer c = node.copy();
      c.setVisible(true);
      c.paint(g);
    }

    public Rectangle getBounds() {
      Rectangle2D.Double r = new Rectangle2D.Double();
      node.computeBounds(r);
      return r.getBounds();
    }

    void settle(Graph graph, boolean shown) { node.setVisible(shown); }
  }

  /** Paints the path of an edge item (also while it is hidden). */
  static class ItemLayer extends Source {
    private final EdgeLayout item;

    ItemLayer(EdgeLayout item) {
      this.item = item;
    }

    public void paint(Graphics2D g) {
      item.applyStyle(g);
      g.draw(item.getPath());
    }

    public Rectangle getBounds() { return item.getBounds().getBounds(); }

    void settle(Graph graph, boolean shown) { item.setVisible(shown); }
  }

  /** Paints the label of a port (also while it is hidden). */
  static class LabelSource extends Source {
    private final PortInfo port;

    LabelSource(PortInfo port) {
      this.port = port;
    }

    public void paint(Graphics2D g) {
      // The label is made visible only for this paint and then gets its own visibility back.
      boolean v = port.isVisible();
      port.setVisible(true);
      port.paint(g);
      port.setVisible(v);
    }

    public Rectangle getBounds() {
      Rectangle r = new Rectangle();
      port.computeBounds(r);
      return r;
    }

    void settle(Graph graph, boolean shown) { port.setVisible(shown); }
  }

  /** Paints a fixed path in the style of an edge item: from one point through its bends to another. */
  static class EdgeLayerBuilder implements Layer {
    private final GeneralPath path = new GeneralPath();
    private EdgeLayout style;

    EdgeLayerBuilder() {
    }

    /** A copy of p that keeps its place when p moves. */
    Point2D wrap(Point2D p) {
      // Used to hold end points that must stay put while the node they came from moves.
      return new Point2D.Double(p.getX(), p.getY());
    }

    void combine(Point2D a, Point2D b, EdgeLayout style) {
      this.style = style;
      path.reset();
      path.moveTo(a.getX(), a.getY());
      // The bends come from the style item, the two ends from a and b.
      for (int i = 0; i < style.pointCount(); i++) path.lineTo(style.getBend(i).getX(), style.getBend(i).getY());
      path.lineTo(b.getX(), b.getY());
    }

    public void paint(Graphics2D g) {
      // combine must have run before this paints, or there is no style.
      style.applyStyle(g);
      g.draw(path);
    }

    public Rectangle getBounds() { return path.getBounds(); }
  }

  // ---------------------------------------------------------------- animations

  /** Duration, hook and listener of an animation; subclasses say what begin, frame and end do. */
  abstract static class Timed implements Animation {
    final Hook hook;
    final long duration;
    final AnimationListener listener;

    Timed(Hook hook, long duration, AnimationListener listener) {
      this.hook = hook;
      this.duration = duration;
      this.listener = listener;
    }

    public long getDuration() { return duration; }

    public void start() {
      // The hook begins before the animation's own begin, so begin reads the state the hook set
      // up.
      if (hook != null) hook.begin();
      begin();
    }

    public void update(double time) {
      // The listener hears of every frame after the frame is applied.
      frame(time);
      if (listener != null) listener.changed();
    }

    public void finish() {
      // The animation's own end runs before the hook's end, so the final visibility is set before
      // the hook runs.
      end();
      if (hook != null) hook.end();
      if (listener != null) listener.changed();
    }

    abstract void begin();

    abstract void frame(double t);

    /** What the animation does after its last frame: nothing unless a subclass says. */
    void end() {
    }
  }

  /**
   * Paints its source as a layer of the graph while it runs, changed as of the time; the source
   * is hidden meanwhile and shown or not at the end.
   */
  abstract static class Overlay extends Timed implements Layer {
    final Source src;
    final Graph graph;
    Rectangle bounds;
    double time;

    Overlay(Source src, Graph graph, Hook hook, long duration, AnimationListener listener) {
      super(hook, duration, listener);
      this.src = src;
      this.graph = graph;
    }

    void begin() {
      // Bounds are read while the source still shows and stay fixed for the whole run.
      bounds = src.getBounds();
      time = 0;
      // The source is hidden before the overlay is added, so the thing is never painted twice.
      src.settle(graph, false);
      graph.addLayer(this);
    }

    void frame(double t) { time = t; }

    void end() {
      // The overlay leaves the graph before the source gets its final visibility.
      graph.removeLayer(this);
      src.settle(graph, isShownAtEnd());
    }

    abstract boolean isShownAtEnd();

    public Rectangle getBounds() { return bounds; }
  }

  /**
   * Fades the source in ('in') or out. The first toggle is on while the transition runs, the
   * second holds whether the source shows after it.
   */
  static class Transition extends Overlay {
    private final Toggle running, shown;
    private final boolean in;

    Transition(Source src, Graph graph, Toggle running, Toggle shown, boolean in, Hook hook, long duration,
        AnimationListener listener) {
      super(src, graph, hook, duration, listener);
      this.running = running;
      this.shown = shown;
      this.in = in;
    }

    void begin() {
      running.set(true);
      super.begin();
    }

    void end() {
      // The running toggle is off before the source settles; shown is set only after it settled.
      running.set(false);
      super.end();
      shown.set(in);
    }

    boolean isShownAtEnd() { return in; }

    public void paint(Graphics2D g) {
      Graphics2D g2 = (Graphics2D) g.create();
      // Fading in at time 0.3 paints with opacity 0.3; fading out paints with 0.7.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (in ? time : 1 - time)));
      src.paint(g2);
      g2.dispose();
    }
  }

  /** Slides the source up into its place from its height below it, fading it in ('in'), or back out. */
  static class Fade extends Overlay {
    private final boolean in;

    Fade(Source src, Graph graph, boolean in, Hook hook, long duration, AnimationListener listener) {
      super(src, graph, hook, duration, listener);
      this.in = in;
    }

    boolean isShownAtEnd() { return in; }

    public void paint(Graphics2D g) {
      double p = in ? time : 1 - time;
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) p));
      // At p = 0 the source sits a full height lower; with a height of 40, p = 0.25 moves it down
      // 30.
      g2.translate(0, (1 - p) * bounds.height);
      src.paint(g2);
      g2.dispose();
    }
  }

  /** Where an animated layer is, as a transform of its place, at a time. */
  private abstract static class Motion {
    abstract AffineTransform at(double t, Rectangle2D b);

    abstract boolean shownAtEnd();
  }

  /** Scales and turns about the centre as a {@link Flip} says. */
  private static class FlipMotion extends Motion {
    private final Flip flip;

    FlipMotion(Flip flip) {
      this.flip = flip;
    }

    AffineTransform at(double t, Rectangle2D b) {
      double p = flip.range.at(t);
      // With a hidden size of 0, p = 0.5 scales by 0.5; a hidden size of 1 never scales.
      double sx = flip.hidden.width() + (1 - flip.hidden.width()) * p;
      double sy = flip.hidden.height() + (1 - flip.hidden.height()) * p;
      // Move the centre to the origin, turn, scale and move back: the layer turns and scales about
      // its centre.
      AffineTransform a = AffineTransform.getTranslateInstance(b.getCenterX(), b.getCenterY());
      // The full angle at progress 0, no turn at progress 1.
      a.rotate(flip.angle.radians * (1 - p));
      a.scale(sx, sy);
      a.translate(-b.getCenterX(), -b.getCenterY());
      return a;
    }

    boolean shownAtEnd() { return flip.shown.isOn(); }
  }

  /**
   * Scales from one size to another about a point that moves from the first anchor of the bounds
   * to the second, straight or along a curve.
   */
  private static class AnchorMotion extends Motion {
    private final Anchor from, to;
    private final Size fromSize, toSize;
    private final Curve curve;

    AnchorMotion(Anchor from, Anchor to, Size fromSize, Size toSize, Curve curve) {
      this.from = from;
      this.to = to;
      this.fromSize = fromSize;
      this.toSize = toSize;
      this.curve = curve;
    }

    AffineTransform at(double t, Rectangle2D b) {
      Point2D p0 = from.pointOf(b), p1 = to.pointOf(b);
      // Without a curve the point moves straight from p0 to p1.
      Point2D c = curve != null ? curve.pointAt(p0, p1, t)
          : new Point2D.Double(p0.getX() + (p1.getX() - p0.getX()) * t, p0.getY() + (p1.getY() - p0.getY()) * t);
      AffineTransform a = AffineTransform.getTranslateInstance(c.getX(), c.getY());
      // The scale moves linearly from fromSize to toSize; a size of 0 gives a flat transform.
      a.scale(fromSize.width() + (toSize.width() - fromSize.width()) * t,
          fromSize.height() + (toSize.height() - fromSize.height()) * t);
      a.translate(-c.getX(), -c.getY());
      return a;
    }

    boolean shownAtEnd() { return true; }
  }

  /** Paints the source itself, transformed, in every frame. */
  static class DirectAnimation extends Overlay {
    private final Motion motion;

    DirectAnimation(Source src, Graph graph, Flip flip, Hook hook, long duration, AnimationListener listener) {
      this(src, graph, new FlipMotion(flip), hook, duration, listener);
    }

    DirectAnimation(Source src, Graph graph, Anchor from, Anchor to, Size fromSize, Size toSize, Curve curve,
        Hook hook, long duration, AnimationListener listener) {
      this(src, graph, new AnchorMotion(from, to, fromSize, toSize, curve), hook, duration, listener);
    }

    private DirectAnimation(Source src, Graph graph, Motion motion, Hook hook, long duration,
        AnimationListener listener) {
      super(src, graph, hook, duration, listener);
      this.motion = motion;
    }

    boolean isShownAtEnd() { return motion.shownAtEnd(); }

    AffineTransform transform() { return motion.at(time, bounds); }

    public void paint(Graphics2D g) {
      AffineTransform a = transform();
      // A transform that scales to nothing, such as size 0 at the start of a flip in, paints
      // nothing.
      if (a.getDeterminant() == 0) return;
      Graphics2D g2 = (Graphics2D) g.create();
      g2.transform(a);
      paintSource(g2);
      g2.dispose();
    }

    void paintSource(Graphics2D g) { src.paint(g); }

    /**
     * The transformed bounds, so the area that is repainted follows the moving layer.
     */
    public Rectangle getBounds() { return transform().createTransformedShape(bounds).getBounds(); }
  }

  /** Paints the source once into an image when it starts and then the image, transformed. */
  static class CachedAnimation extends DirectAnimation {
    private BufferedImage image;

    CachedAnimation(Source src, Graph graph, Flip flip, Hook hook, long duration, AnimationListener listener) {
      super(src, graph, flip, hook, duration, listener);
    }

    CachedAnimation(Source src, Graph graph, Anchor from, Anchor to, Size fromSize, Size toSize, Curve curve,
        Hook hook, long duration, AnimationListener listener) {
      super(src, graph, from, to, fromSize, toSize, curve, hook, duration, listener);
    }

    void begin() {
      // The image is painted before super.begin hides the source, so it shows the source as it
      // was.
      Rectangle b = src.getBounds();
      image = createImage(b);
      Graphics2D g = image.createGraphics();
      // Moves the bounds' upper left corner onto the image origin; paintSource puts it back at
      // bounds.x, bounds.y.
      g.translate(-b.x, -b.y);
      src.paint(g);
      g.dispose();
      super.begin();
    }

    /**
     * The image is drawn where the bounds were at begin; a later change of the source does not
     * show.
     */
    void paintSource(Graphics2D g) { g.drawImage(image, bounds.x, bounds.y, null); }
  }

  /** Changes the size of a node to a target, keeping its centre. */
  static class NodeAnimation extends Timed {
    final NodeRealizer node;
    final Size size;
    double x, y, w0, h0, w1, h1;

    NodeAnimation(NodeRealizer node, Size size, Hook hook, long duration, AnimationListener listener) {
      super(hook, duration, listener);
      this.node = node;
      this.size = size;
    }

    void begin() {
      x = node.getCenterX();
      y = node.getCenterY();
      w0 = node.getWidth();
      h0 = node.getHeight();
      w1 = size.width();
      h1 = size.height();
      if (listener != null) listener.nodeStarted(node);
    }

    void frame(double t) {
      // The size moves linearly from the start size to the target.
      double w = w0 + (w1 - w0) * t, h = h0 + (h1 - h0) * t;
      place(w, h);
    }

    /**
     * Keeps the centre: centre (50, 50) with width 20 puts the left edge at 40.
     */
    void place(double w, double h) { node.setFrame(x - w / 2, y - h / 2, w, h); }

    void end() {
      if (listener != null) listener.nodeEnded(node);
    }
  }

  /**
   * Changes the size of a node to a target, keeping its upper left corner. The size is read when
   * it starts, after the hook began.
   */
  static class NodeResize extends NodeAnimation {
    NodeResize(NodeRealizer node, Size size, Hook hook, long duration, AnimationListener listener) {
      super(node, size, hook, duration, listener);
    }

    void begin() {
      // The centre read by super.begin is replaced by the corner, so the corner stays put.
      super.begin();
      x = node.getX();
      y = node.getY();
    }

    void place(double w, double h) { node.setFrame(x, y, w, h); }
  }

  /** Changes the size of a node from the given one to the size it has, keeping its centre. */
  static class NodeMorph extends NodeAnimation {
    NodeMorph(NodeRealizer node, Size from, Hook hook, long duration, AnimationListener listener) {
      super(node, from, hook, duration, listener);
    }

    void begin() {
      super.begin();
      // The target is the current size and the start is the given one.
      w1 = w0;
      h1 = h0;
      w0 = size.width();
      h0 = size.height();
      // Placed at the start size at once, so the node does not show its old size before the first
      // frame.
      place(w0, h0);
    }
  }

  /** Swells a node by a quarter and back, keeping its centre. */
  static class NodePulse extends NodeAnimation {
    NodePulse(NodeRealizer node, long duration, AnimationListener listener) {
      // No target size and no hook: begin below never reads the size, and Timed skips a null hook.
      super(node, null, null, duration, listener);
    }

    void begin() {
      x = node.getCenterX();
      y = node.getCenterY();
      w0 = w1 = node.getWidth();
      h0 = h1 = node.getHeight();
      if (listener != null) listener.nodeStarted(node);
    }

    void frame(double t) {
      // f peaks at 1.25 at t = 0.5; t = 1 gives exactly 1, because sin(PI) is not exactly 0.
      double f = t < 1 ? 1 + 0.25 * Math.sin(Math.PI * t) : 1;
      place(w0 * f, h0 * f);
    }
  }

  /** Moves the frame of the source node onto the frame of the target node. */
  static class EdgeAnimation extends Timed {
    private final NodeRealizer source, target;
    private Rectangle2D from, to;

    EdgeAnimation(NodeRealizer source, NodeRealizer target, Hook hook, long duration, AnimationListener listener) {
      super(hook, duration, listener);
      this.source = source;
      this.target = target;
    }

    void begin() {
      // Both frames are read once, so a later move of the target is not followed.
      from = source.getFrame();
      to = target.getFrame();
      if (listener != null) listener.nodeStarted(source);
    }

    void frame(double t) {
      source.setFrame(from.getX() + (to.getX() - from.getX()) * t, from.getY() + (to.getY() - from.getY()) * t,
          from.getWidth() + (to.getWidth() - from.getWidth()) * t,
          from.getHeight() + (to.getHeight() - from.getHeight()) * t);
    }

    void end() {
      if (listener != null) listener.nodeEnded(source);
    }
  }

  /**
   * Lights an edge item up: its colour goes from transparent to the colour it has when the
   * animation starts (read before the hook begins). The first toggle is on while the flash runs,
   * the second holds whether the item shows after it.
   */
  static class Flash extends Timed {
    private final EdgeLayout item;
    private final Toggle running, shown;
    private Color color;

    Flash(EdgeLayout item, Toggle running, Toggle shown, Hook hook, long duration, AnimationListener listener) {
      super(hook, duration, listener);
      this.item = item;
      this.running = running;
      this.shown = shown;
    }

    public void start() {
      // The colour is read before super.start begins the hook, so a colour the hook sets is not
      // the target.
      color = item.getColor();
      super.start();
    }

    void begin() { running.set(true); }

    void frame(double t) {
      // With an alpha of 200, t = 0.5 gives 100; the red, green and blue parts stay as they are.
      item.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) Math.round(color.getAlpha() * t)));
    }

    void end() { running.set(false); }

    public void finish() {
      // shown is read after the hook's end, so it holds the visibility that the hook left.
      super.finish();
      shown.set(item.isVisible());
    }
  }

  /**
   * Moves an edge item from the state of one item (origin) to that of another (target): its bends
   * (where both have as many), its colour and its visibility. Where the visibility changes, the
   * item is drawn along its path: from its source end ('forward') or from its target end.
   */
  static class MoveItem extends Timed implements Layer {
    private final EdgeLayout item, target, origin;
    private final boolean forward;
    private double[] fromBends, toBends;
    private Color fromColor, toColor;
    private double fromShown, toShown, shown;
    private Graph graph;

    MoveItem(EdgeLayout item, EdgeLayout target, EdgeLayout origin, boolean forward, Hook hook, long duration,
        AnimationListener listener) {
      super(hook, duration, listener);
      this.item = item;
      this.target = target;
      this.origin = origin;
      this.forward = forward;
    }

    private static double[] bends(EdgeLayout el) {
      // The bends as x0, y0, x1, y1 ... so a path of 3 bends gives 6 values.
      double[] b = new double[2 * el.pointCount()];
      for (int i = 0; i < el.pointCount(); i++) {
        b[2 * i] = el.getBend(i).getX();
        b[2 * i + 1] = el.getBend(i).getY();
      }
      return b;
    }

    void begin() {
      fromBends = bends(origin);
      toBends = bends(target);
      fromColor = origin.getColor();
      toColor = target.getColor();
      fromShown = origin.isVisible() ? 1 : 0;
      toShown = target.isVisible() ? 1 : 0;
      shown = fromShown;
      // The item is hidden and this layer paints it instead; without a graph it is not drawn until
      // the end.
      item.setVisible(false);
      graph = item.getGraph();
      if (graph != null) graph.addLayer(this);
    }

    void frame(double t) {
      // Bends move only when origin, target and item have the same count; otherwise they jump at
      // the end.
      if (fromBends.length == toBends.length && fromBends.length == 2 * item.pointCount()) {
        for (int i = 0; i < item.pointCount(); i++) {
          item.getBend(i).setPosition(fromBends[2 * i] + (toBends[2 * i] - fromBends[2 * i]) * t,
              fromBends[2 * i + 1] + (toBends[2 * i + 1] - fromBends[2 * i + 1]) * t);
        }
      }
      item.setColor(new Color(mix(fromColor.getRed(), toColor.getRed(), t), mix(fromColor.getGreen(), toColor.getGreen(), t),
          mix(fromColor.getBlue(), toColor.getBlue(), t), mix(fromColor.getAlpha(), toColor.getAlpha(), t)));
      // Visibility becomes a drawn fraction: visible to hidden at t = 0.25 draws 0.75 of the path.
      shown = fromShown + (toShown - fromShown) * t;
    }

    private static int mix(int a, int b, double t) { return (int) Math.round(a + (b - a) * t); }

    void end() {
      if (graph != null) graph.removeLayer(this);
      // When the counts differ, the item takes the target's bends now.
      if (2 * item.pointCount() != toBends.length) {
        item.clearBends();
        for (int i = 0; i < toBends.length; i += 2) item.addPoint(toBends[i], toBends[i + 1]);
      }
      item.setColor(toColor);
      item.setVisible(target.isVisible());
    }

    /** The drawn part of the path. */
    public void paint(Graphics2D g) {
      // Built again for every paint, because the bends move between frames.
      Trail trail = new Trail(item.getPath());
      double l = trail.length;
      // With a length of 100 and shown 0.3, forward draws 0 to 30, otherwise 70 to 100.
      GeneralPath part = forward ? trail.part(0, shown * l) : trail.part((1 - shown) * l, l);
      item.applyStyle(g);
      g.draw(part);
    }

    public Rectangle getBounds() { return item.getPath().getBounds(); }
  }

  /** Zooms a view to a factor, keeping the world point at its centre. */
  static class ZoomAnimation extends Timed {
    private final Diagram view;
    private final double zoom;
    private double zoom0;
    private Point2D center;

    ZoomAnimation(Diagram view, double zoom, Hook hook, long duration, AnimationListener listener) {
      super(hook, duration, listener);
      this.view = view;
      this.zoom = zoom;
    }

    void begin() {
      zoom0 = view.getZoom();
      center = view.getCenter();
    }

    void frame(double t) {
      view.setZoom(zoom0 + (zoom - zoom0) * t);
      // The saved centre is set again after each zoom, so the world point at the centre stays
      // there.
      view.setCenter(center.getX(), center.getY());
    }
  }

  /**
   * Shows a view moving by a shift (world units). The frames move the view point; at the end it
   * goes back to where it was and the hook makes the move.
   */
  static class Translate extends Timed {
    private final Size shift;
    private final Diagram view;
    private Point2D start;

    Translate(Size shift, Diagram view, Hook hook, long duration, AnimationListener listener) {
      super(hook, duration, listener);
      this.shift = shift;
      this.view = view;
    }

    void begin() { start = view.getViewPoint2D(); }

    void frame(double t) {
      view.setViewPoint(start.getX() + shift.width() * t, start.getY() + shift.height() * t);
    }

    /**
     * The view is back at its start before the hook's end runs, which then makes the real move.
     */
    void end() { view.setViewPoint(start.getX(), start.getY()); }
  }

  /**
   * Walks a path: the first accessor gets the x and y of the walking point (from the start of the
   * path when 'forward', else from its end), the second those of a point walking the other way.
   */
  static class PathAnimation extends Timed {
    private final GeneralPath path;
    private final boolean forward;
    private final Accessor first, second;
    private Trail trail;

    PathAnimation(GeneralPath path, boolean forward, Accessor first, Accessor second, Hook hook, long duration) {
      super(hook, duration, null);
      this.path = path;
      this.forward = forward;
      this.first = first;
      this.second = second;
    }

    void begin() { trail = new Trail(path); }

    void frame(double t) {
      double s = forward ? t : 1 - t;
      // p and q mirror each other: at s = 0.25 p is a quarter along the path and q three quarters.
      Point2D p = trail.pointAt(s * trail.length), q = trail.pointAt((1 - s) * trail.length);
      first.setFirst(p.getX());
      first.setSecond(p.getY());
      second.setFirst(q.getX());
      second.setSecond(q.getY());
    }
  }

  /**
   * A brush stroke that uncovers a layer: the layer shows where the brush has passed. Its
   * {@link #forward} accessor draws on from the head of the stroke, {@link #backward} from its
   * tail (each takes x, then y). With 'trace', the stroke's line is drawn too.
   */
  public static class PathStroke implements Layer {
    /** The width of the brush. */
    static final float BRUSH = 12;

    private final Source src;
    private final boolean trace;
    private final Deque<Point2D> points = new ArrayDeque<>();

    PathStroke(Source src, boolean trace) {
      this.src = src;
      this.trace = trace;
    }

    Accessor forward() { return end(true); }

    Accessor backward() { return end(false); }

    private Accessor end(final boolean head) {
      return new Accessor() {
        private double x;

        public void setFirst(double value) { x = value; }

        public void setSecond(double value) {
          Point2D p = new Point2D.Double(x, value);
          // The head appends and the tail prepends, so the points stay in order along the stroke.
          if (head) points.addLast(p); else points.addFirst(p);
        }
      };
    }

    /** The line that the brush has drawn. */
    GeneralPath line() {
      GeneralPath p = new GeneralPath();
      for (Point2D q : points) {
        // The first point starts the line; each later point joins it with a straight segment.
        if (p.getCurrentPoint() == null) p.moveTo(q.getX(), q.getY()); else p.lineTo(q.getX(), q.getY());
      }
      return p;
    }

    public void paint(Graphics2D g) {
      if (points.isEmpty()) return;
      GeneralPath line = line();
      Graphics2D g2 = (Graphics2D) g.create();
      // The layer shows only inside the outline of the line stroked with the brush width.
      g2.clip(new BasicStroke(BRUSH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(line));
      src.paint(g2);
      g2.dispose();
      // The trace is drawn on g, outside the clip, and leaves g's colour and stroke changed.
      if (trace) {
        g.setColor(Color.black);
        g.setStroke(new BasicStroke(1));
        g.draw(line);
      }
    }

    public Rectangle getBounds() { return src.getBounds(); }
  }

  /** Sets a node's width (first) or height (second), keeping its centre. */
  static class NodeWidth implements Accessor {
    private final NodeRealizer node;

    NodeWidth(NodeRealizer node) {
      this.node = node;
    }

    public void setFirst(double w) {
      // The width keeps the centre x; the y and height stay as they are.
      node.setFrame(node.getCenterX() - w / 2, node.getY(), w, node.getHeight());
    }

    public void setSecond(double h) {
      node.setFrame(node.getX(), node.getCenterY() - h / 2, node.getWidth(), h);
    }
  }

  /** Moves the centre of a view to an x (first) or a y (second). */
  static class DiagramAccessor implements Accessor {
    private final Diagram view;

    DiagramAccessor(Diagram view) {
      this.view = view;
    }

    /**
     * Each call keeps the other coordinate of the current centre.
     */
    public void setFirst(double x) { view.setCenter(x, view.getCenter().getY()); }

    public void setSecond(double y) { view.setCenter(view.getCenter().getX(), y); }
  }

  // ---------------------------------------------------------------- paths

  /** A shape flattened to lines, with the length walked up to each point. */
  static final class Trail {
    /**
     * Parallel arrays: point i is at (xs[i], ys[i]), reached after walking at[i]; jump[i] marks a
     * move to it.
     */
    private double[] xs = new double[16], ys = new double[16], at = new double[16];
    private boolean[] jump = new boolean[16];
    private int n;
    final double length;

    Trail(Shape s) {
      double[] c = new double[6];
      // Curves are flattened to lines that stray at most 0.25 units from them.
      for (PathIterator it = s.getPathIterator(null, 0.25); !it.isDone(); it.next()) {
        int type = it.currentSegment(c);
        if (type == PathIterator.SEG_CLOSE) {
          // A close adds a line back to the first point of the whole trail.
          if (n > 0) add(xs[0], ys[0], false);
        } else {
          add(c[0], c[1], type == PathIterator.SEG_MOVETO);
        }
      }
      // An empty shape has length 0.
      length = n == 0 ? 0 : at[n - 1];
    }

    private void add(double x, double y, boolean move) {
      // The arrays double together when full, so their lengths always agree.
      if (n == xs.length) {
        xs = java.util.Arrays.copyOf(xs, 2 * n);
        ys = java.util.Arrays.copyOf(ys, 2 * n);
        at = java.util.Arrays.copyOf(at, 2 * n);
        jump = java.util.Arrays.copyOf(jump, 2 * n);
      }
      // A move adds no length: (0,0) then a line to (3,4) gives at = 0 and 5.
      at[n] = n == 0 ? 0 : at[n - 1] + (move ? 0 : Point2D.distance(xs[n - 1], ys[n - 1], x, y));
      xs[n] = x;
      ys[n] = y;
      jump[n] = move;
      n++;
    }

    /** The point after walking d. */
    Point2D pointAt(double d) {
      // An empty trail gives the point (0, 0).
      if (n == 0) return new Point2D.Double();
      for (int i = 1; i < n; i++) {
        // A point reached by a move is skipped, so no point lies in a gap; d beyond the length
        // gives the last point.
        if (d <= at[i] && !jump[i]) {
          // A segment of length 0 gives its end point.
          double seg = at[i] - at[i - 1], f = seg == 0 ? 1 : (d - at[i - 1]) / seg;
          return new Point2D.Double(xs[i - 1] + (xs[i] - xs[i - 1]) * f, ys[i - 1] + (ys[i] - ys[i - 1]) * f);
        }
      }
      return new Point2D.Double(xs[n - 1], ys[n - 1]);
    }

    /** The part of the lines from walked length a to b. */
    GeneralPath part(double a, double b) {
      GeneralPath p = new GeneralPath();
      boolean open = false;
      for (int i = 1; i < n; i++) {
        double s0 = at[i - 1], s1 = at[i];
        // Moves, segments of length 0 and segments outside a..b are left out.
        if (jump[i] || s1 <= a || s0 >= b || s1 == s0) {
          // A move ends the open piece, so the next kept segment starts a new one.
          open = open && !jump[i];
          continue;
        }
        // A segment from 10 to 20 with a = 15 and b = 30 keeps f 0.5 to 1, its second half.
        double f0 = Math.max(0, (a - s0) / (s1 - s0)), f1 = Math.min(1, (b - s0) / (s1 - s0));
        double x0 = xs[i - 1] + (xs[i] - xs[i - 1]) * f0, y0 = ys[i - 1] + (ys[i] - ys[i - 1]) * f0;
        // Adjacent kept segments join into one piece; a new piece starts only after a gap.
        if (!open) p.moveTo(x0, y0);
        p.lineTo(xs[i - 1] + (xs[i] - xs[i - 1]) * f1, ys[i - 1] + (ys[i] - ys[i - 1]) * f1);
        open = true;
      }
      return p;
    }
  }
}
