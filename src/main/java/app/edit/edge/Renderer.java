/*
 * Paints a graph's nodes and edges inside the graphics clip widened by margin, in an order picked
 * by several flags. paint and paintReversed both go through paintLayers. That method either walks
 * the group hierarchy with a visitor that interleaves nodes with their edges, sorts items into
 * buckets by nesting level (paintSorted), or sweeps all nodes and then all edges, edges first when
 * reversed is set. Each pass calls its own protected painters, which subclasses can override. With
 * an overlay Region set, paint fills it with the visible edge layouts and exposes it through a
 * rendering hint that hintFor reads during painting.
 */
package app.edit.edge;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.BitSet;
import app.diagram.group.GroupHierarchy;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Node;
import graph.base.NodeCursor;

/**
 * The flags below are read on every paint call; per-call working state lives in locals and in the
 * visitor objects that paintLayers builds.
 */
public class Renderer implements Drawable {
   /**
    * When true, the flat sweeps paint edges before nodes, paintSorted puts edges before nodes
    * within each level, and paintLayers uses SubtreeDrawer rather than EdgeBatcher for group-aware
    * painting.
    */
   private boolean reversed;
   /**
    * Pixels added on every side of the graphics clip before nodes and edges are tested for
    * visibility.
    */
   private int margin = 10;
   /**
    * Only consulted in the reversed pass of the flat sweeps: when true and a hierarchy exists,
    * nodes are reached through the hierarchy with ShapeDrawer instead of the node cursor.
    */
   private boolean clipped = true;
   /**
    * Gates the group-aware visitors for the normal pass started by paint.
    */
   private boolean filterEnabled;
   private Region overlay;
   /**
    * Selects level-sorted painting through paintSorted whenever the group-aware visitor path is
    * not taken.
    */
   private boolean outline;
   /**
    * Gates the group-aware visitors for the pass started by paintReversed, as filterEnabled does
    * for paint.
    */
   private boolean labeled;

   public boolean getOutline() {
      return this.outline;
   }

   public void setOutline(boolean outline) {
      this.outline = outline;
   }

   public void setFilterEnabled(boolean filterEnabled) {
      this.filterEnabled = filterEnabled;
   }

   public Region getOverlay() {
      return this.overlay;
   }

   public void setOverlay(Region overlay) {
      this.overlay = overlay;
   }

   public boolean getFilterEnabled() {
      return this.filterEnabled;
   }

   public void setReversed(boolean reversed) {
      this.reversed = reversed;
   }

   public boolean isReversed() {
      return this.reversed;
   }

   public void setMargin(int margin) {
      this.margin = margin;
   }

   public int getMargin() {
      return this.margin;
   }

   public void setClipped(boolean clipped) {
      this.clipped = clipped;
   }

   public boolean isClipped() {
      return this.clipped;
   }

   /**
    * Normal pass: widens the clip, optionally fills and publishes the overlay, paints with
    * reversedPass false, then writes back the previous hint so the overlay is only visible to
    * layouts painted during this call.
    */
   public void paint(Graphics2D g, Graph graph) {
      Object previousHint = null;
      Rectangle clip = g.getClipBounds();
      // Widening edits only the returned Rectangle; with the default margin 10, a clip at (0,0)
      // sized 100x100 becomes (-10,-10) sized 120x120.
      clip.x -= this.margin;
      clip.y -= this.margin;
      clip.width += 2 * this.margin;
      clip.height += 2 * this.margin;
      // The field is read once, so set-up and restore below act on the same region.
      Region region = this.overlay;
      if (region != null) {
         this.prepareOverlay(region, graph, clip);
         // The old value, possibly null, is saved so it can be put back after painting;
         // isCompatibleValue accepts null for that reason.
         previousHint = g.getRenderingHint(Renderer.HintKey.KEY);
         g.setRenderingHint(Renderer.HintKey.KEY, Renderer.HintKey.wrapHint(graph, region));
      }

      this.paintLayers(graph, g, clip, clip.x, clip.y, clip.width, clip.height, false);
      if (region != null) {
         // Restores the old hint only when one was replaced, so painting without an overlay leaves
         // the hints untouched.
         g.setRenderingHint(Renderer.HintKey.KEY, previousHint);
      }

   }

