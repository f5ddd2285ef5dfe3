package app.edit.edge;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * Mouse event carrying double coordinates, so positions in view units are not rounded to whole
 * pixels.
 */
public class MapMouseEvent extends EventObject
{
	private final double x;
	private final double y;
	private final int id;
	private final long when;
	private final int modifiers;
	private final int button;
	private final int clickCount;
	private final boolean popupTrigger;
	/**
	 * Mouse button was pressed
	 */
	public final static int MOUSE_PRESSED=501;
	/**
	 * Mouse was moved with a button held down
	 */
	public final static int MOUSE_DRAGGED=506;
	/**
	 * Mouse button was released
	 */
	public final static int MOUSE_RELEASED=502;

	/**
	 * The id values equal the java.awt.event.MouseEvent constants, so ids copied from an AWT event
	 * compare against them directly.
	 */
	public final static int MOUSE_CLICKED=500;
	// Mouse entered the component
	public final static int MOUSE_ENTERED=504;
	// Mouse left the component
	public final static int MOUSE_EXITED=505;
	/**
	 * Mouse was moved
	 */
	public final static int MOUSE_MOVED=503;
	/**
	 * @return Returns the x.
	 */
	public double getX()
	{
		return this.x;
	}
	/**
	 * @return Returns the y.
	 */
	public double getY()
	{
		return this.y;
	}
	/**
	 * @return Returns the id.
	 */
	public int getId()
	{
		return this.id;
	}
	/**
	 * @return Returns the when.
	 */
	public long getWhen()
	{
		return this.when;
	}
	/**
	 * @return Returns the modifiers.
	 */
	public int getModifiers()
	{
		return this.modifiers;
	}
	/**
	 * @return Returns the button.
	 */
	public int getButton()
	{
		return this.button;
	}
	/**
	 * @return Returns the clickCount.
	 */
	public int getClickCount()
	{
		return this.clickCount;
	}
	/**
	 * @return Returns the popupTrigger.
	 */
	public boolean isPopupTrigger()
	{
		return this.popupTrigger;
	}
	public MapMouseEvent(final Object source, final int id, final long when, final int modifiers, final double x, final double y, final int button, final int clickCount,
			final boolean popupTrigger)
	{
		super(source);
		this.y=y;
		this.x=x;
		this.id=id;
		this.when=when;
		this.modifiers=modifiers;
		this.button=button;
		this.clickCount=clickCount;
		this.popupTrigger=popupTrigger;
	}
	/**
	 * Takes id, time, button and flags from the AWT event but the coordinates from the caller;
	 * modifiers are the extended ones from getModifiersEx.
	 */
	public MapMouseEvent(final Object source, final double x, final double y, final MouseEvent me)
	{
		this(source, me.getID(), me.getWhen(), me.getModifiersEx(), x, y, me.getButton(), me.getClickCount(), me.isPopupTrigger());
	}
	@Override
	public String toString()
	{
		String idName="unknown";
		// Ids other than the seven constants print as "unknown".
		switch(id)
		{
			case MOUSE_PRESSED:
				idName="MOUSE_PRESSED";
			break;
			case MOUSE_RELEASED:
				idName="MOUSE_RELEASED";
			break;
			case MOUSE_CLICKED:
				idName="MOUSE_CLICKED";
			break;
			case MOUSE_MOVED:
				idName="MOUSE_MOVED";
			break;
			case MOUSE_ENTERED:
				idName="MOUSE_ENTERED";
			break;
			case MOUSE_EXITED:
				idName="MOUSE_EXITED";
			break;
			case MOUSE_DRAGGED:
				idName="MOUSE_DRAGGED";
			break;
		}
		// The label reads Mouse2DEvent while the class is MapMouseEvent; output that is matched on
		// that text depends on the prefix.
		return "Mouse2DEvent[x="+x+", y="+y+", id="+idName+", when="+when+", modifiers="+modifiers+", button="+button+", clickCount="+clickCount+", popupTrigger="+popupTrigger+"]";
	}
}
