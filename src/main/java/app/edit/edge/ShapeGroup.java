package app.edit.edge;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import graph.base.ItemList;
import graph.base.Node;
import app.edit.io.ClassNames;
import graph.io.FormatException;

/**
 * A shape group is a {@link NodeRealizer} that holds a number of subshapes.
 * Each of these subshapes is a normal {@link NodeRealizer} instance.
 *
 * <p>A currently selected shape can be set via the {@link #setSelected}
 * method and retrieved via {@link #getSelected}. The methods of
 * this class redirect their calls to the selected shape, if present.</p>
 */
public class ShapeGroup extends BaseShape {

  /**
   * Holds the children in insertion order; the order is also the order written by writeState and
   * the index space used for the stored selection.
   */
  private List shapes = new ArrayList();
  /**
   * Either null or a child of this group; while set, almost every getter and setter below acts on
   * this shape instead of the group's own state.
   */
  private NodeRealizer selected;

  /**
   * Creates a new {@link ShapeGroup} without children.
   */
  public ShapeGroup() {
    this.shapes = new ArrayList();
    this.selected = null;

  }//constructor()

  
  /**
   * The copy constructor.  
   */
  public ShapeGroup(NodeRealizer r) {
  	// The base state is copied before the children, so the group's own properties come from r even
  	// when r is not a group.
  	super(r);
    this.shapes = new ArrayList();
    if (r instanceof ShapeGroup) {
	  	ShapeGroup that = (ShapeGroup)r;
      for (int i =0; i<that.childCount(); i++) {
        NodeRealizer oldShape = that.getChild(i);
      	// Each child is copied rather than shared, so editing a child of the copy leaves the
      	// source group unchanged.
      	NodeRealizer newShape = oldShape.copy();
      	this.shapes.add(newShape);
      	// The selection is matched by identity on the old child and moved to its copy, so the new
      	// group selects its own child and never one owned by the source.
      	if (oldShape == that.getSelected()) {
      	  this.setSelected(newShape);
        }//if
      }//for
    }//if
  }//copy constructor


  /**
   * Copies the children of the given group into this group.
   */
  private void copyChildren(ShapeGroup that) {
    // Appends to the existing children without clearing them, so calling this on a non-empty group
    // keeps the old children in front.
    for (int i =0; i<that.childCount(); i++) {
      NodeRealizer oldShape = that.getChild(i);
     	NodeRealizer newShape = oldShape.copy();
     	this.shapes.add(newShape);
     	if (oldShape == that.getSelected()) {
     	  this.setSelected(newShape);
     	}//if
    }//for
  }//copyChildren


	/**
	 * The result is built from r, not from this group, so it is a group of copies of r's children
	 * when r is a group and an empty group otherwise.
	 */
	public NodeRealizer duplicate(NodeRealizer r) {
	  return new ShapeGroup(r);
  }//duplicate()
  

  

  /**
   * Adds a shape to this group.
   * @param shape shape to add as a child
   */
  public void addChild(NodeRealizer shape)
  {
    shapes.add(shape);
  }//addChild()


  /**
   * Removes a shape from this group.
   * @param shape shape that should be removed
   */
  public void removeChild(NodeRealizer shape)
  {
    // Removing the selected child clears the selection, so calls go back to the group itself.
    shapes.remove(shape);
    if (shape == selected) {
      setSelected(null);
    }
  }//removeChild()


  /**
   * Returns the number of shapes in this group.
   */
  public int childCount()
  {
    return shapes.size();
  }//childCount()


  /**
   * Returns the shape at the specified position.
   * @param index position of the shape in this group
   */
  public NodeRealizer getChild(int index)
  {
    return (NodeRealizer)shapes.get(index);
  }//getChild()
  

  /**
   * Replaces the shape at the specified position.
   * @param index position of the shape to be replaced
   * @param shape new shape for the specified index
   */
  public void setChild(int index, NodeRealizer shape)
  {
    shapes.set(index, shape);
  }//setChild()



