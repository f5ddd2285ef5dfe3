/*
 * Resizes the selected nodes by dragging one of the eight handles of a selected node, and rescales
 * the port offsets of edges flagged in the selection marker map as those nodes change size.
 * startDrag picks the handle and the anchor node, backs up node and edge realizers and opens a
 * graph change. Each drag applies the pointer motion since the previous event to every selected
 * node. endDrag commits positions, closes the change and leaves the mode. The handle number in
 * resizeDirection is shared by all these steps and can switch sides mid-drag in flip mode.
 */
package app.edit.edge;

import java.awt.Cursor;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.geom.Point;

public class NodeResizeMode extends AbstractEditMode
{
	Graph graph;
	/**
	 * Pointer position of the previous drag event; drag measures its delta from here and then
	 * advances it, so each event adds only the new motion.
	 */
	double startX, startY;
	// resize handle: 0 north-west, 1 north, 2 north-east, 3 south-west,
	// 4 south, 5 south-east, 6 west, 7 east, 8 none
	byte resizeDirection ;
	double originX, originY;
	boolean flagUnused;
	boolean dragging;
	/**
	 * Node whose handle was grabbed; only it advances the start point, triggers flips and bounds
	 * the constrained pointer.
	 */
	Node anchorNode;
	/**
	 * Distance from the press to the grabbed edge of the anchor, from computeOffset;
	 * constrainPoint keeps the pointer at least this far from the opposite edge.
	 */
	Point minimumSize;

	byte mode;
	public static final byte MODE_FREE = 0;
	public static final byte MODE_CONSTRAINED = 1;
	public static final byte MODE_FLIP = 2;

	public NodeResizeMode ( EditorContext context )
	{
		super(context);
		mode = 0;
	}

	public NodeResizeMode ()
	{
	}

	public void setMode ( byte mode )
	{
		this.mode = mode;
	}

	public byte getMode ()
	{
		return mode;
	}

	/**
	 * Only the first selected node whose realizer reports a handle other than 8 under the press
	 * starts a drag; if none does, no drag starts and later drag and endDrag calls return early.
	 */
	@Override
	public void startDrag ( double doubleX, double doubleY )
	{
		Graph diagram = getGraph();
		for ( NodeCursor nc = diagram.nodes(); nc.ok(); nc.next() )
		{
			NodeRealizer realizer = diagram.getRealizer(nc.node());
			if ( realizer.isSelected() &&
			     realizer.getResizeHandle(doubleX, doubleY) != 8 )
			{
				dragging = true;
				anchorNode = nc.node();

				setEditing(true);

				resizeDirection = realizer.getResizeHandle(doubleX, doubleY);
				startX = doubleX;
				startY = doubleY;
				applyCursor(resizeDirection);

				canvas.setDrawingMode(1);


				// Edges leaving a selected node with a source point or a marker, or entering one
				// with a target point or a marker, get their realizers backed up, since their
				// ports may move with the resize.
				EdgeSet edgeList = new EdgeSet();

				for (EdgeCursor ec = diagram.edges(); ec.ok(); ec.next())
					{
						Edge currentEdge = ec.edge();

						if ( ( diagram.isSelected(currentEdge.source()) &&
								( !diagram.getSourcePoint ( currentEdge ).equals ( Point.NONE ) || hasMarker ( currentEdge ))))					{
							edgeList.add(currentEdge);
						}

						else if (( diagram.isSelected(currentEdge.target()) &&
								( !diagram.getTargetPoint ( currentEdge ).equals( Point.NONE ) || hasMarker ( currentEdge ))))
						{
							edgeList.add(currentEdge);
						}
					}

							// The change opened here stays open until endDrag, so the backups and
							// every later resize fall into one change.
							diagram.beginChange();
							diagram.backupNodeRealizers(diagram.selectedNodes());
					diagram.backupEdgeRealizers(edgeList.edges());
					diagram.updateViews();



					// Must follow the setting of anchorNode and resizeDirection, which
					// computeOffset reads.
					minimumSize = computeOffset(doubleX, doubleY);
					return;
				}
		}
	}

