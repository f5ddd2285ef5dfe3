package app.braid.layout;

import app.braid.knot.ortho.planar.EdgeClassifier;
import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.edge.Graph;
import graphlib.layout.event.GraphMap;
import graphlib.layout.ortho.embed.DefaultEmbeddingStrategy;
import graphlib.layout.ortho.embed.EmbeddingStrategy;
import graphlib.layout.ortho.embed.ShapeEmbedder;
import graphlib.layout.ortho.shape.Direction;
import graphlib.layout.ortho.shape.LayoutStage;
import graphlib.layout.ortho.shape.ShapeGraph;

import java.util.Vector;

/**
 *  The layout class for orthogonal knot diagrams.
 *
 */
public class KnotShapeLayout implements LayoutStage {

  /**
   *  The strength of the ``unit'' weight.
   */
  public static final int WEIGHT_UNIT = 1;

  /**
   *  The strength of the ``high'' weight.
   */
  public static final int WEIGHT_HIGH = 700;

  /**
   *  The strength of the ``medium'' weight.
   */
  public static final int WEIGHT_MEDIUM = 500;

  /**
   *  The strength of the ``low'' weight.
   */
  public static final int WEIGHT_LOW = 5;

  /**
   *  The strength of the ``none'' weight.
   */
  public static final int WEIGHT_NONE = 0;

  /**
   * The smallest positive weight.
   */
  public static final int WEIGHT_MIN = WEIGHT_NONE+1;

  /**
   *	The default edge weight.
   */
  public static final int WEIGHT_DEFAULT = WEIGHT_MEDIUM;

  /**
   * The highest edge weight.
   */
  public static final int WEIGHT_MAX = 5000;


  /**
   *  The graph being laid out.
   */
  protected Graph graph;
protected ShapeGraph labeler;

  /**
   *  A set of pinned edges.
   */
  protected ArcCosts pinned;

  /**
   *  Compaction flag passed to the embedder.
   */
  protected boolean compact;


  private EdgeClassifier edgeTypes;
  private EdgeMap overSet;
  private EdgeMap	excluded;
  private EdgeMap	underSet;
  private Embedding	nodeFlags;

  private Direction direction = Direction.DEFAULT;
  private int score = 0;
  EdgeMap spare=null;

  protected EmbeddingStrategy strategy = new DefaultEmbeddingStrategy();

  /**
     Constructs a layout algorithm embedder object.
  */
  public KnotShapeLayout() {

  }

  public void setDirection(Direction direction) {
    this.direction = direction;
  }

  public void setLabeler(ShapeGraph labeler) {
  this.labeler = labeler;
    graph = (Graph) labeler.getGraph();
  }

  public void setEdgeTypes(EdgeClassifier edgeTypes) {
    this.edgeTypes = edgeTypes;
  }

  public void setOverSet(EdgeMap overSet) {
    this.overSet = overSet;
  }

  public void setNodeFlags(Embedding nodeFlags) {
    this.nodeFlags = nodeFlags;
  }

  public int getScore() {
    return score;
  }

  public void setPinned(ArcCosts pinned) {
    this.pinned = pinned;
  }

  public void setExcluded(EdgeMap excluded) {
    this.excluded = excluded;
  }

