/*
 * A node realizer whose looks and behavior come from a named type kept in one static Registry
 * shared by all instances. Each override checks the node's TypeDef for a strategy (painter, label
 * painter, hit, contains and intersect testers, bounds computer, icon factory, change listener,
 * handle factory or data handler) and falls back to NodeRealizer when none is set. A type must be
 * registered before a node or stream names it; the default type stays outside the name map.
 * Serialization writes a version byte, the superclass data, the type name and optional user data
 * through the type's DataIO.
 */
package app.edit.edge;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import graph.base.ItemList;
import graph.io.FormatException;

public class StyledNode extends NodeRealizer implements StyledElement
{
	TypeDef type;
	Object userData;
	/**
	 * Static and shared by every StyledNode, so a type registered here is visible to all nodes.
	 */
	static Registry registry=new Registry();
	public static Registry getRegistry()
	{
		return registry ;
	}

	public StyledNode()
	{
		// The default type isn't in the registry's name map, so it is assigned directly instead of
		// through applyType.
		type=getRegistry().getDefaultType();
	}
	
	public StyledNode(final String typeName)
	{
		// Throws IllegalArgumentException when no type with this name is registered.
		getRegistry().applyType(this, typeName);
	}
	
	public StyledNode(final NodeRealizer cp)
	{
		super(cp);
		if(cp instanceof StyledNode)
			copyFrom((StyledNode)cp);
		else
			type=getRegistry().getDefaultType();
	}
	public String getTypeName()
	{
		return type.name;
	}
	public void setTypeName(final String typeName)
	{
		getRegistry().applyType(this, typeName);
	}

	/**
	 * Takes over the type and the user data of another node.
	 * @param other
	 */
	protected  void copyFrom(StyledNode other)
	{
		// With a DataIO the type decides how user data is copied; without one, both nodes share
		// the same object.
		this.type=other.type;
		if(type.dataIO!=null)
		userData=type.dataIO.copy(other, other.userData, this);
		else
		userData=other.userData;
	}
	@Override
	public NodeRealizer copy(final NodeRealizer cp)
	{
		// Builds the copy from the given realizer, taking over its type and user data when it is a
		// StyledNode and using the default type otherwise.
		return new StyledNode(cp);
	}
	@Override
	public void paint(Graphics2D gfx)
	{
		paintBackground(gfx);
		// Without a type painter the background already holds the label.
		if(type.painter!=null && isLabelVisible())
		{
			paintLabel(gfx);
		}
		// Uses the type's overlay painter when one is registered.
		paintOverlay(gfx);
		paintDecorations(gfx);
	}
	@Override
	protected void fireChanged()
	{
		// Without a change listener on the type, a change triggers nothing here.
		if(type.changeListener!=null)
		{
			type.changeListener.onChange(this);
		}
	}
	@Override
	public ItemList createIcon(final double scaleFactor)
	{
		if(type.iconFactory!=null)
			return type.iconFactory.createIcon(this, scaleFactor);
		return super.createIcon(scaleFactor);
	}
	@Override
	public void paintBackground(final Graphics2D gfx)
	{
		if(type.painter!=null)
		{
			// Paints on a copy of gfx, so transform, color or clip changes made by the painter
			// don't reach the caller; dispose runs even if the painter throws.
			final Graphics2D g2=(Graphics2D) gfx.create();
			try
			{
				type.painter.paintBackground(this, g2);
			} finally
			{
				g2.dispose();
			}
		}else
			super.paintBackground(gfx);
	}
	@Override
	public void paintOverlay(final Graphics2D gfx)
	{
		if(type.painter!=null)
		{
			final Graphics2D g2=(Graphics2D) gfx.create();
			try
			{
				type.painter.paintOverlay(this, g2);
			} finally
			{
				g2.dispose();
			}
		}else
			super.paintOverlay(gfx);
	}
	@Override
	public boolean contains(double x, double y)
	{
		if(type.containsTester!=null)
			return type.containsTester.contains(this, x, y);
		else
			return super.contains(x, y);
	}
	@Override
	public byte getHitType(double x, double y)
	{
		if(type.hitTester!=null)
			return type.hitTester.hitType(this, x, y);
		return super.getHitType(x, y);
	}
	@Override
	public boolean intersects(double x, double y, double w, double h, Point2D contour)
	{
		if(type.intersector!=null)
			return type.intersector.intersects(this, x, y, w, h, contour);
		return super.intersects(x, y, w, h, contour);
	}
	@Override
	public void paintLabel(final Graphics2D gfx)
	{
		if(type.labelPainter!=null)
		{
			final Graphics2D g2=(Graphics2D) gfx.create();
			try
			{
				type.labelPainter.paintLabel(this, g2);
			} finally
			{
				g2.dispose();
			}
		}
		else
			super.paintLabel(gfx);
	}
	@Override
	public void computeBounds(final Rectangle2D bounds)
	{
		if(type.boundsComputer!=null)
			type.boundsComputer.computeBounds(this, bounds);
		else
			super.computeBounds(bounds);
	}
	@Override
	public void readData(final ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		byte version=in.readByte();
		switch(version)
		{
			case 0:
				super.readData(in);
				// A type other than the default must be registered before reading, or reading
				// stops with IllegalArgumentException.
				String typeName=(String) in.readObject();
				// The default type is accepted by name even though it is not in the map; any other
				// unknown name makes applyType throw.
				if(!getRegistry().types.containsKey(typeName) && typeName.equals(getRegistry().getDefaultType().name))
					type=getRegistry().getDefaultType();
				else
					getRegistry().applyType(this, typeName);
				if(in.readBoolean())
				{
					if(type.dataIO==null)
						throw new FormatException("No userDataHandler registered to read userData!");
					// The flag records whether the writer's type had a DataIO; reading it back
					// needs a DataIO on the type applied now.
					userData=type.dataIO.read(this, in);
				}
			break;
			default:
				throw new FormatException();
		}
	}
	@Override
	public void writeData(final ObjectOutputStream out) throws IOException
	{
		// Version 0 is the only format readData accepts.
		out.writeByte(0);
		super.writeData(out);
		out.writeObject(type.name);
		// User data is written whenever the type has a DataIO, even when it is null; the boolean
		// tells the reader whether to expect it.
		if(type.dataIO!=null)
		{
			out.writeBoolean(true);
			type.dataIO.write(this, userData, out);
		}else
			out.writeBoolean(false);
	}
	public Object getUserData()
	{
		return userData;
	}
	public void setUserData(Object data)
	{
		userData=data;
	}
	public Handle createHandle(Diagram graph, double x, double y, HitTest hc)
	{
		// Returns null when the type has no handle factory.
		if(type.handleFactory!=null)
			return type.handleFactory.createHandle(this, graph, x, y, hc);
		else
			return null;
	}
	public static final class Registry
	{
		private TypeDef defaultType;
		Map types;
		Set typeNames;
		
