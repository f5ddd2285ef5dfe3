/*
 * Reorders the nodes inside each layer of a layered graph to lower the number of edge crossings
 * between neighboring layers. orderLayers builds the per-node layer and position arrays, threads a
 * temporary dummy node into every edge listed in a node's info, loads optional fixed orders, and
 * lets OptionTarget fill the per-edge side ranks and depths. It then runs optimizeWithRandom,
 * which alternates downward and upward sweeps: each sweep sorts a layer by barycenter or median
 * keys taken from the layer just handled, optionally sifts adjacent pairs, and counts crossings.
 * Restarts from traversal-based or randomly sorted orders keep a snapshot of the best positions,
 * which is restored before the dummies are removed and the layers are written back. Most methods
 * share the nodeIndex, nodeLayer, positions and cellBuffer arrays and the graph field, all of
 * which orderLayers must set up before they run.
 */
package app.layout.sifting;

import graph.centrality.NodeVisitor;
import graph.centrality.Traversal;
import graph.base.Edge;
import graph.base.Graph;
import graph.base.ItemList;
import graph.base.ListCell;
import graph.base.Node;
import graph.base.NodeCursor;
import app.util.SeededRandom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A layer orderer that reduces the edge crossings of a layered graph.
 * <p>
 *
 * Each pass sweeps through the layers and sorts every layer by the barycenter
 * or median positions of the neighbors in the adjacent layer. Before that, a
 * temporary dummy node is inserted into every edge listed in a node's info.
 * The orderer restarts from randomized orders until no crossings remain, the
 * pass limit or the time limit is reached, and keeps the best order found. In
 * compact mode adjacent nodes are additionally swapped wherever this reduces
 * the crossings.
 */
public class SiftingOrderer implements LayerOrderer {
    /**
     * The maximum number of randomized restarts.
     */
    private int maxPasses	   = 50;
    /**
     * If compact, adjacent nodes are also swapped wherever this reduces the
     * crossings.
     */
    private boolean compact	   = false;

    /**
     * Sorts nodes by ascending positions value; built over the positions array in orderLayers and
     * used to order the layers on the random-key restarts.
     */
    private Comparator valueComparator;

    /**
     * Deadline budget in milliseconds, since it is added to System.currentTimeMillis(); it is
     * checked only between restarts, so one optimization run can overrun it.
     */
    private long timeLimit	   = 10000;


    public void setCompact(boolean compact) {
	this.compact = compact;
    }

    public boolean isCompact() {
	return compact;
    }

    /**
     * Accepts only MODE_BARYCENTER (0) or MODE_MEDIAN (1); any other byte throws and leaves the
     * current mode in place.
     */
    public void setMode(byte b) {
	if ((b != 0) && (b != 1))
	    throw new IllegalArgumentException();
	mode = b;
    }

    public byte getMode() {
	return mode;
    }

    /**
     * @return the timeLimit
     */
    public long getTimeLimit() {
	return timeLimit;
    }

    public int getMaxPasses() {
	return maxPasses;
    }

    /**
     * No bounds check: zero or a negative value means no restarts after the first optimization
     * run.
     */
    public void setMaxPasses(int maxPasses) {
	this.maxPasses = maxPasses;
    }

    /**
     * @param timeLimit
     *            the timeLimit to set
     */
    public void setTimeLimit(long timeLimit) {
	this.timeLimit = timeLimit;
    }
   
    /**
     * Sort key per node index for the layer being reordered; also holds random values during
     * restarts.
     */
    private float[] positions;

    /**
     * Scratch for neighbor keys in medianPosition, sized two above the largest one-sided edge
     * count seen while building the layers.
     */
    private float[] medianBuffer;

    /**
     * Scratch holding one layer's nodes for sortLayer and restoreLayer; sized by the node count
     * after dummies are added.
     */
    private Node[] nodeBuffer;

    /**
     * One detached list cell per port slot, indexed by edge index; a null item means the crossing
     * count has not yet met that edge from the other layer, a set item means it is open.
     */
    private ListCell[] cellBuffer;

    /**
     * Working lists for countLayerCrossings: leftCells and rightCells hold ordinary open edges,
     * leftTemp and rightTemp hold edges continuing past a dummy node.
     */
    private ItemList leftCells, rightCells, leftTemp, rightTemp;

    /**
     * Per-edge side rank (SIDE_LEFT, SIDE_NONE, SIDE_RIGHT, or SIDE_UNSET when no rank was given);
     * rank plus two indexes rankCounts.
     */
    private byte[] forwardRank, reverseRank;

    /**
     * Per-edge depth paired with the ranks above; zero means no depth and makes pairwise
     * tie-breaks fall through.
     */
    private int[] forwardDepth, reverseDepth;

    static final byte SIDE_LEFT = -1;

    static final byte SIDE_NONE = 0;

    static final byte SIDE_RIGHT = 1;

    /**
     * Mapped to rankCounts[0]; it never enters the subtraction in the crossing counters.
     */
    static final byte SIDE_UNSET = -2;

    /**
     * Obtained from OptionTarget in orderLayers; the active pair is what countCrossings installs
     * on the graph before counting.
     */
    private Comparator leftComparator, rightComparator, edgeComparator,
	    leftEdgeComparator, activeLeftComparator, activeRightComparator;

    /**
     * Set in orderLayers before any optimization, because setNodeComparators moves edges through
     * it.
     */
    private layout.edge.Graph graph;

    /**
     * One node list per layer; only real nodes are stored here, never dummy nodes.
     */
    private ItemList[] layers;

    /**
     * Layer number of each real node, or -(i + 1) for a dummy created in layer i, so any negative
     * entry marks a dummy.
     */
    private int[] nodeLayer;

    /**
     * Position of each real node within its layer, or -1 for dummies; snapshots and restores copy
     * this whole array.
     */
    private int[] nodeIndex;

    /**
     * Fixed order group per node index, or -1 when the node has none; null when no fixed orders
     * apply.
     */
    int[] fixedOrder;

    int maxFixedOrder;

    Comparator fixedComparator;

    /**
     * Grouping helper fetched from the graph's "groupingSupport" data provider; it receives each
     * sorted layer and can end sifting early through isDone.
     */
    private SiftingSupport support;

    /**
     * Compares nodes by the float stored at their index, returning the sign of the difference
     * rather than a cast, so large gaps cannot overflow; NaN values compare as equal.
     */
    static final class NodeValueComparator implements Comparator {
	final float[] values;

	NodeValueComparator(float[] values) {
	    this.values = values;
	}

	public int compare(Object o1, Object o2) {
	    float delta = values[((Node) o1).index()]
		    - values[((Node) o2).index()];
	    return delta > 0 ? 1 : delta < 0 ? -1 : 0;
	}
    }

    /**
     * Orders edges by primary rank, then primary group, then the position of their tails, then
     * secondary rank and group. In a group step any positive group number sorts before a
     * non-positive one and two positive numbers sort ascending. The constructor takes the
     * secondary arrays before the primary ones.
     */
    class PortComparator implements Comparator {
	final int[] nodeOrder;

	final byte[] primaryRank;

	final byte[] secondaryRank;

	final int[] primaryGroup;

	final int[] secondaryGroup;

	PortComparator(int[] nodeOrder, byte[] secondaryRank,
		int[] secondaryGroup, byte[] primaryRank, int[] primaryGroup) {
	    this.nodeOrder = nodeOrder;
	    this.primaryRank = primaryRank;
	    this.secondaryRank = secondaryRank;
	    this.primaryGroup = primaryGroup;
	    this.secondaryGroup = secondaryGroup;
	}

	/**
	 * Example: equal primary ranks with primary groups 3 and 0 return -1, so the grouped edge
	 * comes first; groups 0 and 0 fall through to the tail positions.
	 */
	public int compare(Object x, Object y) {
	    Edge p = (Edge) x;
	    Edge q = (Edge) y;

	    int i = p.index(), j = q.index();
	    int v = primaryRank[i] - primaryRank[j];
	    if (v != 0)
		return v;

	    int g = primaryGroup[i], h = primaryGroup[j];
	    if (g > 0) {
		if (h > 0)
		    return g - h;
		else
		    return -1;
	    } else if (h > 0) {
		return 1;
	    }

	    if ((v = nodeOrder[p.tail().index()]
		 - nodeOrder[q.tail().index()]) != 0)
		return v;

	    if ((v = secondaryRank[i] - secondaryRank[j]) != 0)
		return v;

	    g = secondaryGroup[i];
	    h = secondaryGroup[j];
	    if (g > 0) {
		if (h > 0)
		    return g - h;
		else
		    return -1;
	    } else if (h > 0) {
		return 1;
	    }

	    return 0;
	}
    }