  public void setUnderSet(EdgeMap underSet) {
    this.underSet = underSet;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public EmbeddingStrategy getStrategy() {
    return strategy;
  }
   public void setStrategy(EmbeddingStrategy strategy) {
    this.strategy = strategy;
  }
   public void layout() {
    EdgeMap labels = graph.createEdgeMap();
    EdgeMap weights = graph.createEdgeMap();
    GraphMap m =(GraphMap)labeler.getGraphMap();
    ShapeListener eventSpy = new ShapeListener(m,
                                               overSet,
                                               excluded,
                                               labels,weights);
    // The listener is registered before any labels or weights are written, so it can see those
    // changes. It is removed only at the end, so an exception in between leaves it attached.
    m.addListener(eventSpy);
    assignLabels(labels);
    assignWeights(weights);
    LabelSetup myStage = new LabelSetup();
    myStage.setLabeler(labeler);
    myStage.setEdgeTypes(edgeTypes);
    Embedding nodeFlags = graph.createNodeMap();
    myStage.setNodeFlags(nodeFlags);
    myStage.layout();
    ShapeEmbedder embedder = new ShapeEmbedder();
    embedder.setLabeler(labeler);
    embedder.setWeights(weights);
	
    embedder.setNodeFlags(nodeFlags);
    embedder.setLabels(labels);
    embedder.setCompact(compact);
    embedder.setStrategy(strategy);
	
    EdgeMap typeLabels = graph.createEdgeMap();
    embedder.setTypeLabels(typeLabels);
	
    embedder.embed();
    Edge sourceEdge = graph.firstEdge();
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      String eshape = labeler.getShape(e);
      // The source edge is the first non-excluded typed edge whose shape is exactly "^" after
      // embedding. If there is none, the first edge of the graph is used.
      if (isOriented(e)) {
        if (eshape.equals("^")) {
          sourceEdge = e;
          break;
        }
      }
      ec.next();
    }
    labeler.orientShapes(typeLabels, sourceEdge, direction);
    labeler.commitShapes();
    // The score is read after the shapes are committed and before purge.
    score = embedder.getScore();
	
    labeler.purge();
	
    // All maps created in this method are disposed here. nodeFlags is the local map, not the field
    // set through setNodeFlags.
    m.removeListener(eventSpy);
    graph.disposeEdgeMap(typeLabels);
    graph.disposeEdgeMap(weights);
    graph.disposeEdgeMap(labels);
    graph.disposeNodeMap(nodeFlags);

  }

  /**
   * Indicates whether the edge may serve as the source edge.
   * @param e The edge to be tested.
   * @return <code>true</code> if the edge is not excluded and has a type.
   */
  private boolean isOriented(Edge e) {
    // Type 0 means the edge has no type. Types 1 and 2 are tested as over and under below.
    return !excluded.getBool(e)
        && edgeTypes.getType(e) != 0;
  }

  private boolean isOver(Edge e) {
    return edgeTypes.getType(e) == 1;
  }

  private boolean isUnder(Edge e) {
    return edgeTypes.getType(e) == 2;
  }

  private boolean isCrossingEdge(Edge e) {
    return (edgeTypes.getType(e) == 1
       || edgeTypes.getType(e) == 2);
  }

  private boolean touchesOverSet(Edge e) {
    Edge oppositeE = labeler.getOpposite(e);
    return overSet.getBool(e)
        || overSet.getBool(oppositeE);
  }

  private boolean touchesUnderSet(Edge e) {
    Edge oppositeE = labeler.getOpposite(e);
    return underSet.getBool(e)
      || underSet.getBool(oppositeE);
  }

