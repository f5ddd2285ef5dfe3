/*
 * Computes up to k shortest paths from a source node to a target node, each returned as an edge
 * set. KShortestIterator builds a shortest-path tree toward the target on the temporarily reversed
 * graph, then gives every non-tree edge a sidetrack weight equal to its extra cost.
 * buildSidetracksHeap and mergeTrees then give each node a persistent heap of the sidetracks
 * reachable along its tree path. Paths are then popped in order of total sidetrack weight from a
 * candidate heap. Each popped candidate pushes its successors, and its chain of parent candidates
 * is expanded back into concrete edges with addTreePath.
 */
package graph.centrality;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.ArrayFactory;
import graph.util.Logger2;
import graph.util.VertexQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Comparator;
import java.util.StringTokenizer;

/**
 * k-shortest paths in a graph.
 */
class KShortestPaths {
  /**
   * Per-node sidetrack tree heaps indexed by node index; a node with no reachable sidetrack holds
   * its tree successor's entry or null.
   */
  private TreeNode[] trees;
  /**
   * Node array indexed by node index, used to reach a node's outgoing edges from the integer index
   * buildSidetracksHeap receives.
   */
  private Node[] firstArcs;
  /**
   * Sidetrack weight of each non-tree edge: how much longer a path becomes by taking that edge
   * instead of the tree edge.
   */
  private EdgeMap weights;
  /**
   * True for each edge that has a sidetrack weight; tree edges and edges into nodes that cannot
   * reach the target stay false.
   */
  private EdgeMap sidetracks;  
  private static boolean debug = false;

  /**
   * Expects start index, target index, k and a graph file, then prints each path as (source target
   * weight) triples followed by its integer total weight.
   */
  public static void main(String[] args) {
    if (args.length != 4) {
      System.err.println("usage: java KShortestPath <startID> <targetID> <k> <graphfile>");
      System.exit(1);
    }
    Graph g = new Graph();
    EdgeMap emWeights = g.createEdgeMap();
    KShortestPaths p = new KShortestPaths();
    try {
      // An IOException is only printed, so the search then runs on whatever nodes and edges were
      // loaded before the failure.
      p.loadGraph(g, emWeights, args[3]);
    } catch (IOException e) {
      e.printStackTrace();
    }
    Node nodes[] = g.getNodeArray();
    ItemIterator iter = p.kShortestPaths(g, emWeights,
                                  nodes[Integer.parseInt(args[0])],
                                  nodes[Integer.parseInt(args[1])],
                                  Integer.parseInt(args[2])).cursor();

    while (iter.hasNext()) {
      double dSum = 0;
      EdgeCursor ec = ((EdgeSet) iter.current()).edges();
      while (ec.hasNext()) {
        Edge e = ec.edge();
        dSum += emWeights.getDouble(e);
        Logger2.print("(" + e.source().index() +
                                 ' ' + e.target().index() + ' ' + ((int) emWeights.getDouble(e)) + ") ");
        ec.next();
      }
      Logger2.println("" + (int) dSum);
      iter.next();
    }
  }

  /**
   * Reads a node count from the first line and then one edge per line; node indices in the file
   * refer to creation order.
   */
  void loadGraph(Graph g, EdgeMap emWeights, String sFilename) throws IOException {
    BufferedReader bfr = new BufferedReader(new FileReader(sFilename));
    Node nodes[] = new Node[Integer.parseInt(bfr.readLine())];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = g.createNode();
    }
    String sRecord;
    while ((sRecord = bfr.readLine()) != null) {
      // Parentheses, commas and spaces are all delimiters, so both "(0, 1, 2.5)" and "0 1 2.5"
      // yield the tokens from, to, weight.
      StringTokenizer st = new StringTokenizer(sRecord, "(, )");
      int iFrom = Integer.parseInt(st.nextToken());
      int iTo = Integer.parseInt(st.nextToken());
      double dWeight = Double.parseDouble(st.nextToken());
      emWeights.setDouble(g.createEdge(nodes[iFrom],
                                                   nodes[iTo]), dWeight);
    }
  }

  /**
   * Node of the tree heap of sidetrack arcs that can be reached from a
   * graph node along its shortest path tree edges.  There is one tree
   * for each node of the graph.
   */
  static class TreeNode implements Cloneable { 
    TreeNode left;      // left son
    TreeNode right;     // right son
    int nDescent;     // descent counter used to balance merges
    Edge arc;         // minimal sidetrack arc of the node
    ArrayHeap arcHeap;  // sidetrack heap
    int arcHeapSize;  // size of sidetrack heap
    int vertex;       // index of the node this tree belongs to

    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) { // bogus
        throw new InternalError("Bogus");
      }
    }
  }

  /**
   * Structure that represents one of the k-shortest paths between
   * source and target nodes.
   */
  static class PathCandidate implements Cloneable {   
    TreeNode tree;     // tree node holding the last arc of the path
    int heapPos;      // -1 == tree arc, else sidetrack heap index
    PathCandidate parent;  // previous path
    /**
     * Sum of the sidetrack weights of the path, i.e. its excess over the shortest path, so
     * ordering by it orders paths by total length.
     */
    double weight;    

    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) { // bogus
        throw new InternalError("Bogus");
      }
    }
  }