		private Registry()
		{
			defaultType=new TypeDef("DEFAULT");
			types=new HashMap();
			// A live read-only view of the keys, so it reflects later register and unregister
			// calls.
			typeNames=Collections.unmodifiableSet(types.keySet());
		}
		public Map newTypeMap()
		{
			return new HashMap();
		}
		/**
		 * props is keyed by the strategy interfaces' Class objects, for instance Painter.class
		 * mapped to a Painter; a missing key leaves that strategy null. Registering an existing
		 * name replaces the map entry, but nodes already holding the old TypeDef keep it.
		 */
		public void register(String typeName, Map props)
		{
			TypeDef def=new TypeDef(typeName);
			def.painter=(Painter) props.get(Painter.class);
			def.handleFactory=(HandleFactory) props.get(HandleFactory.class);
			def.hitTester=(HitTester) props.get(HitTester.class);
			def.labelPainter=(LabelPainter) props.get(LabelPainter.class);
			def.containsTester=(ContainsTester) props.get(ContainsTester.class);
			def.intersector=(IntersectTester) props.get(IntersectTester.class);
			def.dataIO=(DataIO) props.get(DataIO.class);
			def.boundsComputer=(BoundsComputer) props.get(BoundsComputer.class);
			def.changeListener=(ChangeListener2) props.get(ChangeListener2.class);
			def.iconFactory=(IconFactory) props.get(IconFactory.class);
			types.put(typeName, def);
		}
		TypeDef getDefaultType()
		{
			return defaultType;
		}
		public void applyType(StyledNode node, String typeName)
		{
			TypeDef t=(TypeDef) types.get(typeName);
			if(t!=null)
			{
				if(node.type!=t)
				{
					node.type=t;
				}
			}else
				throw new IllegalArgumentException();
		}
		public Set getTypeNames()
		{
			return typeNames;
		}
		public void unregister(String typeName)
		{
			// Only removes the name: nodes that already refer to this TypeDef keep it, while new
			// lookups by the name fail.
			types.remove(typeName);
		}
	}
	/**
	 * Bundles a type's name with its strategies; any of them may be null, meaning the NodeRealizer
	 * default applies.
	 */
	static final class TypeDef
	{
		final String name;
		HandleFactory handleFactory;
		IconFactory iconFactory;
		BoundsComputer boundsComputer;
		Painter painter;
		HitTester hitTester;
		LabelPainter labelPainter;
		IntersectTester intersector;
		ContainsTester containsTester;
		DataIO dataIO;
		ChangeListener2 changeListener;
		
		TypeDef(String name)
		{
			this.name=name;
		}
	}
	/**
	 * Lets a type write, read and copy the user data that StyledNode stores without knowing its
	 * class.
	 */
	public static interface DataIO
	{
		void write(NodeRealizer node, Object userData, ObjectOutputStream oos) throws IOException;
		Object read(NodeRealizer node, ObjectInputStream ois) throws IOException;
		Object copy(NodeRealizer node, Object userData, NodeRealizer newNode);
	}
	public static interface HitTester
	{
		byte hitType(NodeRealizer node, double x, double y);
	}
	public static interface IconFactory
	{
		ItemList createIcon(NodeRealizer node, double scaleFactor);
	}
	public static interface ChangeListener2
	{
		void onChange(NodeRealizer node);
	}
	public static interface BoundsComputer
	{
		void computeBounds(NodeRealizer node, Rectangle2D bounds);
	}
	public static interface LabelPainter
	{
		void paintLabel(NodeRealizer node, Graphics2D gfx);
	}
	public static interface HandleFactory
	{
		Handle createHandle(NodeRealizer node, Diagram graph, double x, double y, HitTest hc);
	}
	public static interface Painter
	{
		void paintBackground(NodeRealizer node, Graphics2D gfx);
		void paintOverlay(NodeRealizer node, Graphics2D gfx);
	}
	public static interface IntersectTester
	{
		boolean intersects(NodeRealizer node, double x, double y, double w, double h, Point2D contour);
	}
	public static interface ContainsTester 
	{
		boolean contains(NodeRealizer node, double x, double y);
	}
}