	/**
	 * True only when a data provider exists under the marker key and holds true for the edge;
	 * without a provider no edge counts as marked.
	 */
	protected boolean hasMarker ( Edge edge ) {
		ArcCosts marker = getGraph().getDataProvider(SelectionTool.MARKER_KEY);
		return marker != null && marker.getBool(edge);
	}

	/**
	 * Resizes every selected node by the pointer delta while keeping the side opposite the handle
	 * in place. Example with south-west handle 3, width 100 and an x delta of -10: the width
	 * change becomes +10, signX is -1, computedWidth is 110, offsetX is -5, and the new x is x - 5
	 * - 5, so the left edge moves out by 10 and the right edge stays.
	 */
	@Override
	public void drag ( double doubleX, double newY )
	{
		if ( !dragging )
			return;

		if (mode == MODE_CONSTRAINED){
			Point p = constrainPoint(doubleX, newY);
			doubleX = p.x;
			newY = p.y;
		}

		Graph diagram = getGraph();

		double newWidth  = doubleX - startX;
		double newHeight = newY - startY;

		// Sign of the raw pointer motion; the position offset below uses it, not the sign of the
		// size change.
		double signX = (newWidth  > 0)? 1 : -1;
		double signY = (newHeight > 0)? 1 : -1;

		// North and west handles grow when the pointer moves up or left, so their deltas are
		// negated; edge-middle handles zero the other axis and its sign so that axis neither
		// resizes nor moves.
		switch( resizeDirection ){
		case 0:
			newWidth = -newWidth;
			newHeight = -newHeight;
			break;
		case 1:
			newWidth = 0;
			signX = 0;
			newHeight = -newHeight;
			break;
		case 2:
			newHeight = -newHeight;
			break;
		case 3:
			newWidth = -newWidth;
			break;
		case 5:
			break;
		case 4:
			newWidth = 0;
			signX = 0;
			break;
		case 6:
			newWidth = -newWidth;
			newHeight = 0;
			signY = 0;
			break;
		case 7:
			newHeight = 0;
			signY = 0;
			break;
		}

		for(NodeCursor nc = diagram.selectedNodes(); nc.ok(); nc.next())
			{
				NodeRealizer realizer = diagram.getRealizer(nc.node());

				double realWidth  = realizer.getWidth();
				double realHeight = realizer.getHeight();

				double computedWidth  = realWidth  + newWidth;
				double computedHeight = realHeight + newHeight;

				// Sizes are clamped to at least 1. Example with handle 5, width 100 and an x delta
				// of -150: computedWidth becomes 1, offsetX is -49.5, and x - 49.5 + 49.5 leaves
				// the left edge in place.
				if ( (computedWidth)<1) computedWidth =1;
				if ((computedHeight)<1) computedHeight=1;

				double offsetX = Math.abs( computedWidth-realizer.getWidth()) *signX/2;
				double offsetY = Math.abs(computedHeight-realizer.getHeight()) *signY/2;

				setBounds(realizer,
						  realizer.getX()+ offsetX+ (realWidth -computedWidth )/2,
						  realizer.getY()+offsetY+ (realHeight-computedHeight)/2,
						  computedWidth, computedHeight);

				double resultWidth = realizer.getWidth();
				double resultHeight = realizer.getHeight();

				resizeNode(diagram, nc.node(),
						   realWidth, realHeight,
						   resultWidth, resultHeight);

				// The anchor advances the start point only after its own resize, so every selected
				// node in this pass uses the same delta.
				if ( nc.node() == anchorNode ){
					startX = doubleX;
					startY = newY;

					// When the anchor is squeezed to width or height 1, the handle switches to the
					// opposite side so further motion grows the node the other way.
					if (mode == MODE_FLIP){
						if ( realWidth > 1 && computedWidth <= 1 ){
							resizeDirection = mirrorDirection();
							applyCursor(resizeDirection);
						}

						if ( realHeight > 1 && computedHeight <= 1 ){
							resizeDirection = rotateDirection();
							applyCursor(resizeDirection);
						}
					}
				}
			}

						canvas.refreshViewport();
		}