   /**
    * Shared by both passes; both callers pass the widened clip's own x, y, width and height. Picks
    * one of three strategies: a group-aware visitor, level-sorted painting, or two flat sweeps.
    */
   private void paintLayers(Graph graph, Graphics2D g, Rectangle clip, double x, double y, double width, double height, boolean reversedPass) {
      GroupHierarchy groups = GroupHierarchy.forGraph(graph);
      // The group-aware path needs a hierarchy plus the flag for the current pass: filterEnabled
      // for paint, labeled for paintReversed. For example, in paint with filterEnabled false,
      // control falls through to the outline or flat branches even when groups exist.
      if (groups != null && (!reversedPass && this.filterEnabled || reversedPass && this.labeled)) {
         Object visitor;
         // SubtreeDrawer first handles the edges of the root's children via visitSubtree; the
         // traversal then paints each node and, for groups, the edges of their children as it
         // reaches them.
         if (this.reversed) {
            visitor = new Renderer.SubtreeDrawer(graph, this, g, clip, x, y, width, height, reversedPass);
            ((Renderer.SubtreeDrawer)visitor).visitSubtree(groups.getRoot(graph));
            groups.traverse(groups.getRoot(graph), (GroupHierarchy.GroupVisitor)visitor);
         } else {
            // EdgeBatcher queues each edge once its second endpoint is visited and paints the
            // queue whenever the traversal reaches a group; the flush after traversal paints
            // whatever is still queued after the last group.
            visitor = new Renderer.EdgeBatcher(graph, this, g, clip, x, y, width, height, reversedPass);
            groups.traverse(groups.getRoot(graph), (GroupHierarchy.GroupVisitor)visitor);
            ((Renderer.EdgeBatcher)visitor).flushBatch();
         }
      } else {
         EdgeCursor edges;
         EdgeLayout edgeLayout;
         NodeCursor nodes;
         NodeRealizer realizer;
         // outline takes precedence over reversed here; the edge-versus-node order is then decided
         // inside paintSorted.
         if (this.outline) {
            this.paintSorted(graph, clip, groups, g, reversedPass);
         } else if (this.reversed) {
            // The reversed pass paints edges through drawNodeShape (EdgeLayout.paintBackground);
            // the normal pass uses paintNodeShape (EdgeLayout.paint).
            if (reversedPass) {
               edges = graph.edges();

               while(edges.valid()) {
                  edgeLayout = graph.getEdgeLayout(edges.edge());
                  if (edgeLayout.intersects(clip)) {
                     this.drawNodeShape(g, edgeLayout);
                  }

                  edges.next();
               }
            } else {
               edges = graph.edges();

               while(edges.valid()) {
                  edgeLayout = graph.getEdgeLayout(edges.edge());
                  if (edgeLayout.intersects(clip)) {
                     this.paintNodeShape(g, edgeLayout);
                  }

                  edges.next();
               }
            }

            Object visitor;
            // Nodes are reached through the hierarchy whenever one exists in the normal pass, but
            // in the reversed pass only when clipped is set; otherwise the node cursor is used.
            if (groups != null && (!reversedPass || this.clipped)) {
               if (reversedPass) {
                  // ShapeDrawer tests visibility with the realizer's own intersects method,
                  // whereas ShapeFilterDrawer and the cursor loops use intersectsRect.
                  visitor = new Renderer.ShapeDrawer(graph, this, g, x, y, width, height);
               } else {
                  visitor = new Renderer.ShapeFilterDrawer(graph, this, g, x, y, width, height);
               }

               groups.traverse(groups.getRoot(graph), (GroupHierarchy.GroupVisitor)visitor);
            } else if (reversedPass) {
               // Without a usable hierarchy nodes are taken in cursor order, each tested against
               // the widened clip before paintEdgeShape runs.
               nodes = graph.nodes();

               while(nodes.valid()) {
                  realizer = graph.getNodeRealizer(nodes.node());
                  if (this.intersectsRect(realizer, x, y, width, height)) {
                     this.paintEdgeShape(g, realizer);
                  }

                  nodes.next();
               }
            } else {
               nodes = graph.nodes();

               while(nodes.valid()) {
                  realizer = graph.getNodeRealizer(nodes.node());
                  if (this.intersectsRect(realizer, x, y, width, height)) {
                     this.drawEdge(g, realizer);
                  }

                  nodes.next();
               }
            }
         } else {
            // Same node selection as the branch above, but here nodes come first and the edge
            // sweep follows, so edges are drawn over nodes.
            if (groups != null && (!reversedPass || this.clipped)) {
               Object visitor;
               if (reversedPass) {
                  visitor = new Renderer.ShapeDrawer(graph, this, g, x, y, width, height);
               } else {
                  visitor = new Renderer.ShapeFilterDrawer(graph, this, g, x, y, width, height);
               }

               groups.traverse(groups.getRoot(graph), (GroupHierarchy.GroupVisitor)visitor);
            } else if (reversedPass) {
               nodes = graph.nodes();

               while(nodes.valid()) {
                  realizer = graph.getNodeRealizer(nodes.node());
                  if (this.intersectsRect(realizer, x, y, width, height)) {
                     this.paintEdgeShape(g, realizer);
                  }

                  nodes.next();
               }
            } else {
               nodes = graph.nodes();

               while(nodes.valid()) {
                  realizer = graph.getNodeRealizer(nodes.node());
                  if (this.intersectsRect(realizer, x, y, width, height)) {
                     this.drawEdge(g, realizer);
                  }

                  nodes.next();
               }
            }

            if (reversedPass) {
               edges = graph.edges();

               while(edges.valid()) {
                  edgeLayout = graph.getEdgeLayout(edges.edge());
                  if (edgeLayout.intersects(clip)) {
                     this.drawNodeShape(g, edgeLayout);
                  }

                  edges.next();
               }
            } else {
               edges = graph.edges();

               while(edges.valid()) {
                  edgeLayout = graph.getEdgeLayout(edges.edge());
                  if (edgeLayout.intersects(clip)) {
                     this.paintNodeShape(g, edgeLayout);
                  }

                  edges.next();
               }
            }
         }

      }
   }

