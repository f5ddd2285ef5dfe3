package app.edit.edge;

import graph.base.Edge;
import graph.base.EdgeSet;
import graph.base.ArcCosts;
import graph.base.ItemIterator;
import graph.base.ItemList;
import layout.geom.Point;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * Edit mode that lets the user lift one end of an edge and drop it on a handle point around the
 * node at that end. With copying on, a copy of the edge is dragged in a separate scene layer and
 * the real edge is reconnected on drop.
 */
public class EdgeEditTool extends AbstractEditMode {
   
   // the last mouse position
   double lastX;
   double lastY;
   // the Port under the cursor
   protected Port pressedEdge;
   // the highlight layer showing the handles
   HighlightLayer highlight;
   // the candidate handle points around the anchor node
   protected ItemList handles;
   // the NodeRealizer at the dragged end of the edge
   NodeRealizer anchor;
   // the EdgeLayout of the port
   EdgeLayout edge;
   // when set, releasing the mouse drops the edge end
   private boolean hovering = true;
   // whether the source end of the edge is dragged
   private boolean forward;
   // whether a copy of the edge is shown while dragging
   private boolean copying;
   // holds the copied edge while the original is hidden
   private SceneLayer sceneLayer = new SceneLayer();
   // the helper node the copied edge is anchored to
   private graph.base.Node handleNode;
   // set while an edit begun for the scene layer is still open
   private boolean layerAdded;
   // the handle point nearest to the cursor
   private Point nearest;
   // the shape used to paint a handle
   private final Ellipse2D handleShape = new Ellipse2D.Double();
   
   public EdgeEditTool(EditorContext context) {
      super(context);
   }
   
   public EdgeEditTool() {
   }
   
   public boolean isCopying() {
      return copying;
   }
   
   /**
    * Sets whether a copy of the edge is shown while it is dragged.
    * 
    * @param b true to drag a copy of the edge
    */
   public void setCopying(boolean b) {
      copying = b;
   }
   
   @Override
   protected HitTest findAt(double x, double y) {
      // Kind 0 (HIT_PORT): only ports count as hits.
      return new HitTest(getGraph(), x, y, 0);
   }
   
   @Override
   public void press(double x, double y) {
      HitTest ht = findAt(x, y);
      if(ht.hasPortHits()) {
         Graph graph = getGraph();
         setActive(true);
         pressedEdge = ht.getPortHit();
         // prefer a hit port that is the target port of its edge
         ItemIterator it = ht.portHitIterator();
         while(it.ok()) {
            Port hit = (Port)it.current();
            if (hit == hit.getOwner().getTargetPort()) {
               pressedEdge = hit;
               break;
            } else  {
               it.advance();
            }
         }
         lastX = x;
         lastY = y;
         edge = pressedEdge.getOwner();
         final Edge e = edge.getEdge();
         layerAdded = false;
         sceneLayer.clear();
         
         // Read once so the whole press works with one value, even if setCopying is called during
         // the press.
         final boolean copying = isCopying();
         if (copying) {
            // This edit stays open until release or drop sees layerAdded and calls endEdit. Both
            // paths must keep that pairing.
            graph.beginEdit();
            layerAdded = true;
            swatches.add(sceneLayer);
         }
         
         // Recorded before any port moves, so the edge state from before the drag can be restored.
         graph.addEdit(new EdgeSet(e).createEdit());

         // Read again after the edit is recorded, so the end checks below use the current owner of
         // the pressed port.
         edge = pressedEdge.getOwner();
         if(pressedEdge == edge.getSourcePort()) {
            // drag at the source end
            forward = true;
            anchor = edge.getSourceRealizer();

            if (copying) {
               // The dragged end of the copy hangs on an invisible helper node placed 50 below the
               // press point. The port offset of 0,0 below keeps that end on the helper's center.
               handleNode = sceneLayer.addNode(newAnchor(x, y+50));
               
               graph.base.Node target = sceneLayer.addNode(oppositeAnchor(edge.getTargetRealizer()));
               final Edge newEdge = sceneLayer.addEdge(handleNode, target, oppositeEdge(edge));

               EdgeLayout el = sceneLayer.edgeAt(newEdge);
               el.getSourcePort().setLocation(0,0);
            }
            
         } else {
            // drag at the target end
            forward = false;
            anchor = edge.getTargetRealizer();
            
            if (copying) {
               graph.base.Node source = sceneLayer.addNode(oppositeAnchor(edge.getSourceRealizer()));
               handleNode = sceneLayer.addNode(newAnchor(x, y+50));
               
               final Edge newEdge = sceneLayer.addEdge(source, handleNode, oppositeEdge(edge));
               EdgeLayout el = sceneLayer.edgeAt(newEdge);
               el.getTargetPort().setLocation(0,0);
            }
         }
         
         // Handles are built for the node at the dragged end, styled by the pressed edge.
         rebuildHighlight(anchor, e);
         graph.updateViews();
         
         // When copying, the original edge is also made invisible so only the copy in the scene
         // layer shows. Release and drop make it visible again.
         edge.setHidden(true);
         edge.setVisible(!copying);
         
         swatches.setMode(1);
         swatches.setCursor(getHandCursor());
      } else {
         reset();
      }
   }
   
