package app.layering;

import graph.base.Node;
import graph.base.NodeList;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

//represents a layer in a hierarchialy drawn graph by storing its bounds and...
//giving abstract access to setting/getting nodes
public class LayerRegion{
	
	private Rectangle bounds;
	private Color color = Color.WHITE; 
	private NodeList nodes;
	private Point[] corners = null;//cahce of the points
	
	public LayerRegion(int x, int y, int width, int height, NodeList nl) {
		bounds = new Rectangle(x,y,width,height); 
		nodes = nl;
	}
	
	/**
	 * Deep copy, except corners are left to be recomputed.
	 */
	public LayerRegion(LayerRegion oldObject) {
		bounds = new Rectangle(oldObject.bounds);
		nodes = new NodeList(oldObject.nodes);
		color = new Color(oldObject.color.getRGB());
	}
	
	public LayerRegion(int x, int y, int width, int height) {
		this(x,y,width,height,new NodeList());
	}
	
	/**
	 * Keeps the given rectangle itself, so later changes to it show here.
	 */
	public LayerRegion(Rectangle bounds, Color color) {
		this.bounds = bounds;
		this.color = color;
		nodes = new NodeList();
	}
	
	//get/sets x-offset
	public void setX(int x) {
		// Replaces the rectangle, so callers holding the old bounds or cached corners see stale
		// values until updateCorners.
		bounds = new Rectangle(x,bounds.y,bounds.width,bounds.height);
	}
	public Rectangle getBounds() {
		return bounds;
	}
	public void updateCorners() {
		corners = computeCorners();
	}
	
	public Point[] getCorners() {
		// Without a cache each call returns fresh points; after updateCorners callers share the
		// cached array.
		if (corners == null) return computeCorners();
		return corners;
	}
	
	/**
	 * Corners run clockwise from top left: top left, top right, bottom right, bottom left.
	 */
	public Point[] computeCorners() {
		Point[] ret = new Point[4];
		ret[0] = new Point(bounds.x,bounds.y);
		ret[1] = new Point(bounds.x + bounds.width,bounds.y);
		ret[2] = new Point(bounds.x + bounds.width,bounds.y + bounds.height);
		ret[3] = new Point(bounds.x,bounds.y + bounds.height);
		return ret;
	}
	
	//get/sets color of the layer    
	// UpwardModule's short names: color, row, column
	public void A(Color c) { setColor(c); }
	public int E() { return getY(); }
	public int H() { return getX(); }
	public Point[] F() { return getCorners(); }

	public Color getColor() {
		return color;
	}
	
	public void setColor(Color newColor) {
		color = newColor;
	}
	
	//gets/sets node-list of the layer
	public void setNodes(NodeList nodes) {
		this.nodes = nodes;
	}
	
	//adds a single node to the layer
	public void addNode(Node n) {
		nodes.add(n);
	}
	
	public NodeList  getNodes() {
		return nodes;
	}
	
	//---next methods are for easy access to the bounds
	public int getX() {
		return bounds.x;//return x-offset
	}
	
	public int getRight() {
		return bounds.x + bounds.width;
	}
	
	public int getY() {
		return bounds.y;//return y-offset 
	}
	
	public int getTop() {
		return getY();
	}
	
	public int getBottom() {
		return bounds.y + bounds.height;
	}
	
	public String toString() {
		return bounds.toString() + "\t" + color.toString(); 
	}
}