  /**
   * Returns the child that is currently selected.
   *
   * <p>When a selected shape is set, the method calls
   * of this group are redirected to the selected shape.</p>
   *
   * @return the current selection or null if no shape is
   *   selected.
   */
  public NodeRealizer getSelected()
  {
    return selected;
  }//getSelected()


  /**
   * Sets the selected shape.
   *
   * <p>Passing this group or null clears the selection.</p>
   *
   * @param shape shape to select
   */
  public void setSelected(NodeRealizer shape)
  {
    // Any shape is accepted, including one that is not a child of this group.
    selected = shape;
    if (shape == this){
      selected = null;
    }   
    if (shape == null){
      selected = null;
    }
 			// Runs after every selection change so that a newly selected shape is given this
 			// group's node.
 			applyTransform(getNode());
 			
    
  }//setSelected()



   /**
   * Passes the node to this group and to the selected shape.
   */
  void applyTransform(Node n) {
    super.applyTransform(n);
    // Only the selected child gets the node; the other children are not touched.
    if (selected != null) {
    	selected.applyTransform(n);
    }
  }//applyTransform



  public void setStrokeColor(Color c) {
    if (selected == null) {
      super.setStrokeColor(c);
    } else {
      selected.setStrokeColor(c);
    }
  }//setStrokeColor()


  public Color getStrokeColor() {
    return (selected == null ? super.getStrokeColor()
      : selected.getStrokeColor());
  }//getStrokeColor()


  public void setFillColor(Color c) {
    if (selected == null) {
      super.setFillColor(c);
    } else {
      selected.setFillColor(c);
    }
  }//setFillColor()


  public Color getFillColor() {
    return (selected == null ? super.getFillColor()
      : selected.getFillColor());
  }//getFillColor()


  public void setTextColor(Color c) {
    if (selected == null) {
      super.setTextColor(c);
    } else {
      selected.setTextColor(c);
    }
  }//setTextColor()

  public Color getTextColor() {
    return (selected == null ? super.getTextColor()
      : selected.getTextColor());
  }//getTextColor()


  public void setLineStyle(PatternStroke ps) {
    if (selected == null) {
      super.setLineStyle(ps);
    } else {
      selected.setLineStyle(ps);
    }
  }//setLineStyle()


  public PatternStroke getLineStyle() {
    return (selected == null ? super.getLineStyle()
      : selected.getLineStyle());
  }//getLineStyle()

  public void setVisible(boolean b) {
    if (selected == null) {
      super.setVisible(b);
    } else {
      selected.setVisible(b);
    }
  }//setVisible()


  public boolean isVisible() {
    return (selected == null ? super.isVisible()
      : selected.isVisible());
  }//isVisible()


  public void setLayer(byte l) {
    // The layer is delegated only when the selection is a BaseShape, since only BaseShape has
    // setLayer; any other selection leaves the group's own layer to be changed.
    if (selected instanceof BaseShape) {
      ((BaseShape)selected).setLayer(l);
    } else {
      super.setLayer(l);
    }
  }//setLayer()


  public byte getLayer() {
    // Read the same way as setLayer, so the value returned is the one a setLayer call would have
    // changed.
    if (selected instanceof BaseShape) {
      return ((BaseShape)selected).getLayer();
    } else {
      return super.getLayer();
    }
  }//getLayer()


  public void setName(String name) {

    if (selected == null) {
      super.setName(name);
    } else {
      selected.setName(name);
    }
  }//setName()


  public String getName2() {
    return (selected == null ? super.getName2()
      : selected.getName2());
  }//getName2()


  public CroppingLabel getPaint() {
    return (selected == null ? super.getPaint()
      : selected.getPaint());
  }//getPaint()


  public void setPaint(CroppingLabel paint) {
    if (selected == null) {
      super.setPaint(paint);
    } else {
      selected.setPaint(paint);
    }
  }//setPaint()


  public void setOutline(CroppingLabel outline) {
    if (selected == null) {
      super.setOutline(outline);
    } else {
      selected.setOutline(outline);
    }
  }//setOutline()