/**
   * implementation of full binary heap using arrays.
   */
  static class ArrayHeap {
    /**
     * Min-heap stored level by level: the children of index i sit at 2i+1 and 2i+2, and the
     * comparator decides which item is smaller.
     */
    Object[] items;
    Comparator comparator;
    int count = 0;
    int capacity;
		
    ArrayHeap(int nCapacity, Comparator comparator) {
      items = new Object[nCapacity];
      this.comparator = comparator;
      capacity = nCapacity;
    }

    /**
     * Takes the given array as its storage and heapifies it bottom-up, sifting down every inner
     * node from the last parent (length/2 - 1) to the root.
     */
    ArrayHeap(Object[] _items, Comparator comparator) {
      items = _items;
      this.comparator= comparator;
      count = _items.length;
      for (int iNode = items.length / 2 - 1; iNode >= 0; iNode--) { 
        siftDown(iNode);                              
      }
    }
		
    /**
     * Moves the item at iRoot down, shifting each smaller child up, until no child is smaller; the
     * moved item is written once at its final slot.
     */
    void siftDown(int iRoot) {                                       
      int iParent = iRoot;                                       
      Object newNode = items[iParent];                               
      int iChild = 2 * iParent + 1;                                
      int countMinus1 = count - 1;                                
      // Handles parents with two children; the strict bound leaves a last lone child (index
      // count-1) for the check below.
      while (iChild < countMinus1) {                              
        if (comparator.compare(items[iChild], 
                                           items[iChild + 1]) > 0)
          ++iChild;                                    
        if (comparator.compare(newNode, items[iChild]) > 0) { 
          items[iParent] = items[iChild];                     
          iParent = iChild;                                   
          iChild = 2 * iParent + 1;                     
        } else                                      
          break;                                    
      }                                                           
      // A parent whose only child is the final item is compared here, since the loop stops before
      // reaching it.
      if (iChild == countMinus1 && 
          comparator.compare(newNode, items[iChild]) > 0) {       
        items[iParent] = items[iChild];                       
        iParent = iChild;                                     
      }                                                         
      items[iParent] = newNode;                                
    }                                                                
		
    void add(Object newNode) {                                       
      if (count == capacity) {
        // Grows by twice the capacity, capped at 1024 extra slots: capacity 8 becomes 24 and
        // capacity 2000 becomes 3024.
        capacity += Math.min(2 * capacity, 1024);
        Object[] tmp= new Object[capacity];
        System.arraycopy(items, 0, tmp, 0, items.length);
        items= tmp;
      }
      int iNode = count;                                         
      if (iNode > 0) {
        int iParent = (iNode - 1) / 2;                         
        // Sift-up: parents larger than the new item move down one level, and the loop stops at the
        // root or at a parent that is not larger.
        while (comparator.compare(items[iParent], newNode) > 0) {
          items[iNode] = items[iParent];                   
          iNode = iParent;                                 
          if (iParent <= 0) 
            break;                 
          iParent = (iParent - 1) / 2;                                 
        }
      }
      items[iNode] = newNode;                                  
      ++count;                                                  
    }                                                                 
		
    /**
     * Requires a non-empty heap; the last item is moved to the root and sifted down, so the
     * removed slot is not cleared.
     */
    Object removeMin() {                                        
      Object removed = items[0];                             
      items[0] = items[--count];                             
      siftDown(0);                                           
      return removed;                                                 
    }                                                                 
		
    boolean isEmpty() {                                             
      return count == 0;                                              
    }

    int size() {
      return count;
    }

    Object get(int i) {
      return items[i];
    }

  }

  /**
   * Returns a list holding the k shortest paths from source to target,
   * each path given as a set of edges.
   * @param g the graph to search
   * @param emWeights the weights of the edges of the graph
   * @param source the source node
   * @param target the target node
   * @param k how many shortest paths to find
   */
  public ItemList kShortestPaths(Graph g,
                                    ArcCosts emWeights, 
                                    Node source, Node target, int k) 
  {
    // Drains the iterator, whose limit equals k, so the list holds at most k paths. It is empty
    // when the target cannot be reached, and the first path is added even when k is 0 or 1.
    ItemList searchTargets = new ItemList();
    searchTargets.addAll( new KShortestIterator( g, emWeights, 
                                         source, target, k, k));
    return searchTargets;
  }

  public ItemIterator pathIterator( Graph g, ArcCosts emWeights, 
                                    Node source, Node target, int k)
  {
    // Here 31 only sizes the candidate structures, and k becomes the limit on how many paths are
    // returned.
    return new KShortestIterator( g, emWeights, source, target, 31, k);
  }

  class KShortestIterator implements ItemIterator
  {
    Graph g;
    ArcCosts emWeights;
    Node source, target; 
    int k;    
    /**
     * Maximum number of paths, counted by count; the first path counts as one.
     */
    int limit;    
    int count = 0;
    /**
     * Reusable template: each new candidate is filled in here and a clone is pushed, so later
     * edits do not change queued candidates.
     */
    PathCandidate newPath;
    /**
     * Maps each node to the edge leaving it on its shortest path to the target, or null when it
     * has none.
     */
    Embedding outTo;
    Embedding dist;
    ArrayHeap heapDist;
    /**
     * Keeps every popped candidate, which stays reachable as the parent of later candidates.
     */
    PathCandidate pathArray[];
    int pathCount;
    EdgeSet currentPath;
    
    KShortestIterator(Graph g, ArcCosts emWeights, Node source, Node target,  int k, int limit) {
      this.g = g;
      this.emWeights = emWeights;
      this.source = source;
      this.target = target;
      this.k = k;
      this.limit = limit;
      // Computing the first path eagerly makes hasNext valid right after construction.
      findFirstPath( );
    }

    public boolean hasNext() {
      return currentPath != null;
    }

    public void next() {
      findNextPath();
    }

    public Object current() {
      return currentPath;
    }

    public void prev( ) {
      throw new UnsupportedOperationException( "prev() not supported" );
    }
    public void toFirst( ) {
      throw new UnsupportedOperationException( "toFirst() not supported" );
    }
    public void toLast( ) {
      throw new UnsupportedOperationException( "toLast() not supported" );
    }
    public int  size( ) {
      throw new UnsupportedOperationException( "size() not supported" );
    }

    //--------------------------------------
    void findFirstPath() {
      currentPath = null;
      // Fresh per-node maps for tree edges and distances to the target, filled by the
      // single-source run below.
      outTo = ArrayFactory.createNodeMap( new Edge[(
                                                g.nodeCount() )] );
      dist = ArrayFactory.createNodeMap( new double[(
                                                   g.nodeCount() )] );
      // shortest paths to the target are computed on the reversed graph
      EdgeCursor ec = g.edges();
      while (ec.hasNext())     {
        g.reverseEdge( ec.edge() );
        ec.next();
      }
      
      // The edges were reversed so that distances from the target here are distances to the target
      // in the real graph. The loop below reverses them back before anything else uses the graph.
      ShortestPaths.singleSource( g, target, true, 
                            emWeights, dist, outTo );
      ec = g.edges();
      while (ec.hasNext())     {
        g.reverseEdge( ec.edge() );
        ec.next();
      }

      ItemList searchTargets = new ItemList();
      EdgeSet pathSet = new EdgeSet();
      // The source reaches the target only if it has a tree edge, or if it is the target itself,
      // in which case addTreePath adds nothing.
      if (outTo.get( source ) != null || source == target) {
        addTreePath( source, target, outTo, pathSet );
        currentPath = pathSet;
        
        // Sidetrack structures are needed only if more than one path is wanted.
        if (k > 1) {
          firstArcs = g.getNodeArray();
          trees = new TreeNode[g.nodeCount()];
          weights = ArrayFactory.createEdgeMap( new double[(g.edgeCount()
                                                  )] );
          sidetracks = ArrayFactory.createEdgeMap( new boolean[(g.edgeCount()
                                                      )] );
          NodeCursor nc = g.nodes();
          while (nc.hasNext()) {
            Node n = nc.node();
            Edge eTree = (Edge) outTo.get( n );
            Edge e = n.firstOutEdge();
            while (e != null) {
              // Tree edges and edges whose head has infinite distance are not sidetracks, because
              // no path to the target continues through them.
              if (e == eTree || 
                  !(dist.getDouble( e.target() ) < Double.MAX_VALUE)) 
              {
                if (debug) Logger2.println( "shortpath: " + arcToString( e, emWeights ));
              } else {
                // Extra cost of leaving the tree here: with weight 5, dist(n)=7 and dist(head)=4
                // the sidetrack weight is 5-(7-4)=2.
                double dWeight = emWeights.getDouble( e ) - 
                  (dist.getDouble( n ) 
                   - dist.getDouble( e.target() )
                                                  );
                weights.setDouble( e, dWeight );
                sidetracks.setBool( e, true );
                if (debug) Logger2.println( "sidetrack: " + arcToString( e, weights ));
              }
              e = e.nextOutEdge();
            }
            nc.next();
          }
          // Walks the tree outward from the target, so each node's tree successor is built before
          // it; buildSidetracksHeap merges into trees[successor].
          VertexQueue queue = new VertexQueue( g.nodeCount() );
          queue.push( target );
          while (!queue.isEmpty()) {
            Node n = (Node) queue.pop();
            Edge eTree = (Edge) outTo.get( n );
            buildSidetracksHeap( n.index(), 
                                  eTree == null ? -1 : eTree.target().index() );
            Edge e = n.firstInEdge();
            while (e != null) {
              Node nTo = e.source();
              // Only in-edges that are the tree edge of their source lead to children in the tree.
              if (outTo.get( nTo ) == e) {
                queue.push( nTo );
              }
              e = e.nextInEdge();
            }
          }
          
          // A null tree at the source means no sidetrack is reachable along its tree path, so no
          // second path exists and heapDist stays null.
          if (trees[source.index()] != null) {
            if (debug) {
              for (int i = 0; i < trees.length; i++) {
                Logger2.println("tree for  node " + i);
                printTree(trees[i], 0);
              }
            }

            Comparator comparator = new Comparator() {
                public int compare(Object o1, Object o2) {
                  double d = ((PathCandidate) o1).weight - ((PathCandidate) o2).weight;
                  return d > 0 ? 1 : d < 0 ? -1 : 0;
                }
              };
            // One slot per expected path plus one; findNextPath grows it if more are popped.
            pathArray = new PathCandidate[k + 1];
            pathCount = 0;

            newPath = new PathCandidate();
            // The first candidate takes the cheapest sidetrack reachable from the source, the root
            // of its tree, so its weight is that arc's sidetrack weight.
            newPath.weight = weights.getDouble(trees[source.index()].arc);
            newPath.heapPos = -1;
            newPath.tree = trees[source.index()];
            newPath.parent = null;

            // Room for four pushes per path, matching the at most four successors a popped
            // candidate can push; the heap grows beyond that if needed.
            heapDist = new ArrayHeap(4 * (k + 1), comparator);
            heapDist.add(newPath.clone());
            if (debug) Logger2.println("HEAPADD " + arcToString( newPath.tree.arc, weights ) + " count=" + heapDist.size());
          }
        }

        // Counts the first path against limit.
        count++;
      }
    }

    void findNextPath() {
      currentPath = null;
      /**
       * step 1. get shortest path
       */
      if (heapDist == null || (heapDist.isEmpty()) || (++count 
                                                         > limit ))
        return;

      // Only peeked here; the same candidate is removed with removeMin after its path is built.
      PathCandidate top = (PathCandidate) heapDist.get(0);
      EdgeSet pathSet = new EdgeSet();

      /**
       *  step 2. Generate pathSet of edges from root to spawnVertex
       */
      if (debug) Logger2.println("---------------------------------");
      if (debug) Logger2.print("top->weight=" + ((int) top.weight));
      Edge cutArc, arc;
      if (top.heapPos == -1) {
        cutArc = top.tree.arc;
      } else {
        cutArc = (Edge) top.tree.arcHeap.get(top.heapPos);                   
      }
      pathSet.append(cutArc);
      if (debug) Logger2.print("  cutArc=" + arcToString( cutArc, weights));                   
      PathCandidate from;
      // Walking up the parent chain collects sidetrack arcs from last to first. A candidate that
      // replaced its parent's arc (tree child or heap index 0, or a heap child of a heap entry)
      // drops the parent's arc. A candidate reached by crossing to the parent arc's head keeps it.
      while ((from = top.parent) != null) {
        // the arc of a previous path belongs to this path only if this path
        // was spawned from the head of that arc
        if ((from.heapPos != -1 || top.heapPos != 0 && top.tree != from.tree.left
             && top.tree != from.tree.right)
            && (from.heapPos < 0 || top.heapPos == -1)) {
          if (from.heapPos == -1) { // tree arc
            cutArc = from.tree.arc;
          } else {
            cutArc = (Edge) from.tree.arcHeap.get(from.heapPos);           
          }
          pathSet.addFirst(cutArc);
          if (debug && debug) Logger2.println("  cutArc=" + arcToString( cutArc, emWeights));                   
        }
        top = from;
      }

      /**
       * step 3, add edges from source-to-root
       */
      if (debug) Logger2.println("");
      EdgeSet outSet = new EdgeSet();
      EdgeCursor ec;
      // The path is rebuilt by following tree edges from the current node to each sidetrack's
      // tail, taking the sidetrack, and continuing from its head.
      Node spawnVertex = source;
      ec = pathSet.edges();
      while (ec.hasNext()) {
        arc = ec.edge();
        addTreePath( spawnVertex, arc.source(), outTo, outSet );
        spawnVertex = arc.target();
        outSet.add(arc);        
        ec.next();
      }

      /**
       * step 4 add edges from root-to-target
       */
      addTreePath( spawnVertex, target, outTo, outSet );
      currentPath = outSet;
      
      // Grows by the current length, capped at 1024 extra slots.
      if (pathArray.length <= pathCount) {
        PathCandidate tmp[] = new PathCandidate[pathArray.length +  Math.min(pathArray.length, 1024)];
        System.arraycopy(pathArray, 0, tmp, 0, pathArray.length);
        pathArray = tmp;
      }
      // The popped candidate also becomes the parent of all successors pushed below.
      pathArray[pathCount++] = newPath.parent = (PathCandidate) heapDist.removeMin();
      if (debug) Logger2.println( "HEAPPOP   count=" + heapDist.size());                 
      PathCandidate lastPath = newPath.parent;
      int lastHeapPos = lastPath.heapPos;
      TreeNode lastTree = lastPath.tree;
      double lastWeight = lastPath.weight;
      if (debug) Logger2.println("lastWeight = " + ((int)lastWeight) + " lastHeapPos=" + lastHeapPos);
        
      Edge spawnVertex1;

      // A tree-arc candidate can be replaced by the arcs at its tree node's two children or by the
      // best entry of the node's own sidetrack heap.
      if (lastHeapPos == -1) {
        /**
         * previous path was not in heap. Get the two tree edges
         */
        spawnVertex1 = lastTree.arc;
        if (debug) Logger2.println("spawnVertex=" + arcToString( spawnVertex1, weights));
        newPath.heapPos = -1;
        if (lastTree.left != null) {
          if (debug) Logger2.println("from->left->arc=" + 
                                                      arcToString( lastTree.left.arc, weights ));
          newPath.tree = lastTree.left;
          // Replacing one sidetrack by another swaps their weights: with lastWeight 5, spawn
          // weight 2 and child weight 3 the new weight is 6.
          newPath.weight = lastWeight + weights.getDouble(newPath.tree.arc)
            - weights.getDouble(spawnVertex1);
          if (debug) Logger2.println("newPath.weight=" + ((
                                                      int)newPath.weight));
          heapDist.add(newPath.clone());
          if (debug) Logger2.println("HEAPADD " + arcToString( newPath.tree.arc, weights  ) + " count=" + heapDist.size());
        }
        if (lastTree.right != null) {
          if (debug) Logger2.println("from->right->arc=" 
                               + arcToString( lastTree.right.arc, weights  ));
          newPath.tree = lastTree.right;
          newPath.weight = lastWeight + weights.getDouble(newPath.tree.arc)
            - weights.getDouble(spawnVertex1);
          if (debug) Logger2.println("newPath.weight=" + ((
                                                      int)newPath.weight));
          heapDist.add(newPath.clone());
          if (debug) Logger2.println("HEAPADD " + arcToString( newPath.tree.arc, weights) + " count=" + heapDist.size());
        }
        // Index 0 of the node's arc heap is the next sidetrack after the node's minimum arc, which
        // is kept outside the heap.
        if (lastTree.arcHeapSize > 0) {
          if (debug) Logger2.println("from->arcHeapSize=" + lastTree.arcHeapSize);
          /**
           * size is nonzero, so add sidetrack 0 into potentialPaths
           */
          newPath.heapPos = 0;
          newPath.tree = lastTree;
          newPath.weight = lastWeight
            + weights.getDouble(newPath.tree.arcHeap.get(0))
                                                      - weights.getDouble(spawnVertex1);
          heapDist.add(newPath.clone());
          if (debug) Logger2.println("HEAPADD " + arcToString( (Edge) newPath.tree.arcHeap.get(0), weights ) 
           + " count=" + heapDist.size());
        }
      } else { // if (lastHeapPos == -1)

        /**
         * Last path contained a sidetrack. Get the two resulting paths based
         * on the heap position of the last sidetrack
         */
        spawnVertex1 = (Edge) lastTree.arcHeap.get(lastHeapPos);                   
        if (debug) Logger2.println("spawnVertex=" + arcToString( spawnVertex1, weights ));

        newPath.tree = lastTree;
        // A heap-entry candidate can be replaced by its two heap children at 2i+1 and 2i+2, if
        // they exist within arcHeapSize.
        int iChild = 2 * lastHeapPos + 1;
        if (lastTree.arcHeapSize > iChild) {            
          newPath.heapPos = iChild;
          newPath.weight = lastWeight + weights.getDouble(newPath.tree.arcHeap.get(iChild))
            - weights.getDouble(spawnVertex1);
          if (debug) Logger2.println("newPath.heapPos=" + newPath.heapPos + "  from->arcHeap[iChild]=" + arcToString( (Edge) lastTree.arcHeap.get(iChild), weights));
          heapDist.add(newPath.clone());
          if (debug) Logger2.println("HEAPADD " + arcToString( (Edge) newPath.tree.arcHeap.get(iChild), weights  ) + " count=" + heapDist.size());
          if (lastTree.arcHeapSize > ++iChild) {
            newPath.heapPos = iChild;
            newPath.weight = lastWeight + weights.getDouble(newPath.tree.arcHeap.get(iChild))
              - weights.getDouble(spawnVertex1);
            if (debug) Logger2.println("newPath.heapPos=" + newPath.heapPos + "  from->arcHeap[iChild]=" + 
                                 arcToString( (Edge) lastTree.arcHeap.get(iChild), weights));
            heapDist.add(newPath.clone());
            if (debug) Logger2.println("HEAPADD " + arcToString( (Edge) newPath.tree.arcHeap.get(iChild), weights  ) + " count=" + heapDist.size());
          }
        }
      }

      /**
       * Add the new minimal path between source and target that results 
       * from traversing the sidetrack arc 'to' of spawnVertex1
       */
      if (trees[spawnVertex1.target().index()] != null) {   
        // Crossing the sidetrack and taking the cheapest sidetrack reachable from its head adds
        // that arc's weight: lastWeight 5 plus root weight 1 gives 6.
        newPath.heapPos = -1;
        newPath.tree = trees[spawnVertex1.target().index()];        
        newPath.weight = lastWeight + weights.getDouble(newPath.tree.arc);
        if (debug) Logger2.println("pathGraph[spawnVertex->dest]->arc" + 
                             arcToString( newPath.tree.arc, weights) 
                             + " newPath.weight=" + ((int) newPath.weight));
        heapDist.add(newPath.clone());
        if (debug) Logger2.println("HEAPADD " + arcToString( newPath.tree.arc, weights  ) + " count=" + heapDist.size());
      }
    }
  }

  /**
   * Adds the edges of the shortest path tree leading from "from" to "to".
   * @param from the start node.
   * @param to the destination node.
   * @param to2 map from each node to its outgoing tree edge.
   * @param s set into which each edge of the path is added.
   */
   void addTreePath(Node from, Node to, 
                           ArcCosts to2, EdgeSet s) {
    // Requires 'to' to lie on the tree path from 'from'; otherwise the walk reaches a node without
    // a tree edge and dereferences null. For from == to nothing is added.
    Node vertex = from;
    while (vertex != to) {
      Edge e = (Edge) to2.get( vertex );
      s.add( e );
      vertex = e.target();
    }
  }

  /**
   * buildSidetracksHeap produces the tree for the specified node. It also
   * produces the sidetrack heap for the node if it has more than one
   * sidetrack.  If iNodeFrom is -1 the node has no tree edge and no tree
   * is inherited.
   * @param nNode the node for which the tree is required
   * @param iNodeFrom the next node on the shortest path towards the target
   */
  void buildSidetracksHeap(int nNode, int iNodeFrom) 
  {
    if (debug) Logger2.println("buildSidetracksHeap(" + nNode + ',' + iNodeFrom + ")");

    // The inherited tree belongs to the next node toward the target and was built earlier.
    TreeNode origTreeNode = iNodeFrom != -1 ? trees[iNodeFrom] : null;

    int arcHeapSize = 0;
    Edge minArc = null;
    // The first sidetrack found becomes the minimum candidate and is not counted, so arcHeapSize
    // ends as the number of sidetracks minus one.
    for (Edge arc = firstArcs[nNode].firstOutEdge(); arc != null; arc = arc.nextOutEdge()) {
      boolean bIsSidetrack = sidetracks.getBool( arc );
      double sumWeights = weights.getDouble( arc );
      if (debug) Logger2.println("edge=" + arc + " isSideTrack=" + bIsSidetrack + "  delta=" + sumWeights);
            
      /**
       * Count the sidetracks and find the min sidetrack weight
       */
      if (bIsSidetrack) {
        if (minArc == null) {
          minArc = arc;
        } else {
          if (sumWeights < weights.getDouble( minArc )) {
            minArc = arc;
          }
          // For sidetracks weighing 4, 1 and 6, minArc ends as the one of weight 1 and arcHeapSize
          // as 2. The heap then holds the arcs of weight 4 and 6.
          arcHeapSize++;
        }
      }
    }

    if (minArc != null) {
      if (debug) Logger2.println("heapSize=" + arcHeapSize + "  min=" + arcToString( minArc, weights));                    
                    
      // The node's own entry keeps its cheapest sidetrack in arc and the others in arcHeap.
      trees[ nNode] = new TreeNode();
      trees[nNode].arc = minArc;
      trees[nNode].arcHeapSize = arcHeapSize;
      trees[nNode].vertex = nNode;

      if (arcHeapSize > 0) {
        Edge arcHeapArray[] = new Edge[arcHeapSize];
        int iHeap = 0;
        Edge arc = firstArcs[nNode].firstOutEdge();
        while (arc != null) {
          if (sidetracks.getBool( arc ) 
              && arc != minArc) 
          {
            arcHeapArray[iHeap++] = arc;
          }
          arc = arc.nextOutEdge();
        }
                        
        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2) {
              double d = weights.getDouble( o1 ) - weights.getDouble( o2 );
              return d > 0 ? 1 : d < 0 ? -1 : 0;
            }
          };
        // Heapifies the remaining sidetracks by sidetrack weight, so index 0 holds the cheapest of
        // them.
        trees[nNode].arcHeap = 
          new ArrayHeap(arcHeapArray, comparator);
      } else {
        trees[nNode].arcHeap = null;
      }

      if (debug) Logger2.println( "preTreeHeapAdd");
      // Each print inside printTree is gated on debug, so with debug off the call only walks the
      // tree.
      printTree(trees[nNode], 0);
      // Merging into a copy of the successor's tree leaves that tree unchanged for the other nodes
      // that share it.
      trees[nNode] = mergeTrees(origTreeNode, trees[nNode]);
                    
      if (debug) Logger2.println( "postTreeHeapAdd") ;
      printTree(trees[nNode ], 0);
    } else {
      /**
       * There is no sidetrack arc, so propagate down from fromNode
       */
      trees[nNode] = origTreeNode;
      // The node shares its successor's tree unchanged, which may be null.
      if (debug) Logger2.println("no sidetracks. propagating prev");
    }
  }

  /**
   * Prints one node per line, indented by depth, with its arc, descent counter and arc heap, then
   * its left and right subtrees.
   */
  void printTree(TreeNode t, int level) {
    for (int i = 0; i < level; i++) {
      if (debug) Logger2.print( " ");
    }
    if (t == null) {
      if (debug) Logger2.println("-");
      return;
    }
    
    if (debug) Logger2.print( arcToString( t.arc, weights ) +  " nDescent=" + t.nDescent  );
    if (debug) Logger2.print(" [");
    if (t.arcHeap != null) {
      for (int i = 0; i < t.arcHeapSize; i++) {
        if (debug) Logger2.print(arcToString( (Edge) 
                                          t.arcHeap.get(i), weights));
      }
    }
    if (debug) Logger2.println("]");
    
    if (t.left == null && t.right == null) {
      return;
    }
    printTree(t.left, level + 1);
    printTree(t.right, level + 1);
  }

  /**
   * Formats an edge as (source target weight) with the weight truncated to int.
   */
  String arcToString(Edge e, ArcCosts emWeights) {
    return "(" + e.source().index() 
      + ' ' + e.target().index() + ' ' + ((int)emWeights.getDouble(e)) + ")";              
  }
  
  /**
   * mergeTrees merges the tree h2 into a copy of the tree h1, keeping
   * the arc with the smaller weight at the root. h1 itself is not changed.
   * @param h1 one tree
   * @param h2 the other tree
   */
  TreeNode mergeTrees(TreeNode h1, TreeNode h2) {
    // An empty tree becomes h2 alone; its links and counter are reset because h2 may be a copy
    // whose old children must not be kept.
    if (h1 == null) {
      h2.right = h2.left = null;
      h2.nDescent = 0;
      return h2;
    }

    if (debug) Logger2.println("newTreeHeapAdd(" + h1.vertex + ","+ h2.vertex + ")");
    // Only the copy is changed, so other nodes' trees that share h1 keep their structure; each
    // level of the merge copies one node.
    TreeNode h1is1 = (TreeNode) h1.clone();
    h1is1.nDescent++;
    // Chooses the side to merge into: right (0) when a left child exists and the right is absent
    // or has no more descents, otherwise left (1).
    int iScratch = h1is1.left != null &&
      (h1is1.right == null ||
       h1is1.right.nDescent <= h1is1.left.nDescent) ? 0 : 1;

    /**
     * performs leftist heap merge
     */
    if (weights.getDouble( h1is1.arc ) > weights.getDouble( h2.arc )) {
      // h2 has the smaller weight, so it takes h1's place with h1's children and counter, and the
      // copy of h1 is merged below it.
      h2.left = h1is1.left;
      h2.right = h1is1.right;
      h2.nDescent = h1is1.nDescent;
      if (iScratch != 0) {
        h2.left = mergeTrees(h2.left, h1is1);
      } else {
        h2.right = mergeTrees(h2.right, h1is1);
      }
      return h2;
    } else {
      // Ties keep h1 at the root, since only a strictly larger h1 weight moves h2 up.
      if (iScratch != 0) {
        h1is1.left = mergeTrees(h1is1.left, h2);
      } else {
        h1is1.right = mergeTrees(h1is1.right, h2);
      }
      return h1is1;
    }          
  }
}
