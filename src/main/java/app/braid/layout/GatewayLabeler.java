package app.braid.layout;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.edge.Graph;
import app.layering.LayerRegion;
import app.layering.NodeColors;
import app.layout.orthogonal.GraphMap;
import layout.edge.routing.options.DefaultOptionTarget;
import layout.edge.routing.options.OptionTarget;
import graph.layout.orthogonal.KandinskyRouter;
import layout.edge.routing.base.LayoutStage;
import graphlib.layout.ortho.shape.Direction;
import graphkit.layout.ortho.shape.ShapeGraph;
import layout.orthogonal.mixed.GroupEdgeHandler;
import planar.staugment.EdgeLabels;

import java.util.Vector;

import layout.backend.bpmn.NodeType;

// Labels the ports around gateways with shape codes and routes the result orthogonally.
public class GatewayLabeler implements LayoutStage {

    //edge weights for the orthogonal router
    public static final int DEFAULT_WEIGHT = 1;
    public static final int HIGH_WEIGHT = 700; //highest priority
    public static final int MEDIUM_WEIGHT = 500;
    public static final int LOW_WEIGHT = 5;
    public static final int NORMAL_WEIGHT = 500;

    public static final int LEFT_SIDE = 0;
    public static final int RIGHT_SIDE = 1;
    public static final int ON_LINE = 2;

    //chooses the slot of the unrotated edge among the next *size* edges of the cursor,
    //depending on which side of the gateway the splayed edges lie.
    //Note that this is reliant on the ordering of arcs around the gateway.
    public int computeSlot(EdgeCursor edges, int size, boolean incoming)
    {
        // Only the sizes of these sets are used, never their members.
        EdgeSet before = new EdgeSet();
        EdgeSet after = new EdgeSet();
        EdgeSet middle = new EdgeSet();
        for(int i = 0; i < size; i++)
        {
            Edge e = edges.edge();
            if(isReversedRight(e))
                before.add(e);
            else if(isReversedLeft(e))
                after.add(e);
            else
                middle.add(e);
            edges.cyclicNext();
        }
        // Edges whose splayed ends have equal size sit on the centre line, so the slot falls in
        // the middle of that group.
        if(middle.size() != 0)
        {
            if(incoming)
                return before.size() + middle.size() / 2;
            else return after.size() + middle.size() / 2;
        }
        else{
            // With no centre edge, the slot is taken at the boundary between the larger side and
            // the smaller side.
            if(before.size() > after.size())
            {
                if(incoming) return before.size() - 1;
                else return after.size() ;
            }
            else{
                if(incoming) return before.size();
                else return after.size() - 1;
            }
        }
    }


    protected Graph graph;                 //data graph
    protected ShapeGraph context;             //decoration graph
    protected ArcCosts edgeSet;         //edges coming from a filter
    protected boolean reversed;
    private EdgeLabels edgeKinds;
    private EdgeMap upperSet;
    private EdgeMap sameSet;
    private EdgeMap excludedSet;
    private EdgeMap lowerSet;
    private Embedding acceptor;

    private Direction orientation = Direction.DEFAULT;
    private NodeColors sizeMap;       // gives the sizes of gateways

    /**
     * Holds the router score of the most recent run(); stays 0 until run() has completed.
     */
    private int score = 0;

    /**
     * Not read or written by any method in this class.
     */
    EdgeMap pendingSet = null;

    //default values which can be changed
    protected OptionTarget router = new DefaultOptionTarget();

    public void setOrientation(Direction orientation)
    {
        this.orientation = orientation;
    }


    public void setSizeMap(NodeColors sizeMap)
    {
        this.sizeMap = sizeMap;
    }

    //implement LayoutStage:
    @Override
    public void setContext(ShapeGraph context)
    {
        this.context = context;
        // The graph is cast to Graph, so run() and the label pass depend on the context graph
        // being of that type.
        graph = (Graph) context.getGraph();
    }

    //user gives the kinds of edges relevant to the stage
    public void setEdgeKinds(EdgeLabels edgeKinds){
        this.edgeKinds = edgeKinds;
    }

    //set the edges coming from a filter node with many edges
    public void setUpperSet(EdgeMap t)
    {
        upperSet = t;
    }

    public void setSameSet(EdgeMap t)
    {
        sameSet = t;
    }