  public void setFill(CroppingLabel fill) {
    if (selected == null) {
      super.setFill(fill);
    } else {
      selected.setFill(fill);
    }
  }//setFill()


  public CroppingLabel getOutline() {
    return (selected == null ? super.getOutline()
      : selected.getOutline());
  }//getOutline()


  public CroppingLabel getHandle(int hpos) {
    return (selected == null ? super.getHandle(hpos)
      : selected.getHandle(hpos));
  }//getHandle()


  public int getHandleCount() {
    return (selected == null ? super.getHandleCount()
      : selected.getHandleCount());
  }//getHandleCount()


  public double getX() {
    return (selected == null ? super.getX()
      : selected.getX());
  }//getX()


  public double getY() {
    return (selected == null ? super.getY()
      : selected.getY());
  }//getY()


  public void setPosition(double x, double y) {
    if (selected == null) {
      super.setPosition(x, y);
    } else {
      selected.setPosition(x, y);
    }
  }//setPosition()


  public void setWidth(double width) {
    if (selected == null) {
      super.setWidth(width);
    } else {
      selected.setWidth(width);
    }
  }//setWidth()


  public void setHeight(double height) {
    if (selected == null) {
      super.setHeight(height);
    } else {
      selected.setHeight(height);
    }
  }//setHeight()


  public double getWidth() {
   
    return (selected == null ? super.getWidth()
      : selected.getWidth());
  }//getWidth()


  public double getHeight() {
  	
    return (selected == null ? super.getHeight()
      : selected.getHeight());
  }//getHeight()


  public void moveBy(double dx, double dy) {
    if (selected == null) {
      super.moveBy(dx, dy);
    } else {
      selected.moveBy(dx, dy);
    }
  }//moveBy()


  
  
  public void setRotation(double r) {
    if (selected == null) {
      super.setRotation(r);
    } else {
      selected.setRotation(r);
    }
  }//setRotation()


  public void setScale(double s) {
    if (selected == null) {
      super.setScale(s);
    } else {
      selected.setScale(s);
    }
  }//setScale()


  public void setSize(double width, double height) {
    if (selected == null) {
      super.setSize(width, height);
    } else {
      selected.setSize(width, height);
    }
  }//setSize()


  public double getRotation() {
    return (selected == null ? super.getRotation()
      : selected.getRotation());
  }//getRotation()


  public double getScale() {
    return (selected == null ? super.getScale()
      : selected.getScale());
  }//getScale()


  public void setBounds(double x, double y,
    double width, double height){
    if (selected == null) {
      super.setBounds(x, y, width, height);
    } else {
      selected.setBounds(x, y, width, height);
    }
  }//setBounds()


  /**
   * Sets the bounds of this object to the given frame.
   * @param frame frame that determines location and size of the object
   */
  public void setFrameBounds(Rectangle2D frame) {
    if (selected == null) {
      super.setFrameBounds(frame);
    } else {
      selected.setFrameBounds(frame);
    }
  }//setFrameBounds()

  public void setCenter(double x, double y) {
    if (selected == null) {
      super.setCenter(x, y);
    } else {
      selected.setCenter(x, y);
    }
  }//setCenter()


  public void setOpacity(double o) {
    if (selected == null) {
      super.setOpacity(o);
    } else {
      selected.setOpacity(o);
    }
  }//setOpacity()


  public void setStrokeWidth(double sw) {
    if (selected == null) {
      super.setStrokeWidth(sw);
    } else {
      selected.setStrokeWidth(sw);
    }
  }//setStrokeWidth()


  public void setSelectable(boolean s) {
    if (selected == null) {
      super.setSelectable(s);
    } else {
      selected.setSelectable(s);
    }
  }//setSelectable()


  public boolean isSelectable() {
    return (selected == null ? super.isSelectable()
      : selected.isSelectable());
  }//isSelectable()


  public void setHandleMode(byte mode) {
    if (selected == null) {
      super.setHandleMode(mode);
    } else {
      selected.setHandleMode(mode);
    }
  }//setHandleMode()


