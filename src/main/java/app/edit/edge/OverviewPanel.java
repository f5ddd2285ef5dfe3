/*
 * Shows the graph of another Diagram in miniature and marks that diagram's visible area with a
 * shaded rectangle, from which the user pans or zooms the watched diagram. Property changes from
 * the watched diagram refresh the rectangle and world bounds. The painter caches a rendered image
 * and a fogged copy and on each paint draws one in full and the other only inside the rectangle.
 * Hover, drag, a corner zoom handle and optional keys all end in scrollTo or setZoom on the
 * watched diagram, and scrollTo may animate through ScrollAnimator; client properties named
 * Overview.* tune the behavior.
 */
package app.edit.edge;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Timer;

/**
 * An overview component for a Diagram.
 *
 */
public class OverviewPanel extends Diagram implements PropertyChangeListener
{
	class OverviewMouseHandler extends AbstractEditMode
	{
		double pressX, pressY;
		double startViewX, startViewY;
		boolean panning;
		double zoomAnchorX, zoomAnchorY;
		boolean zooming;
		/**
		 * Cleared on each press and set on each drag; while set, hovering doesn't scroll the
		 * watched diagram.
		 */
		boolean dragged;

		public OverviewMouseHandler ( Diagram context )
		{
			super(context);
		}

		@Override
		public void hoverAt ( double doubleX, double doubleY )
		{
			// Progress 0.5 lets scrollTo animate when animation is enabled; otherwise the center
			// jumps to the point.
			if ( !dragged )
				OverviewPanel.this.scrollTo(doubleX, doubleY, .5);
		}

		@Override
		public void startDrag ( double doubleX, double doubleY )
		{
			// Presses outside the rectangle don't start panning, so the following drag does
			// nothing.
			if ( !viewport.contains(doubleX, doubleY) )
				return;

			pressX = doubleX;
			pressY = doubleY;
			startViewX = OverviewPanel.this.view.getCenter().getX();
			startViewY = OverviewPanel.this.view.getCenter().getY();
			panning = true;
		}

		@Override
		public void drag ( double doubleX, double doubleY )
		{
			// Moves the watched center by the pointer delta from the center at press time, so the
			// rectangle follows the pointer; progress 1 skips animation.
			if ( panning )
				OverviewPanel.this.scrollTo(
					startViewX  + (doubleX - pressX), startViewY + (doubleY - pressY), 1d);
		}

		@Override
		public void endDrag ( double doubleX, double doubleY )
		{
			panning = false;
			zooming = false;
		}

		@Override
		public void mousePressed ( MouseEvent e )
		{
			dragged = false;

			// With zooming allowed, a press within 3 pixels of the rectangle's bottom-right
			// corner, where the painter draws its handle, starts zooming around the watched
			// diagram's current center instead of panning.
			if (Boolean.TRUE.equals(OverviewPanel.this.getClientProperty("Overview.AllowZooming") ))
			{
				int wx = toViewCoordX( viewport.bounds.getMaxX() );
				int wy = toViewCoordY( viewport.bounds.getMaxY() );

				if (
					Math.abs ( wx - e.getX() ) < 3 &&
					Math.abs ( wy - e.getY() ) < 3 )
					{

						zooming = true;
						zoomAnchorX = view.getCenter().getX();
						zoomAnchorY = view.getCenter().getY();
					}

				else
				{
					zooming = false;
					super.mousePressed ( e );
				}
			}

			else
				super.mousePressed ( e );
		}

		@Override
		public void mouseDragged ( MouseEvent e )
		{
			dragged = true;

			if ( zooming )
			{
				double xx = toWorldCoordX(e.getX());
				double yy = toWorldCoordY(e.getY());

					// Twice the distance from the anchor is the world span the watched diagram
					// should show, and the smaller of the two canvas-to-span ratios keeps both
					// axes in view. Example: anchor x 500, pointer x 700 and an 800 pixel canvas
					// give a span of 400 and a zoom of 2.
					double xdiff = Math.abs ( zoomAnchorX - xx ) * 2;
				double ydiff = Math.abs ( zoomAnchorY - yy ) * 2;

				double wdiff = view.getCanvasComponent().getWidth()  / xdiff;
					double hdiff = view.getCanvasComponent().getHeight() / ydiff;

					double zm = Math.min ( wdiff, hdiff );

								if ( zm != view.getZoom() )
				{
						view.setZoom(zm);
					// Re-centering after the zoom keeps the anchor in the middle.
					view.setCenter ( zoomAnchorX, zoomAnchorY );
					view.refreshViewport();
					}
			}

			else
			{
				super.mouseDragged ( e );
			}
		}

	}