    /**
     * Same ordering as PortComparator except that the third key is the position of the head node
     * instead of the tail; its constructor takes primary arrays first.
     */
    static final class MirrorPortComparator implements Comparator {
	final int[] nodeOrder;

	final byte[] primaryRank;

	final byte[] secondaryRank;

	final int[] primaryGroup;

	final int[] secondaryGroup;

	MirrorPortComparator(int[] nodeOrder, byte[] primaryRank,
		int[] primaryGroup, byte[] secondaryRank, int[] secondaryGroup) {
	    this.nodeOrder = nodeOrder;
	    this.primaryRank = primaryRank;
	    this.secondaryRank = secondaryRank;
	    this.primaryGroup = primaryGroup;
	    this.secondaryGroup = secondaryGroup;
	}

	public int compare(Object x, Object y) {
	    Edge p = (Edge) x;
	    Edge q = (Edge) y;

	    int i = p.index(), j = q.index();
	    int v = primaryRank[i] - primaryRank[j];
	    if (v != 0)
		return v;

	    int g = primaryGroup[i], h = primaryGroup[j];
	    if (g > 0) {
		if (h > 0)
		    return g - h;
		else
		    return -1;
	    } else if (h > 0) {
		return 1;
	    }

	    if ((v = nodeOrder[p.head().index()]
		 - nodeOrder[q.head().index()]) != 0)
		return v;

	    if ((v = secondaryRank[i] - secondaryRank[j]) != 0)
		return v;

	    g = secondaryGroup[i];
	    h = secondaryGroup[j];
	    if (g > 0) {
		if (h > 0)
		    return g - h;
		else
		    return -1;
	    } else if (h > 0) {
		return 1;
	    }

	    return 0;
	}
    }

    /**
     * Allocates the rank and depth arrays by port count, marks every rank SIDE_UNSET and every
     * depth zero, and lets OptionTarget.create fill them and build the comparators used later.
     */
    private OptionTarget
	    initState(layout.edge.Graph graph, Layering layering, NodeInfoMap infoMap,
		      int[] assignment, int[] nodeLayer)
    {
	forwardRank = new byte[graph.portCount()];
	Arrays.fill(forwardRank, SIDE_UNSET);
	forwardDepth = new int[graph.portCount()];
	reverseRank = new byte[graph.portCount()];
	Arrays.fill(reverseRank, SIDE_UNSET);
	reverseDepth = new int[graph.portCount()];

	return OptionTarget.create(graph, layering, infoMap, nodeLayer,
				   assignment, forwardRank, forwardDepth,
				   reverseRank, reverseDepth, SIDE_RIGHT,
				   SIDE_NONE);
    }

    /**
     * Draws a random int per node and sets graph port comparators that order edges by those values
     * at the tail and at the head respectively; the floats are cast back to int before comparing.
     */
    private void randomizePositions(Graph graph, SeededRandom random) {
	for (NodeCursor nodes = graph.nodes(); nodes.valid(); nodes
		.advance())
	    positions[nodes.node().index()] = random.nextInt();
	graph.setPortComparators(new Comparator() {
	    public int compare(Object a, Object b) {
		return Integer.compare((int) positions[((Edge) a).tail().index()],
				       (int) positions[((Edge) b).tail().index()]);
	    }
	}, new Comparator() {
	    public int compare(Object a, Object b) {
		return Integer.compare((int) positions[((Edge) a).head().index()],
				       (int) positions[((Edge) b).head().index()]);
	    }
	});
    }

    /**
     * Counts the total number of crossings in the graph.
     *
     * @return The number of crossings.
     */
    private int countCrossings() {
	// Installs the active comparators so the edge order at each node is the one the counters
	// assume, then sums counts over each adjacent layer pair; fewer than two layers give zero.
	setGraphComparators(graph, activeLeftComparator, activeRightComparator);
	int value = 0;

	for (int i = layers.length - 1; i > 0; --i)
	    value += countLayerCrossings(layers[i - 1], layers[i]);

	return value;
    }

    /**
     * Counts the crossings between a left and right layer.
     *
     * @param leftLayer
     *            the left layer
     * @param rightLayer
     *            the right layer
     * @return the number of crossings
     */
    private int countLayerCrossings(ItemList leftLayer,
				    ItemList rightLayer) {
	// Walks both layers in lockstep, handling one node from each per step, then finishes the
	// longer layer. Each edge is met twice: the first meeting puts its cell into a waiting list
	// for the other side, the second removes it and counts the open edges it must cross.
	ListCell left = leftLayer.head(), right = rightLayer.head();

	leftCells.clear();
	rightCells.clear();
	leftTemp.clear();
	rightTemp.clear();
	// count all the crossings between two layers
	int value = 0;
	for (; left != null && right != null; left = left.next(), right = right
		.next()) {
	    value += countLeftCrossings((Node) left.item(), leftCells,
					leftTemp, rightCells, rightTemp);
	    value += countRightCrossings((Node) right.item(), rightCells,
					 rightTemp, leftCells, rightTemp);
	}

	for (; left != null; left = left.next())
	    value += countLeftCrossings((Node) left.item(), leftCells,
					leftTemp, rightCells, rightTemp);
	for (; right != null; right = right.next())
	    value += countRightCrossings((Node) right.item(), rightCells,
					 rightTemp, leftCells, leftTemp);

	return value;
    }

    /**
     * Counts of the open edges met at the current node, indexed by side rank
     * plus two.
     */
    final int[] rankCounts = new int[4];

    /**
     * Counts crossings for the left edges of one node, opening edges not yet met and closing those
     * already opened from the other layer.
     */
    private int countLeftCrossings(Node node, ItemList leftCells,
	    ItemList leftTemp, ItemList rightCells, ItemList rightTemp) {
	final int ri = nodeIndex[node.index()];
	rankCounts[3] = rankCounts[2] = rankCounts[1] = rankCounts[0] = 0;
	int value = 0;

	for (Edge e = node.firstLeftEdge(); e != null; e = e.nextOnLeft()) {
	    final int f = e.index();
	    // Opening: when the head is a dummy, the edge beyond it (nextOnRight, or lastRight when
	    // there is none) is parked in leftTemp instead; otherwise every parked edge crosses the
	    // new one, and its cell waits in rightCells.
	    if (cellBuffer[f].item() == null) {
		if (nodeLayer[e.head().index()] < 0) {
		    final Edge g = e.nextOnRight() == null ? e.lastRight() : e
			    .nextOnRight();
		    final ListCell c = cellBuffer[g.index()];
		    leftTemp.appendCell(c);
		    c.setItem(g);
		} else {
		    value += leftTemp.size();
		    rightCells.appendCell(cellBuffer[f]);
		    cellBuffer[f].setItem(e);
		}
		++rankCounts[forwardRank[f] + 2];
	    } else {
		// Closing an edge whose far end is a dummy: it leaves leftTemp and each cell still linked
		// after it counts as one crossing.
		if (nodeLayer[e.head().index()] < 0) {
		    leftTemp.removeCell(cellBuffer[f]);
		    cellBuffer[f].setItem(null);

		    for (ListCell j = cellBuffer[f].next(); j != null; j = j
			    .next())
			++value;
		} else {
		    leftCells.removeCell(cellBuffer[f]);
		    cellBuffer[f].setItem(null);

		    // With a depth set, every edge opened before this one crosses it, as do all edges now
		    // waiting on the other side or parked at dummies.
		    if (forwardDepth[f] > 0) {
			for (ListCell j = cellBuffer[f].prev(); j != null; j = j
				.prev())
			    ++value;

			value += rightCells.size() + leftTemp.size();
		    } else {
			// Without depth, an earlier open edge crosses only if its tail lies further along than
			// this node, or if both ranks are set and the earlier rank is higher.
			final byte r = forwardRank[f];

			for (ListCell j = cellBuffer[f].prev(); j != null; j = j
				.prev()) {
			    final Edge e2 = (Edge) j.item();

			    if ((nodeIndex[e2.tail().index()] > ri)
				|| ((r != SIDE_UNSET)
				    && (forwardRank[e2.index()] > r)))
				++value;
			}

			value += (rightCells.size() + leftTemp.size());

			// Removes edges of this same node opened with the same rank, which were counted
			// through the list sizes above; for example two SIDE_NONE edges opened here lower the
			// count by 2.
			switch (r) {
			case SIDE_LEFT:
			    value -= rankCounts[1];
			    break;
			case SIDE_NONE:
			    value -= rankCounts[2];
			    break;
			case SIDE_RIGHT:
			    value -= rankCounts[3];
			    break;
			}
		    }
		}
	    }
	}

	return value;
    }