    //set the acceptor
    public void setFilter(Embedding E)
    {
        acceptor = E;
    }

    // get the score from the last run() operation
    @Override
    public int getScore(){
        return score;
    }

    public void setEdgeFilter(ArcCosts edgeSet)     //edges that are coming out of the filter
    {
        this.edgeSet = edgeSet;
    }
    //set the filter edges that were excluded from the matching
    public void setExcludedSet(EdgeMap t)
    {
        excludedSet = t;
    }
    public void setLowerSet(EdgeMap t)
    {
        lowerSet = t;
    }

    public void setReversed(boolean r) {
        reversed = r;
    }

    public OptionTarget getRouter()
    {
        return router;
    }
    public void setRouter(OptionTarget router)
    {
        this.router = router;
    }


    /** Actual routine, sets up all the shapes on the ports around the gateway
     * and routes the edges.
     */
    @Override
    public void run()
    {
        // Filled by applyLabels: true marks an edge the router may rotate, false one it keeps in
        // place.
        EdgeMap filter = graph.createEdgeMap();
        EdgeMap weights = graph.createEdgeMap();
        GraphMap map = (GraphMap)context.getGraphMap();


        //register a listener on the graph map:
        GroupEdgeHandler listener = new GroupEdgeHandler(map, upperSet, excludedSet,
                                                    filter, weights);
        map.addListener(listener);

        // Labels must be in place before the weights are set and the router runs, because both the
        // router and the anchor search read the shapes.
        applyLabels(filter);
        assignWeights(weights);


        // The embedding E is created here and disposed of at the end of run() along with the
        // temporary edge maps.
        LabelSetup setup = new LabelSetup();
        setup.setLabelGraph(context);
        setup.setBends(edgeKinds);
        Embedding E = graph.createEmbedding();
        setup.routeEdges(E);

        KandinskyRouter router = new KandinskyRouter();
        router.setContext(context);
        router.setCostFunction(weights);
        router.setBendMap(E);
        router.setBendEdges(filter);
        router.setInverted(reversed);
        router.setOptions(this.router);

        EdgeMap bendCostMap = graph.createEdgeMap();
        router.setPendingEdges(bendCostMap);

        router.run();

        // Picks as anchor the first movable edge labelled exactly "^". If none exists, the graph's
        // first edge is used.
        EdgeCursor ecur = graph.edges();
        Edge anchor = graph.firstEdge();
        while(ecur.ok())
        {
            Edge e = ecur.edge();
            String shape = context.getShape(e);
            // shape is dereferenced here, so every movable edge reached before the anchor must
            // carry a shape.
            if(isMovable(e) && shape.equals("^"))
            {
                anchor = e;
                break;
            }
            ecur.next();
        }
        // Orientation is applied after routing because it reads the bend costs the router wrote.
        context.applyOrientation(bendCostMap, anchor, orientation);
        context.update();

        // The score is read before context.finish() and kept for getScore().
        score = router.getScore();
        context.finish();


        //clear the listener when done
        map.removeListener(listener);

        //clear the temporaries
        graph.disposeEdgeMap(bendCostMap);
        graph.disposeEdgeMap(weights);
        graph.disposeEdgeMap(filter);
        graph.disposeEmbedding(E);
    }

    //don't allow movement of edges in the excluded set
    private boolean isMovable(Edge e)
    {
        // With no excluded set, every routed edge is movable. Otherwise an edge is movable only if
        // it is routed and not excluded.
        if((excludedSet == null && isRouted(e)) ||
        (excludedSet != null && !excludedSet.getBool(e) && isRouted(e)))
            return true;
        else return false;
    }