   protected EdgeLayout oppositeEdge(EdgeLayout current) {
      return current.getOpposite();
   }
   
   protected NodeRealizer oppositeAnchor(NodeRealizer realizer) {
      return realizer.getOpposite();
   }
   
   protected NodeRealizer newAnchor(double x, double y) {
      // Helper node of size 0.1 by 0.1 that is never painted. It only gives the copied edge an end
      // to attach to.
      BaseShape result = new BaseShape();
      result.setSize(0.1, 0.1);
      result.setVisible(false); // no need to show that.
      result.setLocation(x, y);
      result.setShapeType((byte) 0);
      return result;
   }
   
   private void rebuildHighlight(NodeRealizer nr, Edge style) {
      swatches.getModel();
      if(highlight != null) {
         swatches.remove(highlight);
      }
      // A snap distance of zero or less falls back to 20.
      double snap = swatches.getSnapDistance();
      if(snap <= 0) {
         snap = 20.0;
      }
      handles = buildOutline(nr.getNode(), style, snap);
      // The repaint area starts as the node grown by 10 on each side. Each handle then widens it
      // by a 20 by 20 box. For example, a 30 by 20 node at 100,100 with no handles gives the
      // rectangle 90,90 of size 50 by 40.
      Rectangle2D.Double r = new Rectangle2D.Double(nr.getX()-10.0, nr.getY()-10.0, nr.getWidth()+20.0, nr.getHeight()+20.0);
      
      for(ItemIterator hit = handles.iterator(); hit.ok(); hit.advance()) {
         Point p = (Point)hit.current();
         Rectangle2D.Double b = new Rectangle2D.Double(p.x-10.0, p.y-10.0, 20.0, 20.0);
         r.add(b);
      }
      highlight = new HighlightLayer(handles, r, nr.getNode(), style);
      swatches.add(highlight);
      swatches.update();
   }

   protected ItemList buildOutline(graph.base.Node n, Edge style, double snap) {
      // The handle points are the outline of the node's realizer at the snap distance. The edge
      // parameter is there for subclasses that override this.
      return swatches.getModel().realizerFor(n).outline(snap);
   }

   @Override
   public void drag(double x, double y) {
      if(pressedEdge != null) {
         if(isCopying()) {
            graph.base.Node n = findNodeAt(x, y);
            // A new anchor is taken only when the cursor is over a different node. The old and new
            // highlight bounds are joined so both areas are repainted in one call.
            if(n != null && n != anchor.getNode()) {
               anchor = swatches.getModel().realizerFor(n);
               Rectangle r = highlight.getBounds();
               rebuildHighlight(anchor, pressedEdge.getOwner().getEdge());
               r.add(highlight.getBounds());
               swatches.repaint(r.getX(), r.getY(), r.getWidth(), r.getHeight());
            }
         } else {
            // Without copying, the anchor never changes, but the highlight is still rebuilt on
            // every drag event.
            rebuildHighlight(anchor, pressedEdge.getOwner().getEdge());
         }
         lastX = x;
         lastY = y;
         moveSelectedPoint(x, y);
         findNearestPoint(x, y);
         swatches.update();
      }
   }
   
   /**
    * Leaves nearest null when there are no handles. paintHandle compares against this value.
    */
   private void findNearestPoint(double x, double y) {
      Point dragged = new Point(x,y);
      nearest = null;
      double minDistance = Double.MAX_VALUE;
      for(ItemIterator hit = handles.iterator(); hit.ok(); hit.advance()) {
         Point p = (Point)hit.current();
         // Squared distances give the same order as true distances, so no square root is needed.
         // On a tie the first handle in the list wins.
         double dist = Point.distanceSq(dragged, p);
         if(dist < minDistance) {
            minDistance = dist;
            nearest = p;
         }
      }
   }