    // counterpart of countLeftCrossings for the right edges of a node
    private int countRightCrossings(Node node, ItemList leftCells,
				    ItemList leftTemp, ItemList rightCells,
				    ItemList rightTemp)
    {
	// Mirror of countLeftCrossings for right edges: tails take the role of heads, reverseRank and
	// reverseDepth replace the forward arrays, and the edge beyond a dummy is found through
	// nextOnLeft or lastLeft.
	final int ri = nodeIndex[node.index()];
	rankCounts[3] = rankCounts[2] = rankCounts[1] = rankCounts[0] = 0;
	int value = 0;

	for (Edge e = node.firstRightEdge(); e != null; e = e.nextOnRight()) {
	    final int f = e.index();
	    if (cellBuffer[f].item() == null) {
		if (nodeLayer[e.tail().index()] < 0) {
		    final Edge g = e.nextOnLeft() == null ? e.lastLeft() : e
			    .nextOnLeft();
		    final ListCell c = cellBuffer[g.index()];
		    leftTemp.appendCell(c);
		    c.setItem(g);
		} else {
		    value += leftTemp.size();
		    rightCells.appendCell(cellBuffer[f]);
		    cellBuffer[f].setItem(e);
		}

		++rankCounts[reverseRank[f] + 2];
	    } else {
		if (nodeLayer[e.tail().index()] < 0) {
		    leftTemp.removeCell(cellBuffer[f]);
		    cellBuffer[f].setItem(null);

		    for (ListCell j = cellBuffer[f].next(); j != null; j = j
			    .next())
			++value;
		} else {
		    leftCells.removeCell(cellBuffer[f]);
		    cellBuffer[f].setItem(null);

		    if (reverseDepth[f] > 0) {
			for (ListCell j = cellBuffer[f].prev(); j != null; j = j
				.prev())
			    ++value;

			value += (rightCells.size() + leftTemp.size());
		    } else {
			final byte r = reverseRank[f];

			for (ListCell j = cellBuffer[f].prev(); j != null; j = j
				.prev()) {
			    final Edge e2 = (Edge) j.item();

			    if ((nodeIndex[e2.head().index()] > ri)
				|| ((r != SIDE_UNSET)
				    && (reverseRank[e2.index()] > r)))
				++value;
			}

			value += (rightCells.size() + leftTemp.size());

			switch (r) {
			case SIDE_LEFT:
			    value -= rankCounts[1];
			    break;
			case SIDE_NONE:
			    value -= rankCounts[2];
			    break;
			case SIDE_RIGHT:
			    value -= rankCounts[3];
			    break;
			}
		    }
		}
	    }
	}

	return value;
    }

    /**
     * Sifts every layer from first to last.
     */
    private byte siftAll(int[] assignment) {
	return siftRange(0, layers.length - 1, assignment);
    }

    /**
     * Runs up to 19 rounds (the counter is decremented before the test) over layers start to end,
     * ascending when start is not greater than end, otherwise descending. swapped is overwritten
     * per layer, so another round runs only if the last layer of the round swapped; flags collect
     * the bits of every layer.
     */
    private byte siftRange(int start, int end, int[] assignment) {
	byte flags = 0;

	if (start <= end) {
	    boolean swapped = true;
	    int left = 20;

	    while (swapped && --left > 0) {
		swapped = false;

		for (int i = start;; ++i) {
		    if (i > end)
			break;

		    final ItemList list = layers[i];
		    setLayerComparators(list, leftEdgeComparator, edgeComparator);
		    final byte f = siftLayer(i, list, true, true, assignment);
		    swapped = (f & FLAG_SWAP) != 0;
		    flags |= f;
		}
	    }
	} else {
	    boolean swapped = true;
	    int left = 20;

	    while (swapped && --left > 0) {
		swapped = false;

		for (int i = start;; --i) {
		    if (i < end)
			break;

		    final ItemList list = layers[i];
		    setLayerComparators(list, leftEdgeComparator, edgeComparator);
		    final byte f = siftLayer(i, list, true, true, assignment);
		    swapped = (f & FLAG_SWAP) != 0;
		    flags |= f;
		}
	    }
	}

	return flags;
    }

    /**
     * Runs one sweep toward the tail and one back toward the head; the returned flags combine
     * both.
     */
    private byte siftLayer(int i, ItemList layer, boolean left,
			   boolean right, int[] assignment) {
	byte flags = 0;
	flags |= sweepForward(layer, left, right, assignment);
	flags |= sweepBackward(layer, left, right, assignment);
	return flags;
    }

    /**
     * Bubble pass from head to tail over adjacent pairs. After a swap, p holds a again, so the
     * same node is compared with its next neighbor and can travel several places in one pass.
     */
    private byte sweepForward(ItemList layer, boolean left, boolean right,
			      int[] assignment) {
	boolean swapped = false, swappedLeftEdges = false, swappedRightEdges = false;
	ListCell p = layer.head();

	for (int i = 0; i < layer.size() - 1; i++) {
	    final ListCell q = p;
	    p = p.next();

	    Node a = (Node) q.item(), b = (Node) p.item();

	    // nodes with different fixed orders keep their relative order
	    if (fixedOrder != null) {
		// Two nodes in different fixed groups never swap; a node without a group (negative) may
		// swap with anything.
		int ra = fixedOrder[a.index()], rb = fixedOrder[b.index()];

		if ((ra >= 0) && (rb >= 0) && (ra != rb))
		    continue;
	    }

	    // cAB counts crossings with a before b, cBA with b before a; when only one side is
	    // considered the reverse count is skipped if cAB is zero, leaving both zero for the
	    // tie-break below.
	    int cAB = 0, cBA = 0;

	    if (left) {
		cAB = countRightPairCrossings(a, b, assignment);
		if (right || (cAB > 0))
		    cBA = countRightPairCrossings(b, a, assignment);
	    }

	    if (right) {
		cAB += countLeftPairCrossings(a, b, assignment);
		if (left || (cAB > 0))
		    cBA += countLeftPairCrossings(b, a, assignment);
	    }

	    if (cAB < cBA)
		continue;
	    // a stronger swap condition
	    if (cAB > cBA) {
		// Swapping exchanges the two positions in assignment and the two cell items, then reorders
		// the edges of both nodes so their edge lists follow the new node order.
		swapped = true;
		final int ai = a.index(), bi = b.index();
		int t = assignment[ai];
		assignment[ai] = assignment[bi];
		assignment[bi] = t;
		p.setItem(a);
		q.setItem(b);
		if ((a.leftEdgeCount() > 0) || (b.leftEdgeCount() > 0))
		    swappedLeftEdges = true;
		if ((a.rightEdgeCount() > 0) || (b.rightEdgeCount() > 0))
		    swappedRightEdges = true;
		setNodeComparators(a, left ? leftEdgeComparator : null,
				   right ? edgeComparator : null, true);
		setNodeComparators(b, left ? leftEdgeComparator : null,
				   right ? edgeComparator : null, false);
		continue;
	    }

	    // Tie-break on equal pair counts: scores edges through dummies and swaps when the reversed
	    // order scores lower, or on any tie when both sides were considered. This branch does not
	    // set swapped, so it never causes another siftRange round by itself.
	    int cABs = countCrossingsBetween(a, b, true, true, assignment),
	    cBAs = countCrossingsBetween(b, a, true, true, assignment);
	    if ((cBAs < cABs) || ((cBAs == cABs) && left && right)) {
		final int ai = a.index(), bi = b.index();
		int t = assignment[ai];
		assignment[ai] = assignment[bi];
		assignment[bi] = t;
		p.setItem(a);
		q.setItem(b);
		if ((a.leftEdgeCount() > 0) || (b.leftEdgeCount() > 0))
		    swappedLeftEdges = true;
		if ((a.rightEdgeCount() > 0) || (b.rightEdgeCount() > 0))
		    swappedRightEdges = true;
		setNodeComparators(a, left ? leftEdgeComparator : null,
				   right ? edgeComparator : null, true);
		setNodeComparators(b, left ? leftEdgeComparator : null,
				   right ? edgeComparator : null, false);
	    }
	}

	// FLAG_SWAP marks a strict swap; FLAG_OUTPUT and FLAG_INPUT mark that a swapped node had right
	// or left edges.
	return (byte) ((swapped ? FLAG_SWAP : 0)
		       | (swappedRightEdges ? FLAG_OUTPUT : 0)
		       | (swappedLeftEdges ? FLAG_INPUT : 0));
    }