   /**
    * Collects every visible edge layout and node realizer into one list, sorts it into buckets by
    * nesting level and paints from level 0 upwards, calling beginLevel and endLevel around each
    * level even when it is empty. Within a level, items keep collection order: edges before nodes
    * when reversed is set, after them otherwise.
    */
   private void paintSorted(final Graph graph, Rectangle clip, GroupHierarchy groups, final Graphics2D g, boolean reversedPass) {
      final double x = (double)clip.x;
      final double y = (double)clip.y;
      final double width = (double)clip.width;
      final double height = (double)clip.height;
      // Initial capacity is capped at 250; the list still grows past that for larger graphs.
      final ArrayList items = new ArrayList(Math.min(250, graph.edgeCount() + graph.nodeCount()));
      EdgeCursor edges;
      EdgeLayout edgeLayout;
      if (this.reversed) {
         edges = graph.edges();

         while(edges.valid()) {
            edgeLayout = graph.getEdgeLayout(edges.edge());
            if (edgeLayout.intersects(clip)) {
               items.add(edgeLayout);
            }

            edges.next();
         }
      }

      NodeCursor nodes;
      NodeRealizer realizer;
      // With a hierarchy, nodes are collected in traversal order rather than cursor order, and
      // that becomes their painting order inside each level.
      if (groups != null) {
         groups.traverse(groups.getRoot(graph), new GroupHierarchy.GroupVisitor() {
            public void visit(Node node) {
               NodeRealizer nodeRealizer = graph.getNodeRealizer(node);
               if (Renderer.this.intersectsRect(nodeRealizer, x, y, width, height)) {
                  items.add(nodeRealizer);
               }

            }
         });
      } else {
         nodes = graph.nodes();

         while(nodes.valid()) {
            realizer = graph.getNodeRealizer(nodes.node());
            if (this.intersectsRect(realizer, x, y, width, height)) {
               items.add(realizer);
            }

            nodes.next();
         }
      }

      if (!this.reversed) {
         edges = graph.edges();

         while(edges.valid()) {
            edgeLayout = graph.getEdgeLayout(edges.edge());
            if (edgeLayout.intersects(clip)) {
               items.add(edgeLayout);
            }

            edges.next();
         }
      }

      // Both branches sort into buckets the same way; only the hooks differ: fillNodeAt and
      // fillEdgeAt for the reversed pass, drawNodeAt and drawEdgeAt for the normal pass.
      if (reversedPass) {
         ArrayList[] lists = this.bucketByLevel(items, graph);

         for(int level = 0; level < lists.length; ++level) {
            this.beginLevel(g, level, reversedPass);
            ArrayList list = lists[level];
            if (list != null) {
               for(int i = 0; i < list.size(); ++i) {
                  Object item = list.get(i);
                  if (item instanceof EdgeLayout) {
                     this.fillNodeAt(g, level, (EdgeLayout)item);
                  } else {
                     this.fillEdgeAt(g, level, (NodeRealizer)item);
                  }
               }
            }

            this.endLevel(g, level, reversedPass);
         }
      } else {
         ArrayList[] lists = this.bucketByLevel(items, graph);

         for(int level = 0; level < lists.length; ++level) {
            this.beginLevel(g, level, reversedPass);
            ArrayList list = lists[level];
            if (list != null) {
               for(int i = 0; i < list.size(); ++i) {
                  Object item = list.get(i);
                  if (item instanceof EdgeLayout) {
                     this.drawNodeAt(g, level, (EdgeLayout)item);
                  } else {
                     this.drawEdgeAt(g, level, (NodeRealizer)item);
                  }
               }
            }

            this.endLevel(g, level, reversedPass);
         }
      }

   }