	protected void resizeNode (Graph diagram, Node node,
							   double oldWidth, double oldHeight, double width, double height )
	{
		// An old size of 0 gives a scale of 1 instead of a division by zero; width 100 to 150
		// scales x offsets by 1.5.
		scaleEdges(diagram, node, oldWidth>0? width/oldWidth : 1, oldHeight>0? height/oldHeight : 1, false );
	}

	/**
	 * Scales the source port offsets of marked outgoing edges and the target port offsets of
	 * marked incoming edges, then passes the new absolute port position to
	 * OptionTarget.updatePort, with true for source and false for target ports; with finish set,
	 * each touched layout also goes through Filter.cleanUp.
	 */
	private void scaleEdges (Graph diagram, Node node, double scaleX, double scaleY, boolean finish){

		NodeRealizer realizer = diagram.getRealizer ( node );

		for ( Edge edge = node.firstOutEdge(); edge != null; edge=edge.nextOutEdge() )
		{
			if ( hasMarker ( edge )){

				EdgeLayout layout = diagram.getEdgeLayout(edge);

				Port port = layout.getSourcePort();
				port.setOffsets(port.getOffsetX()*scaleX, port.getOffsetY()*scaleY);

				OptionTarget.updatePort ( canvas, layout, port.getX(realizer), port.getY(realizer), true );

				if (finish)
					Filter.cleanUp ( layout );
			}
		}

		for ( Edge edge = node.firstInEdge(); edge != null; edge=edge.nextInEdge() )
		{
			if ( hasMarker ( edge )){

				EdgeLayout layout = diagram.getEdgeLayout(edge);
				Port port = layout.getTargetPort();
				port.setOffsets(port.getOffsetX()*scaleX, port.getOffsetY()*scaleY);

				OptionTarget.updatePort ( canvas, layout, port.getX(realizer), port.getY(realizer), false );

				if (finish)
					Filter.cleanUp ( layout );
			}
		}
	}

	/**
	 * Swaps west and east handles (0 and 2, 3 and 5, 6 and 7); 1, 4 and 8 come back unchanged.
	 */
	byte mirrorDirection(){
		switch ( resizeDirection ){
		case 0:
			return 2;

		case 2:
			return 0;

		case 3:
			return 5;

		case 5:
			return 3;

		case 6:
			return 7;

		case 7:
			return 6;
		}

		return resizeDirection;
	}

	/**
	 * Swaps north and south handles (0 and 3, 1 and 4, 2 and 5); 6, 7 and 8 come back unchanged.
	 */
	byte rotateDirection(){
		switch ( resizeDirection ){
		case 0:
			return 3;

		case 1:
			return 4;

		case 2:
			return 5;

		case 3:
			return 0;

		case 4:
			return 1;

		case 5:
			return 2;
		}

		return resizeDirection;
	}

	/**
	 * Sets the specified bounds for the given realizer.
	 * This method is used in the drag method.
	 */
	protected void setBounds ( NodeRealizer realizer,
							   double x, double y,
							   double width, double height )
	{
		realizer.setFrame ( x, y, width, height );
	}

	@Override
	public void endDrag ( double doubleX, double doubleY )
	{
		if ( !dragging )
			return;

		dragging = false;
		// Positions are committed before endChange so the final adjustments fall into the change
		// opened by startDrag.
		commitPositions();

		canvas.setDrawingMode(0);
		getGraph().endChange();

		setEditing(false);
		finishMode();
	}

	/**
	 * Stores each selected node's center after passing it through screenX and screenY, then
	 * rescales its marked edges with unit factors and finish set, which updates their ports again
	 * and cleans up their layouts.
	 */
	void commitPositions (){
		Graph diagram = getGraph();
		for ( NodeCursor nc = diagram.nodes(); nc.ok(); nc.next() )
		{
			NodeRealizer realizer = diagram.getRealizer(nc.node());
			if (realizer.isSelected() == true)
			{
				double oldx, oldy;

				oldx = realizer.getCenterX();
				oldy = realizer.getCenterY();

				realizer.setCenter(screenX(oldx), screenY(oldy));

				scaleEdges(diagram, nc.node(), 1, 1, true);
			}
		}
	}