    /**
     * Bubble pass from tail to head; p is the earlier cell and q the later one, and after a swap p
     * holds b, so b keeps moving toward the head.
     */
    private byte sweepBackward(ItemList layer, boolean left, boolean right,
			       int[] assignment) {
	boolean swapped = false, swappedLeftEdges = false, swappedRightEdges = false;
	ListCell p = layer.tail();

	for (int i = layer.size() - 2; i >= 0; --i) {
	    final ListCell q = p;
	    p = p.prev();

	    Node a = (Node) p.item(), b = (Node) q.item();

	    // nodes with different fixed orders keep their relative order
	    if (fixedOrder != null) {
		final int ra = fixedOrder[a.index()], rb = fixedOrder[b.index()];
		if ((ra >= 0) && (rb >= 0) && (ra != rb))
		    continue;
	    }

	    int cAB = 0, cBA = 0;

	    if (left) {
		cAB = countRightPairCrossings(a, b, assignment);
		if (right || (cAB > 0))
		    cBA = countRightPairCrossings(b, a, assignment);
	    }

	    if (right) {
		cAB += countLeftPairCrossings(a, b, assignment);
		if (left || (cAB > 0))
		    cBA += countLeftPairCrossings(b, a, assignment);
	    }

	    if (cAB < cBA)
		continue;
	    // a stronger swap condition
	    if (cAB > cBA) {
		swapped = true;
		final int ai = a.index(), bi = b.index();
		int t = assignment[ai];
		assignment[ai] = assignment[bi];
		assignment[bi] = t;
		q.setItem(a);
		p.setItem(b);
		if ((a.leftEdgeCount() > 0) || (b.leftEdgeCount() > 0))
		    swappedLeftEdges = true;
		if ((a.rightEdgeCount() > 0) || (b.rightEdgeCount() > 0))
		    swappedRightEdges = true;
		setNodeComparators(a, left ? leftEdgeComparator : null,
				   right ? edgeComparator : null, true);
		setNodeComparators(b, left ? leftEdgeComparator : null,
				   right ? edgeComparator : null, false);
		continue;
	    }

	    final int cABs = countCrossingsBetween(a, b, true, true, assignment),
	    cBAs = countCrossingsBetween(b, a, true, true, assignment);
	    if ((cBAs < cABs) || ((cBAs == cABs) && left && right)) {
		final int ai = a.index(), bi = b.index();
		int t = assignment[ai];
		assignment[ai] = assignment[bi];
		assignment[bi] = t;
		q.setItem(a);
		p.setItem(b);
		if ((a.leftEdgeCount() > 0) || (b.leftEdgeCount() > 0))
		    swappedLeftEdges = true;
		if ((a.rightEdgeCount() > 0) || (b.rightEdgeCount() > 0))
		    swappedRightEdges = true;
		setNodeComparators(a, left ? leftEdgeComparator : null,
				   right ? edgeComparator : null, true);
		setNodeComparators(b, left ? leftEdgeComparator : null,
				   right ? edgeComparator : null, false);
	    }
	}

	return (byte) ((swapped ? FLAG_SWAP : 0)
		       | (swappedRightEdges ? FLAG_OUTPUT : 0)
		       | (swappedLeftEdges ? FLAG_INPUT : 0));
    }

    /**
     * Moves edges of node a until the first and last of its right edges and
     * the first and last of its left edges agree with the given comparators.
     */
    private void setNodeComparators(Node a, Comparator leftComp,
				    Comparator rightComp, boolean left2right) {
	// leftComp governs the right edges and rightComp the left edges. In left-to-right mode the
	// last edge is relocated and lastRightEdge or lastLeftEdge is re-read after each move;
	// otherwise the first edge is relocated and re-read. Each loop ends only when the comparator
	// stops placing the first edge after the last.
	if (left2right) {
	    if (leftComp != null) {
		if (a.rightEdgeCount() > 1) {
		    Edge left = a.firstRightEdge();
		    Edge right = a.lastRightEdge();
		    while (leftComp.compare(left, right) > 0) {
			if (right.nextOnLeft() != null)
			    graph.moveEdge(right, right.nextOnLeft(),
					   left, 1, 1);
			else
			    graph.moveEdge(right, right.lastLeft(),
					   left, 0, 1);
			right = a.lastRightEdge();
		    }
		}
	    }

	    if (rightComp != null) {
		if (a.leftEdgeCount() > 1) {
		    Edge left = a.firstLeftEdge();
		    Edge right = a.lastLeftEdge();
		    while (rightComp.compare(left, right) > 0) {
			if (right.nextOnRight() != null)
			    graph.moveEdge(right, left,
					   right.nextOnRight(), 1, 1);
			else
			    graph.moveEdge(right, left,
					   right.lastRight(), 1, 0);
			right = a.lastLeftEdge();
		    }
		}
	    }
	} else {
	    if (leftComp != null) {
		if (a.rightEdgeCount() > 1) {
		    Edge left = a.firstRightEdge();
		    Edge right = a.lastRightEdge();
		    while (leftComp.compare(left, right) > 0) {
			if (left.nextOnLeft() != null) {
			    graph.moveEdge(left, left.nextOnLeft(),
					   right, 1, 0);
			    left = a.firstRightEdge();
			} else {
			    graph.moveEdge(left, left.lastLeft(),
					   right, 0, 0);
			    left = a.firstRightEdge();
			}
		    }
		}
	    }

	    if (rightComp != null) {
		if (a.leftEdgeCount() > 1) {
		    Edge left = a.firstLeftEdge();
		    Edge right = a.lastLeftEdge();
		    while (rightComp.compare(left, right) > 0) {
			if (left.nextOnRight() != null)
			    graph.moveEdge(left, right,
					   left.nextOnRight(), 0, 1);
			else
			    graph.moveEdge(left, right,
					   left.lastRight(), 0, 0);
			left = a.firstLeftEdge();
		    }
		}
	    }
	}
    }

    /**
     * Counts the crossings among the edges of a and b on both sides when a is
     * placed before b.
     *
     * @param a
     *            a
     * @param b
     *            b
     * @return the number of crossings
     */
    private int countEdgeCrossings(Node a, Node b, int[] assignment) {
	// Sums the right-side and left-side pair counts for a placed before b.
	return countRightPairCrossings(a, b, assignment)
		+ countLeftPairCrossings(a, b, assignment);
    }

    /**
     * Sums the scores of the edges of a that pass through dummy nodes.
     *
     * @param a
     *            a
     * @param b
     *            b
     * @return the summed score
     */
    private int countCrossingsBetween(Node a, Node b, boolean input,
	    boolean output, int[] assignment) {
	// input selects the score over a's right edges through dummies, output the score over a's left
	// edges through dummies.
	int value = 0;

	if (input)
	    value = countLeftFixedCrossings(a, b, assignment);

	if (output)
	    value += countRightFixedCrossings(a, b, assignment);

	return value;
    }

    /**
     * Scores the right edges of a that pass through a dummy node by the
     * position of the node reached through the dummy relative to a. Edges
     * leading to b are ignored.
     *
     * @param a
     *            a
     * @param b
     *            b
     * @return the summed score
     */
    private int countLeftFixedCrossings(Node a, Node b,
					int[] assignment)
    {
	// Each right edge whose tail is a dummy adds +1 when the node beyond the dummy lies after a
	// and -1 when before; for example far nodes at positions 5 and 1 with a at 3 score zero.
	int value = 0;
	final int l = assignment[a.index()];

	for (Edge e = a.firstRightEdge(); e != null; e = e
		.nextOnRight())
	    if (nodeLayer[e.tail().index()] < 0) {
		final Node v = e.nextOnLeft() == null ? e.lastLeft().head() :
			e.nextOnLeft().head();

		if (v != b) {
		    final int m = assignment[v.index()] - l;
		    value += m > 0 ? 1 : m < 0 ? -1 : 0;
		}
	    }

	return value;
    }

    /**
     * Scores the left edges of a that pass through a dummy node by the
     * position of the node reached through the dummy relative to a. Edges
     * leading to b are ignored.
     *
     * @param a
     *            a
     * @param b
     *            b
     * @return the summed score
     */
    private int countRightFixedCrossings(Node a, Node b,
					 int[] assignment)
    {
	// Same signed score for a's left edges whose head is a dummy, looking past the dummy through
	// nextOnRight or lastRight.
	int value = 0;
	final int l = assignment[a.index()];

	for (Edge e = a.firstLeftEdge(); e != null; e = e.nextOnLeft())
	    if (nodeLayer[e.head().index()] < 0) {
		final Node v = e.nextOnRight() == null ? e.lastRight().tail() :
			e.nextOnRight().tail();

		if (v != b) {
		    final int m = assignment[v.index()] - l;
		    value += m > 0 ? 1 : m < 0 ? -1 : 0;
		}
	    }

	return value;
    }

