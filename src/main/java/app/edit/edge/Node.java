package app.edit.edge;

import graph.base.Edge;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/** 
 * A point of an edge layout with a position and a selection state.
 */
public class Node {
   private EdgeLayout edge;  // the surrounding edge
   double posX, posY;    // the location of the node
   private boolean selected; // the selection state of the node
   
   /**
    * Returns the edge this node belongs to.
    * 
    * @return the edge of the associated edge layout.
    */
   public Edge getStyle() {
      return edge.getEdge();
   }
   /**
    * Moves the Node to the given coordinates and invalidates the edge.
    * 
    * @param x the x coordinate of the Node
    * @param y the y coordinate of the Node
    */
   public void setPosition(double x, double y) {
      posX = x;
      posY = y;
      edge.invalidate();
   }
   
   /**
    * Moves the Node according to the given distance and invalidates
    * the edge.
    * 
    * @param dx the delta distance in x
    * @param dy the delta distance in y
    */
   public void translate(double dx, double dy) {
      posX += dx;
      posY += dy;
      // The old position passed to fireNodeMoved is rebuilt by subtracting the deltas after the
      // move.
      edge.fireNodeMoved(this, posX - dx, posY - dy);
      edge.invalidate();
   }
   
   /**
    * Auswahlmethode fr die X Koordinate
    */
   public double getX() {
      return  posX;
   }
   /**
    * Auswahlmethode fr die Y Koordinate
    */
   public double getY() {
      return  posY;
   }
   /**
    * Fragt, ob der Knoten <i>selektiert</i> ist.
    *
    * @return <code>true</code>, wenn der Knoten selektiert ist
    */
   public boolean isSelected() {
      return  selected;
   }
   /**
    * Weist dem Knoten zu, ob er selektiert ist oder nicht.
    *
    * @param selected <code>true</code>, wenn der Knoten selektiert sein soll
    */
   public void setSelected(boolean selected) {
      // Listeners are told only when the state really changes. A node whose edge has no graph
      // changes silently.
      if (selected != this.selected) {
         this.selected = selected;
         Graph graph = edge.getGraph();
         if (graph != null)
            graph.nodeChanged(this);
      }
   }
   // Setzt die x-Koordinate des Knotens
   void setX(double x) {
      // These setters go through setPosition, so the edge is still invalidated.
      setPosition(x, posY);
   }
   // Setzt die Y-Koordinate des Knotens
   void setY(double y) {
      setPosition(posX, y);
   }
   
   /**
    * Determine if a point lies closer than 5 to the Node's position.
    *
    * @param x the world Point's x
    * @param y the world Point's y
    * @return  <code>true</code> if the point defined by the given
    * coordinates lies within a distance of 5 from this Node.
    */
   public boolean isNear(double x, double y) {
		// Strictly less than 25, which is 5 squared. A point exactly 5 away is not near.
		return ((posX - x) * (posX - x) + (y - posY) * (y - posY) < 25);
   }
   public boolean hitTest(double x, double y) { return isNear(x, y); }
   public boolean isMarked() { return isSelected(); }
   public void setMarked(boolean marked) { setSelected(marked); }
   public boolean isInside(double x1, double y1, double w, double h) {
		// Inclusive on all four edges of the rectangle.
		return (posX <= x1 + w) && (posX >= x1) && (posY <= y1 + h) && (posY >= y1);
   }
   public void paint(Graphics2D pen) {
		paintMarker(pen, posX, posY, Color.black);
   }
	public static void paintMarker(Graphics2D pen, double xpos, double ypos) {
		paintMarker(pen, xpos, ypos, Color.black);
	}
	// paints four small squares around the given position
	public static void paintMarker(Graphics2D pen, double xpos, double ypos, Color color) {
		// Four 4 by 4 squares with a 2 wide gap around the center, each corner 5 from xpos and
		// ypos. Uses a shared cached rectangle, and the pen's color and stroke are restored
		// afterwards.
		Color oc = pen.getColor();
		Rectangle2D.Double target = GeometryScratch.getInstance().rectB;
		target.height = 4;
		target.width = 4;
		Stroke old = pen.getStroke();
		pen.setStroke(PatternStroke.SOLID_1);
		pen.setColor(color);
		target.x = xpos - 5;
		target.y = ypos - 5;
		pen.fill(target);
		target.x = xpos + 1;
		target.y = ypos + 1;
		pen.fill(target);
		target.x = xpos - 5;
		target.y = ypos + 1;
		pen.fill(target);
		target.x = xpos + 1;
		target.y = ypos - 5;
		pen.fill(target);
		pen.setColor(oc);
		pen.setStroke(old);
	}
   
   protected Node(EdgeLayout edge, double xc, double yc) {
      this.edge = edge;
      posX = xc;
      posY = yc;
   }
   @Override
   public String toString() {
      return  "(" + posX + ' ' + posY + ')';
   }
}
