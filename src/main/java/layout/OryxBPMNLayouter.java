/*
 * Lays out a BPMN diagram by mirroring it as a graph, running the upward layout module on that
 * graph and writing the resulting positions back into the same diagram objects. Call setDiagram
 * first; doLayout then builds graph nodes from the diagram's leaf nodes, assigns each one a
 * swimlane name, adds edges matched by resource id, and starts the layout. Afterwards every mapped
 * node gets new bounds, and each lane's bounds are derived from the corner nodes that the
 * NodeAdmin reports for its swimlane. getLayout returns the same diagram object, now changed in
 * place.
 */
package layout;

import graph.base.NodeCursor;
import graph.base.NodeList;
import layout.geom.Point;
import layout.geom.Point2;
import app.edit.edge.Graph;

import de.hpi.bpmn.BPMNDiagram;
import de.hpi.bpmn.Container;
import de.hpi.bpmn.DiagramObject;
import de.hpi.bpmn.Edge;
import de.hpi.bpmn.Lane;
import de.hpi.bpmn.Node;
import de.hpi.util.Bounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import layout.backend.NodeAdmin;
import layout.backend.UpwardModule;
import layout.backend.bpmn.Config;
import layout.backend.bpmn.ErrorHandler;

import org.apache.log4j.Logger;

/**
 * The interface between BPMN format and the graph layout backend.
 */
public class OryxBPMNLayouter implements BpmnLayouterInterface
{
	/**
	 * Its level is taken from Config each time a layouter is constructed.
	 */
	static Logger logger = Logger.getLogger(OryxBPMNLayouter.class);
	
	/**
	 * Set by setDiagram; doLayout changes the bounds of its nodes and lanes in place, and
	 * getLayout hands back this same object.
	 */
	private BPMNDiagram diagram = null;
	
	/**
	 * The graph, the NodeAdmin and the two lane collections are recreated on every doLayout call,
	 * so repeated layouts start from an empty graph.
	 */
	private Graph graph = null;
	private NodeAdmin nodeAdmin = null;
	
	private HashMap<Lane, String> laneNames = null;
	private HashSet<Lane> lanes = null;

	public OryxBPMNLayouter()
	{
		logger.setLevel(Config.oryxLayouterLevel);
	}

	@Override
	public boolean convertDiagramm2Graph2D() 
	{
		// Only reports whether a diagram is set; the actual graph is built inside doLayout.
		if(diagram!=null) { 
			return true;
		}
		return false;
	}

	@Override
	public BPMNDiagram getLayout()
	{
		return this.diagram;
	}

	@Override
	public void setDiagram(BPMNDiagram diagram) 
	{
		this.diagram = diagram;
	}