    /**
     * Counts the crossings among the left edges of a and b when a is placed
     * before b.
     */
    private int countLeftPairCrossings(Node a, Node b,
				       int[] assignment)
    {
	// Merge walk over the left edges of a and b in their stored order. inc true means p's far end
	// comes first, so p advances and crosses every b edge already passed; otherwise q advances and
	// the passed count grows. Example: a ends at 2 and 5, b at 1 and 3 gives 1 in the loop plus 2
	// for the leftover edge, 3 crossings.
	Edge p = a.firstLeftEdge(), q = b.firstLeftEdge();
	int hiddenCrossings = 0, value = 0;

	while ((p != null) && (q != null)) {
	    // hiddenCrossings is the total number of
	    // crossings currently induced by hidden edges

	    boolean inc = true;
	    // p runs through a dummy: edges looping back to b are skipped, and x records whether the
	    // node beyond the dummy lies before a.
	    if (nodeLayer[p.head().index()] < 0) {
		final Edge f = p.nextOnRight() == null ? p.lastRight()
				   : p.nextOnRight();
		final Node v = f.tail();
		if (v == b) {
		    p = p.nextOnLeft();
		    continue;
		}

		final boolean x = assignment[v.index()] < assignment[a.index()];
		if (nodeLayer[q.head().index()] < 0) {
		    final Edge g = q.nextOnRight() == null ? q.lastRight()
				       : q.nextOnRight();
		    final Node w = g.tail();
		    if (w == a) {
			q = q.nextOnLeft();
			continue;
		    }

		    // Both edges run through dummies on the same side of their nodes: the far positions
		    // decide, and equal positions fall back to forwardRank, then forwardDepth, where a
		    // lower value on p lets q go first.
		    if ((assignment[w.index()] < assignment[b.index()]) == x) {
			final int m = assignment[v.index()] - assignment[w.index()];
			if (m == 0) {
			    final byte ar = forwardRank[f.index()],
			    br = forwardRank[g.index()];

			    if ((ar == SIDE_UNSET) || (br == SIDE_UNSET))
				;
			    else if (ar < br)
				inc = false;
			    else if (ar == br) {
				int ad = forwardDepth[f.index()],
				bd = forwardDepth[g.index()];
				if ((ad == 0) || (bd == 0))
				    ;
				else if (ad < bd)
				    inc = false;
			    }
			} else
			    inc = m > 0;
		    } else
			inc = x;
		} else {
		    inc = x;
		}
	    } else if (nodeLayer[q.head().index()] < 0) {
		final Edge g = q.nextOnRight() == null ? q.lastRight()
				   : q.nextOnRight();
		final Node w = g.tail();
		if (w == a) {
		    q = q.nextOnLeft();
		    continue;
		}

		inc = assignment[w.index()] >= assignment[a.index()];
	    } else {
		// Ordinary edges compare head positions; on equal heads a higher reverseRank or, at equal
		// rank, a larger reverseDepth on p lets q go first, while unset ranks or zero depths keep
		// p first.
		final int l = assignment[p.head().index()],
		m = assignment[q.head().index()];

		final Edge f = p, g = q;
		if (l == m) {
		    final byte ar = reverseRank[p.index()],
		    br = reverseRank[q.index()];

		    if ((ar == SIDE_UNSET) || (br == SIDE_UNSET))
			;
		    else if (ar > br)
			inc = false;
		    else if (ar == br) {
			final int ad = reverseDepth[f.index()],
			bd = reverseDepth[g.index()];
			if ((ad == 0) || (bd == 0))
			    ;
			else if (ad > bd)
			    inc = false;
		    }
		} else
		    inc = l < m;
	    }

	    if (inc) {
		value += hiddenCrossings;
		p = p.nextOnLeft();
	    } else {
		++hiddenCrossings;
		q = q.nextOnLeft();
	    }
	}

	// After b's edges run out, each remaining a edge crosses all passed b edges, except edges
	// leading back to b through a dummy.
	if (hiddenCrossings > 0) {
	    while (p != null) {
		if (nodeLayer[p.head().index()] < 0) {
		    final Edge f = p.nextOnRight() == null ? p.lastRight()
				       : p.nextOnRight();
		    final Node v = f.tail();
		    if (v != b)
			value += hiddenCrossings;
		} else
		    value += hiddenCrossings;

		p = p.nextOnLeft();
	    }
	}

	return value;
    }

    /**
     * Counts the crossings among the right edges of a and b when a is placed
     * before b.
     */
    private int countRightPairCrossings(Node a, Node b,
					int[] assignment)
    {
	// Mirror of countLeftPairCrossings over right edges: tails replace heads, dummies are passed
	// through nextOnLeft or lastLeft, and the rank arrays swap roles.
	Edge p = a.firstRightEdge(), q = b.firstRightEdge();
	int hiddenCrossings = 0, value = 0;

	while ((p != null) && (q != null)) {
	    // hiddenCrossings is the total number of
	    // crossings currently induced by hidden edges

	    boolean inc = true;
	    if (nodeLayer[p.tail().index()] < 0) {
		final Edge f = p.nextOnLeft() == null ? p.lastLeft()
				   : p.nextOnLeft();
		final Node v = f.head();
		if (v == b) {
		    p = p.nextOnRight();
		    continue;
		}

		final boolean x = assignment[v.index()] < assignment[a.index()];

		if (nodeLayer[q.tail().index()] < 0) {
		    final Edge g = q.nextOnLeft() == null ? q.lastLeft()
				       : q.nextOnLeft();
		    final Node w = g.head();
		    if (w == a) {
			q = q.nextOnRight();
			continue;
		    }

		    if ((assignment[w.index()] < assignment[b.index()]) == x) {
			final int m = assignment[v.index()] - assignment[w.index()];
			if (m == 0) {
			    final byte ar = reverseRank[f.index()],
			    br = reverseRank[g.index()];
			    if ((ar == SIDE_UNSET) || (br == SIDE_UNSET))
				;
			    else if (ar < br)
				inc = false;
			    else if (ar == br) {
				int ad = reverseDepth[f.index()],
				bd = reverseDepth[g.index()];
				if ((ad == 0) || (bd == 0))
				    ;
				else if (ad < bd)
				    inc = false;
			    }
			} else
			    inc = m > 0;
		    } else
			inc = x;
		} else {
		    inc = x;
		}
	    } else if (nodeLayer[q.tail().index()] < 0) {
		final Edge g = q.nextOnLeft() == null ? q.lastLeft()
				   : q.nextOnLeft();
		final Node w = g.head();
		if (w == a) {
		    q = q.nextOnRight();
		    continue;
		}

		inc = assignment[w.index()] >= assignment[a.index()];
	    } else {
		final int l = assignment[p.tail().index()],
		m = assignment[q.tail().index()];

		final Edge f = p, g = q;
		if (l == m) {
		    final byte ar = forwardRank[f.index()],
		    br = forwardRank[g.index()];

		    if ((ar == SIDE_UNSET) || (br == SIDE_UNSET))
			;
		    else if (ar > br)
			inc = false;
		    else if (ar == br) {
			int ad = forwardDepth[f.index()],
			bd = forwardDepth[g.index()];
			if ((ad == 0) || (bd == 0))
			    ;
			else if (ad > bd)
			    inc = false;
		    }
		} else
		    inc = l < m;
	    }

	    if (inc) {
		value += hiddenCrossings;
		p = p.nextOnRight();
	    } else {
		++hiddenCrossings;
		q = q.nextOnRight();
	    }
	}

	if (hiddenCrossings > 0) {
	    while (p != null) {
		if (nodeLayer[p.tail().index()] < 0) {
		    final Edge f = p.nextOnLeft() == null ? p.lastLeft()
				       : p.nextOnLeft();
		    final Node v = f.head();
		    if (v != b)
			value += hiddenCrossings;
		} else
		    value += hiddenCrossings;

		p = p.nextOnRight();
	    }
	}

	return value;
    }