	/**
	 * Returns the associated cursor symbol for the given resize direction.
	 * @return the associated cursor symbol for the given resize direction.
	 */
	public static Cursor cursorFor ( byte resizeDirection )
	{
		// Handles 0 to 7 each get their own predefined cursor; 8 or any other value falls through
		// to predefined cursor 0.
		switch(resizeDirection)
		{
		case 0:
			return Cursor.getPredefinedCursor(6);

		case 1:
			return Cursor.getPredefinedCursor(8);

		case 2:
			return Cursor.getPredefinedCursor(7);

		case 3:
			return Cursor.getPredefinedCursor(4);

		case 4:
			return Cursor.getPredefinedCursor(9);

		case 5:
			return Cursor.getPredefinedCursor(5);

		case 6:
			return Cursor.getPredefinedCursor(10);

		case 7:
			return Cursor.getPredefinedCursor(11);
		}

		return Cursor.getPredefinedCursor(0);
	}

	private void applyCursor ( byte resizeDirection )
	{
		canvas.setViewCursor ( cursorFor(resizeDirection) );
	}

	/**
	 * Clamps the pointer against the anchor's current bounds. Example: anchor spanning x 0 to 100
	 * and a press on east handle 7 at x 103 give minimumWidth 3, so later x values below 3 become
	 * 3; west and north handles clamp against the far edge from the other side.
	 */
	Point constrainPoint ( double x, double y ){

			Graph graph = canvas.getGraph();

			double xmin = graph.getX(anchorNode);
			double ymin = graph.getY(anchorNode);
			double xmax = graph.getWidth(anchorNode) + xmin;
			double ymax = graph.getHeight(anchorNode) + ymin;

		double minimumWidth = minimumSize.x;
			double minimumHeight = minimumSize.y;

				double tmp=x, ret=y;

					switch ( resizeDirection ){
				case 2:
					case 5:
				case 7:
					if ( tmp < xmin + minimumWidth )
									tmp = xmin + minimumWidth;

					break;
				default:
			}

					switch ( resizeDirection ){
				case 0:
					case 3:
				case 6:
					if ( tmp > xmax - minimumWidth )
									tmp = xmax - minimumWidth;

					break;
				default:
			}

					switch ( resizeDirection ){
				case 0:
					case 1:
				case 2:
					if ( ret > ymax - minimumHeight )
									ret = ymax - minimumHeight;

					break;
				default:
			}

					switch ( resizeDirection ){
				case 3:
					case 4:
				case 5:
					if ( ret < ymin + minimumHeight )
									ret = ymin + minimumHeight;

					break;
				default:
			}

					return new Point ( tmp, ret );
		}

	/**
	 * Returns how far the press lies outside the anchor's edge on the handle's sides, negative
	 * when inside; an axis the handle doesn't touch stays 0. Example: node x 0 to 100 and a press
	 * at 103 on handle 7 give xoff 3.
	 */
	Point computeOffset ( double x, double y ){

			Graph graph = canvas.getGraph();

			double xmin = graph.getX(anchorNode);
			double ymin = graph.getY(anchorNode);
			double xmax = graph.getWidth(anchorNode) + xmin;
			double ymax = graph.getHeight(anchorNode) + ymin;

		double xoff = 0;
			double yoff = 0;

				switch ( resizeDirection ){
				case 2:
					case 5:
				case 7:
					xoff = x - xmax;
					break;
				default:
			}

					switch ( resizeDirection ){
				case 0:
					case 3:
				case 6:
					xoff = xmin - x;
					break;
				default:
			}

					switch ( resizeDirection ){
				case 0:
					case 1:
				case 2:
					yoff = ymin - y;
					break;
				default:
			}

					switch ( resizeDirection ){
				case 3:
					case 4:
				case 5:
					yoff = y - ymax;
					break;
				default:
			}

			return new Point ( xoff, yoff );
		}

	@Override
	public void finish () throws UnsupportedOperationException{
			// Ends an active resize as if released at the last drag point, so positions are
			// committed and the open change is closed.
			if ( isEditing() )
					endDrag ( startX, startY );
		}
}