  public byte getHandleMode() {
    return (selected == null ? super.getHandleMode()
      : selected.getHandleMode());
  }//getHandleMode()


  public void setHandleState(byte handle, boolean state) {
    if (selected == null) {
      super.setHandleState(handle, state);
    } else {
      selected.setHandleState(handle, state);
    }
  }//setHandleState()


  public void setFlipped(boolean f) {
    if (selected == null) {
      super.setFlipped(f);
    } else {
      selected.setFlipped(f);
    }
  }//setFlipped()


  public boolean isFlipped() {
    return (selected == null ? super.isFlipped()
      : selected.isFlipped());
  }//isFlipped()


  /**
   * Returns the current frame.
   */
  public Rectangle2D.Double getFrame() {
    return (selected == null ? super.getFrame()
      : selected.getFrame());
  }//getFrame()


  /**
   * Finds a handle close to the specified position.
   * @param x x coordinate
   * @param y y coordinate
   * @return the number of a handle
   */
  public byte findHandle(double x, double y) {
    return (selected == null ? super.findHandle(x, y)
      : selected.findHandle(x, y));
  }//findHandle()


  /**
   * Returns true if the given area intersects the visible area of the shape.
   */
  public boolean intersects(double x1, double y1, double x2, double y2, Point2D i) {
    return (selected == null ? super.intersects(x1, y1, x2, y2, i)
      : selected.intersects(x1, y1, x2, y2, i));
  }//intersects()


  /**
   * Returns true if the given area contains the visible area of the shape.
   */
  public boolean contains(double x1, double y1, double x2, double y2, Point2D i) {
    return (selected == null ? super.contains(x1, y1, x2, y2, i)
      : selected.contains(x1, y1, x2, y2, i));
  }//contains()


  /**
   * Sets the frame for this shape using the specified handle.
   * @param frame new frame for this shape
   * @param handle handle used to access the shape
   */
  public void setFrameWithHandle(Rectangle2D frame, byte handle) {
    if (selected == null) {
      super.setFrameWithHandle(frame, handle);
    } else {
      selected.setFrameWithHandle(frame, handle);
    }
  }//setFrameWithHandle()


  public void setFrame(Rectangle2D frame) {
    if (selected == null) {
      super.setFrame(frame);
    } else {
      selected.setFrame(frame);
    }
  }//setFrame()


  /**
   * Tests whether the given area hits the visible area of the shape.
   * @return true if the shape is hit or false otherwise.
   */
  public boolean hitTest(double x, double y,
    double w, double h) {
    return (selected == null ? super.hitTest(x, y, w, h)
      : selected.hitTest(x, y, w, h));
  }//hitTest()


  /**
   * Returns true if the point is within the shape or false otherwise.
   * @param x x coordinate
   * @param y y coordinate
   * @return true if the point is within the shape
   * or false otherwise
   */
  public boolean containsPoint(double x, double y) {
    return (selected == null ? super.containsPoint(x, y)
      : selected.containsPoint(x, y));
  }//containsPoint()


  /**
   * Tests whether the specified area overlaps with this shape.
   * @param ax area
   * @param ay area
   * @param aw area
   * @param ah area
   * @return true if the shape overlaps with the specified area
   * or false otherwise
   */
  public boolean overlaps(double ax, double ay, double aw, double ah) {
    return (selected == null ? super.overlaps(ax, ay, aw, ah)
      : selected.overlaps(ax, ay, aw, ah));
  }//overlaps()


  public ItemList pointsAt(double explorationLevel) {
    return (selected == null ? super.pointsAt(explorationLevel)
      : selected.pointsAt(explorationLevel));
  }//pointsAt()


  // -- painting -----------------------------------------------


  protected void paintShape(Graphics2D g) {
    if (selected == null) {
      super.paintShape(g);
    } else {
      selected.paintShape(g);
    }
  }//paintShape()


   public void paintSelection(Graphics2D g) {
    if (selected == null) {
      super.paintSelection(g);
    } else {
      selected.paintSelection(g);
    }
  }//paintSelection()