    /**
     * Orders the nodes within every layer of the given layering.
     */
    public void orderLayers(layout.edge.Graph graph, Layering l, NodeInfoMap infoMap,
			    EdgeInsertion orderer)
    {
	// Node indices added by the dummies need room, so nodeLayer and nodeIndex get memNeeded / 2
	// extra slots, where memNeeded is the total count of listed edges over all nodes.
	support = (SiftingSupport) graph.dataProvider("groupingSupport")
		  .create(graph);

	// create layer storage objects
	layers = new ItemList[l.layerCount()];

	// Largest one-sided edge count seen, used to size medianBuffer.
	int max = 0;
	List b = new ArrayList();
	int memNeeded = 0;

	for (NodeCursor nc = graph.nodes(); nc.valid(); nc.advance())
	    memNeeded += infoMap.get(nc.node()).count();

	nodeLayer = new int[graph.nodeIndexBound() + memNeeded / 2];
	nodeIndex = new int[graph.nodeIndexBound() + memNeeded / 2];

	for (int i = 0; i < l.layerCount(); ++i) {
	    // build each layer associating a rank with each node
	    layers[i] = new ItemList();
	    int rank = 0;
	    for (ListCell c = l.layer(i).nodes().head(); c != null; c = c
		    .next()) {
		final Node v = (Node) c.item();

		// insert a dummy node into every listed edge that starts at v
		final NodeInfo e = infoMap.get(v);
		if (e.count() > 0) {
		    for (ListCell k = e.firstCell(); k != null; k = k
			    .next()) {
			final Edge f = (Edge) k.item();
			final EdgeInfo eInfo = infoMap.get(f);
			// A dummy is created only when v is the tail, so each listed edge gets one dummy from
			// its tail's layer; reversed edges are split in the opposite direction and measure the
			// head's right edges.
			if (f.tail() == v) {
			    final Node d = graph.newNode();
			    b.add(d);
			    if (eInfo.isReversed()) {
				orderer.insertAfter(d, v, f, false, true);
				orderer.insertBefore(d, f.head(), f, false,
						     true);
				max = Math.max(max, f.head()
						    .rightEdgeCount());
			    } else {
				orderer.insertBefore(v, d, f, true, false);
				orderer.insertAfter(f.head(), d, f, true, false);
				max = Math.max(max, f.head().leftEdgeCount());
			    }
			    // Once a dummy exists, max is at least 2.
			    max = Math.max(2, max);
			    // Dummies get index -1 and a negative layer code and are never added to a layer
			    // list.
			    nodeIndex[d.index()] = -1;
			    nodeLayer[d.index()] = -(i + 1);
			}
		    }
		}

		max = Math.max(max, Math.max(v.rightEdgeCount(),
					     v.leftEdgeCount()));

		layers[i].add(v);
		nodeIndex[v.index()] = rank;
		nodeLayer[v.index()] = i;
		++rank;
	    }
	}

	leftCells = new ItemList();
	rightCells = new ItemList();
	leftTemp = new ItemList();
	rightTemp = new ItemList();

	nodeBuffer = new Node[graph.nodeCount()];
	positions = new float[graph.nodeCount()];

	// Each cell is created through a list and removed at once, giving every port slot its own cell
	// outside any list with a null item, as the crossing counters require.
	cellBuffer = new ListCell[graph.portSlotCount()];
	ItemList list = new ItemList();
	for (int i = graph.portSlotCount() - 1; i >= 0; --i) {
	    cellBuffer[i] = list.addCell((Object) null);
	    list.removeLast();
	}

	medianBuffer = new float[max + 2];
	valueComparator = new NodeValueComparator(positions);

	// With fixed orders present, each layer is first sorted by its fixed groups, which also writes
	// the positions into nodeIndex.
	if (loadFixedOrder(graph, layers, infoMap)) {
	    fixedComparator = new OptionTarget.IndexComparator(fixedOrder);
	    for (int i = 0; i < layers.length; ++i)
		sortLayer(layers[i], nodeIndex, fixedComparator);
	}

	this.graph = graph;
	try {
	    final OptionTarget target = initState(graph, l, infoMap, nodeIndex,
						  nodeLayer);
	    // do the actual crossing minimization
	    leftComparator = target.sideComparator(false);
	    rightComparator = target.sideComparator(true);
	    edgeComparator = target.edgeComparator(true);
	    leftEdgeComparator = target.edgeComparator(false);

	    activeLeftComparator = leftComparator;
	    activeRightComparator = rightComparator;

	    // Deadline for restarts; the fixed seed makes repeated runs on the same input draw the
	    // same random sequence.
	    final long t = System.currentTimeMillis() + getTimeLimit();
	    SeededRandom seeded = new SeededRandom(666L);

	    // Initial order follows the traversal without randomization.
	    relinkLayers(graph, layers, nodeIndex, null);
	    support.prepare(layers, nodeIndex, false);

	    // remember the best layout
	    int score, best;
	    // Snapshot of the best nodeIndex found over all runs.
	    final int[] assign = new int[nodeIndex.length];

	    best = optimizeWithRandom(seeded);
	    copyArray(nodeIndex, assign);

	    if ((System.currentTimeMillis() < t) && (best > 0)) {
		// restart from randomized orders to find a better layout
		int i = 0;
		while ((i < maxPasses) && (best > 0)
		       && (System.currentTimeMillis() < t)) {
		    // In each group of four restarts, the first two relink from a randomized traversal and
		    // the next two sort by random keys; for example passes 0, 1, 4, 5 relink and 2, 3, 6,
		    // 7 sort.
		    if (((i++) & 3) < 2)
			relinkLayers(graph, layers, nodeIndex, seeded);
		    else {
			if (fixedOrder == null) {
			    for (int k = 0; k < positions.length; ++k)
				positions[k] = seeded.nextFloat();
			} else {
			    // Fixed-group nodes draw keys in [2(r + 1), 2(r + 1) + 1) and free nodes in [0,
			    // 2(maxFixedOrder + 1)); with maxFixedOrder 2, group 0 lands in [2, 3) and free
			    // nodes anywhere in [0, 6).
			    for (int k = 0; k < positions.length; ++k) {
				final int r = fixedOrder[k];
				if (r < 0)
				    positions[k] = seeded.nextFloat()
						   * (maxFixedOrder + 1) * 2f;
				else
				    positions[k] = seeded.nextFloat()
						   + ((r + 1) * 2);
			    }
			}

			for (int k = 0; k < layers.length; ++k)
			    sortLayer(layers[k], nodeIndex, valueComparator);
		    }

		    support.prepare(layers, nodeIndex, false);
		    if ((score = optimizeWithRandom(seeded)) < best) {
			copyArray(nodeIndex, assign);
			best = score;
		    }
		}

		// Rebuilds every layer from the best snapshot, which may be older than the last run.
		restoreBest(assign);
	    }

	    // One final full sift in compact mode, unless the grouping support reports it is done.
	    if (this.compact && !support.isDone())
		siftAll(nodeIndex);
	} finally {
	    // Re-sorting by fixed group runs even when optimization throws; Arrays.sort on objects is
	    // stable, so nodes in the same group keep their optimized order.
	    if (fixedComparator != null)
		for (int k = 0; k < layers.length; ++k)
		    sortLayer(layers[k], nodeIndex, fixedComparator);

	    // remove dummy nodes.
	    for (int i = 0; i < b.size(); ++i)
		graph.removeNode((Node) b.get(i));

	    // Nulling the buffers lets them be reclaimed; layers stays set so the result can still be
	    // written back below.
	    ItemList layer = null;

	    // memory management
	    nodeIndex   = null;
	    leftTemp    = null;
	    rightTemp   = null;
	    leftCells   = null;
	    rightCells  = null;
	    positions   = null;
	    cellBuffer  = null;
	    medianBuffer         = null;
	    nodeBuffer = null;
	    forwardRank = null;
	    reverseRank = null;
	    valueComparator = null;
	    forwardDepth   = null;
	    reverseDepth   = null;
	    leftComparator = null;
	    rightComparator = null;
	    edgeComparator = null;
	    leftEdgeComparator = null;
	    activeLeftComparator = null;
	    activeRightComparator = null;
	    fixedComparator = null;
	    fixedOrder = null;
	}

	// store the new order in the layering
	if (layers != null) {
	    // Writes each optimized list into its layer and lets the grouping support apply its own
	    // changes.
	    for (int i = 0; i < l.layerCount(); ++i)
		l.layer(i).setNodes(layers[i]);
	    support.apply(l);
	}
	layers = null;
    }