  /**
   *  Assigns weights to the edges in the drawing.
   * @param weights The mapping of <code>Edge</code>s of <code>graph</code>
   *                to their weights.
   */
  private void assignWeights(EdgeMap weights) {
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      // Weights go from strongest to weakest: over-set edges, then crossing edges, then pinned
      // edges. An edge counts as touching a set if it or its opposite edge is marked.
      if (touchesOverSet(e)) {
        weights.setInt(e, WEIGHT_HIGH);
      } else if (isCrossingEdge(e)) {
        weights.setInt(e, WEIGHT_MEDIUM);
      } else if (pinned.getBool(e)
        || pinned.getBool(labeler.getOpposite(e))) {
        weights.setInt(e, WEIGHT_LOW);
      } else {
        weights.setInt(e, WEIGHT_UNIT);
      }
      ec.next();
    }
  }

  /** Computes the shapes of the edges and marks the edges in <code>labels</code>.
   */
  private void assignLabels(EdgeMap labels) {
    String s[] = new String[graph.edgeCount()];
    String r[] = new String[graph.edgeCount()];
    String tmp = null;
    int mid;
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      if (!labeler.isCrossing(n)) {
        Edge se = edgeTypes.firstOverEdge(n);
        if (se != null) {
        // Calculate the "middle" of the mid-edges.
        // Needed for the odd vs. even cases.
        mid = -1;
        // Positions of the edges touching the under set

        Vector midPoints = new Vector();
        int count = 0;
        int i = 0;

        EdgeCursor ec = n.edgesFrom(se);
        while (i < ec.size()) {
          Edge e = ec.edge();
          if (isOver(e)) {
            count = i;
            if (touchesOverSet(e)) {
              // The edge touching the over set becomes the middle
              mid = i;
            }
            if (touchesUnderSet(e)) {
              // Remember the options
              midPoints.add(new Integer(i));
            }
          } // End if e
          i++;
          ec.cyclicNext();
        } // End while i
        // count becomes the number of positions up to and including the last over edge. It stays 1
        // when no over edge appears after se.
        count++;
        if (mid < 0) {
          // No edge touches the over set: pick a middle position
          if (midPoints.size() > 0) {
            // With several candidates, the middle entry is chosen. Example: candidates at
            // positions 1, 3 and 5 give index 3/2 = 1, so the middle is position 3.
            mid = ((Integer) midPoints.get(
                           midPoints.size() / 2)).intValue();
          } else {
            // count is one past the last over edge seen. Example: the last over edge at position 4
            // gives count 5 and middle 2.
            mid = (count / 2);
          }

        } // End if mid
        int j = 0;
        ec = n.edgesFrom(se);
        // Edges between se and the last over edge are labeled even if they are not over edges.
        // They get the "+" variants.
        while (j < count) {
          Edge e = ec.edge();
          if (j < mid) {
	    if(isOver(e)){
              tmp=new String("^<^");
            }else{
              tmp=new String("^<+");
            }
	    labels.setBool(e, true);
          }
	  if(j == mid){

	    if(isOver(e)){
	      tmp=new String("^");
	    }else{
	      tmp=new String("^+");
	    }
	    labels.setBool(e, false);
          }
	  if(j > mid){
            if(isOver(e)){
              tmp=new String("^>^");
            }else{
              tmp=new String("^>+");
            }
     	    labels.setBool(e, true);
          }
	  // The forward shape goes into s and its reverse into r at the opposite edge's index. Each
	  // end writes only its own half.
	  s[e.index()]=tmp;
	  Edge fe=labeler.getOpposite(e);

          r[fe.index()]=labeler.reverseShape(tmp);


          ec.cyclicNext();
          j++;
        } // End while j < count
      } // End if se

      // Shapes for the under edges.

      Edge sw=edgeTypes.firstUnderEdge(n);
      if(sw!=null){

        // Calculate the "middle" of the mid-edges.
        // Needed for the odd vs. even cases.
        mid = -1;
        int count = 0;
        int bend = 0;
        // Positions of the edges touching the under set

        Vector midPoints = new Vector();
        int i = 0;

        EdgeCursor ec = n.edgesFrom(sw);
        while (i < ec.size()) {
          Edge e = ec.edge();
          if (isUnder(e)) {
            count = i;
            if (touchesOverSet(e)) {
              // Several edges touching the over set
              if(mid!=-1){
		bend=1;
	      }
              mid = i;
            }
            if (touchesUnderSet(e)) {
              // Remember the options
              midPoints.add(new Integer(i));
            }
          } // End if e
          i++;
          ec.cyclicNext();
        } // End while i
        count++;
        if (mid<0){
	  // Integer division rounds down here, with (count-1)/2 compared to count/2 in the over-edge
	  // loop. Example: count 4 gives 1 here and 2 there, so the two sides use different middles on
	  // even counts.
	  mid=(count-1)/2;
          if (midPoints.size() > 0) {
            // (size-1)/2 takes the lower middle candidate when there is an even number of
            // candidates.
            mid = ((Integer) midPoints.get((midPoints.size()-1) / 2)).intValue();
          }
        }else if(bend!=0){
	  mid=(count-1)/2;
        }

        int j = 0;
        ec = n.edgesFrom(sw);
        while (j < count) {
          Edge e = ec.edge();
          if (j < mid) {
      	    if(!(nodeFlags.getBool(n))){
              if(isUnder(e)){
                tmp=new String("_>_");

	      }else{
		tmp=new String("_>+");
	      }
            }else{
              tmp=new String(">_");
            }
	    labels.setBool(e, true);
          }
	  if(j == mid){
	    // A flagged node with an even count bends here
	    if((nodeFlags.getBool(n))&&(count%2!=1)){
	      tmp=new String(">_");
	      labels.setBool(e, true);
	    }else{
	    if(isUnder(e)){
	      tmp=new String("_");
	    }else{
	      tmp=new String("_+");
   	    }
   	    labels.setBool(e, false);
	  }

          }
	  if(j > mid){

	    if(!(nodeFlags.getBool(n))){
    	      if(isUnder(e)){
                tmp=new String("_<_");
    	      }else{
    		tmp=new String("_<+");
	      }

    	    }else{
              tmp=new String("<_");
            }
	    labels.setBool(e, true);
	  }
	  Edge fe=labeler.getOpposite(e);
	  s[e.index()]=tmp;
          r[fe.index()]=labeler.reverseShape(tmp);

          ec.cyclicNext();
          j++;
        } // End while j < count
      } // End if sw

    }

    nc.next();
    } // End while nc.ok()


    nc = graph.nodes();
    while (nc.ok()) {
      // Crossings should always get their labels.
      Node n = nc.node();
      Edge se = edgeTypes.firstOverEdge(n);
      if((labeler.isCrossing(n))&&(se!=null)){

        EdgeCursor ec = n.edgesFrom(se);
        // A crossing must have exactly four incident edges, because the code below reads the four
        // in cyclic order.
        if (ec.size() != 4) {
          throw new RuntimeException("Node " + n + " is not a crossing!!");
        }
        Edge eop1 = ec.edge();
        labels.setBool(eop1, false);

        ec.cyclicNext();
        Edge s0p3 = ec.edge();
        labels.setBool(s0p3, false);

        ec.cyclicNext();
        Edge wop2 = ec.edge();
        labels.setBool(wop2, false);

        ec.cyclicNext();
        Edge nop0 = ec.edge();
        labels.setBool(nop0, false);
        // The choice depends on whether the over edges sit at the second and fourth positions.
        // Both cases give every shape and its reverse, so the consistency check below can succeed.
        if(isOver(s0p3)){
          if(touchesOverSet(s0p3)){
            // The second edge touches the over set
            s[eop1.index()]="<^";
            s[s0p3.index()]="^";
            s[wop2.index()]=">_";
            s[nop0.index()]="_";
          }else{
            s[eop1.index()]="^";
            s[s0p3.index()]=">^";
            s[wop2.index()]="_";
            s[nop0.index()]="<_";
          }
          r[labeler.getOpposite(eop1).index()]=labeler.reverseShape(s[eop1.index()]);
          r[labeler.getOpposite(s0p3).index()]=labeler.reverseShape(s[s0p3.index()]);
          r[labeler.getOpposite(wop2).index()]=labeler.reverseShape(s[wop2.index()]);
          r[labeler.getOpposite(nop0).index()]=labeler.reverseShape(s[nop0.index()]);
        }else{

          // The second edge is not an over edge: only the first and third get shapes
          s[eop1.index()]="^";
          s[wop2.index()]="_";
          r[labeler.getOpposite(eop1).index()]=labeler.reverseShape(s[eop1.index()]);
          r[labeler.getOpposite(wop2).index()]=labeler.reverseShape(s[wop2.index()]);
        }
      }
      nc.next();
    } // End while nc.ok()



    // Set the shapes from the tables of strings (s) and reverse shapes (r)

    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      int i = e.index();
      // When both ends of an edge set a shape, the forward part comes before the reverse of the
      // opposite edge's shape. The check below requires that this concatenation reverses to the
      // opposite edge's shape.
      if ((s[i]!=null)&&(r[i]!=null)){
        labeler.setShape(e, s[i]+r[i]);
      }else if(s[i]!=null){
        labeler.setShape(e, s[i]);
      }else if(r[i]!=null){
        labeler.setShape(e, r[i]);
      }
      ec.next();
    }
    // Check for consistency.
    ec = graph.edges();
 while (ec.ok()) {
    Edge e = ec.edge();
    if(labeler.getShape(e)!=null){
      if(labeler.getShape(labeler.getOpposite(e))==null){
        throw new RuntimeException("Reverse shape of " + e + " is null !");
      }
      // Every shaped edge must equal the reverse of its opposite edge's shape. A mismatch means
      // the two loops above disagreed, and the layout stops instead of embedding inconsistent
      // shapes.
      if(!labeler.getShape(e).equals(labeler.reverseShape(labeler.getShape(labeler.getOpposite(e))))){
        throw new RuntimeException("Reverse shape of " + e + " shape: "+
        labeler.getShape(e) + " = " + labeler.getShape(labeler.getOpposite(e)));
      }
    }
    ec.next();
   }

    // Collapse runs of repeated characters other than '<' and '>',
    // then shorten some shapes depending on which end nodes are crossings.
    ec = graph.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      String slab=labeler.getShape(e);
      if(slab!=null){
        String temp=collapseRuns(slab);
        labeler.setShape(e,temp);
        labeler.refreshShape(e);
        if((labeler.isCrossing(e.source()))&&
           (labeler.isCrossing(e.target()))){
          // Both end nodes are crossings
          replaceIfEqual(e,temp,"<_<","<");
          replaceIfEqual(e,temp,">_>",">");
        }else if(labeler.isCrossing(e.source())){
          replaceIfEqual(e,temp,"<_<_","<_");
          replaceIfEqual(e,temp,">_>_",">_");
        }else if(labeler.isCrossing(e.target())){
          replaceIfEqual(e,temp,"_<_<","_<");
          replaceIfEqual(e,temp,"_>_>","_>");
        }else{
          // Neither end node is a crossing
          replaceIfEqual(e,temp,"_<_<_","_<_");
          replaceIfEqual(e,temp,"_>_>_","_>_");
        }
      }
      ec.next();
      }//End while ec
    // Crossings whose four shapes all follow one pattern lose the first character of each shape.
 		NodeCursor nca = graph.nodes();
 				while (nca.ok()) {
 					Node sn = nca.node();
 					if(labeler.isCrossing(sn)){
            // The cursor starts at the first edge of the node, not at the over edge, so a match
            // does not depend on which edge comes first.
            EdgeCursor around = sn.edges();
            Edge pe = around.edge();
	    String pline=labeler.getShape(pe);
            around.cyclicNext();
            Edge ne = around.edge();
	    String nline=labeler.getShape(ne);
            around.cyclicNext();
            Edge se = around.edge();
	    String sline=labeler.getShape(se);
            around.cyclicNext();
            Edge ee = around.edge();
	    String eline=labeler.getShape(ee);
	    // This runs after runs have been collapsed and short shapes replaced, so it tests the
	    // final strings. Dropping the first character shortens all four shapes together, so the
	    // four edges around the crossing stay consistent.
	    if((matchesPattern4(1,pline,nline,sline,eline))||(matchesPattern4(0,pline,nline,sline,eline))){
	      // matchesPattern4 succeeded, so every shape here has at least two characters and
	      // substring(1) never returns an empty shape.
	      labeler.setShape(pe,pline.substring(1));
	      labeler.refreshShape(pe);
	      labels.setBool(pe,false);

	      labeler.setShape(ne,nline.substring(1));
	      labeler.refreshShape(ne);
	      labels.setBool(ne,false);
	      labeler.setShape(se,sline.substring(1));
	      labeler.refreshShape(se);
	      labels.setBool(se,false);
	      labeler.setShape(ee,eline.substring(1));
	      labeler.refreshShape(ee);
	      labels.setBool(ee,false);
            }
          }
          nca.next();
        }
   }
  protected void replaceIfEqual(Edge e,String shape,String find,String repl){
    if(shape.equals(find)){
      labeler.setShape(e,repl);
      labeler.refreshShape(e);
    }
  }

  private boolean matchesPattern4(int start,
                                  String p1,
                                  String p2,
                                  String p3,
                                  String p4){
    return (isCrossingPattern(start,p1)&&
            isCrossingPattern(start,p2)&&
            isCrossingPattern(start,p3)&&
            isCrossingPattern(start,p4));
  }

  /**
   * Checks whether the second character of the shape follows the first one
   * by one step (st == 1) or by three steps (otherwise) in the cyclic
   * order "^>_<".
   */
  private boolean isCrossingPattern(int st, String a){
    int from;
    int to;
    char c1;
    char c2;
    try{
      // A shape shorter than two characters, or a null shape, does not match and makes the method
      // return false.
      c1=a.charAt(0);
      c2=a.charAt(1);
    }catch(IndexOutOfBoundsException e){return false;}
    catch(NullPointerException e){return false;}
    // Listing the cycle twice lets indexOf(c2, from) find the later copy, so the distance is the
    // clockwise step count from c1 to c2 without wrapping. Example: c1 '<' (index 3), c2 '^' found
    // at index 4, distance 1.
    String pat = "^>_<^>_<";
    from=pat.indexOf(c1);
    to=pat.indexOf(c2,from);
    if(st==1){
      // A character outside the pattern makes indexOf return -1, so the distance is then rarely 1
      // or 3 and the shape fails the test.
      if((to-from)!=1){
        return false;
      }
    }else{
      if((to-from)!=3){
        return false;
      }
    }
    return true;
  }

  private String collapseRuns(String input){
  char lastCh=' ';
  StringBuffer sb=new StringBuffer();
  for(int i = 0; i<input.length(); i++){
    char ch = input.charAt(i);
    // Arrows are never collapsed, because each one stands for its own turn. Example: "^^<<_"
    // becomes "^<<_".
    if( ch == '>' || ch == '<' || ch != lastCh){
      sb.append(ch);
    }
    lastCh=ch;

   }
    return sb.toString();
  }

}
