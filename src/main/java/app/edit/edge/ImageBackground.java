/*
 * Paints a diagram's background: it fills the clip with a plain color, then draws an image in one
 * of six layouts chosen by mode. paint saves the graphics color and transform, calls one paint
 * method per mode, and then restores both, because most layouts first apply the view's zoom and
 * scroll through applyViewTransform. The image comes either from a URL, loaded through ImageIcon,
 * or directly from setImage, which clears the URL.
 */
package app.edit.edge;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.net.URL;

import javax.swing.ImageIcon;

import graph.util.Logger2;

public class ImageBackground implements BackgroundLayer
{
	public static final byte STRETCH=0;
	public static final byte TILE=1;
	public static final byte BRICK=2;
	public static final byte CENTER=3;
	public static final byte ACTUAL=4;
	public static final byte UNSCALED=5;
	protected Diagram view;
	private Image image;
	private Color color;
	private Point offset;
	private URL url;
	/**
	 * Holds one of the byte constants above; any other value only logs a warning in paint, leaving
	 * the plain fill.
	 */
	private byte mode=ACTUAL;
	
	public ImageBackground(final Diagram view)
	{
		this.view=view;
		color=Color.white;
		offset=new Point(0, 0);
	}
	/**
	 * @return the url
	 */
	public URL getUrl()
	{
		return this.url;
	}
	public void setView(Diagram view)
	{
		this.view=view;
	}
	public void setUrl(final URL url)
	{
		// Loads only for a URL different from the current one; ImageIcon waits for the image to
		// finish loading before returning.
		if(!url.equals(this.url))
		{
			this.url=url;
			this.image=new ImageIcon(url).getImage();
		}
	}
	public void setImage(final Image img)
	{
		this.image=img;
		// Clearing the URL makes a later setUrl with the previous address load it again instead of
		// skipping it as unchanged.
		url=null;
	}
	/**
	 * @return the image
	 */
	public Image getImage2()
	{
		return this.image;
	}
	public void setColor(final Color color)
	{
		this.color=color;
	}
	/**
	 * @return the color
	 */
	public Color getColor()
	{
		return this.color;
	}
	public void setOffset(final double x, final double y)
	{
		// The casts truncate toward zero, so (2.7, -2.7) becomes (2, -2).
		offset=new Point((int) x, (int) y);
	}
	/**
	 * @return the offset
	 */
	public Point getOffset()
	{
		return this.offset;
	}
	public void setMode(final byte mode)
	{
		this.mode=mode;
	}
	/**
	 * @return the mode
	 */
	public byte getMode()
	{
		return this.mode;
	}
	public void paint(final Graphics2D gfx, final int xPos, final int yPos, final int width, final int height)
	{
		final Color prevColor=gfx.getColor();
		final AffineTransform prevAt=gfx.getTransform();
		fillBackground(gfx);
		if(image!=null)
			switch(mode)
			{
				case CENTER:
					paintCentered(gfx);
				break;
				case STRETCH:
					paintStretched(gfx);
				break;
				case ACTUAL:
					paintActual(gfx);
				break;
				case UNSCALED:
					paintUnscaled(gfx);
				break;
				case TILE:
					paintTiled(gfx);
				break;
				case BRICK:
					paintBrick(gfx);
				break;
				default:
					Logger2.warn((Object)("Unknown background rendering mode: "+mode));
				break;
			}
		// Restoring here removes the view transform and color that the mode methods leave on gfx,
		// so later painting is unaffected.
		gfx.setColor(prevColor);
		gfx.setTransform(prevAt);
	}
	void fillBackground(final Graphics2D gfx)
	{
		if(color!=null)
		{
			// Runs before any view transform, so the whole visible clip in canvas coordinates gets
			// the color; a null color leaves it unfilled.
			final Rectangle rect=gfx.getClipBounds();
			gfx.setColor(color);
			gfx.fillRect(rect.x, rect.y, rect.width, rect.height);
		}
	}
	void paintUnscaled(final Graphics2D gfx)
	{
		final int imgWidth=image.getWidth(null);
		final int imgHeight=image.getHeight(null);
		// Without the view transform, the offset is in canvas pixels and the image neither zooms
		// nor scrolls with the diagram.
		gfx.drawImage(image, offset.x, offset.y, null);
	}
	void paintActual(final Graphics2D gfx)
	{
		applyViewTransform(gfx);
		final int imgWidth=image.getWidth(null);
		final int imgHeight=image.getHeight(null);
		// Draws the same way as paintUnscaled, but in world coordinates, so the image moves and
		// scales with the graph.
		gfx.drawImage(image, offset.x, offset.y, null);
	}
	void paintCentered(final Graphics2D gfx)
	{
		applyViewTransform(gfx);
		final int imgWidth=image.getWidth(null);
		final int imgHeight=image.getHeight(null);
		final int vWidth=view.getWidth();
		final int vHeight=view.getHeight();
		// For an 800x600 view and a 200x100 image this draws at (300, 250), under the view
		// transform.
		gfx.drawImage(image, (vWidth-imgWidth)/2, (vHeight-imgHeight)/2, null);
	}
	/*
	 * repeats the image over the clip bounds, aligned to the offset
	 */
	void paintTiled(final Graphics2D gfx)
	{
		applyViewTransform(gfx);
		final Rectangle rect=gfx.getClipBounds();
		final int imgWidth=image.getWidth(null);
		final int imgHeight=image.getHeight(null);
		// Java's remainder takes the sign of xOffs, hence the extra step back: offset.x=30,
		// rect.x=5 and width 20 give xOffs=-25, w=-5, x=10, then x=-10, so tiles at -10 and 10
		// cover the left edge and line up with 30.
		final int xOffs=-offset.x+rect.x;
		final int yOffs=-offset.y+rect.y;
		int w=xOffs%imgWidth;
		int x=rect.x-w;
		if(w!=0)
			x-=imgWidth;
		w=yOffs%imgHeight;
		int y=rect.y-w;
		if(w!=0)
			y-=imgHeight;
		while(y<rect.y+rect.height)
		{
			int _x=x;
			while(_x<rect.x+rect.width)
			{
				gfx.drawImage(image, _x, y, null);
				_x+=imgWidth;
			}
			y+=imgHeight;
		}
	}
	void paintBrick(final Graphics2D gfx)
	{
		applyViewTransform(gfx);
		final Rectangle rect=gfx.getClipBounds();
		final int imgWidth=image.getWidth(null);
		final int imgHeight=image.getHeight(null);
		// Rows start at world y=0, and every second row starts half an image width further left,
		// giving a brick pattern.
		boolean stagger=true;
		int y=0;
		while(y<rect.y+rect.height)
		{
			int x=stagger? 0 : -imgWidth/2;
			while(x<rect.x+rect.width)
			{
				gfx.drawImage(image, x, y, null);
				x+=imgWidth;
			}
			stagger=stagger? false : true;
			y+=imgHeight;
		}
	}
	void paintStretched(final Graphics2D gfx)
	{
		applyViewTransform(gfx);
		final int vWidth=view.getWidth();
		final int vHeight=view.getHeight();
		// Scales the image to the view's width and height, drawn from the world origin under the
		// view transform.
		gfx.drawImage(image, 0, 0, vWidth, vHeight, null);
	}
	protected void applyViewTransform(final Graphics2D gfx)
	{
		// From the canvas pixels that the view hands over to world coordinates, as the view
		// paints the graph: scales by the zoom, then translates by minus the view point.
		final Point2D pos=view.getViewPoint2D();
		final double zoom=view.getZoom();
		gfx.scale(zoom, zoom);
		gfx.translate(-pos.getX(), -pos.getY());
	}
	protected void undoViewTransform(final Graphics2D gfx)
	{
		final Point2D pos=view.getViewPoint2D();
		final double invZoom=1.0/view.getZoom();
		gfx.translate(pos.getX(), pos.getY());
		// Reverses applyViewTransform by applying the inverse steps in the opposite order:
		// translate back first, then scale by 1/zoom.
		gfx.scale(invZoom, invZoom);
	}
}
