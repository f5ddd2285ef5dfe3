/*
 * Tests AnimationFactory and AnimationPlayer on a small two-node graph and its Diagram. Each test
 * starts an animation, advances the player by fixed times and checks the values in between: layer
 * lists, node frames, edge colours and bends, the view's zoom and centre, and the order of
 * listener callbacks. The player and factory are shared within a test, so each begin replaces what
 * was playing. Several checks depend on earlier steps having run to the end, such as sizes and
 * visibility left behind.
 */
package app.edit.edge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.edit.anim.Animation;
import app.edit.anim.AnimationGroup;
import app.edit.anim.AnimationPlayer;
import app.edit.anim.AnimationSets;
import app.edit.motion.Size;
import graph.base.ItemIterator;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AnimationFactoryTest {
  final Graph g = RendererTest.twoNodes();
  final Diagram view = new Diagram(g);
  final List<String> heard = new ArrayList<>();
  /**
   * The listener only logs callback names into heard, so tests can check how many callbacks came
   * and in what order.
   */
  final AnimationFactory f = new AnimationFactory(new AnimationListener() {
    public Diagram getDiagram() { return view; }
    public void changed() { heard.add("changed"); }
    public void nodeStarted(NodeRealizer n) { heard.add("nodeStarted"); }
    public void nodeEnded(NodeRealizer n) { heard.add("nodeEnded"); }
    public void strokeStarted(Animations.PathStroke s) { heard.add("strokeStarted"); }
    public void strokeEnded(Animations.PathStroke s) { heard.add("strokeEnded"); }
  });
  final AnimationPlayer player = f.createPlayer();

  static Size size(double w, double h) {
    return new Size() {
      public double width() { return w; }
      public double height() { return h; }
    };
  }

  /** A red box at (20, 20, 40 x 20). */
  static final Layer BOX = new Layer() {
    public void paint(Graphics2D gr) {
      gr.setColor(Color.red);
      gr.fill(getBounds());
    }
    public Rectangle getBounds() { return new Rectangle(20, 20, 40, 20); }
  };

  /**
   * Takes a snapshot of the graph's layers, in iterator order, at the moment it is called.
   */
  List<Object> layers() {
    List<Object> l = new ArrayList<>();
    for (ItemIterator it = g.getLayerIterator(); it.ok(); it.next()) l.add(it.current());
    return l;
  }

  /**
   * Runs the animation to its end in frame-sized steps.
   */
  void play(Animation a) {
    player.begin(a);
    while (player.isPlaying()) player.advance(AnimationPlayer.FRAME_TIME);
  }

  @Test
  void layersAreShownHiddenScaledSlidAndSpun() {
    player.begin(f.scaleIn(BOX, 100));
    player.advance(50);
    Layer overlay = (Layer) layers().get(0);
    assertNotSame(BOX, overlay);
    // The box's centre is (40,30); half of 40 x 20 is 20 x 10, which puts the corner at (30,25).
    assertEquals(new Rectangle(30, 25, 20, 10), overlay.getBounds(), "half size about the centre");
    player.advance(50);
    assertFalse(player.isPlaying());
    // Once it ends, the temporary overlay is replaced by BOX itself.
    assertEquals(List.of(BOX), layers());
    // The spin, slide and hide animations alternately take BOX off and put it back, and each check
    // relies on the previous animation having finished.
    play(f.spinBackward(BOX, 100));
    assertEquals(List.of(), layers());
    play(f.slideIn(BOX, 100));
    assertEquals(List.of(BOX), layers());
    play(f.animateHide(BOX, 100));
    assertEquals(List.of(), layers());
    // The direct quality is set first, and the later slideOut still reports the callbacks counted
    // below.
    f.setQuality(AnimationFactory.qualityDirect);
    play(f.spinForward(BOX, 100));
    assertEquals(List.of(BOX), layers());
    // begin, three frames, the last frame, finish
    heard.clear();
    play(f.slideOut(BOX, 100));
    assertEquals(6, heard.size());
    assertEquals(List.of(), layers());
  }

  @Test
  void nodesAreResizedMorphedPulsedAndFaded() {
    NodeRealizer r = g.nodeAt(0);
    player.begin(f.animateNode(r, size(60, 40), AnimationFactory.edgeStrategyDefault, 100));
    player.advance(50);
    // The width goes from 30 to 60, so at half time it is 45.
    assertEquals(45, r.getWidth(), 1e-9);
    player.advance(50);
    // The end frame keeps the old centre (25,25): -5 + 60/2 = 25 and 5 + 40/2 = 25.
    assertEquals(new Rectangle2D.Double(-5, 5, 60, 40), r.getFrame(), "centre kept");
    assertEquals("nodeStarted", heard.get(0));
    // nodeEnded is second to last, so one more callback comes after it.
    assertEquals("nodeEnded", heard.get(heard.size() - 2));
    play(f.animateNodeTo(r, size(30, 30), AnimationFactory.edgeStrategyDefault, 100));
    assertEquals(new Rectangle2D.Double(-5, 5, 30, 30), r.getFrame(), "corner kept");
    // animateNodeFrom jumps to the given start size as soon as it begins and grows back to the
    // current 30 by the end.
    player.begin(f.animateNodeFrom(r, size(10, 10), AnimationFactory.edgeStrategyDefault, 100));
    assertEquals(10, r.getWidth(), 1e-9);
    player.advance(100);
    assertEquals(30, r.getWidth(), 1e-9);
    player.begin(f.pulseNode(r, 100));
    player.advance(50);
    // At half time the pulse is at 37.5, which is 1.25 times 30, and it settles back to 30.
    assertEquals(37.5, r.getWidth(), 1e-9);
    player.advance(50);
    assertEquals(30, r.getWidth(), 1e-9);
    player.begin(f.fadeOutNode(r, AnimationFactory.edgeStrategyOff, 100));
    // During the fade the realizer is hidden and a single overlay layer paints it; the overlay is
    // removed at the end.
    assertFalse(r.isVisible(), "the overlay paints it meanwhile");
    assertEquals(1, layers().size());
    player.advance(100);
    assertFalse(r.isVisible());
    assertEquals(List.of(), layers());
    play(f.fadeInNode(r, 100));
    assertTrue(r.isVisible());
  }

  @Test
  void edgesAreFadedFlashedBlinkedMovedAndAPathIsStroked() {
    EdgeLayout el = g.getEdgeLayout(g.firstEdge());
    play(f.fadeOutItem(el, AnimationFactory.edgeStrategyOff, 100));
    assertFalse(el.isVisible());
    play(f.fadeInItem(el, 100));
    assertTrue(el.isVisible());
    player.begin(f.flashItem(el, 100));
    player.advance(50);
    // A flash passes through half transparency at the midpoint and ends on solid black.
    assertEquals(128, el.getColor().getAlpha());
    player.advance(50);
    assertEquals(Color.black, el.getColor());
    play(f.flashItemEdge(el, AnimationFactory.edgeStrategyOff, 100));
    assertFalse(el.isVisible());
    play(f.blinkItem(el, 100));
    assertTrue(el.isVisible());
    // The edge gets a bend at (70,25), and the follower's copy moves it to (70,45), so the bend is
    // at 35 at half time.
    el.addPoint(70, 25);
    EdgeLayout follower = el.copy();
    follower.getBend(0).setPosition(70, 45);
    follower.setColor(Color.red);
    player.begin(f.moveItem(el, follower, AnimationFactory.edgeStrategyDefault, 100));
    player.advance(50);
    assertEquals(35, el.getBend(0).getY(), 1e-9);
    player.advance(50);
    assertEquals(45, el.getBend(0).getY(), 1e-9);
    // At the end the edge also takes the follower's colour and is visible.
    assertEquals(Color.red, el.getColor());
    assertTrue(el.isVisible());

    GeneralPath trail = new GeneralPath();
    trail.moveTo(10, 30);
    trail.lineTo(150, 30);
    heard.clear();
    player.begin(f.strokePath(trail, true, BOX, 100));
    player.advance(25);
    Animations.PathStroke stroke = (Animations.PathStroke) layers().get(0);
    BufferedImage img = new BufferedImage(160, 60, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gr = img.createGraphics();
    stroke.paint(gr);
    gr.dispose();
    // A quarter of the way along the 140-long trail from x 10 the brush has reached x 45, so x 40
    // is painted and x 55 is still clear.
    assertEquals(Color.red.getRGB(), img.getRGB(40, 30), "the box where the brush passed");
    assertEquals(0, img.getRGB(55, 30), "not yet");
    player.advance(75);
    assertEquals(List.of(), layers());
    // Stroking reports only its own start and end to the listener.
    assertEquals(List.of("strokeStarted", "strokeEnded"), heard);
  }

  @Test
  void viewIsZoomedAndMovedAndGroupsGrowAndShrink() {
    // The canvas is set to 200 x 100; at half time the zoom is 1.5, midway between 1 and 2.
    view.getCanvasComponent().setSize(200, 100);
    player.begin(f.zoomTo(2, AnimationFactory.edgeStrategyDefault, 100));
    player.advance(50);
    assertEquals(1.5, view.getZoom(), 1e-9);
    player.advance(50);
    assertEquals(2, view.getZoom(), 1e-9);
    assertEquals(new Point2D.Double(100, 50), view.getCenter());
    // The transform shifts the centre by (30,-10): (100,50) becomes (130,40).
    play(f.animateTransform(size(30, -10), 100));
    assertEquals(new Point2D.Double(130, 40), view.getCenter());
    play(new ViewAnimation(view, 0.5, new Point2D.Double(40, 20)));
    assertEquals(0.5, view.getZoom(), 1e-9);
    assertEquals(40, view.getCenter().getX(), 1e-9);
    assertEquals(20, view.getCenter().getY(), 1e-9);

    // node 0 starts at once, node 1 (x 100 of 10..130) after 0.75 * 750 ms; each takes 250 ms
    g.setNodeMarked(g.firstNode(), true);
    g.setNodeMarked(g.lastNode(), true);
    EdgeLayout el = g.getEdgeLayout(g.firstEdge());
    // an edge to a node outside the group stays as it is
    NodeRealizer outside = new NodeRealizer();
    outside.setFrame(50, 100, 30, 30);
    EdgeLayout out = g.getEdgeLayout(g.createEdge(g.firstNode(), g.createNode(outside)));
    // Each node grows over 0.25 of 1000 ms, which is 250 ms. After 100 ms node 0 has 100/250 = 0.4
    // of its 30 width, so 12. Node 1 has not started and stays hidden, and so does the edge
    // between them.
    player.begin(f.growGroup(g, AnimationFactory.linearForward, false, 0.25, 1000));
    player.advance(100);
    assertEquals(12, g.nodeAt(0).getWidth(), 1e-9);
    assertFalse(g.nodeAt(1).isVisible());
    assertFalse(el.isVisible());
    while (player.isPlaying()) player.advance(100);
    for (int i = 0; i < 2; i++) {
      assertTrue(g.nodeAt(i).isVisible());
      assertEquals(30, g.nodeAt(i).getHeight(), 1e-9);
    }
    assertTrue(el.isVisible());
    play(f.shrinkGroup(g, AnimationFactory.circularForward, true, 0.25, 1000));
    assertFalse(g.nodeAt(0).isVisible());
    // Shrinking hides the nodes but leaves their 30 width.
    assertEquals(30, g.nodeAt(0).getWidth(), 1e-9, "size kept while hidden");
    assertFalse(el.isVisible());
    assertTrue(out.isVisible());
  }

  /** Logs its start, each frame time and its finish. */
  static Animation logged(String name, long duration, List<String> log) {
    return new Animation() {
      public void start() { log.add(name + " start"); }
      public void update(double t) { log.add(name + " " + t); }
      public void finish() { log.add(name + " finish"); }
      public long getDuration() { return duration; }
    };
  }

  @Test
  void sequencesPlayTheirPartsInTurnAndGroupsTogether() {
    List<String> log = new ArrayList<>();
    // The sequence lasts 100 + 100 + 100 = 300 ms and c lasts 150 ms. The group runs them side by
    // side, so its length is the longer one, 300 ms.
    AnimationGroup seq = AnimationSets.sequence();
    seq.add(logged("a", 100, log));
    seq.add(AnimationSets.delay(100));
    seq.add(logged("b", 100, log));
    AnimationGroup all = AnimationSets.group();
    all.add(seq);
    all.add(logged("c", 150, log));
    assertEquals(300, all.getDuration());
    player.begin(all);
    player.advance(150);
    // In the first 150 ms a and c both start at 0; a ends at 100 and c at 150, and the delay
    // causes no callbacks.
    assertEquals(List.of("a start", "a 0.0", "c start", "c 0.0", "a 1.0", "a finish", "c 1.0", "c finish"), log);
    log.clear();
    player.advance(75);
    // At 225 ms, b, which started at 200, is 25 ms into its 100 ms, so its time is 0.25.
    assertEquals(List.of("b start", "b 0.25"), log);
    player.advance(75);
    assertEquals(List.of("b start", "b 0.25", "b 1.0", "b finish"), log);
    assertFalse(player.isPlaying());
  }

  @Test
  void rejectsNegativeDurationsZoomsAndMissingQuality() {
    NodeRealizer r = g.nodeAt(0);
    // Each call is refused: a negative duration, a negative zoom factor, a null quality, and one
    // realizer paired with no sizes.
    assertThrows(IllegalArgumentException.class, () -> f.pulseNode(r, -1));
    assertThrows(IllegalArgumentException.class, () -> f.zoomTo(-1, AnimationFactory.edgeStrategyKeep, 10));
    assertThrows(IllegalArgumentException.class, () -> f.setQuality(null));
    assertThrows(IllegalArgumentException.class,
        () -> f.animateNodes(new NodeRealizer[] {r}, new Size[0], AnimationFactory.edgeStrategyKeep, 10));
  }
}
