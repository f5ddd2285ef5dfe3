package layout.backend.bpmn.sketch;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.centrality.ComponentSplitter;
import layout.edge.Direction;
import layout.edge.GraphPropertyKeys;
import layout.edge.LayoutResult;
import layout.edge.Layouter;
import layout.routing.LayoutEngine;
import graph.layout.router.EdgeRouter;
import app.edit.edge.Diagram;
import app.edit.edge.Graph;
import app.edit.edge.RoutingAnimator;
import geom.NodeBounds;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import layout.backend.NodeAdmin;
import layout.backend.bpmn.Config;

import org.apache.log4j.Logger;

/**
 * Layouter that keeps an existing sketch and places newly added nodes within
 * their swimlanes.
 */
public class SketchDrivenLayouter implements Layouter {

	/**
	 * create a log4j logger for class SketchDrivenLayouter
	 */
	static Logger logger = Logger.getLogger(SketchDrivenLayouter.class);

	/**
	 * flag tells if edge rerouting is necessary
	 */
	private static boolean rerouteEnabled = false;

	/**
	 * instance of nodeAdministrator for nodes and drawn layout
	 */
	private static NodeAdmin nodeAdmin;

	/**
	 * view showing the diagram
	 */
	private static Diagram view;

	/**
	 * stores all newly added nodes
	 */
	private static NodeList newNodes;

	/**
	 * stores all border-nodes
	 */
	private static NodeList borderNodes;

	/**
	 * variable to compute layout time
	 */
	private static long startTime;

	/**
	 * stores the surrounding nodes of each swimlane stored within nodeAdmin
	 */
	private static HashMap<String, Node[]> swimlaneRectangles;

	/**
	 * edge that has to be rerouted
	 */
	private static Edge rerouteEdge;

	/**
	 * router instance to perform final layout
	 */
	private static LayoutEngine router = new LayoutEngine();

	/**
	 * stores all edges that are hidden during NewNodePositionFinder { used for
	 * showing up edges after layout }
	 */
	private static EdgeSet hiddenEdges = new EdgeSet();

	/**
	 * stores all edges that are created during NewNodePositionFinder { in order
	 * to delete edges after layout }
	 */
	private static EdgeSet helperEdges = new EdgeSet();

	/**
	 * stores all edges that are created to assure graph-connectivity
	 */
	private static EdgeSet connectivityEdges = new EdgeSet();

	/**
	 * stores all edges leaving border-nodes
	 */
	private static EdgeMap borderNodeEdges;

	/**
	 * map all edges to edge-style horizontal
	 */
	private static EdgeMap horizontalEdgeStyles;

	/**
	 * map all edges to edge-style vertical
	 */
	private static EdgeMap verticalEdgeStyles;

	/**
	 * graph width of the last layout run
	 */
	private static int graphWidth;

	/**
	 * graph height of the last layout run
	 */
	private static int graphHeight;

	/**
	 * sets the admins, the nodeAdmin and the view
	 * 
	 * @param nodeAdmin
	 * @param view
	 */
	public SketchDrivenLayouter(NodeAdmin nodeAdmin, Diagram view) {

		// The router is static, so each new instance reconfigures the one router shared by every
		// instance.
		configureRouter();

		// All state is static, so constructing another instance replaces the view, admin and node
		// lists seen by any earlier instance.
		SketchDrivenLayouter.view = view;
		SketchDrivenLayouter.nodeAdmin = nodeAdmin;

		// These lists are taken from the admin here; setNodeAdmin refreshes newNodes, borderNodes
		// and swimlaneRectangles as well.
		SketchDrivenLayouter.newNodes = SketchDrivenLayouter.nodeAdmin
				.getNewNodes();
		SketchDrivenLayouter.borderNodes = SketchDrivenLayouter.nodeAdmin
				.getBorderNodes();

		SketchDrivenLayouter.swimlaneRectangles = SketchDrivenLayouter.nodeAdmin
				.getSwimlaneRectangles();

		logger.setLevel(Config.sketchDrivenLayouterLevel);
	}

