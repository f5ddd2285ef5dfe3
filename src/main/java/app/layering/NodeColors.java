package app.layering;

import layout.geom.Point;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates a collection of nodes that supports indexed lookup on
 * previously defined graph nodes and associates LayerRegions to the
 * graph node objects.
 */
public class NodeColors
{

    protected List<LayerRegion> nodeList;
    protected int maxX;
    protected int maxY;
    private Embedding index;
    /**
     * Set false by every addNode and clear so the node-to-region map is rebuilt on the next
     * getNode.
     */
    private boolean indexed = false;
    private Point[][] positions = null;
    
    public NodeColors() {
        this.nodeList = new ArrayList<LayerRegion>();
        this.maxX = 0;
        this.maxY = 0;
    }
    
    public void addNode(LayerRegion node) {
        nodeList.add(node);
        Rectangle rect = node.getBounds();
        // Bounds end before x + width: a region at x 2 with width 3 raises maxX to at least 5.
        // maxX then serves as the lane count.
        maxY = Math.max(maxY, rect.y + rect.height);
        maxX = Math.max(maxX, rect.x + rect.width);
        indexed = false;
    }

    public void clear() {
        nodeList.clear();
        maxX = 0;
        maxY = 0;
        indexed = false;
    }
    
    public void A(LayerRegion region) { addNode(region); }
    public Iterator B() { return nodeIterator(); }

    public Iterator nodeIterator() {
        return nodeList.iterator();
    }

    public int nodeCount() {
        return nodeList.size();
    }

    public int getMaxX() {
        return maxX;
    }
    
    public int getMaxY() {
        return maxY;
    }

    private void indexNodes(Graph g) {
        if(index == null) {
            // Created once from the first graph seen and reused by later rebuilds.
            index = g.createNodeMap();
        }
        Iterator it = nodeIterator();
        while(it.hasNext()) {
            LayerRegion node = (LayerRegion)it.next();
            NodeCursor jt = node.getNodes().nodes();
            while(jt.ok()) {
                // A graph node found in several regions maps to the last one in list order.
                index.set(jt.node(), node);
                jt.next();
            }
        }
        indexed = true;
    }
    
    /**
     * Retrieves the region of this collection that contains the given
     * graph node.
     * @param g Graph node
     */
    public LayerRegion getNode(Node g) {
        // Indexing waits until the first lookup and uses the graph of the node asked for.
        if(!indexed) indexNodes(g.getGraph());
        return (LayerRegion)index.get(g);
    }

    // names used by the layerers and LayeredLayouter
    public LayerRegion getRegion(Node g) { return getNode(g); }
    public LayerRegion getLayer(Node g) { return getNode(g); }
    public Iterator layers() { return nodeIterator(); }
    public Iterator regions() { return nodeIterator(); }
    public int getLayerCount() { return getMaxY(); }
    public int getMaxIndex() { return getMaxX(); }
    public int A() { return getMaxY(); }
    public int E() { return getMaxX(); }
    public LayerRegion A(Node g) { return getNode(g); }

    /**
     * Resets the corners of all contained nodes to the X and Y
     * diagram coordinates.
     */
    public void resetAll() {
        Iterator it = nodeIterator();
        while(it.hasNext()) {
            LayerRegion region = (LayerRegion)it.next();
            region.updateCorners();
        }
    }

    /**
     * Set the assigned position matrix determined by the layout algorithm
     * which is an array of Positions.
     * @param positions node positions array.
     */
    public void setPositions(Point[][] positions) {
        this.positions = positions;
    }

    /** Sets the positions from a grid of region corners given as node layouts. */
    public void apply(layout.edge.NodeLayout[][] corners) {
        setPositions(SwimlaneLayout.cornerPoints(corners));
    }

    /**
     * Retrieves the node's array of positions set by the layout algorithm.
     */
    public Point[][] getPositions() {
        return positions;
    }
    
    /**
     * Detects whether the layout is degenerate by virtue of every
     * region having a bottom of one or every region having a right
     * of one.
     * @return true if the colors are collapsed in height or width
     */
    public boolean isDegenerate() {
        // Both flags start true, so an empty collection counts as degenerate.
        boolean degenerateBelow = true, degenerateRight = true;
        Iterator it = nodeIterator();
        while(it.hasNext()) {
            LayerRegion node = (LayerRegion)it.next();
            degenerateBelow = degenerateBelow && node.getBottom() == 1;
            degenerateRight = degenerateRight && node.getRight() == 1;
        }
        return degenerateBelow || degenerateRight;
    }

}