   /**
    * Empty per-level hooks that run before and after each level's items; subclasses can set and
    * reset graphics state here.
    */
   protected void beginLevel(Graphics2D g, int level, boolean reversedPass) {
   }

   protected void endLevel(Graphics2D g, int level, boolean reversedPass) {
   }

   /**
    * The level-aware hooks ignore level by default and forward to the same painters the flat
    * sweeps use, so overriding only those painters still affects paintSorted.
    */
   protected void drawEdgeAt(Graphics2D g, int level, NodeRealizer realizer) {
      this.drawEdge(g, realizer);
   }

   protected void drawNodeAt(Graphics2D g, int level, EdgeLayout edgeLayout) {
      this.paintNodeShape(g, edgeLayout);
   }

   protected void fillEdgeAt(Graphics2D g, int level, NodeRealizer realizer) {
      this.paintEdgeShape(g, realizer);
   }

   protected void fillNodeAt(Graphics2D g, int level, EdgeLayout edgeLayout) {
      this.drawNodeShape(g, edgeLayout);
   }

   /**
    * An edge takes the deeper of its endpoints' levels; an edge from a level-1 node into a level-3
    * node lands in the level-3 bucket, after everything in levels 0 to 2.
    */
   protected int edgeLevel(Graph graph, Edge edge) {
      return Math.max(this.nodeLevel(graph, edge.source()), this.nodeLevel(graph, edge.target()));
   }

   // Sorts the collected items into lists indexed by their nesting level.
   private ArrayList[] bucketByLevel(ArrayList items, Graph graph) {
      int maxLevel = 0;
      // Starts with 10 slots and grows to level + 5 when a deeper level appears; a level-12 item
      // grows it to 17 slots.
      ArrayList[] lists = new ArrayList[10];

      for(int i = 0; i < items.size(); ++i) {
         Object item = items.get(i);
         int level = item instanceof NodeRealizer ? this.nodeLevel(graph, ((NodeRealizer)item).getNode()) : this.edgeLevel(graph, ((EdgeLayout)item).getEdge());
         maxLevel = Math.max(level, maxLevel);
         if (level >= lists.length) {
            ArrayList[] grown = new ArrayList[level + 5];
            System.arraycopy(lists, 0, grown, 0, lists.length);
            lists = grown;
         }

         // Buckets are created lazily, so levels without items stay null and the painting loops
         // skip them.
         if (lists[level] == null) {
            lists[level] = new ArrayList(64);
         }

         lists[level].add(item);
      }

      // Trims unused trailing slots to maxLevel + 1: with items only at levels 0 and 2 the result
      // has length 3 and slot 1 stays null. With no items it has one null slot, so beginLevel and
      // endLevel still run once for level 0.
      if (maxLevel < lists.length - 1) {
         ArrayList[] trimmed = new ArrayList[maxLevel + 1];
         System.arraycopy(lists, 0, trimmed, 0, maxLevel + 1);
         lists = trimmed;
      }

      return lists;
   }