	/**
	 * assigns the respective edge style
	 * 
	 * @param graph
	 */
	private void styleEdges(Graph graph) {

		// New maps are created on every run, and postProcessing2 restores exactly these maps, so
		// styleEdges must run before it. Edges created after this loop, such as helper or
		// connectivity edges, get no entry.
		horizontalEdgeStyles = graph.createEdgeMap();
		verticalEdgeStyles = graph.createEdgeMap();

		Direction horiz = Direction.fromValue((byte) 2);
		Direction vert = Direction.fromValue((byte) 1);
		Direction noup = Direction.fromValue((byte) 0);

		Edge edge;
		// iterate over all edges and set respective directions
		for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
			edge = ec.edge();

			// edges touching a border node get no direction
			if (!nodeAdmin.isBorderNode(edge.source())
					&& !nodeAdmin.isBorderNode(edge.target())) {
				horizontalEdgeStyles.put(edge, horiz);
				verticalEdgeStyles.put(edge, vert);
			} else {
				// One endpoint on a border node is enough to give the edge the neutral direction
				// in both maps.
				horizontalEdgeStyles.put(edge, noup);
				verticalEdgeStyles.put(edge, noup);
			}
		}
	}

	/**
	 * configures the router in the desired style
	 */
	private void configureRouter() {

		// These settings apply to both doLayout and layout, since both end in the shared router.
		router.setLayoutStyle(LayoutEngine.STYLE_DEFAULT);
		router.setCompactionEnabled(false);

		router.setAlignedPorts(true);
		router.setUseEmbedding(true);
	}

	/**
	 * sets a new node admin
	 * 
	 * @param nodeAdmin
	 *            the nodeAdmin to be set
	 */
	public void setNodeAdmin(NodeAdmin nodeAdmin) {
		SketchDrivenLayouter.nodeAdmin = nodeAdmin;
		SketchDrivenLayouter.newNodes = nodeAdmin.getNewNodes();
		SketchDrivenLayouter.borderNodes = nodeAdmin.getBorderNodes();
		SketchDrivenLayouter.swimlaneRectangles = nodeAdmin.getSwimlaneRectangles();
	}

	/**
	 * sets whether the respective edge has to be re-routed
	 * 
	 * @param reroute
	 *            flag indicating if edge is re-routed
	 * @param edge
	 *            the edge to be rerouted
	 */
	public void setRerouteEdge(boolean reroute, Edge edge) {
		// rerouteEdges resets the flag after one run, so each call triggers at most one reroute.
		rerouteEnabled = reroute;
		rerouteEdge = edge;
	}

	/**
	 * set border nodes
	 * 
	 * @param borderNodes
	 */
	public void setBorderNodes(NodeList borderNodes) {
		SketchDrivenLayouter.borderNodes = borderNodes;
	}

	/**
	 * assures edge-style consistency by placing all new nodes and edges,
	 * rerouting edges and finally calling router.doLayout(graph);
	 */
	@Override
	public void doLayout(layout.edge.Graph layoutGraph) {

		// Styles are assigned before rerouting and placement so the maps cover every edge present
		// at the start of the run.
		styleEdges((Graph) layoutGraph);

		if (rerouteEnabled)
			rerouteEdges((Graph) layoutGraph);

		// placeNewNodes returns true on every path, so the final router layout always runs.
		if (placeNewNodes((Graph) layoutGraph))
			router.doLayout(layoutGraph);
	}

	/**
	 * reroutes the edge set by setRerouteEdge
	 * 
	 * @param graph
	 */
	private void rerouteEdges(Graph graph) {

		long time = System.currentTimeMillis();
		// show border nodes { in order to perform correct edge-routing }
		nodeAdmin.setBorderNodesVisible(true);

		// create instance of EdgeRouter and configure it
		EdgeRouter router = new EdgeRouter();
		router.setGridOffset(0);
		router.setSourceSide((byte) 2);
		router.setTargetSide((byte) 2);

		// mark the edge in order to force rerouting
		EdgeMap reroutingEdges = (EdgeMap) graph.getData(SELECTED_EDGES);
		if (reroutingEdges == null) {
			// A new map is attached when no selection data exists yet; otherwise rerouteEdge is
			// added to the existing map.
			reroutingEdges = graph.createEdgeMap();
			graph.setData(SELECTED_EDGES, reroutingEdges);
		}
		reroutingEdges.put(rerouteEdge, true);

		graph.updateView();
		graph.setVisible(rerouteEdge, true);
		router.route(graph);
		graph.updateView();

		// Rerouting is one-shot; setRerouteEdge must be called again for the next run.
		rerouteEnabled = false;

		time = System.currentTimeMillis() - time;
		logger.info("Edge rerouting time : \t\t" + time + " ms");
	}

	@Override
	public boolean canLayout(layout.edge.Graph layoutGraph) {
		return router.canLayout(layoutGraph);
	}

	/**
	 * The graph is returned unchanged when no BPMN layout exists or the graph has no nodes.
	 */
	public LayoutResult layout(Graph graph) {
		if (nodeAdmin.isBpmnLayoutExists()) {

			if (graph.nodeCount() > 0) {
				styleEdges(graph);

				if (rerouteEnabled)
					rerouteEdges(graph);

				if (placeNewNodes(graph)) {
					return router.layout(graph);
				} else
					return graph;
			}
		}
		return graph;
	}

	/**
	 * places all newly created nodes within their respective swimlane
	 */
	private boolean placeNewNodes(Graph graph) {

		// preProcessing shows the border nodes and connects components before placement.
		// hiddenEdges and helperEdges are cleared each run, so postProcessing2 must run before the
		// next layout or it loses the previous run's edges.
		preProcessing(graph);
		hiddenEdges.clear();
		helperEdges.clear();
		view.isValid();

		// With no new nodes, nothing is placed, but true is still returned so the full layout
		// runs.
		if (newNodes.size() != 0) {

			logger
					.debug("newNodePositionFinder(): Starting position finding...");
			NodeCursor nodeC;
			for (nodeC = newNodes.nodeCursor(); nodeC.valid(); nodeC.next()) {

				// get currently treated node
				Node node = nodeC.node();
				logger.debug("newNodes.size() = " + newNodes.size()
						+ "\tcontains:" + nodeAdmin.contains(node));

				// a node without edges is removed
				if (node.degree() == 0) {
					// A node without edges has no neighbours to average a Y from, and the division
					// below would be by zero, so it is dropped instead.
					graph.removeNode(node);
					logger.error("New Node (" + nodeC.node()
							+ ") has degree 0 -> node was removed.");
					continue;
				}

				// Edges are recorded before they are hidden so postProcessing2 can show them
				// again.
				hiddenEdges.addAll(node.edges());

				// compute Y-position of yet unconnected node
				double bestY = 0, edgeCount = node.degree();
				// bestY is the mean Y of the neighbours; neighbours at Y 100 and 300 give 200.
				for (EdgeCursor edgeC = node.edges(); edgeC.valid(); edgeC
						.next()) {

					Edge edge = edgeC.edge();

					// a) check for connected Y-values
					if (edge.target().equals(node))
						bestY += graph.getY(edge.source());
					else
						bestY += graph.getY(edge.target());

					// hide the edge
					graph.hideEdge(edge);
				}

				// ...build arithmetic average of all edge-Ys
				bestY /= edgeCount;

				Node nodeInSwimlane = null;

				// find node in the currently treated swimlane
				for (NodeCursor searchC = graph.nodes(); searchC.valid(); searchC
						.next()) {

					// Candidates must be existing, non-border nodes of the same swimlane. The one
					// with Y closest to bestY wins, and on a tie the first found is kept.
					Node suno = searchC.node();

					// check if searchNode is in the right swimlane
					if (!newNodes.contains(suno) && !borderNodes.contains(suno)
							&& nodeAdmin.getSwimlane(suno).equals(
									nodeAdmin.getSwimlane(node))) {

						if (nodeInSwimlane == null)
							nodeInSwimlane = suno;
						else {

							// keep the node whose Y is closest to the average
							if (Math.abs(bestY - graph.getY(nodeInSwimlane)) > Math
									.abs(bestY - graph.getY(suno)))
								nodeInSwimlane = suno;
						}
					}
				}

				// if node has no right swimlane remove the node
				if (nodeInSwimlane == null) {
					logger.error("No matching swimlane ("
							+ nodeAdmin.getSwimlane(node)
							+ ") for new Node (" + node + ") found -> node was removed.");
					// The node's edges leave hiddenEdges so postProcessing2 does not try to show
					// edges of a removed node.
					hiddenEdges.removeAll(new EdgeSet(node.edges()));
					graph.removeNode(node);
					continue;
				}

				// create temporary edge to nodeInSwimlane
				Edge searchTarget = graph.createEdge(node, nodeInSwimlane);

				// instantiate objects for edge routing
				EdgeRouter router = new EdgeRouter();
				router.setGridOffset(0);
				router.setSourceSide((byte) 2);
				router.setTargetSide((byte) 2);

				graph.updateView();

				// test, if rerouting within NewNodePositionFinder necessary
				if (hiddenEdges.size() != 0) {
					// mark the edge in order to force rerouting

					graph.setVisible(searchTarget, true);

					// check if a previous selection exists
					Object[] dataKeys = graph.getDataKeys();
					// The existing selection data is detected by comparing key strings, and the
					// selection is stored only when no such entry exists.
					boolean exists = false;
					for (Object object : dataKeys) {

						if (object.toString().equals(
								SELECTED_EDGES))
							exists = true;
					}

					// store the current edge selection
					// - - - - - - - - - - - - - - - - - - - - - - - - - -
					if (!exists) {

						// Every edge gets an explicit true or false, so the map covers the whole
						// edge set.
						EdgeMap selected = graph.createEdgeMap();
						EdgeCursor search = graph.edges();
						while (search.valid()) {
							if (graph.isSelected(search.edge()))
								selected.put(search.edge(), true);
							else
								selected.put(search.edge(), false);
							search.next();
						}
						graph.setData(
								SELECTED_EDGES, selected);
					}
					// - - - - - - - - - - - - - - - - - - - - - - - - - -

					// perform edge rerouting
					router.route(graph);
					graph.updateView();
				}

				// store helping edges and move node to computed position
				helperEdges.add(searchTarget);
				logger.debug("\tcreated helping (bestY = " + bestY
						+ ") edge to Node (" + nodeInSwimlane + ") and "
						+ "preprocessed edges of Node (" + node + ")...");

				// test if current place of the node is valid
				if (!nodeAdmin.isReroutingNode(node)) {

					// The swimlane bounds come from its surrounding nodes: the origin is node 0's
					// corner, the width is the X distance between nodes 0 and 1, and the height is
					// the Y distance between nodes 1 and 2. For example, corners at X 0 and 400
					// and at Y 100 and 300 give a 400 by 200 rectangle. This needs at least three
					// surrounding nodes, and postProcessing2 indexes up to 3.
					String currSwimlane = nodeAdmin.getSwimlane(node);
					layout.geom.Point nodePos = graph.getLocation(node);

					Node[] swimlane = swimlaneRectangles.get(currSwimlane);
					layout.geom.Point northWest = graph.getLocation(swimlane[0]);
					layout.geom.Point southEast = graph.getLocation(swimlane[1]);

					Rectangle bound = new Rectangle(new Point((int) graph
							.getCornerX(swimlane[0]), (int) graph
							.getCornerY(swimlane[0])));
					bound.setSize((int) Math.abs(graph
							.getCornerX(swimlane[0])
							- graph.getCornerX(swimlane[1])), (int) Math
							.abs(graph.getCornerY(swimlane[1])
									- graph.getCornerY(swimlane[2])));

					// Containment is tested with the node's current X but the averaged bestY, not
					// the node's own Y. A node that fails is moved to the horizontal centre of its
					// swimlane at bestY.
					logger.debug("Node: " + node + "\tTargetSwimlane: "
							+ currSwimlane + "\tPosition: " + nodePos + "\n\t"
							+ "Rectangle: " + bound.toString());

					// check if node is inside swimlane
					if (bound.contains(nodePos.x, bestY)) {

						logger.debug("Node (" + node
								+ ") is in right swimlane.");

					} else {

						// place node in middle of swimlane
						double bestX = (northWest.x + southEast.x) / 2;
						// move new node to new location
						graph.setLocation(node, new layout.geom.Point(bestX, bestY));

						logger.debug("New Position of Node (" + node + ") : "
								+ nodePos);
					}
				}

				logger.debug("\tpreprocessed node position of Node (" + node
						+ ")...");
			}

			// check for graph-connectivity and manually add necessary edges
			EdgeSet connectEdges = ComponentSplitter.connectComponents(graph);
			connectivityEdges.addAll(connectEdges);

			if (connectEdges.size() != 0)
				logger.debug("\tnewNodePositionFinder(): inserted "
						+ connectEdges.size()
						+ " edges to maintain connectivity");

			// Clearing the admin lists keeps the next run from placing the same nodes again.
			nodeAdmin.newNodesClear();
			nodeAdmin.reroutingNodesClear();

			return true;

		} else
			return true;
	}

	/**
	 * assures graph-connectivity and therefore edge-style consistency
	 */
	private boolean preProcessing(Graph graph) {

		logger.info("\nSketchDrivenLayouter: started...");

		// start time variable
		startTime = System.currentTimeMillis();
		// The size before layout is kept so postProcessing2 can log the change.
		graphWidth = graph.getSize().width;
		graphHeight = graph.getSize().height;

		nodeAdmin.setBorderNodesVisible(true);

		// create map of swimlane IDs to their rectangles
		HashMap<String, Rectangle> rectangles = new HashMap<String, Rectangle>();
		Node[] surroundingNodes;

		String id;
		// for each swimlane (String id) create its rectangle
		Iterator<String> it = swimlaneRectangles.keySet().iterator();
		while (it.hasNext()) {

			// get id of current swimlane
			id = it.next();
			// get currently surrounding nodes of the swimlane
			surroundingNodes = swimlaneRectangles.get(id);

			// initialize starting values for evaluation
			layout.geom.Point nw = null, se = null;

			// a) compute a rectangle surrounding the swimlane-nodes
			for (int i = 0; i < surroundingNodes.length; i++) {

				// The first surrounding node seeds both corners, and each node then widens them by
				// min and max. For example, nodes at (10,50) and (200,20) give nw (10,20) and se
				// (200,50).
				if (nw == null)
					nw = graph.getLocation(surroundingNodes[i]);
				if (se == null)
					se = graph.getLocation(surroundingNodes[i]);

				double currX = graph.getX(surroundingNodes[i]);
				double currY = graph.getY(surroundingNodes[i]);

				// check for swimlane-bounds
				double neX = nw.x > currX ? currX : nw.x,
						neY = nw.y > currY ? currY : nw.y;
				double seX = se.x < currX ? currX : se.x,
						seY = se.y < currY ? currY : se.y;

				nw = new layout.geom.Point(neX, neY);
				se = new layout.geom.Point(seX, seY);
			}

			// b) generate rectangle for currently treated swimlane
			rectangles.put(id, new Rectangle((int) nw.x, (int) nw.y,
					(int) (se.x - nw.x), (int) (se.y - nw.y)));

		}

		// check for nodes, that have stuck outside their swimlane
		for (NodeCursor it2 = graph.nodes(); it2.valid(); it2.next()) {

			// get currently treated node
			Node node = it2.node();

			// skip new nodes and border nodes
			if (!newNodes.contains(node) && !borderNodes.contains(node)) {

				String currentSwimlaneID = nodeAdmin.getSwimlane(node);

				Rectangle rect = rectangles.get(currentSwimlaneID);
				layout.geom.Point pos = graph.getLocation(node);

				// check if rectangle exists an node is inside or not
				if (rect != null) {
					// Only the node's location, truncated to int, is tested. Nodes whose swimlane
					// has no rectangle are not checked, and a stray node is only logged, never
					// moved.
					if (!rect.contains(new Point((int) pos.x, (int) pos.y))) {
						logger.error("Existing Node (" + node
								+ ") is outside its Swimlane ("
								+ currentSwimlaneID + "). "
								+ "New Business Layout is recommended!");
					}
				}
			}
		}

		// test for graph-connectivity and manually add necessary edges
		EdgeSet connectEdges = ComponentSplitter.connectComponents(graph);

		// connectivityEdges is never cleared in this class, so it accumulates across runs and
		// postProcessing2 makes all of them visible.
		if (connectEdges.size() != 0) {

			connectivityEdges.addAll(connectEdges);
			logger.debug("\tpreProcessing():  inserted "
					+ connectEdges.size()
					+ " edges to maintain connectivity");
		}

		// mark all edges leaving border nodes that are not connectivity edges
		int added = 0;
		borderNodeEdges = graph.createEdgeMap();
		for (NodeCursor borderSwimlanes = borderNodes.nodeCursor(); borderSwimlanes
				.valid(); borderSwimlanes.next()) {

			for (EdgeCursor borderEdge = borderSwimlanes.node().edges(); borderEdge
					.valid(); borderEdge.next()) {

				// Only edges whose source is a border node are marked; the map keeps an edge
				// shared by two border nodes from being counted twice.
				if (!borderNodeEdges.getBool(borderEdge.edge())
						&& borderNodes.contains(borderEdge.edge().source())) {
					if (!connectivityEdges.contains(borderEdge.edge())) {
						borderNodeEdges.put(borderEdge.edge(), true);
						added++;
					}
				}
			}
		}

		logger.debug("\tpreProcessing(): set " + added
				+ " edges to borderNodeEdges");

		// The marked edges are published on the graph under this key for later consumers.
		graph.setData("y.bpmn.config.BORDER_NODE_EDGES", borderNodeEdges);

		long time = System.currentTimeMillis();
		time -= startTime;
		logger.info("\tpreProcessing(): time cost :\t\t" + time + " ms");
		return true;
	}

	/**
	 * removes helper edges, shows hidden edges again and animates the final
	 * layout
	 */
	public boolean postProcessing2(Diagram view) {

		if (nodeAdmin.isBpmnLayoutExists()) {

			long tempTime = System.currentTimeMillis();

			Graph graph = view.getGraph();
			// run through global field helperEdges and remove temporally
			// created edges
			for (EdgeCursor search = helperEdges.cursor(); search.valid(); search
					.next()) {

				// A helper edge that is already gone is logged rather than treated as an error.
				if (graph.hasEdge(search.edge())) {

					graph.removeEdge(search.edge());
				} else
					logger
							.error("postProcessing().remove(): Where did edge ("
									+ search.edge() + ") go?");

			}
			// run through global field hiddenEdges and show previously hidden
			// edges
			for (EdgeCursor unhide = hiddenEdges.cursor(); unhide.valid(); unhide
					.next()) {

				try {
					// An edge is shown only if both endpoints are still visible. Exceptions are
					// printed so one bad edge does not stop the remaining edges from being shown.
					if (graph.isVisible(unhide.edge().target())
							&& graph.isVisible(unhide.edge().source())) {

						graph.showEdge(unhide.edge());
					} else
						logger
								.error("postProcessing().unhide(): Where did edge ("
										+ unhide.edge() + ") go?");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// perform edge rerouting now...
			long routeTime = System.currentTimeMillis();
			// create instance of EdgeRouter and configure it
			EdgeRouter edgeRouter = new EdgeRouter();
			edgeRouter.setGridOffset(0);
			edgeRouter.setSourceSide((byte) 2);
			edgeRouter.setTargetSide((byte) 2);
			edgeRouter.setMode(2);

			// perform edge rerouting
			graph.updateView();

			// The edge router runs only when there were hidden edges to bring back.
			if (hiddenEdges.size() != 0) {
				// mark the edges in order to force rerouting
				graph.setVisible(hiddenEdges.cursor(), true);
				edgeRouter.route(graph);
				graph.updateView();
			}
			routeTime = System.currentTimeMillis() - routeTime;
			logger.info("\trouting time : \t\t\t\t" + routeTime + " ms");

			for (NodeCursor envelope = graph.nodes(); envelope.valid(); envelope
					.next()) {

				Node node = envelope.node();
				// Nodes touching a swimlane's side lines, between nodes 0 and 3 and between nodes
				// 1 and 2, are only logged.
				if (!nodeAdmin.isBorderNode(node)) {
					NodeBounds bounds = graph.getNodeBounds(node);
					Rectangle2D nodeRectangle = new Rectangle((int) bounds
							.getX(), (int) bounds.getY(), (int) bounds
							.getWidth(), (int) bounds.getHeight())
							.getBounds2D();

					HashMap rectangles = nodeAdmin.getSwimlaneRectangles();
					for (String swimlaneId : (Set<String>) rectangles.keySet()) {

						Node[] surroundings = (Node[]) rectangles.get(swimlaneId);

						// check if node lies on a border edge of the swimlane
						if (nodeRectangle.intersectsLine(graph.getX(surroundings[0]), graph.getY(surroundings[0]), graph.getX(surroundings[3]), graph.getY(surroundings[3]))
								|| nodeRectangle.intersectsLine(graph.getX(surroundings[1]), graph.getY(surroundings[1]), graph.getX(surroundings[2]), graph.getY(surroundings[2])))
							logger.error("postProcessing(): Node (" + node + ") is placed on border " +
									"edge of swimlane" + swimlaneId);
					}
				}
			}

			// The animator plays the shared router's layout result over 100 ms.
			RoutingAnimator ra = new RoutingAnimator(view, router.layout(graph));
			ra.setDuration(100L);
			ra.setAnimated(true);
			ra.start();
			graph.updateView();

			// restore connectivity edges
			graph.setVisible(connectivityEdges.cursor(), true);
			graph.applyChanges();
			graph.updateView();

			// hide the border nodes
			nodeAdmin.setBorderNodesVisible(false);
			logger.debug("\tfinished drawing swimlanes...");
			logger.debug("\tGraphSize: " + graph.getSize().toString());

			int newWidth = graph.getSize().width,
					newHeight = graph.getSize().height;
			logger.info("\tGraphSize: Width(" + graphWidth + " -> " + newWidth
					+ "),\tHeight(" + graphHeight + " -> " + newHeight + ")");

			// restore previously edge-styles after rerouting
			graph.restoreEdgeMap(borderNodeEdges);
			graph.restoreEdgeMap(horizontalEdgeStyles);
			graph.restoreEdgeMap(verticalEdgeStyles);

			// remove temporal Administration data
			graph.removeData(GraphPropertyKeys.SOURCE_DIRECTION_KEY);
			graph.removeData(GraphPropertyKeys.TARGET_DIRECTION_KEY);

			// The current size becomes the baseline for the next run's size log.
			graphWidth = newWidth;
			graphHeight = newHeight;

			view.updateUI();

			logger.info("\tpostProcessing(): time cost :\t\t" + (System.currentTimeMillis() - tempTime) + " ms");
			logger.info("\n\ttotal time cost \t\t\t" + (System.currentTimeMillis() - startTime) + " ms");

			return true;
		}
		// No BPMN layout exists, so nothing is changed and false is returned.
		return false;
	}
}
