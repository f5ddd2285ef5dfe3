/*
 * Scrolls the view while a drag stays inside the canvas's autoscroll insets. mouseDragged turns
 * how far the pointer sits inside that border into a signed step. updateScroll stores the step in
 * the shared ScrollAction and starts or stops a Swing timer. Each tick moves the view point and
 * sends the last drag event to the canvas again. Every other mouse event passes a zero step, which
 * stops the timer.
 */
package app.edit.edge;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.Timer;

public class AutoScrollTool extends AbstractEditMode
{
	private Timer scrollTimer;
	private ScrollAction scrollAction;
	/**
	 * Static, so once one instance finds the button-taking MouseEvent constructor unlinkable,
	 * every instance uses the shorter one from then on.
	 */
	private static boolean legacyEventMode=false;
	public AutoScrollTool()
	{
		setEditing(false);
		scrollAction=new ScrollAction();
	}
	/**
	 * Requires the view's canvas to implement Autoscroll; otherwise the cast throws
	 * ClassCastException.
	 */
	Autoscroll getAutoscroll()
	{
		return (Autoscroll)view.getCanvas();
	}
	public void reset()
	{
		if(view!=null)
		{
			view=null;
			scrollAction=null;
		}
		if(scrollTimer!=null)
		{
			scrollTimer.stop();
			scrollTimer=null;
		}
	}
	public void updateScroll(final int i, final int j, final MouseEvent evt)
	{
		if(scrollAction==null)
			return;
		final boolean isAutoScrolling=i!=0||j!=0;
		scrollAction.deltaX=i;
		scrollAction.deltaY=j;
		scrollAction.lastEvent=evt;
		if(isAutoScrolling)
		{
			if(scrollTimer==null)
			{
				// Repeats every 100 ms after a first wait of 200 ms; with coalescing off, late
				// ticks are not merged into one.
				scrollTimer=new Timer(100, scrollAction);
				scrollTimer.setCoalesce(false);
				scrollTimer.setInitialDelay(200);
			}
			// A running timer is left alone, so a steady drag doesn't keep pushing back the first
			// tick.
			if(!scrollTimer.isRunning())
				scrollTimer.restart();
		}else if(scrollTimer!=null&&scrollTimer.isRunning())
			scrollTimer.stop();
	}
	@Override
	public void mouseExited(final MouseEvent evt)
	{
		updateScroll(0, 0, null);
	}
	@Override
	public void mouseClicked(final MouseEvent evt)
	{
		updateScroll(0, 0, null);
	}
	@Override
	public void mousePressed(final MouseEvent evt)
	{
		updateScroll(0, 0, null);
	}
	@Override
	public void mouseReleased(final MouseEvent evt)
	{
		updateScroll(0, 0, null);
	}
	@Override
	public void mouseDragged(final MouseEvent evt)
	{
		final int x=evt.getX();
		final int y=evt.getY();
		final Dimension dim=view.getCanvasSize();
		int dX=0;
		int dY=0;
		// The step is how far the pointer lies past the inner edge: with a left inset of 20, x=5
		// gives dX=-15; with width 400 and a right inset of 20, x=395 gives dX=15. Inside the
		// border both steps stay 0.
		final Insets ins=getAutoscroll().getAutoscrollInsets();
		if(x<ins.left)
			dX=x-ins.left;
		else if(x>dim.width-ins.right)
			dX=x-(dim.width-ins.right);
		if(y<ins.top)
			dY=y-ins.top;
		else if(y>dim.height-ins.bottom)
			dY=y-(dim.height-ins.bottom);
		updateScroll(dX, dY, evt);
	}
	final class ScrollAction implements ActionListener
	{
		MouseEvent lastEvent;
		int deltaX;
		int deltaY;
		
		public void actionPerformed(final ActionEvent e)
		{
			if(view!=null)
			{
				final Point2D pos=view.getViewPoint();
				final double zoom=view.getZoom();
				// Dividing by zoom keeps the step in canvas pixels: dX=15 moves the view point by
				// 5 per tick at zoom 1 and by 2.5 at zoom 2.
				view.setViewPoint(pos.getX()+(double)deltaX/(3.0*zoom), pos.getY()+(double)deltaY/(3.0*zoom));
				view.updateView();
				MouseEvent evt;
				if(lastEvent!=null)
				{
					evt=null;
					// falls back to the constructor without a button when that one cannot be linked
					if(!legacyEventMode)
						try
						{
						evt=new MouseEvent(view.getCanvas(), MouseEvent.MOUSE_DRAGGED, e.getWhen(),
										   lastEvent.getModifiers(), lastEvent.getX(), lastEvent.getY(), lastEvent.getClickCount(),
									lastEvent.isPopupTrigger(), lastEvent.getButton());
						}catch(final LinkageError ex)
						{
							legacyEventMode=true;
						}
					if(legacyEventMode)
						evt=new MouseEvent(view.getCanvas(), MouseEvent.MOUSE_DRAGGED, 0L, lastEvent.getModifiers(),
								lastEvent.getX(), lastEvent.getY(), lastEvent.getClickCount(), lastEvent.isPopupTrigger());
					// The new event keeps the old pointer position, so drag handlers see the
					// pointer over content that has just scrolled under it.
					view.getCanvas().dispatchEvent(evt);
				}
			}
		}
	}
}