    private boolean isFirstKind(Edge e){
        // Kinds 1 and 2 are the only ones treated as routed. Any other kind counts as unrouted.
        return(edgeKinds.getKind(e) == 1);
    }
    private boolean isSecondKind(Edge e){
        return edgeKinds.getKind(e) == 2;
    }
    private boolean isRouted(Edge e)
    {
        return(edgeKinds.getKind(e) == 1 || edgeKinds.getKind(e) == 2);
    }
    /**
     * The membership tests below also look at the reverse edge, so an edge and its reverse always
     * get the same answer. A set that is not given holds no edge.
     */
    private boolean isInUpperSet(Edge e)
    {
        Edge reverse = context.getReverse(e);
        return( (upperSet != null && (upperSet.getBool(e) || upperSet.getBool(reverse))));
    }
    private boolean isInFilter(Edge e){
        Edge reverse = context.getReverse(e);
        return( (edgeSet != null && (edgeSet.getBool(e) || edgeSet.getBool(reverse))));
    }
    private boolean isInSameSet(Edge e)
    {
        Edge reverse = context.getReverse(e);
        return(sameSet != null && (sameSet.getBool(e) || sameSet.getBool(reverse)));
    }
    private boolean isInLowerSet(Edge e)
    {
        Edge reverse = context.getReverse(e);
        return((lowerSet != null && (lowerSet.getBool(e) || lowerSet.getBool(reverse))));
    }
    //test if node was an accepted node
    private boolean isAccepted(Node node)
    {
        // With no acceptor set, no node counts as accepted.
        if( acceptor == null)  return false;
        else return acceptor.getBool(node);
    }


    //fills the weight map according to whether the edge is part of the
    //upper set, the routed edges or the filter
    private void assignWeights(EdgeMap weights)
    {
        EdgeCursor ecur = graph.edges();

        // The order of these tests sets precedence: upper set over routed or same set, then
        // filter, then default. An upper-set edge therefore gets 700 even when it is also routed.
        while(ecur.ok())
        {
            Edge e = ecur.edge();
            if(isInUpperSet(e))
            {
                weights.setInt(e, HIGH_WEIGHT); //very high weight for input edges
            }
            else if(isRouted(e) || isInSameSet(e))
            {
                weights.setInt(e, MEDIUM_WEIGHT); //high weight for matching
            }
            else if(isInFilter(e))
            {
                weights.setInt(e, LOW_WEIGHT);
            }
            else weights.setInt(e, DEFAULT_WEIGHT);         //really low weight for other edges
            ecur.next();
        }

    }


    /**
     * Compares the sizes at the two ends of the splayed edge mapped to this edge, taking into
     * account which end this edge leaves from. When both sizes are equal, neither this test nor
     * isReversedRight holds.
     */
    private boolean isReversedLeft(Edge incoming)
    {
        //the splayed edge that maps to edge "incoming"
        Edge left = getOppositeEdge(incoming);

        if(incoming.source() == left.source() && getSize(left.source()) > getSize(left.target()))
            return true;
        if(incoming.source() == left.target() && getSize(left.source()) < getSize(left.target()))
            return true;
        return false;
    }
    private boolean isReversedRight(Edge incoming)
    {
        //the splayed edge that maps to edge "incoming"
        Edge left = getOppositeEdge(incoming);

        if(incoming.source() == left.source() && getSize(left.source()) < getSize(left.target()))
            return true;
        if(incoming.source() == left.target() && getSize(left.source()) > getSize(left.target()))
            return true;
        return false;
    }
    //is the splayed arc in the form A <- B? (-->)
    private boolean isAscending(Edge e)
    {
        // Equal sizes make both isAscending and isDescending false, so directionOf returns
        // ON_LINE.
        Edge left = getOppositeEdge(e);
        if(getSize(left.source()) < getSize(left.target()))
            return true;
        return false;
    }
    //is the splayed arc in the form A -> B? (<--)
    private boolean isDescending(Edge e)
    {
        Edge left = getOppositeEdge(e);
        if(getSize(left.source()) > getSize(left.target()))
            return true;
        return false;
    }
    private int directionOf(Edge e)
    {
        if(isDescending(e))
            return LEFT_SIDE;
        else if(isAscending(e))
            return RIGHT_SIDE;
        else return ON_LINE;
    }
    //do the ends of the splayed arc have different sizes?
    private boolean isSplit(Edge incoming)
    {
        Edge left = getOppositeEdge(incoming);

        if(getSize(left.source()) != getSize(left.target()))
            return true;
        return false;
    }

    private Edge getOppositeEdge(Edge e)
    {
        GraphMap map = (GraphMap)context.getGraphMap();
        // Returns null when there is no graph map or no edge. Callers here then dereference the
        // result.
        if(map == null || e == null)
            return null;
        Edge opposite;
        // A partial edge has no opposite of its own, so its full edge is looked up first.
        if(map.isPartial(e))
        {
            Edge fullEdge = map.getFullEdge(e);
            opposite = map.getOpposite(fullEdge);
        }
        else opposite  = map.getOpposite(e);

        return opposite;
    }

