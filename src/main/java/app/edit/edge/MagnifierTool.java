package app.edit.edge;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import javax.swing.JComponent;

import layout.geom.Point;
import graph.base.ItemList;

/**
 * Mode for magnifying an area in the view. 
 */
public class MagnifierTool extends AbstractEditMode {

	private double magnification = 2;
	private int lensRadius = 100;

	private Lens lens;
	private Diagram lensShape;

	private boolean zoomWheelEnabled = true;
	private MouseWheelListener wheelListener;
	private MouseWheelListener[] savedWheelListeners;

	public MagnifierTool() {
		setName("NAVIGATION_MAGNIFIER");
	}// constructor

	public void onMove(double dx, double dy) {
		updateLens(dx, dy);
	}// onMove


  public void onEntered(double dx, double dy) {
    updateLens(dx, dy);
  }//onEntered()


  public void onDrag(double dx, double dy) {
    updateLens(dx, dy);
  }//onDrag()


  public void mouseExited(MouseEvent e) {
    super.mouseExited(e);
    if (lens != null) {
      view.removeLayer(lens);
      lens = null;
      view.repaint();
    }//if
  }//mouseExited

  

	/**
	 * The lens diagram copies the view's size, position and scale but is given no rotation.
	 */
	protected Diagram createLensShape() {
		Diagram diagram = new Diagram(getDiagram());
		diagram.setWidth(view.getWidth());
		diagram.setHeight(view.getHeight());
		diagram.setX(view.getX());
		diagram.setY(view.getY());
    diagram.setScaleX(view.getScaleX());
		diagram.setScaleY(view.getScaleY());
		diagram.setRotation(0);
		return diagram;
	}// createLensShape


  public void setActive(boolean active) {
    if (active) {
      JComponent canvas = view.getComponent();
      if (zoomWheelEnabled) {
        // remember all wheel listeners
        savedWheelListeners = canvas.getMouseWheelListeners();
        for (int i = 0; i < savedWheelListeners.length; i++) {
					canvas.removeMouseWheelListener(savedWheelListeners[i]);
				}
				wheelListener = new WheelListener();
				canvas.addMouseWheelListener(wheelListener);
			}
			super.setEnabled(true);
		} else {
			super.setEnabled(false);
			view.removeLayer(lens);
			lens = null;
			//clean up
			if (lensShape != null) this.getDiagram().remove(lensShape);
			lensShape = null;
			//restore settings
			JComponent canvas = view.getComponent();
			if (zoomWheelEnabled) {
				if (wheelListener != null) {
					canvas.removeMouseWheelListener(wheelListener);
					wheelListener = null;
				}
				// This assumes the tool was activated before with the wheel enabled; otherwise
				// savedWheelListeners is null at this point.
				for (int i = 0; i < savedWheelListeners.length; i++) {
					canvas.addMouseWheelListener(savedWheelListeners[i]);
				}
			}
			view.repaint();
		}
	}// setActive

	private void updateLens(double dx, double dy) {
		if (!isActive()) {
			// Moving the pointer enables the tool, so the lens appears as soon as the pointer
			// enters the view.
			setEnabled(true);
		}
		if (lens == null) {
			lensShape = createLensShape();
			lens = new Lens(lensShape);
			lens.setMagnification(magnification);
			lens.setRadius(lensRadius);
			view.addLayer(lens);
			// The center is set on creation so the first repaint area below starts from the
			// pointer and not from the origin.
			lens.setCenter(new Point(dx, dy));
		}
		// The old and new lens frames are joined so that a single repaint clears the old lens and
		// draws the new one.
		Rectangle2D bounds = lens.getLensFrame();
		lens.setCenter(new Point(dx, dy));
		bounds.add(lens.getLensFrame());
		// A margin of 5 screen pixels, converted to diagram units, also repaints the edge of the
		// lens outline. At zoom 2 the margin is 2.5 units on every side.
		double offset = 5 / view.getZoom();
		bounds.setFrame(bounds.getX() - offset, bounds.getY() - offset,
				bounds.getWidth() + offset * 2, bounds.getHeight() + offset * 2);
		view.repaint(bounds);
	}// updateLens

  
  

  
 
  

	
	public void setMagnification(double m) {
		if (magnification != m) {
			magnification = m;
			if (lens != null) {
				lens.setMagnification(magnification);
				view.repaint();
			}
		}
	}// setMagnification

	public double getMagnification() {
		return magnification;
	}// getMagnification