   /**
    * Counts steps up the hierarchy returned by graph.groupHierarchy(); returns 0 when that is
    * null.
    */
   protected int nodeLevel(Graph graph, Node node) {
      GroupHierarchy groups = graph.groupHierarchy();
      int level = 0;
      if (groups != null) {
         // Each iteration moves one step toward the root. It returns early, with the steps taken
         // so far, when a parent's owner differs from its child's; otherwise it runs off the root
         // and the level equals the number of nodes on the chain. A top-level node gets 1; a node
         // whose top-level parent shares its owner gets 2.
         for(Node current = node; current != null; ++level) {
            Node parent = groups.parentOf(current);
            if (parent != null && parent.owner() != current.owner()) {
               return level;
            }

            current = parent;
         }
      }

      return level;
   }

   /**
    * Resets the region and adds every edge layout meeting the already widened bounds. The region's
    * bounds are widened by margin again: bounds (-10,-10) sized 120x120 with margin 10 give
    * corners (-20,-20) and (120,120).
    */
   protected void prepareOverlay(Region region, Graph graph, Rectangle2D bounds) {
      region.clear();
      region.setBounds(bounds.getMinX() - (double)this.margin, bounds.getMinY() - (double)this.margin, bounds.getMaxX() + (double)this.margin, bounds.getMaxY() + (double)this.margin);
      // Edges are added only when the region reports a non-zero size after clear and setBounds;
      // otherwise it stays empty.
      if (region.size() != 0) {
         EdgeCursor edges = graph.edges();

         while(edges.valid()) {
            EdgeLayout edgeLayout = graph.getEdgeLayout(edges.edge());
            if (edgeLayout.intersects(bounds)) {
               edgeLayout.addTo(region);
            }

            edges.next();
         }
      }
   }

   /**
    * Lets code painting an edge layout find the overlay prepared by paint. Returns null when the
    * layout or its edge is null, when no hint is set, or when the hint's graph is not the same
    * object as the edge's graph.
    */
   public static Region hintFor(EdgeLayout edgeLayout, Graphics2D g) {
      if (edgeLayout != null && edgeLayout.getEdge() != null) {
         HintKey.HintValue hint = (HintKey.HintValue)g.getRenderingHint(Renderer.HintKey.KEY);
         return hint != null && hint.getGraph() == edgeLayout.getEdge().getGraph() ? hint.getOverlayRef() : null;
      } else {
         return null;
      }
   }

   public void setLabeled(boolean labeled) {
      this.labeled = labeled;
   }

   public boolean isLabeled() {
      return this.labeled;
   }

   /**
    * Uses one shared scratch rectangle from GeometryScratch instead of allocating one per node, so
    * its contents hold only until the next call.
    */
   boolean intersectsRect(NodeRealizer realizer, double x, double y, double width, double height) {
      Rectangle2D.Double bounds = GeometryScratch.getInstance().rectA;
      // Negative width and height mark the rectangle empty before computeBounds fills it; if it
      // stays empty, Rectangle2D.intersects returns false and the node is skipped.
      bounds.height = -1.0D;
      bounds.width = -1.0D;
      realizer.computeBounds(bounds);
      return bounds.intersects(x, y, width, height);
   }

   /**
    * Second pass: the same widened clip as paint, but no overlay set-up and reversedPass true.
    * This swaps every painter call for its reversed-pass counterpart and switches the group-aware
    * gate from filterEnabled to labeled.
    */
   public void paintReversed(Graphics2D g, Graph graph) {
      Rectangle clip = g.getClipBounds();
      clip.x -= this.margin;
      clip.y -= this.margin;
      clip.width += 2 * this.margin;
      clip.height += 2 * this.margin;
      this.paintLayers(graph, g, clip, clip.x, clip.y, clip.width, clip.height, true);
   }

   /**
    * The default painters each delegate to one realizer or layout method; sweeps and visitors call
    * them through the renderer so overrides apply on every path.
    */
   protected void drawEdge(Graphics2D g, NodeRealizer realizer) {
      realizer.paintBackground(g);
   }

   protected void paintNodeShape(Graphics2D g, EdgeLayout edgeLayout) {
      edgeLayout.paint(g);
   }

   protected void paintEdgeShape(Graphics2D g, NodeRealizer realizer) {
      realizer.paintOverlay(g);
   }