    //get the size of gateway *node*
    private int getSize(Node node)
    {
        // Sizes default to 0 when no size map or region is present. This makes every splayed edge
        // ON_LINE and not split.
        if(sizeMap == null)
            return 0;
        LayerRegion rect = sizeMap.getRegion(node);
        if(rect != null)
            return rect.getX();
        else return 0;
    }

    //name the ports according to the shape codes
    private void applyLabels(EdgeMap filter)
    {
        //arrays to hold the shape labels, indexed by edge
        String [] shapes = new String[graph.edgeCount()];
        String [] reverseShapes = new String[graph.edgeCount()];

        //cases: decision nodes, merge nodes (none without node types), internodes or crossings...
        ArcCosts nodeTypes = graph.getDataMap("UML.NODE.TYPE");
        NodeCursor ncur = graph.nodes();
        while(ncur.ok())
        {
            Node node = ncur.node();
            //decision node:
            if(nodeTypes != null && nodeTypes.get(node) ==  NodeType.DECISION_NODE)
            {
                Edge incoming = null;
                EdgeCursor temp = node.outEdges();
                while(temp.ok())
                {
                    if(context.isIncoming(temp.edge()))
                        incoming = temp.edge();
                    temp.next();
                }
                String incomingLabel;
                if(isFirstKind(incoming)) incomingLabel = "^";
                else incomingLabel = "^+";
                filter.setBool(incoming, true);
                shapes[incoming.index()] = incomingLabel;
                reverseShapes[context.getReverse(incoming).index()] = ShapeGraph.reverseShape(incomingLabel);
                //now let's do the outgoing edges...
                EdgeCursor ecur = node.outEdgesFrom(incoming);
                //move to first edge clockwise
                ecur.cyclicNext();
                //layout pairs from left to right
                int halfLine = (ecur.size() - 1) / 2;
                for(int i = 0; i < ecur.size() - 1; i++) //exclude the incoming edge from the count
                {
                    Edge e = ecur.edge();
                    //case 1: naming edges on the left
                    if(i < halfLine)
                    {
                        if(isFirstKind(e))
                            incomingLabel = ">_";
                        else incomingLabel = ">_+";
                        filter.setBool(e, true);
                    }

                    //case 2: the middle special case
                    if(i == halfLine)
                    {
                        // An even number of other edges has no true centre, so the middle edge is
                        // bent like the right-hand ones but stays unrotated.
                        if((node.outDegree() - 1) % 2 == 0)
                        {
                            incomingLabel = "<_";
                        }
                        else
                        {
                            if(isFirstKind(e)) incomingLabel = "_";
                            else incomingLabel = "_+";
                        }
                        // the middle edge is never rotated here
                        filter.setBool(e, false);
                    }
                    //case 3: naming edges on the right
                    if(i > halfLine)
                    {
                        if(isFirstKind(e))
                        {
                            incomingLabel = "<_";
                        }
                        else incomingLabel = "<_+";
                        filter.setBool(e, true);
                    }
                    //assign the result...
                    shapes[e.index()] = incomingLabel;
                    reverseShapes[context.getReverse(e).index()] = ShapeGraph.reverseShape(incomingLabel);
                    ecur.cyclicNext();
                }
            }
            //merge node, same treatment as the decision nodes
            else if(nodeTypes != null && nodeTypes.get(node) == NodeType.MERGE_NODE)
            {
                Edge outgoing = null;
                EdgeCursor temp = node.outEdges();
                while(temp.ok())
                {
                    // A merge node is expected to have one outgoing edge. If there are several,
                    // the last one found wins.
                    if(context.isIncoming(temp.edge()) == false)
                        outgoing = temp.edge();
                    temp.next();
                }
                String outgoingLabel;
                if(isFirstKind(outgoing)) outgoingLabel = "_";
                else outgoingLabel = "_+";
                filter.setBool(outgoing, true);
                shapes[outgoing.index()] = outgoingLabel;
                reverseShapes[context.getReverse(outgoing).index()] = ShapeGraph.reverseShape(outgoingLabel);

                //now let's do the incoming edges...
                EdgeCursor ecur = node.outEdgesFrom(outgoing);
                //move to first edge clockwise
                ecur.cyclicNext();
                //layout pairs from left to right
                int halfLine = (ecur.size() - 1) / 2;

                for(int i = 0; i < ecur.size() - 1; i++) //exclude the outgoing edge from the count
                {
                    Edge e = ecur.edge();
                    if(i < halfLine)
                    {
                        if(isFirstKind(e))
                            outgoingLabel = "<^";
                        else outgoingLabel = "<^+";
                        filter.setBool(e, true);
                    }

                    //in the middle
                    if(i == halfLine)
                    {
                        if((node.outDegree() - 1) % 2 == 0)
                        {
                            outgoingLabel = ">^";
                        }
                        else
                        {
                            if(isFirstKind(e)) outgoingLabel = "^";
                            else outgoingLabel = "^+";
                        }
                        // the middle edge is never rotated here
                        filter.setBool(e, false);
                    }
                    if(i > halfLine)
                    {
                        if(isFirstKind(e))outgoingLabel = ">^";
                        else outgoingLabel = ">^+";
                        filter.setBool(e, true);
                    }
                    //assign the result...
                    shapes[e.index()] = outgoingLabel;
                    reverseShapes[context.getReverse(e).index()] = ShapeGraph.reverseShape(outgoingLabel);
                    ecur.cyclicNext();
                }
            }
            //internodes which are not crossings
            else if(context.isCrossing(node) == false)
            {

                // First-kind edges are labelled relative to the node's first-kind edge, walking
                // clockwise from it.
                Edge incoming = edgeKinds.getFirstKindEdge(node);
                if(incoming != null)
                {
                    int slot = -1;
                    int arity = 0;
                    EdgeCursor ecur = node.outEdgesFrom(incoming);
                    // The walk runs over the whole cycle, and arity becomes the index of the last
                    // first-kind edge plus one. The labelling loop then takes the first arity edges
                    // of the cycle, whatever their kind.
                    for(int i = 0; i < ecur.size(); i++)
                    {
                        Edge current = ecur.edge();
                        if(isFirstKind(current))
                        {
                            arity = i + 1;
                            // A same-set edge fixes the slot directly. If several are present, the
                            // last one wins.
                            if(isInSameSet(current))
                                slot = i;
                        }
                        ecur.cyclicNext();
                    }
                    // computeSlot is only needed when no same-set edge pinned the slot.
                    if(slot < 0) slot = computeSlot(node.outEdgesFrom(incoming), arity, true);
                    ecur = node.outEdgesFrom(incoming);
                    String shape=null;
                    //start with the top edge
                    for(int i = 0; i < arity; i++)
                    {
                        Edge e = ecur.edge();
                        if(i < slot)
                        {
                            if(isFirstKind(e))
                                shape = "^<^";
                            else shape = "^<+";
                            filter.setBool(e, true);
                        }
                        else if(i == slot)
                        {
                            if(isFirstKind(e))
                                shape = "^";
                            else shape = "^+";
                            filter.setBool(e, false);
                        }
                        else if(i > slot)
                        {
                            if(isFirstKind(e))
                                shape = "^>^";
                            else shape = "^>+";
                            filter.setBool(e, true);
                        }
                        //assign the result...
                        shapes[e.index()] = shape;
                        reverseShapes[context.getReverse(e).index()] = ShapeGraph.reverseShape(shape);
                        //move to the next edge
                        ecur.cyclicNext();
                    }
                }
                //do the same procedure for the 2nd kinds
                incoming = edgeKinds.getSecondKindEdge(node);
                if(incoming != null)
                {
                    int slot = -1;      //the line rotated towards a filter
                    Vector lowerSlots = new Vector();
                    int arity = 0;
                    boolean multiple = false;
                    EdgeCursor ecur = node.outEdgesFrom(incoming);
                    for(int i = 0; i < ecur.size(); i++)
                    {
                        Edge e = ecur.edge();
                        if(isSecondKind(e)){
                            // arity becomes the index of the last second-kind edge plus one, not
                            // the count of such edges.
                            arity = i;
                            // multiple edges coming into the gateway from the upper set
                            if(isInUpperSet(e)){
                                // A second upper-set edge sets multiple, and the slot is then
                                // recomputed instead of using the last one found.
                                if(slot != -1)
                                    multiple = true;
                                slot = i;
                            }
                            // 2nd kinds coming in from the lower set
                            if(isInLowerSet(e)){
                                lowerSlots.add(new Integer(i));
                            }
                        }
                        ecur.cyclicNext();
                    }
                    arity ++;
                    if(slot < 0){
                        slot = computeSlot(node.outEdgesFrom(incoming), arity, false);
                        //multiple edges coming from lower are the priority
                        if(lowerSlots.size() > 0)
                            slot = (Integer)lowerSlots.get((lowerSlots.size() - 1)/2);

                    }else if(multiple){
                        // This reuses ecur, which the scan above has already walked full circle.
                        slot = computeSlot(ecur, arity, false);
                    }

                    ecur = node.outEdgesFrom(incoming);
                    String shape=null;
                    //start with the top edge
                    for(int i = 0; i < arity; i++)
                    {
                        Edge e = ecur.edge();
                        if(i < slot)
                        {
                            if(isAccepted(node)) shape = ">_";
                            else
                            {
                                if(isSecondKind(e))
                                    shape = "_>_";
                                else shape = "_>+";
                            }
                            filter.setBool(e, true);
                        }
                        else if(i == slot)
                        {
                            // At an accepted node the slot edge is bent and rotated unless arity
                            // is odd.
                            if(isAccepted(node) && arity%2 != 1)
                            {
                                shape = ">_";
                                filter.setBool(e, true);
                            }
                            else{
                                if(isSecondKind(e))
                                    shape = "_";
                                else shape = "_+";
                                filter.setBool(e, false);
                            }
                        }
                        else if(i > slot)
                        {
                            if(isAccepted(node))shape = "<_";
                            else{
                                if(isSecondKind(e))
                                    shape = "_<_";
                                else shape = "_<+";
                            }
                            filter.setBool(e, true);
                        }
                        //assign the result...
                        shapes[e.index()] = shape;
                        reverseShapes[context.getReverse(e).index()] = ShapeGraph.reverseShape(shape);
                        //move to the next edge
                        ecur.cyclicNext();
                    }
                }

            }
            ncur.next();
        }
        //mark with < all edges in the same set which are neither incoming nor routed
        EdgeCursor ecur = graph.edges();
        while(ecur.ok())
        {
            Edge e = ecur.edge();
            if(!context.isIncoming(e) && !isRouted(e) && isInSameSet(e))
            {
                context.setShape(e, "<");
                context.refreshEdge(e);
            }
            ecur.next();
        }
        //treat the crossing internodes
        ncur = graph.nodes();
        while(ncur.ok())
        {
            Node node = ncur.node();
            Edge representative = edgeKinds.getFirstKindEdge(node);
            if(context.isCrossing(node) && representative != null )
            {
                EdgeCursor cur = node.outEdgesFrom(representative);
                // A crossing must have exactly four incident edges; any other count aborts the
                // run.
                if(cur.size() != 4)
                    throw new RuntimeException("Node " + node + " is not a crossing!!");
                //top to bottom
                Edge first = cur.edge();
                filter.setBool(first, false);
                cur.cyclicNext();
                Edge second = cur.edge();
                filter.setBool(second, false);
                cur.cyclicNext();
                Edge groupedEdge1 = cur.edge();
                filter.setBool(groupedEdge1, false);
                cur.cyclicNext();
                Edge groupedEdge2 = cur.edge();
                filter.setBool(groupedEdge2, false);

                //1st kind
                if(isFirstKind(second))
                {
                    int topDir, bottomDir;
                    //direction is relative to the other edge in the splayed form
                    topDir = directionOf(first);
                    bottomDir = directionOf(second);

                    // The lower edge goes first when only the top edge is off the centre line,
                    // when both lie to the right, or when the lower edge is in the upper or same
                    // set.
                    boolean bottomFirst = (topDir != ON_LINE && bottomDir == ON_LINE)||(topDir == RIGHT_SIDE && bottomDir == RIGHT_SIDE) ||  isInUpperSet(second) || isInSameSet(second);

                    if(bottomFirst)
                    {
                        shapes[first.index()] = "<^";
                        shapes[second.index()] = "^";
                        shapes[groupedEdge1.index()] = ">_";
                        shapes[groupedEdge2.index()] = "_";
                    }
                    else{
                        shapes[first.index()] = "^";
                        shapes[second.index()] = ">^";
                        shapes[groupedEdge1.index()] = "_";
                        shapes[groupedEdge2.index()] = "<_";
                    }
                    //reset the reverses
                    reverseShapes[context.getReverse(first).index()] = ShapeGraph.reverseShape(shapes[first.index()]);
                    reverseShapes[context.getReverse(second).index()] = ShapeGraph.reverseShape(shapes[second.index()]);
                    reverseShapes[context.getReverse(groupedEdge1).index()] =ShapeGraph.reverseShape(shapes[groupedEdge1.index()]);
                    reverseShapes[context.getReverse(groupedEdge2).index()] =ShapeGraph.reverseShape(shapes[groupedEdge2.index()]);
                }
                else    //2nd kind...
                {
                    // Only the first and third edges are labelled for the second kind; the other
                    // two keep any label from earlier passes.
                    if(!isSplit(first))
                    {
                        shapes[first.index()] = "^";
                        shapes[groupedEdge1.index()] = "_";
                    }
                    else
                    {
                        if(isDescending(first))
                        {
                            shapes[first.index()] = ">^";
                            shapes[groupedEdge1.index()] = "<_";
                        }
                        else
                        {
                            shapes[first.index()] = "<^";
                            shapes[groupedEdge1.index()] = ">_";
                        }
                    }
                    //reset the reverses
                    reverseShapes[context.getReverse(first).index()] = ShapeGraph.reverseShape(shapes[first.index()]);
                    reverseShapes[context.getReverse(groupedEdge1).index()] = ShapeGraph.reverseShape(shapes[groupedEdge1.index()]);
                }
            }
            ncur.next();
        }
        //apply the resulting shapes:
        ecur = graph.edges();
        while(ecur.ok())
        {
            Edge edge = ecur.edge();
            int position = edge.index();
            // An edge that was labelled both directly and as a reverse gets the two labels joined,
            // with the direct label first.
            if(shapes[position] != null && reverseShapes[position] != null)
                context.setShape(edge, shapes[position] + reverseShapes[position]);
            else if(shapes[position] != null)
                context.setShape(edge, shapes[position]);
            else if(reverseShapes[position] != null )
                context.setShape(edge, reverseShapes[position]);
            ecur.next();
        }
        //check, for each edge, that reverse is set to that label
        ecur = graph.edges();
        // Enforces that every labelled edge's shape equals the reverse of its reverse edge's
        // shape. Any mismatch aborts with an exception.
        while(ecur.ok())
        {
            Edge edge  = ecur.edge();
            if(context.getShape(edge) != null)
            {
                if((context.getShape(context.getReverse(edge)) == null))
                    throw new RuntimeException("Reverse shape of " + edge + " is null !");
                if(!context.getShape(edge).equals(ShapeGraph.reverseShape(context.getShape(context.getReverse(edge)))))
                    throw new RuntimeException("Reverse shape of " + edge + " shape: " + context.getShape(edge) + " = " +
                                                context.getShape(context.getReverse(edge)));
            }
            ecur.next();
        }
        //collapse repeated symbols and simplify the shapes next to crossings
        ecur = graph.edges();
        while(ecur.ok())
        {
            Edge edge = ecur.edge();
            String shape = context.getShape(edge);
            if(shape != null)
            {
                // Repeats are collapsed before the crossing rules are tried, because those rules
                // compare whole shapes.
                shape = collapseRepeats(shape);
                context.setShape(edge, shape);
                context.refreshEdge(edge);
                // The replacements compare against the shape taken before any of them ran, so at
                // most one replacement in each pair applies.
                if(context.isCrossing(edge.source()) && context.isCrossing(edge.target()))
                {
                    replaceIfEqual(edge, shape, "<_<", "<");
                    replaceIfEqual(edge, shape, ">_>", ">");
                }
                else if(context.isCrossing(edge.source()))
                {
                    replaceIfEqual(edge, shape, "<_<_", "<_");
                    replaceIfEqual(edge, shape, ">_>_", ">_");
                }
                else  if(context.isCrossing(edge.target()))
                {
                    replaceIfEqual(edge, shape, "_<_<", "_<");
                    replaceIfEqual(edge, shape, "_>_>", "_>");
                }
                else{
                    replaceIfEqual(edge, shape, "_<_<_", "_<_");
                    replaceIfEqual(edge, shape, "_>_>_", "_>_");
                }


            }
            ecur.next();
        }

        //crossings whose four shapes all match one pattern lose their first symbol
        ncur = graph.nodes();
        while(ncur.ok())
        {
            Node node = ncur.node();
            if(context.isCrossing(node))
            {
                // Uses the node's own edge order, not the order starting from a representative
                // edge.
                EdgeCursor pieCursor = node.outEdges();
                Edge e0 = pieCursor.edge();
                String s0 = context.getShape(e0);
                pieCursor.cyclicNext();
                Edge e1 = pieCursor.edge();
                String s1 = context.getShape(e1);
                pieCursor.cyclicNext();
                Edge e2 = pieCursor.edge();
                String s2 = context.getShape(e2);
                pieCursor.cyclicNext();
                Edge e3 = pieCursor.edge();
                String s3 = context.getShape(e3);
                // Only crossings whose four shapes all follow the same pattern style are trimmed.
                // The next node is advanced here because continue skips the advance at the end of
                // the loop.
                if(!(matchesAll(1, s0, s1, s2, s3) || matchesAll(0, s0, s1, s2, s3)))
                {
                    //continue with the next node
                    ncur.next();
                    continue;
                }

                // substring(1) cannot fail here, because matchesPattern accepts only shapes of at
                // least two characters.
                context.setShape(e0, s0.substring(1));
                context.refreshEdge(e0);
                filter.setBool(e0, false);

                context.setShape(e1, s1.substring(1));
                context.refreshEdge(e1);
                filter.setBool(e1, false);

                context.setShape(e2, s2.substring(1));
                context.refreshEdge(e2);
                filter.setBool(e2, false);

                context.setShape(e3, s3.substring(1));
                context.refreshEdge(e3);
                filter.setBool(e3, false);
            }
            ncur.next();
        }
    }