	public void setLensRadius(int r) {
		if (r != lensRadius) {
			lensRadius = r;
			if (lens != null) {
				lens.setRadius(lensRadius);
				view.repaint();
			}
		}
	}// setLensRadius

	public int getLensRadius() {
		return lensRadius;
	}// getLensRadius

	/**
	 * Changes the magnification on mouse wheel events, or the lens radius
	 * while the control key is held down.
	 * @param e the mouse wheel event
	 */
	public void handleWheel(MouseWheelEvent e) {
		int delta = 0;

		//process the current mouse wheel event
		if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
			delta = e.getWheelRotation();
		} else if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			// A unit scroll uses the total units, so a fast scroll changes the value in larger
			// steps.
			delta = e.getUnitsToScroll();
		}

		if (delta != 0) {
			// Without Ctrl the wheel changes the magnification; with Ctrl held down it changes the
			// radius.
			if ((e.getModifiers() & InputEvent.CTRL_MASK) == 0) {
				setMagnification(scaleMagnification(magnification, delta));
			} else {
				setLensRadius(scaleRadius(lensRadius, delta));
			}
		}
	}// handleWheel
	
	/**
	 * Scales the given radius using the delta value that was passed by the
	 * event.
	 * <p>
	 * Subclasses may override this method to use any other kind of algorithm.
	 * 
	 * @param radius
	 *            the current radius of the lens.
	 * @param delta
	 *            the value that is used to scale the lens.
	 * @return the new radius of the lens.
	 */
	protected int scaleRadius(int radius, int delta) {
		int factor = 10;
		if (delta == 0) {
			return radius;
		} else {
			// Each wheel unit changes the radius by 10 px, and it never drops below 10. Radius 30
			// with delta -5 gives max(10, -20) = 10.
			return Math.max(factor, radius + delta * factor);
		}
	}// scaleRadius

	/**
	 * Scales the given magnification using the delta value that was passed by
	 * the event.
	 * <p>
	 * Subclasses may override this method to use any other kind of algorithm.
	 * 
	 * @param m
	 *            the current magnification of the lens.
	 * @param delta
	 *            the value that is used to scale the lens.
	 * @return the new magnification of the lens.
	 */
	protected double scaleMagnification(double m, int delta) {
		double factor = 1.25;
		if (delta == 0) {
			return m;
		} else {
			// Scrolling away (positive delta) divides by 1.25 and scrolling back multiplies by
			// 1.25, with a lower limit of 1. 2 becomes 1.6, then 1.28, then 1.
			return Math.max(1, (delta > 0) ? (m / factor) : (m * factor));
		}
	}//scaleMagnification()

	public boolean isZoomWheelEnabled() {
		return zoomWheelEnabled;
	}// isZoomWheelEnabled

	public void setZoomWheelEnabled(boolean zoomWheelEnabled) {
		this.zoomWheelEnabled = zoomWheelEnabled;
	}// setZoomWheelEnabled

	// --- Inner Classes ---
	class Lens implements Layer {

		private Point center;
		private int radius;
		private double magnification;

		private Diagram lensShape;

		private boolean visibleFlag = true;

		ItemList hiddenShapes = new ItemList();

		Lens(Diagram lensShape) {
			magnification = 2;
			radius = 100;
			center = Point.ORIGIN;
			this.lensShape = lensShape;
		}// constructor

		// --- Paint ---
		public void paint(Graphics2D graph2D) {
			// The paint calls alternate: on one call the lens removes itself and draws nothing,
			// and on the next it draws.
			if (visibleFlag) {
				view.addLayer(this);
				view.removeLayer(this);
				visibleFlag = false;
				return;
			} else {
				visibleFlag = true;
			}

			//add the other layers to the lens diagram
			hideShapes();

			//initialize variables
			Graphics2D g = (Graphics2D) graph2D.create();
			Shape clip = g.getClip();
			Rectangle2D lensFrame = getLensFrame();
			Ellipse2D.Double lensShape;
			lensShape = new Ellipse2D.Double();
			lensShape.setFrame(lensFrame);

			//initialize clip
			g.clip(lensShape);

			//magnification!=1 is used as a trigger for displaying the lens content.
			//if magnification is 1 then only the boundaries are drawn.
			if (magnification != 1) {
				// The lens content is drawn in coordinates that start at the top-left corner of
				// the lens frame.
				g.translate(lensFrame.getX(), lensFrame.getY());
				this.lensShape.setDiagram(getDiagram());

				//size of the lens in diagram units
				double fx;
				double fy;
				// The lens diameter is given in screen pixels and converted here to diagram units.
				// Radius 100 at zoom 2 gives 100 units.
				fx = 2 * radius / view.getZoom();
				fy = 2 * radius / view.getZoom();

				int w;
				int h;
				double labelHeight = 20 / view.getZoom();
				w = (int) (fx);
				h = (int) (fy);

				this.lensShape.setSize(w, h);
				this.lensShape.setZoom(magnification);
				this.lensShape.setPosition(center.x, center.y);
				
				//resize with room for the label
				h = (int) (fy + labelHeight);
				this.lensShape.setSize(w, h);


				this.lensShape.paint(g);

				// restore transform
				g.translate(-lensFrame.getX(), -lensFrame.getY());
				
				//clean up
				getDiagram().remove(this.lensShape);
			}// if magnification != 1

			//restore the other layers
			restoreShapes();

			//restore clip
			g.setClip(clip);

			//draw lens boundaries
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(1.5f / (float) view.getZoom()));
			g.setColor(Color.black);
			g.draw(lensShape);

		}// paint

		public Rectangle2D getLensFrame() {
			Rectangle2D.Double lensFrame = new Rectangle2D.Double();
			// The radius is kept in screen pixels, so the lens keeps the same size on screen at
			// any zoom.
			double tempRadius = (double)((double)radius / view.getZoom());
			lensFrame.setFrame(center.x - tempRadius, center.y
					- tempRadius, tempRadius * 2, tempRadius *2);
			return lensFrame;
		}// getLensFrame

		public void hideShapes() {
			Iterator iter;
			iter = view.getLayers().iterator();
			Layer layer;
			while (iter.hasNext()) {
				layer = (Layer) iter.next();
				// The lens is left out so that the lens diagram never draws itself inside itself.
				if (layer != MagnifierTool.this.lens) {
					hiddenShapes.add(layer);
					lensShape.add(layer);
				}
			}// while
		}// hideShapes

		public void restoreShapes() {
			Layer layer;
			while (!hiddenShapes.isEmpty()) {
				layer = (Layer) hiddenShapes.pop();
				lensShape.remove(layer);
			}// while
		}// restoreShapes

		public Rectangle getBounds() {
			Rectangle rect = new Rectangle();
			rect.setFrame(getLensFrame());
			return rect;
		}// getBounds

		public void setCenter(Point pD) {
			center = pD;
		}// setCenter

		public Point getCenter() {
			return center;
		}// getCenter

		public int getRadius() {
			return radius;
		}// getRadius

		public void setRadius(int r) {
			radius = r;
		}// setRadius

		public double getMagnification() {
			return magnification;
		}// getMagnification

		public void setMagnification(double m) {
			magnification = m;
		}// setMagnification
	}// class Lens

	/**
	 * Adds the lens to the view when painted.
	 */
	class LensRemover implements Layer {

		public void paint(Graphics2D graph2D) {
			view.addLayer(MagnifierTool.this.lens);
		}// paint

		public Rectangle getBounds() {
			return MagnifierTool.this.lens.getBounds();
		}// getBounds
	}// class LensRemover

	class SelectionOverlay implements Layer {

		ItemList hiddenShapes = new ItemList();

		// --- Paint ---
		public void paint(Graphics2D graph2D) {
			// take the collected layers out of the lens diagram
			while (!hiddenShapes.isEmpty()) {
				Layer layer = (Layer) hiddenShapes.pop();
				lensShape.remove(layer);
			}// while

			getDiagram().addLayer(this);
		}// paint

		public void collectLenses() {
			Layer layer;
			for (Iterator iter = view.getLayers().iterator(); iter.hasNext();) {
				layer = (Layer) iter.next();
				if (layer != MagnifierTool.this.lens) {
					hiddenShapes.add(layer);
					view.removeLayer(layer);
					lensShape.add(layer);
				}
			}// for
		}//collectLenses()

		/**
		 * Returns same bounds as lens.
		 */
		public Rectangle getBounds() {
			return MagnifierTool.this.lens.getBounds();
		}// getBounds

	}// class SelectionOverlay

	/**
	 * Forwards mouse wheel events to {@link MagnifierTool#handleWheel}.
	 */
	class WheelListener implements MouseWheelListener {
		public void mouseWheelMoved(MouseWheelEvent e) {
			handleWheel(e);
		}// mouseWheelMoved
	}// class WheelListener

}