	@Override
	public boolean doLayout()
	{
		logger.debug("************ Computing BPMN layout ************\n");
		try
		{
			if (diagram == null)
			{
				return false;
			}
			
			graph = new Graph();
			nodeAdmin = new NodeAdmin(graph);
			
			laneNames = new HashMap<Lane, String>();
			lanes = new HashSet<Lane>();
			
			// The order matters: createNodes fills the NodeAdmin mapping and the lane set,
			// assignSwimlanes numbers those lanes and reads the mapping, and createEdges finds
			// endpoints through the mapping.
			createNodes(diagram.getChildNodes());			
			assignSwimlanes();		
			createEdges(diagram.getEdges());
			
			logger.debug("Graph created " + "with (" + graph.nodeCount() + ") nodes and (" + graph.edgeCount() + ") edges.");
			

			//---------------Do layout--------

			UpwardModule um = new UpwardModule();
			um.setNodeAdmin(nodeAdmin);
			um.setBufferedMode(false);
			um.setMorphingEnabled(false);
			um.start(graph);
			// A nonzero exit status returns before any bounds are written, so the diagram keeps
			// its old geometry.
			if ( um.getExitStatus()!=0 ) {
				logger.error("Failure in Layout Module (" + um.getExitStatus() + ")! Aborting...");
				return false;
			}
			NodeList borders = um.getBorderNodes();
			// An empty list stands in for a null result, so the NodeAdmin always receives a list.
			if (null == borders) {
				borders = new NodeList();
			} 
			logger.debug("set border nodes to : " + borders.toString());
			nodeAdmin.setBorderNodes(borders);
			nodeAdmin.setBorderNodesVisible( false );
			
			//------------------Transform the layout back to the original Bpmn object structure-----------

			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
			{
				graph.base.Node n = nc.node();
				Point position = graph.getLocation(n);
				double width = graph.getWidth(n);
				double height = graph.getHeight(n);

				// Bounds are built from the top-left location plus the size, e.g. location (10,20)
				// with width 100 and height 80 gives (10,20,110,100).
				Node oryxNode = nodeAdmin.getORYXNode(n);
				if (oryxNode != null)
				{
					logger.debug("Node (" + n + "), Oryx Node (" + oryxNode + "), Class (" + (oryxNode != null ? oryxNode.getClass().getName() : null) + ")");
					logger.debug("Old Location of Node (" + n + "): " + oryxNode.getBounds().toString());
					logger.debug("New Location of Node (" + n + "): " + position + "\twith size (" + width + "," + height + ").");
					
					// iterate and update shapes
					oryxNode.setBounds
						(
								new Bounds(position.x, position.y, position.x + width, position.y + height)
						);
				}
				else
				{
					logger.warn("admin.getOryxNode() returned null value");
				}				
			}
			
			Set<Lane> swimlaneNames = laneNames.keySet();
			
			HashMap<String, graph.base.Node[ ]> swimlaneRectangles = nodeAdmin.getSwimlaneRectangles();
			// Each lane is looked up by the counter name that assignSwimlanes gave it; a lane with
			// no rectangle is skipped and keeps its old bounds.
			for (Lane lane : swimlaneNames)
			{
				String swimlaneName = laneNames.get(lane);
				graph.base.Node[] corners = swimlaneRectangles.get(swimlaneName);
				if (corners == null)
				{
					logger.error("could not find swimlane rectangle for swimlane (" + swimlaneName + ", " + lane.getResourceId());
					continue;
				}
				Bounds bounds = computeLaneBounds(corners);
				lane.setBounds(bounds);
			}

			logger.debug("************ End of BPMN layouter ************\n");

		}
		catch (Exception ex)
		{
			logger.error("Layout aborted!" + ErrorHandler.writeMessage(ex));
			logger.debug("************ End of BPMN layouter ************\n");
			return false;
		}
		
		return true;
	}

	/**
	 * Creates the according edges between the nodes in the diagram.
	 */
	private void createEdges(List<Edge> edges)
	{
		// For each edge the graph nodes are scanned linearly until both endpoints are found, so
		// the cost is about edges × nodes. An endpoint that createNodes did not map, such as a
		// Container, leaves no match, and the edge is skipped.
		for (Edge bpmnEdge : edges)
		{
			graph.base.Node sourceNode = null, targetNode = null;
			DiagramObject source = bpmnEdge.getSource();
			DiagramObject target = bpmnEdge.getTarget();

			if (source == null || target == null)
			{
				logger.warn("Omitting edge (" + bpmnEdge + "), end nodes not set correctly.");
				continue;
			}
			String sourceSignavioId = source.getResourceId();
			String targetSignavioId = target.getResourceId();
			NodeCursor nc = graph.nodes();
			while (nc.ok())
			{
				if (sourceNode != null && targetNode != null)
					break;
				graph.base.Node n = nc.node();
				// At this point every graph node was made by createNodes, so each one has an ORYX
				// node to compare by resource id.
				String currentSignavioId = nodeAdmin.getORYXNode(n).getResourceId();
				if (currentSignavioId.equals(sourceSignavioId))
					sourceNode = n;
				if (currentSignavioId.equals(targetSignavioId))
					targetNode = n;
				nc.next();
			}
			if (sourceNode == null)
			{
				logger.error("Could not create edge, no mapping for source (" + sourceSignavioId + ") found.");
				continue;
			}
			if (targetNode == null)
			{
				logger.error("Could not create edge, no mapping for target (" + targetSignavioId + ") found.");
				continue;
			}
			graph.base.Edge e = graph.createEdge(sourceNode, targetNode);
			logger.debug("Edge (" + e + ") added to graph");
		}
	}