    /**
     * Records each node's port info order, with -1 for nodes without port info. Fixed ordering is
     * enabled only if some node has port info and the largest order is above zero, so all orders
     * being 0 disables it.
     */
    boolean loadFixedOrder(Graph graph, ItemList[] layers, NodeInfoMap infoMap) {
	int[] fixed = new int[graph.nodeIndexBound()];
	for (int i = 0; i < fixed.length; ++i)
	    fixed[i] = -1;

	int count = 0;
	int maxOrder = -1;

	for (int i = 0; i < layers.length; ++i) {
	    for (ListCell c = layers[i].head(); c != null; c = c.next()) {
		final Node v = (Node) c.item();
		PortInfo info = infoMap.get(v).portInfo();

		if (info != null) {
		    ++count;
		    int order = info.order();
		    fixed[v.index()] = order;
		    maxOrder = Math.max(maxOrder, order);
		}
	    }
	}

	if ((count > 0) && (maxOrder > 0)) {
	    fixedOrder = fixed;
	    maxFixedOrder = maxOrder;
	    return true;
	}

	fixedOrder = null;
	maxFixedOrder = -1;
	return false;
    }

    void relinkLayers(Graph graph, ItemList[] layers,
		      final int[] nodeIndex, SeededRandom random)
    {
	// Maps each node to its cell and to its layer plus one, so a zero entry marks nodes outside
	// every layer, such as dummies.
	Node start = null;
	final ListCell[] cells = new ListCell[graph.nodeIndexBound()];
	final int[] layerOf = new int[graph.nodeIndexBound()];

	for (int i = 0; i < layers.length; ++i) {
	    final ItemList list = layers[i];
	    if (start == null)
		start = (Node) list.firstItem();

	    for (ListCell c = list.head(); c != null; c = c.next()) {
		final Node v = (Node) c.item();
		cells[v.index()] = c;
		layerOf[v.index()] = i + 1;
	    }
	}

	// With a random source, port comparators are randomized and every position is cleared before
	// the traversal.
	if (random != null) {
	    randomizePositions(graph, random);

	    Arrays.fill(nodeIndex, 0);
	}

	graph.setPortComparators(new OptionTarget.RankComparator(reverseRank),
				 new OptionTarget.RankComparator(forwardRank));

	// every visited node is moved to the end of its layer, so the layers
	// take the visiting order
	final NodeVisitor vis = new NodeVisitor() {
	    @Override
	    public void visit(Node v, int seq) {
		final ListCell cell = cells[v.index()];
		final int l = layerOf[v.index()] - 1;

		if (l >= 0) {
		    final ItemList list = layers[l];
		    list.removeCell(cell);
		    list.appendCell(cell);
		}
	    }
	};

	// Traverses forward only, starting from the first node of the first non-empty layer.
	vis.setBackwards(false);
	vis.setForwards(true);
	vis.run(graph, start);

	// Positions are then recomputed, either by the fixed-group sort or directly from the new list
	// order.
	if (fixedComparator != null) {
	    for (int i = 0; i < layers.length; ++i)
		sortLayer(layers[i], nodeIndex, fixedComparator);
	} else {
	    for (int i = 0; i < layers.length; ++i)
		assignIndices(layers[i], nodeIndex);
	}
    }

    /**
     * Alternates sweep directions from a random start until two passes came out worse, six came
     * out equal, or no crossings remain; the counters are cumulative, not consecutive. If the
     * final pass is worse than the best, the best snapshot is restored.
     */
    private int optimizeWithRandom(SeededRandom random) {
	Traversal.prepare();
	boolean changed = false;
	int score, best = Integer.MAX_VALUE;
	score = best;
	final int[] assign = new int[nodeIndex.length];
	boolean dir = random.nextBoolean();

	int shallows = 0, neutrality = 0;
	while ((shallows < 2) && (neutrality < 6) && (best > 0)) {
	    if ((score = sweepPass(dir)) < best) {
		best = score;
		changed = true;
		copyArray(nodeIndex, assign);
	    } else if (score > best)
		++shallows;
	    else
		++neutrality;
	    dir = !dir;
	}

	if (changed && (score > best))
	    restoreBest(assign);

	return best;
    }

    private void setLayerComparators(ItemList layer, Comparator leftComp,
				     Comparator rightComp)
    {
	// Sets per-node edge comparators across a layer; a null comparator leaves that side unchanged.
	if ((leftComp == null) && (rightComp == null))
	    return;

	for (ListCell c = layer.head(); c != null; c = c.next()) {
	    final Node v = (Node) c.item();
	    if (leftComp != null)
		v.setLeftComparator(leftComp);
	    if (rightComp != null)
		v.setRightComparator(rightComp);
	}
    }

    private void setGraphComparators(Graph graph, Comparator leftComp,
				     Comparator rightComp)
    {
	if ((leftComp == null) && (rightComp == null))
	    return;

	// Replaces the graph-wide port comparators only when at least one is given.
	graph.setPortComparators(leftComp, rightComp);
    }

    /**
     * A downward pass orders layers 1 to n-1 from the layer before each, an upward pass orders n-2
     * down to 0 from the layer after; the result is the total crossing count after the pass.
     */
    private int sweepPass(boolean down) {
	if (down) {
	    support.startAt(0);
	    for (int i = 1; i < layers.length; ++i)
		sweepLayerForward(layers, i, nodeIndex, leftComparator,
				  rightComparator);
	} else {
	    support.startAt(layers.length - 1);
	    for (int i = layers.length - 2; i >= 0; --i)
		sweepLayerBackward(layers, i, nodeIndex, leftComparator,
				   rightComparator);
	}

	if (this.compact && !support.isDone())
	    siftAll(nodeIndex);

	return countCrossings();
    }

    /**
     * Keys each node of layer i from its right-edge neighbors in layer i-1, then hands the layer,
     * the keys and the index array to support.sortedLayer.
     */
    void sweepLayerForward(ItemList[] layers, int i, int[] value,
			   Comparator leftComparator, Comparator rightComparator)
    {
	final ItemList previous = layers[i - 1], current = layers[i];
	final int previousSize = previous.size(), currentSize = current
					 .size();

	for (ListCell c = current.head(); c != null; c = c.next()) {
	    final Node v = (Node) c.item();
	    final int x = v.index();
	    switch (mode) {
	    case MODE_BARYCENTER:
		positions[x] = barycenter(v, currentSize, false,
					  previousSize, value);
		break;
	    case MODE_MEDIAN:
		positions[x] = medianPosition(v, currentSize, false,
					      previousSize, value);
		break;
	    }

	    // stabilize the values based on the current ranking
	    positions[x] += (float) value[x] / (previousSize * 200);

	    // Free nodes are scaled by 2(maxFixedOrder + 1) and grouped nodes shifted by (r + 1) *
	    // 2(previousSize + 1); with maxFixedOrder 1, previousSize 4 and key 1.5, a free node gets
	    // 6 and group 0 gets 11.5.
	    if (fixedOrder != null) {
		final int r = fixedOrder[x];
		if (r < 0)
		    positions[x] = (2 * positions[x]) * (maxFixedOrder + 1);
		else
		    positions[x] += (float) ((r + 1) * ((previousSize + 1) * 2));
	    }
	}

	support.sortedLayer(current, i, positions, value);
	// In compact mode only the left-side edge order is sifted, then the previous layer's right
	// comparators are restored.
	if (this.compact && !support.isDone()) {
	    setLayerComparators(current, leftEdgeComparator, null);
	    siftLayer(i, current, true, false, value);
	    setLayerComparators(previous, null, this.rightComparator);
	}
    }

    /**
     * Mirror of sweepLayerForward: keys come from left-edge neighbors in layer i + 1, and compact
     * mode sifts the right side only.
     */
    void sweepLayerBackward(ItemList[] layers, int i, int[] value,
			    Comparator leftComparator, Comparator rightComparator)
    {
	final ItemList previous = layers[i + 1], current = layers[i];
	final int previousSize = previous.size(), currentSize = current
					 .size();

	for (ListCell c = current.head(); c != null; c = c.next()) {
	    final Node v = (Node) c.item();
	    final int x = v.index();

	    switch (mode) {
	    case MODE_BARYCENTER:
		positions[x] = barycenter(v, currentSize, true, previousSize,
					  value);
		break;
	    case MODE_MEDIAN:
		positions[x] = medianPosition(v, currentSize, true,
					      previousSize, value);
		break;
	    }

	    positions[x] += (float) value[x] / (previousSize * 200);
	    if (fixedOrder != null) {
		final int r = fixedOrder[x];
		if (r < 0)
		    positions[x] = (2 * positions[x]) * (maxFixedOrder + 1);
		else
		    positions[x] += (float) ((r + 1) * ((previousSize + 1) * 2));
	    }
	}

	support.sortedLayer(current, i, positions, value);
	if (compact && !support.isDone()) {
	    setLayerComparators(current, null, edgeComparator);
	    siftLayer(i, current, false, true, value);
	    setLayerComparators(previous, this.leftComparator, null);
	}
    }