	final class OverviewPainter extends DiagramPainter
	{
		private BufferedImage backBuffer;
		private BufferedImage frontBuffer;
		private ConvolveOp blurOp;

		/**
		 * Builds the blur once from a 5 by 5 Gaussian kernel whose sigma comes from
		 * Overview.funkyTheta, or 0.9. Returns true only when the buffers were missing or the
		 * component size changed, after reallocating both, with alpha on macOS, so the caller
		 * redraws them.
		 */
		private boolean ensureBuffers ()
		{
			if ( blurOp == null ){
					int size = 5;
				double theta = .9;

				Object thetaProperty =OverviewPanel.this.getClientProperty("Overview.funkyTheta");
					if (thetaProperty instanceof Number)
					theta = ((Number)thetaProperty).doubleValue();

					float[] kval = gaussianKernel(theta, size);
					blurOp = new ConvolveOp(new Kernel(size, size, kval));
			}
									
							if ( backBuffer != null &&
				   getWidth()  == backBuffer.getWidth() &&
				   getHeight() == backBuffer.getHeight() )
				return false;

						if ( !isMac ){
				backBuffer = new BufferedImage(
						getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
				frontBuffer = new BufferedImage(
						getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
				}

								else{
				backBuffer = new BufferedImage(
						getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
				frontBuffer = new BufferedImage(
						getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
				}

			return true;
		}

		public OverviewPainter(Diagram view)
		{
			super(view);
		}

		@Override
		public void paintComponent ( Graphics gx )
		{


			// The diagram is rendered again only for fresh buffers or a pending refresh; otherwise
			// the cached images are reused and only the rectangle moves.
			if ( ensureBuffers() || needsRepaint
			)
			{

				BufferedImage fbuf = frontBuffer;
				BufferedImage bbuf = backBuffer;

										Object foglevel = OverviewPanel.this.getClientProperty("Overview.FogColor");
				Color fooll = (Color)foglevel;
				
				if (fooll == null)
					fooll = new Color(0.85f, 0.85f, 0.85f, 0.6f);

				if ( needsRepaint )
				{
					refreshTransform();
					needsRepaint = false;
				}

				// draw into back buffer

				Graphics2D ga = bbuf.createGraphics();
				try
				{
					ga.setColor ( getBackground() );
					ga.clearRect ( 0, 0, getWidth(), getHeight() );
					ga.setClip ( 0, 0, getWidth(), getHeight() );
					super.paintComponent(ga);
				}
				finally
				{
					ga.dispose();
				}

								// The Funky style, outside macOS, puts a blurred copy of the back
								// buffer in the front buffer, otherwise a plain copy; either way
								// the fog color covers the whole front buffer.
								if ("Funky".equals(OverviewPanel.this.getClientProperty("Overview.PaintStyle")) && !isMac){

										blurOp.filter(backBuffer, frontBuffer);

										ga = fbuf.createGraphics();
					try{
							ga.setColor ( fooll );
							ga.fillRect ( 0, 0, getWidth(), getHeight() );

											}

											finally{
							ga.dispose();
						}
														}

								else{

										ga = fbuf.createGraphics();

										try{
						ga.drawImage( backBuffer, 0, 0, null );

						ga.setColor ( fooll );
							ga.fillRect ( 0, 0, getWidth(), getHeight() );

											}

					finally{
						ga.dispose();
					}

				}


			}


			if ( needsRepaint )
			{
				refreshTransform();
				needsRepaint = false;
			}

				BufferedImage bbuf, fbuf;

			// Normally the fogged image fills the component and the plain one shows through the
			// rectangle; Overview.Inverse swaps them.
			if (Boolean.TRUE.equals(OverviewPanel.this.getClientProperty("Overview.Inverse")))
			{
				bbuf = backBuffer;
				fbuf = frontBuffer;
			}

			else
			{
				bbuf = frontBuffer;
				fbuf = backBuffer;
			}

			gx.drawImage(fbuf, 0, 0, null);

			// draw the other buffer inside the visible rect
			int rimx = worldToViewX(viewport.bounds.x);
			int rimy = worldToViewY(viewport.bounds.y);

				int rIMx = Math.max(0, rimx);
			int rIMy = Math.max(0, rimy);
			int riMX = worldToViewX(viewport.bounds.getMaxX());
				int riMY = worldToViewY(viewport.bounds.getMaxY());
				int rimX = Math.min(getWidth(),  riMX);
				int rimY = Math.min(getHeight(), riMY);

				if ( rimX >= rIMx && rimY >= rIMy )
			{
				gx.drawImage(bbuf, rIMx, rIMy, rimX, rimY,
							 rIMx, rIMy, rimX, rimY,
							 null);

				Color borderColor = (Color)OverviewPanel.this.getClientProperty("Overview.BorderColor");
				if( borderColor == null ){
					borderColor = Color.lightGray;
				}
				gx.setColor(borderColor);
				gx.drawRect ( rimx, rimy, riMX-rimx, riMY-rimy );

				// The 3 by 3 handle sits on the bottom-right corner, matching the 3-pixel hit test
				// in mousePressed.
				if (Boolean.TRUE.equals(OverviewPanel.this.getClientProperty("Overview.AllowZooming") ))
				{
					gx.setColor ( Color.darkGray );
					gx.fillRect ( riMX - 1, riMY-1, 3, 3 );
				}
			}

		}
	}

	/**
	 * Picks ARGB buffers and disables the blur; set from os.name by the static block, and left
	 * false if reading it throws a SecurityException.
	 */
	private static boolean isMac = false;

										static{

		try{
			String os = System.getProperty("os.name").toLowerCase();
				if (os.startsWith("mac"))
				isMac = true;
			else
				isMac = false;
		}

				catch(SecurityException se){
			isMac = false;
		}
	}

	Diagram view;
	ViewportRect viewport;
	/**
	 * Marks the cached images stale; paintComponent clears it after refreshing the transform.
	 */
	boolean needsRepaint;
	/**
	 * Visible area at the last Zoom or ViewPoint event, so the next one can repaint the union of
	 * the old and new areas.
	 */
	private Rectangle2D lastViewRect;

	/**
	 * Holds the watched diagram's visible area in world coordinates, fills it with translucent
	 * gray and serves as the hit test for panning.
	 */
	private static class ViewportRect implements Layer
		{
		private Rectangle2D.Double bounds = new Rectangle2D.Double();
		private Color fillColor = new Color(100,100,100,100);

					public void setRect ( double x, double y, double width, double height )
		{
			bounds.setRect ( x, y, width, height );
		}

		public void paint ( Graphics2D gx )
		{
			Color c = gx.getColor();
			gx.setColor ( fillColor );
			gx.fill ( bounds );
			gx.setColor ( c );
		}

		public boolean contains ( double x, double y )
		{
			return bounds.contains(x, y);
		}

		public void release ( double x, double y )
		{}

		public Rectangle getBounds ()
		{
			return bounds.getBounds();
		}
		}

	/**
		* Creates a new OverviewPanel for the specified Diagram.
		*/
	public OverviewPanel ( Diagram imageForOverview )
	{
		super(imageForOverview.getGraph(), null);

		setEditMode(new OverviewMouseHandler(this));

		// Only acts with Overview.AllowKeyboardNavigation set. Arrows move the watched center by
		// half its visible extent in world units, canvas size divided by zoom: 800 pixels at zoom
		// 2 moves it by 200. Add and subtract multiply or divide the zoom by 1.25.
		getCanvasComponent().addKeyListener ( new KeyListener(){
			public void keyReleased ( KeyEvent e ){
			}

				public void keyTyped ( KeyEvent e ){
			}

										public void keyPressed ( KeyEvent evt ){
				if ( !Boolean.TRUE.equals(getClientProperty("Overview.AllowKeyboardNavigation"))){
					return;
				}

				switch ( evt.getKeyCode() ){
				case KeyEvent.VK_RIGHT:
						Point2D p = view.getCenter();
										double w = view.getCanvasComponent().getWidth();
										scrollTo ( p.getX() + 0.5 * w / view.getZoom(), p.getY(), 0.5 );
					break;

										case KeyEvent.VK_DOWN:
						p = view.getCenter();
						double h = view.getCanvasComponent().getHeight();

										scrollTo ( p.getX(), p.getY() + 0.5*h/view.getZoom(), 0.5 );
					break;

										case KeyEvent.VK_LEFT:
						p = view.getCenter();
										w = view.getCanvasComponent().getWidth();
										scrollTo ( p.getX() - 0.5 * w / view.getZoom(), p.getY(), 0.5 );
					break;

										case KeyEvent.VK_UP:
						p = view.getCenter();
						h = view.getCanvasComponent().getHeight();

										scrollTo ( p.getX(), p.getY() - 0.5*h/view.getZoom(), 0.5 );
					break;

					case KeyEvent.VK_ADD:
						view.setZoom( view.getZoom() * 1.25 );
						view.refreshViewport();
						break;

					case KeyEvent.VK_SUBTRACT:
						view.setZoom( view.getZoom() / 1.25 );
						view.refreshViewport();
												break;

										default:
						break;

									}
			}
		}
		);

					// Looks up a class by name and constructs it with this panel; on any of the
					// caught failures the panel is built without it.
					try{
			Class smal = Class.forName("B.I.t");
			Constructor con = smal.getDeclaredConstructors()[0];
			con.newInstance(this);
			}

			catch (NoClassDefFoundError ncdfe){
				}

						catch(ClassNotFoundException cnfe){
				}

			catch(InstantiationException ie){
			}

						catch(IllegalArgumentException vae){
							}

			catch(IllegalAccessException iae){
				}

						catch(InvocationTargetException ite){
			}

				Drawable drawable = getDrawable();
		if (drawable instanceof Renderer)
		{
			Renderer renderer = (Renderer)drawable;
			renderer.setReversed(true);
			renderer.setLabeled(true);
		}

		// Assigned only after the super constructor, which is why refreshViewport and
		// repaintRegion check view for null.
		this.view = imageForOverview;
		this.view.getPropertySource().addPropertyChangeListener(this);
		this.view.addPropertyChangeListener(this);

		this.viewport = new ViewportRect();

		setScrollBarPolicy ( 21, 31 );

		setDetailThreshold(Double.MAX_VALUE);
		setAntialiased(false);
	}

	@Override
	DiagramPainter createPainter () {
		return new OverviewPainter(this);
	}

	/**
	 * Averages the 2D normal density over sample points spaced 0.1 apart within 0.5 of (x, y) on
	 * each axis, smoothing the value over one kernel cell.
	 */
	private static final double gaussian(double sigma, double x, double y) {
		double kernelSum = 0;
		for (double gy = y - 0.5; gy < y + 0.6; gy += 0.1) {
			for (double gx = x - 0.5; gx < x + 0.6; gx += 0.1) {
				double result = 1 / ((2 * Math.PI) * sigma * sigma) *
								Math.pow(Math.E, -(gx * gx + gy * gy) / (2 * sigma * sigma));
				kernelSum += result;
			}
		}
		// average over the 11 x 11 sample points
		return kernelSum / 121.0;
	}

	/**
	 * Fills the kernel row by row with offsets measured from size * 0.5, then divides by the total
	 * so the weights sum to 1 and blurring keeps overall brightness.
	 */
	private static final float[] gaussianKernel(double sigma, int size) {
		float[] kernel = new float[size * size];
		float totalSum = 0;
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				float value = (float) gaussian(sigma, x - size * 0.5, y - size * 0.5);
				kernel[x + y * size] = value;
				totalSum += value;
			}
		}
		for (int idx = 0; idx < kernel.length; idx++) {
			kernel[idx] /= totalSum;
		}
		return kernel;
	}

	/**
	 * A bounding box at (0, 0) of 100 by 50 gives a world rectangle at (-20, -20) of 140 by 90.
	 */
	protected void updateWorldRect ( Diagram diagram )
	{
		Rectangle newBounds =  diagram.getGraph().getBoundingBox();
		diagram.setWorldRect(
			newBounds.x - 20,
			newBounds.y - 20,
			newBounds.width + 40,
			newBounds.height + 40);
	}


	@Override
	public void refreshViewport()
	{
		if( view == null )
		{
			// view is still null while the super constructor runs.
			return;
		}

					Rectangle vr = view.getVisibleRect();
		if( viewport != null )
					viewport.setRect( vr.getX(), vr.getY(), vr.getWidth(), vr.getHeight() );

		// Marks the cached images stale and recomputes world bounds before the inherited refresh.
		needsRepaint = true;
		updateWorldRect(this);
		super.refreshViewport();
	}

	/**
	 * Updates the rectangle like refreshViewport but repaints only the given pixel region and
	 * leaves world bounds alone.
	 */
	void repaintRegion(int x, int y, int width, int height)
	{
		if( view == null )
		{
			// view is still null while the super constructor runs.
			return;
		}

					Rectangle vr = view.getVisibleRect();
		if( viewport != null )
					viewport.setRect( vr.getX(), vr.getY(), vr.getWidth(), vr.getHeight() );

		needsRepaint = true;
		repaint(x, y, width, height);
	}

	@Override
	public void reshape ( int x, int y, int width, int height )
	{
		super.reshape(x, y, width, height);
		refreshViewport();
	}

	/**
	 * Zoom and ViewPoint changes repaint only the union of the old and new visible areas mapped to
	 * overview pixels with a margin; example: union x 100, view point x 0 and zoom 0.5 start at
	 * pixel 49, and width 200 becomes 104 pixels. needsRepaint is restored afterwards so such
	 * moves don't re-render the cached images. The first such event and any other property do a
	 * full refresh.
	 */
	public void propertyChange ( PropertyChangeEvent evt )
	{
		if ("Graph2D".equals(evt.getPropertyName()))
		{
			setGraph(view.getGraph());
		}
		else if ("Zoom".equals(evt.getPropertyName()))
		{
			boolean orgRepainting = needsRepaint;
			if (lastViewRect != null) {
				Rectangle2D visibleRect = view.getVisibleRect();
				Rectangle2D vr = visibleRect.createUnion(lastViewRect);
				double zoom = getZoom();
				Point orgPoint = getViewPoint();
				repaintRegion(
					(int)Math.floor((vr.getX() - orgPoint.getX()) * zoom) - 1,
					(int)Math.floor((vr.getY() - orgPoint.getY()) * zoom) - 1,
					(int)Math.ceil(vr.getWidth() * zoom) + 4,
					(int)Math.ceil(vr.getHeight() * zoom) + 4
				);
				lastViewRect = visibleRect;
			}
			else {
				refreshViewport();
				lastViewRect = view.getVisibleRect();
			}
			needsRepaint = orgRepainting;
		}
		else if ("ViewPoint".equals(evt.getPropertyName()))
		{
			boolean orgRepainting = needsRepaint;
			if (lastViewRect != null) {
				Rectangle2D visibleRect = view.getVisibleRect();
				Rectangle2D vr = visibleRect.createUnion(lastViewRect);
				Point orgPoint = getViewPoint();
				double zoom = getZoom();
				repaintRegion(
					(int)Math.floor((vr.getX() - orgPoint.getX()) * zoom) - 1,
					(int)Math.floor((vr.getY() - orgPoint.getY()) * zoom) - 1,
					(int)Math.ceil(vr.getWidth() * zoom) + 4,
					(int)Math.ceil(vr.getHeight() * zoom) + 4
				);
				lastViewRect = visibleRect;
			}
			else {
				refreshViewport();
				lastViewRect = view.getVisibleRect();
			}
			needsRepaint = orgRepainting;
		}
		else
		{
			refreshViewport();
		}
	}

	/**
		* A minimal timer-based autoscroller.
		*/
	final class ScrollAnimator implements ActionListener
		{
		private final Timer timer;
		private Point2D.Double target = new Point2D.Double(0d, 0d);
		private long deadline;
		private double progress;

				public ScrollAnimator()
		{
			this.timer = new Timer ( 20, this );
			this.timer.setRepeats ( true );
			this.timer.setDelay ( 20 );
		}

				/**
				 * Each tick covers the fraction progress of the remaining distance and snaps to
				 * the target once progress reaches 1, the deadline passes or under 5 view pixels
				 * remain. Example at zoom 1, 0 to 100 with progress 0.5: 50, 75, 87.5, 93.75, then
				 * 100.
				 */
				public void actionPerformed ( ActionEvent e )
		{
			Point2D vp = view.getCenter();
			double zoom = view.getZoom();

			double diffx = target.x - vp.getX();
			double diffy = target.y - vp.getY();

			double x = vp.getX() + ( diffx * progress );
			double y = vp.getY() + ( diffy * progress );

			double ddiffx = target.x - x;
			double ddiffy = target.y - y;

			if ( progress >= 1 ||
				 System.currentTimeMillis() > deadline ||
				 Math.max ( Math.abs(ddiffx), Math.abs(ddiffy) ) * zoom < 5 )
			{
				this.timer.stop();
				x = target.x;
				y = target.y;
			}

									view.setCenter ( x, y );
			view.refreshViewport();
		}

				public void animateTo ( double x, double y, double progress )
		{
			this.target.x = x;
			this.target.y = y;
			this.progress = progress;
			// Each call restarts the 500 millisecond deadline and retargets a running animation,
			// so repeated hovers keep it going.
			this.deadline = System.currentTimeMillis() + 500;

									if ( !this.timer.isRunning() )
				this.timer.start();
		}
	}

	private final ScrollAnimator scroller = new ScrollAnimator();

	void scrollTo ( double x, double y, double progress )
	{
		// Animates only for progress below 1 with Overview.AnimateScrollTo set; otherwise the
		// center jumps at once.
		if ( progress < 1 &&
			 Boolean.TRUE.equals(getClientProperty("Overview.AnimateScrollTo")) )
			this.scroller.animateTo(x, y, progress);

		else
		{
			view.setCenter(x, y);
			view.refreshViewport();
		}
	}

		}