   protected graph.base.Node findNodeAt(double x, double y) {
      // The node already at the dragged end wins when the cursor is inside it. Otherwise a hit
      // test for nodes (kind 4, HIT_NODE) is used, which may return null.
      if(forward) {
         if(pressedEdge.getOwner().getSourceRealizer().contains(x, y)) {
            return pressedEdge.getOwner().getEdge().getSource();
         }
      } else {
         if(pressedEdge.getOwner().getTargetRealizer().contains(x, y)) {
            return pressedEdge.getOwner().getEdge().getTarget();
         }
      }
      return new HitTest(getGraph(), x, y, 4).getNodeHit();
   }
   
   protected void moveSelectedPoint(double x, double y) {
      EdgeLayout el;
      // Moves the copy when one exists, otherwise the real edge. The copy is always the last edge
      // in the scene layer.
      if (sceneLayer.isEmpty()) {
         el = pressedEdge.getOwner();
      } else {
         el = sceneLayer.edgeAt(sceneLayer.lastIndex());
      }
      if(forward) {
         getGraph().setSourcePointAbs(el.getEdge(), new Point(x, y));
      } else {
         getGraph().setTargetPointAbs(el.getEdge(), new Point(x, y));
      }
      // Marked edges also get the extra adjustment in OptionTarget at the new point.
      if(isMarked(el.getEdge())) {
              OptionTarget.adjust(this.swatches, el, x, y, forward);
      }
   }
   
   protected boolean isMarked(Edge edge) {
      ArcCosts ac= getGraph().getEdgeData(GraphKeys.ARC_COSTS);
      return ac != null && ac.isMarked(edge);
   }
   
   @Override
   public void release(double x, double y) {
      // With hovering on, which is the default, release is handled exactly like a drop.
      if(isHovering()) {
         drop(x, y);
      } else {
         if(pressedEdge != null) {
            reconnectEdge();
            moveSelectedPoint(x, y);
            swatches.setCursor(getDefaultCursor());
            swatches.setMode(0);
            swatches.remove(highlight);
            if (!sceneLayer.isEmpty()) {
               swatches.remove(sceneLayer);
               sceneLayer.clear();
            }
            setActive(false);
            getGraph().commitChanges();
         }
         // This line runs even when no press was active. It then uses the edge from the last
         // press, if there was one.
         if (edge != null) {
            edge.setVisible(true);
         }
         
         if (layerAdded) {
            getGraph().endEdit();
            layerAdded = false;
         }
         reset();
      }
   }

   /**
    * When copying, reconnects the pressed edge to the anchor node if the
    * anchor differs from the realizer at the dragged end.
    */
   private void reconnectEdge() {
      // Reconnects only when copying. Without copying the anchor cannot change during a drag.
      if (isCopying()) {
         if(forward) {
            if (pressedEdge.getOwner().getSourceRealizer() != anchor) {
               getGraph().changeEdge(pressedEdge.getOwner().getEdge(),
                     anchor.getNode(), 
                     pressedEdge.getOwner().getEdge().getTarget()
               );
            }
         } else {
            if (pressedEdge.getOwner().getTargetRealizer() != anchor) {
               getGraph().changeEdge(pressedEdge.getOwner().getEdge(),
                     pressedEdge.getOwner().getEdge().getSource(),
                     anchor.getNode());
            }
         }
      }
   }

   @Override
   public void drop(double x, double y) {
      if(pressedEdge != null) {
         moveSelectedPoint(x, y);
         if(handles != null) {
            // snap the port to the handle nearest to the drop position
            Point dropped = new Point(x, y);
            double minDistance = Double.MAX_VALUE;
            Point closest = null;
            for(ItemIterator hit = handles.iterator(); hit.ok(); hit.advance()) {
               Point p = (Point)hit.current();
               double dist = Point.distanceSq(dropped, p);
               if(dist < minDistance) {
                  minDistance = dist;
                  closest = p;
               }
            }
            if(closest != null) {
               // The port offset is relative to the anchor's center. For example, a handle at
               // 120,80 on an anchor centered at 100,100 gives the offset 20,-20.
               pressedEdge.setLocation(closest.getX()-anchor.getCenterX(), closest.getY()-anchor.getCenterY());
               moveSelectedPoint(closest.getX(), closest.getY());
            }
         }
         // Reconnection comes after snapping, so the port offset set above belongs to the final
         // anchor.
         reconnectEdge();
         
         if (!sceneLayer.isEmpty()) {
            // copy the bends of the copied edge to the real edge
            EdgeLayout el = sceneLayer.edgeAt(sceneLayer.lastIndex());
            // Copies the bends of the copy into the real edge by index. Existing bends are moved
            // and extra ones are appended. Bends beyond the copy's count stay as they are.
            for (int i = 0; i < el.bendCount(); i++) {
               Node temp = el.getBend(i);
               if (edge.bendCount() <= i) {
                  edge.addBend(temp.getX(), temp.getY());
               } else {
                  edge.getBend(i).setPosition(temp.getX(), temp.getY());
               }
            }
            edge.setVisible(true);
            swatches.remove(sceneLayer);
            sceneLayer.clear();
         }
         
         swatches.setCursor(getDefaultCursor());
         swatches.setMode(0);
         swatches.remove(highlight);
         highlight = null;
         pressedEdge = null;
         setActive(false);
         getGraph().commitChanges();
      }
      // Closes the edit opened in press even when no edge was pressed, so beginEdit and endEdit
      // stay balanced.
      if (this.layerAdded) {
         getGraph().endEdit();
         layerAdded = false;
      }
      reset();
   }
   
   
   
