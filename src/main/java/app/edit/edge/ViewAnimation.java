/*
 * Animates the view's zoom and center in a straight line, from the values captured in start() to
 * the given targets, over a duration of 500.
 */
package app.edit.edge;

import java.awt.geom.Point2D;

import app.edit.anim.Animation;
import app.anim.Viewable;

class ViewAnimation implements Animation
{
	public ViewAnimation(Diagram editor, double targetScale, Point2D location)
	{
		super();
		this.targetScale=targetScale;
		this.targetCenter=location;
		this.view=editor;
	}
	double targetScale;
	double startScale;
	Point2D targetCenter;
	Point2D startCenter;
	Diagram view;
	
	public Viewable getView()
	{
		return view;
	}
	public long getDuration()
	{
		return 500;
	}
	public void start()
	{
		startScale=view.getZoom();
		startCenter=view.getCenter();
	}
	public void finish()
	{
	}
	/**
	 * Blends start and target values by time: at time 0.25, going from zoom 1 to 3, the zoom is
	 * set to 1.5. start must run first, or startCenter is null.
	 */
	public void update(final double time)
	{
		final double iTime=1.0-time;
		view.setZoom(iTime*startScale+time*targetScale);
		view.setCenter(iTime*startCenter.getX()+time*targetCenter.getX(),
					iTime*startCenter.getY()+time*targetCenter.getY());
	}
}