   protected void drawNodeShape(Graphics2D g, EdgeLayout edgeLayout) {
      edgeLayout.paintBackground(g);
   }

   // Rendering hint that carries the graph and its overlay region while painting.
   static final class HintKey extends RenderingHints.Key {
      /**
       * One shared key instance; paint and hintFor must use this same object for lookups to match.
       */
      public static final java.awt.RenderingHints.Key KEY = new HintKey();

      protected HintKey() {
         // RenderingHints.Key requires this integer to be unique among instances of the same
         // subclass.
         super(1764);
      }

      /**
       * Accepting null lets paint write back a previous value of null.
       */
      public boolean isCompatibleValue(Object value) {
         return value instanceof HintValue || value == null;
      }

      public static Object wrapHint(Graph graph, Region region) {
         return new HintValue(graph, region);
      }

      /**
       * Pairs the graph being painted with the overlay filled for it; hintFor checks the graph so
       * layouts of another graph get no overlay.
       */
      static final class HintValue {
         private final Graph graph;
         private final Region overlayRef;

         public HintValue(Graph graph, Region overlayRef) {
            this.graph = graph;
            this.overlayRef = overlayRef;
         }

         public Graph getGraph() {
            return this.graph;
         }

         public Region getOverlayRef() {
            return this.overlayRef;
         }
      }
   }

   /**
    * Reversed-pass node visitor for the flat branches: paints each node through paintEdgeShape
    * when the realizer's own intersects test passes; edges are swept separately.
    */
   static final class ShapeDrawer implements GroupHierarchy.GroupVisitor {
      final Graph graph;
      final Renderer renderer;
      final double x;
      final double y;
      final double width;
      final double height;
      final Graphics2D g;

      public ShapeDrawer(Graph graph, Renderer renderer, Graphics2D g, double x, double y, double width, double height) {
         this.g = g;
         this.graph = graph;
         this.renderer = renderer;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
      }

      public void visit(Node node) {
         NodeRealizer realizer = this.graph.getNodeRealizer(node);
         if (realizer.intersects(this.x, this.y, this.width, this.height)) {
            this.renderer.paintEdgeShape(this.g, realizer);
         }

      }
   }

   /**
    * Normal-pass node visitor for the flat branches: paints through drawEdge when intersectsRect
    * passes; edges are swept separately by paintLayers.
    */
   static final class ShapeFilterDrawer implements GroupHierarchy.GroupVisitor {
      final Graph graph;
      final Renderer renderer;
      final double x;
      final double y;
      final double width;
      final double height;
      final Graphics2D g;

      public ShapeFilterDrawer(Graph graph, Renderer renderer, Graphics2D g, double x, double y, double width, double height) {
         this.g = g;
         this.graph = graph;
         this.renderer = renderer;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
      }

      public void visit(Node node) {
         NodeRealizer realizer = this.graph.getNodeRealizer(node);
         if (this.renderer.intersectsRect(realizer, this.x, this.y, this.width, this.height)) {
            this.renderer.drawEdge(this.g, realizer);
         }

      }
   }

   /**
    * Paints the edges of a group's children right after the group node itself, so those edges are
    * drawn above that group. visited records nodes already reached and decides which edges
    * qualify.
    */
   static final class SubtreeDrawer implements GroupHierarchy.GroupVisitor {
      final Graph graph;
      final Renderer renderer;
      final double x;
      final double y;
      final double width;
      final double height;
      final Graphics2D g;
      final GroupHierarchy groups;
      final BitSet visited;
      final Rectangle clip;
      /**
       * Holds the pass flag from paintLayers, not the Renderer's reversed setting; it chooses
       * between reversed-pass and normal-pass painters.
       */
      private final boolean reversed;

      public SubtreeDrawer(Graph graph, Renderer renderer, Graphics2D g, Rectangle clip, double x, double y, double width, double height, boolean reversed) {
         this.reversed = reversed;
         this.groups = GroupHierarchy.forGraph(graph);
         this.g = g;
         this.graph = graph;
         this.renderer = renderer;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.clip = clip;
         this.visited = new BitSet(graph.nodeCount());
      }

