/*
 * Navigation mode that pans the view. A press records the pointer and the view center, and a drag
 * moves the center against the pointer's travel. A release either shows the context menu, if one
 * is set, or starts a 20 ms Swing timer driving a MomentumScroller. onMove keeps updating that
 * scroller's speed. Deactivating the mode stops the timer.
 */
package app.edit.edge;

import java.awt.Cursor;
import java.awt.geom.Point2D;

import javax.swing.Timer;

import graph.util.Logger2;

public class PanTool extends AbstractEditMode
{
	private int dragStartX;
	private int dragStartY;
	private double originX;
	private double originY;
	private Timer scrollTimer;
	private MomentumScroller scroller;
	private ContextMenu popup;

	
	public PanTool(final EditorContext ctx)
	{
		super(ctx);
		setModeName("NAVIGATION_MODE");
	}
	public PanTool()
	{
		setModeName("NAVIGATION_MODE");
	}
	@Override
	public void setActive(boolean active)
	{
		 super.setActive(active);
		 if(active)
		 {
			view.setMargins(21, 31);
			view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    view.updateView();
		 }
		 else
			 stopScrolling();
	}
	/**
	 * scroller is assigned together with scrollTimer, so a non-null timer means a non-null
	 * scroller.
	 */
	private void stopScrolling()
	{
		 if(scrollTimer!=null)
		 {
			 scrollTimer.stop();
			 scroller.stop();
			 scrollTimer=null;
			 scroller=null;
		 }
	}
	public ContextMenu getPopup()
	{
		 return popup;
	}
	public void setPopup(ContextMenu popup)
	{
		 Logger2.debug(this, "setting the popup");
		 this.popup=popup;
	}
	@Override
	public void onPress(double x, double y)
	{
		 dragStartX=mouseX;
		 dragStartY=mouseY;
		 Point2D origin=view.getCenter();
		 originX=origin.getX();
		 originY=origin.getY();
		 view.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}
	@Override
	public void onRelease(double x, double y)
	{
		 // without a popup the view keeps scrolling until the scroller is stopped
		 if(getPopup()==null)
		{
			 // Resetting the start point here makes onMove's speed zero at the release position.
			 dragStartX=mouseX;
			 dragStartY=mouseY;
			 stopScrolling();
			 scroller=new MomentumScroller(view, x, y);
			 scrollTimer=new Timer(20, scroller);
			 scrollTimer.setCoalesce(true);
			 scrollTimer.setDelay(20);
			 scrollTimer.setInitialDelay(20);
			 scrollTimer.setRepeats(true);
			 scroller.start();
			 scrollTimer.start();
		} else
		{
			this.showPopup(getPopup(), lastEvent, null, null);
		}
	}
	@Override
	public void onExit(double x, double y)
	{
		 // With a popup set, leaving the canvas does not stop the scrolling.
		 if(getPopup()==null)
			 if(scrollTimer!=null)
			 {
				 scrollTimer.stop();
				 scroller.stop();
				 scrollTimer=null;
				 scroller=null;
			}
	}
	@Override
	public void onEnter(double x, double y)
	{
		 view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	 }
	@Override
	public void onDrag(double x, double y)
	{
		 final double dx=mouseX-dragStartX;
		 final double dy=mouseY-dragStartY;
		 // Dividing by zoom turns pointer pixels into view units: dragging 100 pixels right at
		 // zoom 2 moves the center 50 units left, so the content follows the pointer.
		 view.setCenter(originX-dx/view.getZoom(), originY-dy/view.getZoom());
		 view.updateView();
	}

	@Override
	public void onMove(double x, double y)
	{
		 // scroll speed follows the distance from the point where scrolling started
		 if(scroller!=null)
		    scroller.setSpeed((mouseX-dragStartX)/ view.getZoom(), (mouseY-dragStartY)/ view.getZoom());
	}
	

}