    //
    //  routines for matching patterns against each other at runtime:
    //

    protected void replaceIfEqual(Edge edge, String shape, String toReplace,
    String replaceBy)
    {
        // Only an exact whole-shape match is replaced.
        if(shape.equals(toReplace))
        {
            context.setShape(edge, replaceBy);
            context.refreshEdge(edge);
        }
    }

    /**
     * returns true if all four strings match the pattern of the given style
     * 1 -  the first two characters are adjacent in the pattern, e.g. ^>
     * 0 -  the first two characters are three apart in the pattern, e.g. ^<
     */
    private boolean matchesAll(int style, String str1, String str2, String str3, String str4)
    {
        if(matchesPattern(style, str1) && matchesPattern(style, str2)
        && matchesPattern(style, str3) && matchesPattern(style, str4))
            return true;
        else return false;
    }
    //check if the string matches the pattern
    private boolean matchesPattern(int style, String  pattern)
    {
        int begin, end;

        char x;
        char y;

        // A shape that is null or shorter than two characters never matches.
        try{
            x = pattern.charAt(0);
            y = pattern.charAt(1);
        }catch(IndexOutOfBoundsException ex)
        {
            return false;
        }catch(NullPointerException nex)
        {
            return false;
        }

        // The cycle is written twice, so searching for y from x's position wraps around. For "^<",
        // begin=0 and end=3, giving style 0. For "^>", begin=0 and end=1, giving style 1. A
        // character not in the cycle gives -1 for its position.
        String pie = "^>_<^>_<";
        begin = pie.indexOf(x);
        //search for the next character after
        end = pie.indexOf(y, begin);

        if(style == 1)
        {
            if(end - begin == 1) return true;
        }
        else
        {
            if(end - begin == 3) return true;
        }

        return false;
    }
    //returns the string with repeated symbols removed, except for < and >
    //eg. ^^_-- -> ^_-
    private String collapseRepeats(String str)
    {
        // Runs of the same symbol shrink to one, except "<" and ">", which are always kept. For
        // example, "^^__<<" becomes "^_<<".
        StringBuffer buf = new StringBuffer();
        char ch, previous = ' ';
        for(int i = 0; i < str.length(); i++)
        {
            ch = str.charAt(i);
            //do not count repeated symbols
            if(ch == '>' || ch == '<')
                buf.append(ch);
            else if(ch != previous)
                buf.append(ch);
            previous = ch;
        }
        return buf.toString();
    }
}