      /**
       * Applies the same edge rule as visit to the root's children before traversal starts,
       * marking a non-null root visited first so out-edges whose source's parent is the root pass
       * the visited test.
       */
      public void visitSubtree(Node root) {
         NodeCursor children;
         Edge edge;
         if (root != null) {
            this.visited.set(root.index());
         }

         Node child;
         if (this.reversed) {
            for(children = this.groups.children(root); children.valid(); children.next()) {
               child = children.node();

               // An out-edge of a child is painted when its source's parent is null or already
               // visited, or when the edge is crossing.
               for(edge = child.firstOutEdge(); edge != null; edge = edge.nextOut()) {
                  Node parent = this.groups.parentOf(edge.source());
                  if (parent == null || this.visited.get(parent.index()) || edge.isCrossing()) {
                     this.paintEdgeIfVisibleReversed(edge);
                  }
               }

               // In-edges use the same test on the target's parent, but are skipped when that
               // parent is the node being expanded.
               for(edge = child.firstInEdge(); edge != null; edge = edge.nextIn()) {
                  Node parent = this.groups.parentOf(edge.target());
                  if ((parent == null || this.visited.get(parent.index()) || edge.isCrossing()) && parent != root) {
                     this.paintEdgeIfVisibleReversed(edge);
                  }
               }
            }
         } else {
            for(children = this.groups.children(root); children.valid(); children.next()) {
               child = children.node();

               for(edge = child.firstOutEdge(); edge != null; edge = edge.nextOut()) {
                  Node parent = this.groups.parentOf(edge.source());
                  if (parent == null || this.visited.get(parent.index()) || edge.isCrossing()) {
                     this.paintEdgeIfVisible(edge);
                  }
               }

               for(edge = child.firstInEdge(); edge != null; edge = edge.nextIn()) {
                  Node parent = this.groups.parentOf(edge.target());
                  if ((parent == null || this.visited.get(parent.index()) || edge.isCrossing()) && parent != root) {
                     this.paintEdgeIfVisible(edge);
                  }
               }
            }
         }

      }

      /**
       * Marks the node visited before examining edges, so its children's out-edges whose source's
       * parent is this node pass the visited test.
       */
      public void visit(Node node) {
         NodeRealizer realizer = this.graph.getNodeRealizer(node);
         this.visited.set(node.index());
         if (this.renderer.intersectsRect(realizer, this.x, this.y, this.width, this.height)) {
            if (this.reversed) {
               this.renderer.paintEdgeShape(this.g, realizer);
            } else {
               this.renderer.drawEdge(this.g, realizer);
            }
         }

         // Only groups have their children's edges painted here, using the visitSubtree rule with
         // this node in place of the root.
         if (this.groups.isGroup(node)) {
            NodeCursor children;
            Edge edge;
            Node child;
            Node parent;
            if (this.reversed) {
               for(children = this.groups.children(node); children.valid(); children.next()) {
                  child = children.node();

                  for(edge = child.firstOutEdge(); edge != null; edge = edge.nextOut()) {
                     parent = this.groups.parentOf(edge.source());
                     if (parent == null || this.visited.get(parent.index()) || edge.isCrossing()) {
                        this.paintEdgeIfVisibleReversed(edge);
                     }
                  }

                  for(edge = child.firstInEdge(); edge != null; edge = edge.nextIn()) {
                     parent = this.groups.parentOf(edge.target());
                     if ((parent == null || this.visited.get(parent.index()) || edge.isCrossing()) && parent != node) {
                        this.paintEdgeIfVisibleReversed(edge);
                     }
                  }
               }
            } else {
               for(children = this.groups.children(node); children.valid(); children.next()) {
                  child = children.node();

                  for(edge = child.firstOutEdge(); edge != null; edge = edge.nextOut()) {
                     parent = this.groups.parentOf(edge.source());
                     if (parent == null || this.visited.get(parent.index()) || edge.isCrossing()) {
                        this.paintEdgeIfVisible(edge);
                     }
                  }

                  for(edge = child.firstInEdge(); edge != null; edge = edge.nextIn()) {
                     parent = this.groups.parentOf(edge.target());
                     if ((parent == null || this.visited.get(parent.index()) || edge.isCrossing()) && parent != node) {
                        this.paintEdgeIfVisible(edge);
                     }
                  }
               }
            }
         }

      }