    /**
     * Collects neighbor positions (here the int positions parameter, not the float field), each
     * shifted by 0.3 for a left or right side rank and by 0.01 per depth unit. Edges through a
     * dummy use the node beyond it.
     */
    private float medianPosition(Node node, int selfSize,
				 boolean useLeftNeighbors, int otherSize,
				 int[] positions) {
	float median;
	int num = 0;

	if (useLeftNeighbors) {
	    for (Edge e = node.firstLeftEdge(); e != null; e = e
		    .nextOnLeft()) {
		float x = positions[e.head().index()];

		if (reverseRank != null) {
		    int i;

		    switch (reverseRank[i = e.index()]) {
		    case SIDE_LEFT:
			x -= 0.3f;
			break;
		    case SIDE_RIGHT:
			x += 0.3f;
			break;
		    }

		    x += reverseDepth[i] * 0.01f;
		}

		medianBuffer[num] = x;
		++num;
	    }
	} else {
	    for (Edge e = node.firstRightEdge(); e != null; e = e
		    .nextOnRight()) {
		int i = e.tail().index();

		if (nodeLayer[i] < 0) {
		    float x = positions[(e.nextOnLeft() == null ? e.lastLeft()
					 .head() : e.nextOnLeft().head()).index()];

		    if (forwardRank != null) {
			switch (forwardRank[i = e.index()]) {
			case SIDE_LEFT:
			    x -= 0.3f;
			    break;
			case SIDE_RIGHT:
			    x += 0.3f;
			    break;
			}

			x += forwardDepth[i] * 0.01f;
		    }

		    medianBuffer[num] = x;
		} else {
		    float x = positions[i];

		    if (forwardRank != null) {
			switch (forwardRank[i = e.index()]) {
			case SIDE_LEFT:
			    x -= 0.3f;
			    break;
			case SIDE_RIGHT:
			    x += 0.3f;
			    break;
			}

			x += forwardDepth[i] * 0.01f;
		    }

		    medianBuffer[num] = x;
		}

		++num;
	    }
	}

	// special case where there are no edges on this side
	if (num == 0)
	    return (float) ((otherSize - 1) * positions[node.index()])
		   / (selfSize - 1);

	// we have at least one source, otherwise we'd be out of here
	Arrays.sort(medianBuffer, 0, num);

	// Odd counts return the middle key and two keys their mean. Larger even counts weight the two
	// middle keys toward the tighter half: keys 0, 1, 4, 10 give ml 1 and mr 6, so (1*6 + 4*1) / 7
	// is about 1.43.
	final int p = num >> 1;
	if ((num % 2) == 1)
	    return medianBuffer[p];
	if (num == 2)
	    return (medianBuffer[0] + medianBuffer[1]) * 0.5f;

	final float ml = medianBuffer[p - 1] - medianBuffer[0];
	final float mr = medianBuffer[num - 1] - medianBuffer[p];

	if ((ml == 0) && (mr == 0))
	    return (medianBuffer[p - 1] + medianBuffer[p]) * 0.5f;

	median = (medianBuffer[p - 1] * mr + medianBuffer[p] * ml) / (ml + mr);
	return median;
    }

    /**
     * Averages neighbor positions over the one-sided degree. Ordinary neighbors add their index
     * plus a rank and depth offset. Neighbors beyond a dummy are scaled like the no-edge case and
     * take the offsets with reversed sign. With two ordinary tails at 2 and 5, unset ranks and
     * zero depths, the result is 3.5.
     */
    private float barycenter(Node v, int ownSize, boolean leftSide,
			     int otherSize, int[] value) {

	float x = 0;
	final int degree = leftSide ? v.leftEdgeCount() : v.rightEdgeCount();
	float barycenterValue;

	// A node without edges on that side keeps its own position scaled into the other layer's
	// range.
	if (degree == 0)
	    barycenterValue = (float) ((otherSize - 1) * value[v.index()])
			      / (ownSize - 1);
	else {
	    if (leftSide) {
		for (Edge e = v.firstLeftEdge(); e != null; e = e
			.nextOnLeft()) {
		    final int p = e.head().index();
		    if (nodeLayer[p] < 0) {
			final Edge f = e.nextOnRight() == null
					   ? e.lastRight() : e.nextOnRight();
			x += (float) ((otherSize - 1) * value[f.tail().index()])
			     / (ownSize - 1);

			if (forwardRank != null) {
			    int i;
			    switch (forwardRank[i = f.index()]) {
			    case SIDE_LEFT:
				x += 0.3f;
				break;
			    case SIDE_RIGHT:
				x -= 0.3f;
				break;
			    }

			    x -= forwardDepth[i] * 0.01f;
			}
		    } else {
			x += value[p];

			if (reverseRank != null) {
			    int i;
			    switch (reverseRank[i = e.index()]) {
			    case SIDE_LEFT:
				x -= 0.3f;
				break;
			    case SIDE_RIGHT:
				x += 0.3f;
				break;
			    }

			    x += reverseDepth[i] * 0.01f;
			}
		    }
		}
	    } else {
		for (Edge e = v.firstRightEdge(); e != null; e = e
			.nextOnRight()) {
		    final int p = e.tail().index();
		    if (nodeLayer[p] < 0) {
			final Edge f = e.nextOnLeft() == null
					   ? e.lastLeft() : e.nextOnLeft();
			x += (float) ((otherSize - 1) * value[f.head().index()])
			     / (ownSize - 1);

			if (reverseRank != null) {
			    int i;
			    switch (reverseRank[i = f.index()]) {
			    case SIDE_LEFT:
				x += 0.3f;
				break;
			    case SIDE_RIGHT:
				x -= 0.3f;
				break;
			    }

			    x -= reverseDepth[i] * 0.01f;
			}
		    } else {
			x += value[p];

			if (forwardRank != null) {
			    int i;
			    switch (forwardRank[i = e.index()]) {
			    case SIDE_LEFT:
				x -= 0.3f;
				break;
			    case SIDE_RIGHT:
				x += 0.3f;
				break;
			    }

			    x += forwardDepth[i] * 0.01f;
			}
		    }
		}
	    }

	    barycenterValue = x / degree;
	}

	return barycenterValue;
    }

    // stores the position of every node of the list in indices
    private final void assignIndices(ItemList nodes, int[] indices) {
	int p = 0;
	for (ListCell c = nodes.head(); c != null; c = c.next())
	    indices[((Node) c.item()).index()] = p++;
    }

    /**
     * dst must be at least as long as src.
     */
    private final void copyArray(int[] src, int[] dst) {
	System.arraycopy(src, 0, dst, 0, src.length);
    }

    private final void restoreBest(int[] src) {
	copyArray(src, nodeIndex);
	for (int i = 0; i < layers.length; ++i)
	    restoreLayer(layers[i], nodeIndex);
    }

    /**
     * Puts each node into nodeBuffer at its position in assign, then writes them back in that
     * order; this needs the layer's positions to be exactly 0 to size - 1.
     */
    private final void restoreLayer(ItemList layer, int[] assign) {
	ListCell p = layer.head();
	int i = 0;
	while (p != null) {
	    final Node v = (Node) p.item();
	    nodeBuffer[assign[v.index()]] = v;
	    p = p.next();
	}

	i = 0;
	p = layer.head();
	while (p != null) {
	    p.setItem(nodeBuffer[i]);
	    p = p.next();
	    ++i;
	}
    }

    /**
     * Copies the layer out, sorts it with the comparator, writes it back, and records each node's
     * new position in assign.
     */
    private final void sortLayer(ItemList layer, int[] assign,
				 Comparator comparator) {
	ListCell p = layer.head();
	int i = 0;
	while (p != null) {
	    nodeBuffer[i] = (Node) p.item();
	    p = p.next();
	    ++i;
	}

	Arrays.sort(nodeBuffer, 0, layer.size(), comparator);
	i = 0;
	p = layer.head();
	while (p != null) {
	    Node v = nodeBuffer[i];
	    p.setItem(v);
	    assign[v.index()] = i;
	    p = p.next();
	    ++i;
	}
    }

    /**********************************************
    *  Options                                   *
    **********************************************/
    public static final byte MODE_BARYCENTER = 0;

    public static final byte MODE_MEDIAN = 1;

    /**
     * Selects barycenter or median keys in the sweeps.
     */
    private byte mode = MODE_BARYCENTER;

    /**
     * Covers the input and output bits but not FLAG_SWAP.
     */
    private static final byte FLAG_MASK = 0x3;

    private static final byte FLAG_INPUT = 0x1;

    private static final byte FLAG_OUTPUT = 0x2;

    /**
     * Set only by a strict crossing improvement, never by a tie-break swap.
     */
    private static final byte FLAG_SWAP = 0x4;
}