	/**
	 * Assigns a (arbitrary) String representation for a lane.
	 */
	private void assignSwimlanes()
	{
		// assign swimlanes
		int counter = 0;
		// Lanes are named "0", "1", … in HashSet iteration order, so the number a lane gets can
		// differ between runs.
		for (Lane currentLane : lanes)
			laneNames.put(currentLane, "" + counter++);
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			graph.base.Node n = nc.node();
			Node oryxNode = nodeAdmin.getORYXNode(n);
			if (oryxNode.getParent() instanceof Lane)
			{
				String lane = laneNames.get(oryxNode.getParent());
				nodeAdmin.setSwimlane(n, lane);
				logger.debug("Node (" + n + ") assigned to swimlane (" + lane + ").");
			}
			else
			{
				// Nodes without a Lane parent get the name "1", the same name the second numbered
				// lane receives when there are two or more lanes.
				logger.warn("Could not set swimlane for Node (" + n + "): no Lane as parent set. Using default!");
				nodeAdmin.setSwimlane(n, "1");
			}
		}
	}

	/**
	 * Creates graph nodes and the mapping to the BPMNDiagrammObjects given by the diagram.
	 */
	private void createNodes(List<Node> diagramObjects)
	{
		// Containers are only descended into and get no graph node of their own; only their leaf
		// nodes are mapped.
		for (int i = (0); i < diagramObjects.size(); i++)
		{
			Node bpmnNode = diagramObjects.get(i);

			if (bpmnNode instanceof Container)
			{
				createNodes(((Container) bpmnNode).getChildNodes());
				logger.debug("BPMNDiagramObject (" + bpmnNode.getResourceId() + ") is a Container (" + bpmnNode.getClass().getName() + ") -> Recursive call.");
			}
			else if (bpmnNode instanceof Node)
			{
				logger.debug("BPMNDiagramObject (" + bpmnNode.getResourceId() + ") is a Node (" + bpmnNode.getClass().getName() + ").");
				if (bpmnNode.getParent() != null)
				{
					// Only a node's direct parent is recorded as a lane, and only when that parent
					// is a Lane.
					if (!(bpmnNode.getParent() instanceof BPMNDiagram)) // there exists no root lane
					{
						logger.debug("Parent is: " + bpmnNode.getParent().toString() + ".");
						if (bpmnNode.getParent() instanceof Lane)
						{
							lanes.add((Lane) (bpmnNode.getParent()));
							logger.debug("Added " + ((Lane) (bpmnNode.getParent())).getResourceId() + " to Swimlanes.");
						}
					}
				}
				
				// mapping
				graph.base.Node graphNode = graph.createNode();
				graph.setLabelText(graphNode, bpmnNode.toString());
				logger.debug("Mapped (" + bpmnNode.getClass() + ") " + bpmnNode.toString() + " to y.base.Node (" + graphNode.index() + ").");
				
				// set position, width and height from the BPMN bounds
				Bounds bounds = bpmnNode.getBounds();
				// The graph location is the first corner (x1,y1), and abs keeps sizes positive
				// when the corners are reversed, e.g. x1=50, x2=20 gives width 30.
				Point point = new Point(bounds.getX1(), bounds.getY1());
				graph.setLocation(graphNode, point);
				double height = Math.abs(bounds.getY2() - bounds.getY1());
				double width = Math.abs(bounds.getX2() - bounds.getX1());
				Point2 sizes = new Point2(width, height);
				graph.setSize(graphNode, sizes);
				logger.debug("Set size (" + sizes + ") and position (" + point + ").");
				
				// use the class name without its package as BPMN type
				String bpmnClassName = bpmnNode.getClass().getName();
				// Takes the part of the class name after its last dot, e.g. "de.hpi.bpmn.Task"
				// gives "Task"; a name with no dot gives lastIndexOf -1, so the start is 0 and the
				// whole name is kept.
				String nodeType = bpmnClassName.substring(Math.min(Math.max(0, bpmnClassName.lastIndexOf('.') + 1), bpmnClassName.length()));
				nodeAdmin.addNode(graphNode, nodeType, bpmnNode);
				logger.debug("Added node to NodeAdmin and set BPMN type to (" + nodeType + ").");
			}
		}
	}


	/**
	 * Computes the bounding rectangle of a lane given the positions of its corner nodes.
	 * @param corners the corner nodes of the lane rectangle
	 * @return the bounding rectangle of the lane
	 */
	private Bounds computeLaneBounds(graph.base.Node[] corners)
	{
		if (corners == null || corners.length != 4) {
			logger.error("Cannot calculate lane bounds, corners are not set correctly!");
		}

		// The bounds are the min/max of the corner nodes' centres, e.g. centres (0,0), (200,0),
		// (0,100), (200,100) give Bounds(0,0,200,100).
		Point bp = graph.getCenter(corners[0]);
		double minX = bp.x;
		double maxX = bp.x;
		double minY = bp.y;
		double maxY = bp.y;
		for (int i = (1); i < corners.length; i++)
		{
			bp = graph.getCenter(corners[i]);
			minX = Math.min(minX, bp.x);
			maxX = Math.max(maxX, bp.x);
			minY = Math.min(minY, bp.y);
			maxY = Math.max(maxY, bp.y);
		}
		return new Bounds(minX, minY, maxX, maxY);
	}
}