      /**
       * Edges are tested against the widened clip Rectangle, while nodes use x, y, width and
       * height, which hold the same values.
       */
      private final void paintEdgeIfVisible(Edge edge) {
         EdgeLayout edgeLayout = this.graph.getEdgeLayout(edge);
         if (edgeLayout.intersects(this.clip)) {
            this.renderer.paintNodeShape(this.g, edgeLayout);
         }

      }

      private final void paintEdgeIfVisibleReversed(Edge edge) {
         EdgeLayout edgeLayout = this.graph.getEdgeLayout(edge);
         if (edgeLayout.intersects(this.clip)) {
            this.renderer.drawNodeShape(this.g, edgeLayout);
         }

      }
   }

   /**
    * Group-aware visitor used when Renderer.reversed is off. Edges are queued once their later
    * endpoint is visited, and queued edges are painted just before the next group node, so they
    * end up beneath that group.
    */
   static final class EdgeBatcher implements GroupHierarchy.GroupVisitor {
      final Graph graph;
      final Renderer renderer;
      final double x;
      final double y;
      final double width;
      final double height;
      final Graphics2D g;
      final GroupHierarchy groups;
      final ArrayList batch;
      final BitSet visited;
      final Rectangle clip;
      private final boolean reversed;

      public EdgeBatcher(Graph graph, Renderer renderer, Graphics2D g, Rectangle clip, double x, double y, double width, double height, boolean reversed) {
         this.reversed = reversed;
         this.groups = GroupHierarchy.forGraph(graph);
         this.g = g;
         this.graph = graph;
         this.renderer = renderer;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.clip = clip;
         this.visited = new BitSet(graph.nodeCount());
         this.batch = new ArrayList(Math.max(60, graph.edgeCount()));
      }

      /**
       * Paints the queued edges with the pass's painter, skipping those outside the clip, then
       * empties the queue so nothing is painted twice; paintLayers calls it once more after
       * traversal for the rest.
       */
      void flushBatch() {
         if (this.reversed) {
            int i;
            Edge edge;
            EdgeLayout edgeLayout;
            for(i = 0; i < this.batch.size(); ++i) {
               edge = (Edge)this.batch.get(i);
               edgeLayout = this.graph.getEdgeLayout(edge);
               if (edgeLayout.intersects(this.clip)) {
                  this.renderer.drawNodeShape(this.g, edgeLayout);
               }
            }
         } else {
            for(int i = 0; i < this.batch.size(); ++i) {
               Edge edge = (Edge)this.batch.get(i);
               EdgeLayout edgeLayout = this.graph.getEdgeLayout(edge);
               if (edgeLayout.intersects(this.clip)) {
                  this.renderer.paintNodeShape(this.g, edgeLayout);
               }
            }
         }

         this.batch.clear();
      }

      public void visit(Node node) {
         NodeRealizer realizer = this.graph.getNodeRealizer(node);
         // Flushing before a group node is painted keeps the edges queued so far below that group;
         // an empty queue is not flushed.
         if (this.groups.isGroup(node) && !this.batch.isEmpty()) {
            this.flushBatch();
         }

         Edge edge;
         // An out-edge is queued if its target was visited earlier or it is crossing; an in-edge
         // is queued if its source was visited earlier and it is not crossing. When each node is
         // visited once, a non-crossing edge u to v is queued at whichever endpoint comes second,
         // and a crossing edge is queued from its source. A non-crossing self-loop is not queued,
         // since the node is marked visited only afterwards.
         for(edge = node.firstOutEdge(); edge != null; edge = edge.nextOut()) {
            if (this.visited.get(edge.target().index()) || edge.isCrossing()) {
               this.batch.add(edge);
            }
         }

         for(edge = node.firstInEdge(); edge != null; edge = edge.nextIn()) {
            if (this.visited.get(edge.source().index()) && !edge.isCrossing()) {
               this.batch.add(edge);
            }
         }

         // Marked visited only after both edge checks, so edges to nodes reached later wait for
         // that node's own visit.
         this.visited.set(node.index());
         if (this.renderer.intersectsRect(realizer, this.x, this.y, this.width, this.height)) {
            if (this.reversed) {
               this.renderer.paintEdgeShape(this.g, realizer);
            } else {
               this.renderer.drawEdge(this.g, realizer);
            }
         }

      }
   }
}