   /**
    * Paints the handles and reports the bounds computed in rebuildHighlight as its repaint area.
    */
   class HighlightLayer implements Layer {
      ItemList shape;
      Rectangle2D bounds;
      Edge style;
      graph.base.Node anchor;
      HighlightLayer(ItemList list, Rectangle2D bounds, graph.base.Node node, Edge edge) {
         shape = list;
         this.bounds = bounds;
         anchor = node;
         style = edge;
      }
      public void paint(Graphics2D pen) {
         for(ItemIterator hit = shape.iterator(); hit.ok(); hit.advance()) {
            Point p = (Point)hit.current();
            paintHandle(pen, p, anchor, style);
         }
      }
      public Rectangle getBounds() {
         return bounds.getBounds();
      }
   }
   
   /**
    * Hook to paint a handle. Valid handles are drawn green when they are
    * the nearest to the cursor and red otherwise; invalid ones are gray.
    *
    * @param pen The graphics to paint the handle with
    * @param p the point of the handle
    * @param base the anchor of the handle
    * @param style the edge being edited
    */
   protected void paintHandle(Graphics2D pen, Point p, graph.base.Node base, Edge style) {
      // A handle is valid while hovering, or when FLAG_3 is not set.
      paintHandleState(pen, p, base, style, 
            isHovering() || !hasFlag(FLAG_3),
            p.equals(nearest)
      );
   }
   
   /**
    * Paints a handle as a small circle in the color given by its state.
    * 
    * @param pen the graphics to paint with
    * @param handle the point of the handle
    * @param base the anchor of the handle
    * @param style the edge being edited
    * @param valid false to paint the handle gray
    * @param selected true to paint a valid handle green instead of red
    */
   protected void paintHandleState(Graphics2D pen, Point handle, graph.base.Node base, 
         Edge style, boolean valid, boolean selected) {
      if(valid) {
         if(selected) {
            pen.setColor(Color.green);
         } else {
            pen.setColor(Color.red);
         }
      } else {
         pen.setColor(Color.gray);
      }
      final Ellipse2D outer = this.handleShape;
      // A 6 by 6 circle centered on the handle. The same Ellipse2D is reused for every handle, so
      // painting is not reentrant.
      outer.setFrame(
            handle.getX()-3,
            handle.getY()-3,
            6,6);
      pen.fill(outer);
      pen.setColor(Color.black);
      pen.draw(outer);
   }
   
   public boolean isHovering() {
      return hovering;
   }
   
   public void setHovering(boolean hovering) {
      this.hovering = hovering;
   }
   
   @Override
   public void refresh() throws UnsupportedOperationException {
      // Ends an active drag at the last known mouse position.
      if(isActive()) {
         drop(lastX, lastY);
      }
   }
   
   /**
    * The Cursor being shown when an edge is lifted.
    * 
    * @return the move cursor.
    * @see Cursor#getPredefinedCursor(int)
    */
   public Cursor getHandCursor() {
      return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
   }
   
   /**
    * The Cursor being shown when not dragging.
    * 
    * @return the default cursor.
    * @see Cursor#getPredefinedCursor(int)
    */
   public Cursor getDefaultCursor() {
      return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
   }
   
   /**
    * Graph used as a layer that paints the copied edge while it is
    * being dragged.
    */
   static class SceneLayer extends Graph implements Layer {
      
      public void paint(Graphics2D paper) {
         // Paints only the last edge, which is the dragged copy. Calling this on an empty layer
         // fails.
         edgeAt(lastIndex()).paint(paper);
      }

      public Rectangle getBounds() {
         return computeBounds();
      }      
   }
}