  public void paintHandle(Graphics2D g, byte handle) {
    if (selected == null) {
      super.paintHandle(g, handle);
    } else {
      selected.paintHandle(g, handle);
    }
  }//paintHandle()


  public void paintHandleOutline(Graphics2D g, byte handle) {
    if (selected == null) {
      super.paintHandleOutline(g, handle);
    } else {
      selected.paintHandleOutline(g, handle);
    }
  }//paintHandleOutline()


  public void paintBorder(Graphics2D g) {
    if (selected == null) {
      super.paintBorder(g);
    } else {
      selected.paintBorder(g);
    }
  }//paintBorder()


  public void paintFill(Graphics2D g) {
    if (selected == null) {
      super.paintFill(g);
    } else {
      selected.paintFill(g);
    }
  }//paintFill()


  public void paintLabel(Graphics2D g) {
    if (selected == null) {
      super.paintLabel(g);
    } else {
      selected.paintLabel(g);
    }
  }//paintLabel()

 
  
  public void reset()
  {
    if (selected == null) {
      super.reset();
    } else {
      selected.reset();
    }
  }//reset()


  /**
   * Writes the shape to the given {@link ObjectOutputStream}.
   * @throws IOException on I/O errors.
   */
  public void writeState(ObjectOutputStream out) throws IOException {
    // Version byte; readState accepts only 0, so any change to the layout below needs a new value
    // here and a matching branch there.
    out.writeByte(0); // version
    // The group's own state comes first, followed by the child count, each child as encoded class
    // name plus state, and last the selected index.
    super.writeState(out);

    out.writeInt(shapes.size());

    // Stays -1 when nothing is selected, so a group without a selection is read back without one.
    int selectedIndex = -1;
    for (int i = 0; i < shapes.size(); i++) {
      NodeRealizer shape = (NodeRealizer)shapes.get(i);
      // The class name is stored so that readState can create a child of the same concrete type
      // before reading its state.
      out.writeObject(ClassNames.encode(shape.getClass().getName()));
      shape.writeState(out);
      if (shape == selected) {
        selectedIndex = i;
      }
    }//for

    // store index to the selected shape
    out.writeInt(selectedIndex);
  }//writeState()


  /**
   * Reads the state of the shape from the given input stream.
   * @param in the stream to read from
   * @throws IOException on I/O errors.
   */
  public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
    byte version = in.readByte();
    if (version != 0) {
      throw new FormatException((byte) 0, version);
    }//if

    super.readState(in);

    // A negative count reads no children; in every case the selected index is read after the
    // children.
    int num = in.readInt();
    NodeRealizer shape;
    for (int i = 0; i < num; i++) {
      try {
        shape = (NodeRealizer)
          loadShapeClass(ClassNames.decode((String)in.readObject())).newInstance();
        // The child is given the group's node while its state is read and loses it again
        // afterwards, so only the selection set below keeps a node.
        shape.applyTransform(getNode());
        shape.readState(in);
        shape.applyTransform(null);
        // Children are appended, so reading into a group that already has children keeps the old
        // ones in front and shifts the selected index.
        addChild(shape);
      } catch (InstantiationException e) {
        throw new IOException(e.getMessage());
      } catch (IllegalAccessException e) {
        throw new IOException(e.getMessage());
      }
    }//for

    // set the selected shape after the shapes have been read
    int selectedIndex = in.readInt();
    setSelected(selectedIndex >= 0 && selectedIndex < childCount()
      ? getChild(selectedIndex) : null);
  }//readState()


  /**
   * Loads the shape class with the given name without initializing it
   * and makes sure that it is a {@link NodeRealizer}.
   */
  private static Class loadShapeClass(String name)
      throws IOException, ClassNotFoundException {
    // The class is loaded without running its static initializer, and the type check below runs
    // before newInstance, so a stream cannot create an object of a class that is not a shape.
    Class c = Class.forName(name, false, ShapeGroup.class.getClassLoader());
    if (!NodeRealizer.class.isAssignableFrom(c)) {
      throw new IOException("Not a shape class: " + name);
    }
    return c;
  }//loadShapeClass()

}
