package graph.layout.hierarchy;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.Logger2;
import graph.centrality.ComponentSplitter;
import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.GraphMap;

import java.util.Vector;

/** 
 * Constructs saturated st-Graphs.
 * 
 * Requirements:
 *  - graph must be connected
 *  - graph must be embedded
 *  - orientation structure must be valid for embedded graph
 * 
 */
public class StAugmenter {

  /**
   * A global source.
   */
  private Node globalSource = null;
    
  /**
   * A global sink.
   */
  private Node globalSink = null;
  
  /**
   * Specific direction flags for nodes. These are markers belonging to nodes.
   */
  public static final int NONE = 0;
  /**
   * These values equal NO_FLAG, OUTGOING_FLAG and INCOMING_FLAG below. Both sets are compared with
   * orientation.getDirection, so they must stay equal.
   */
  public static final int OUTGOING = 1;
  public static final int INCOMING = 2;
    
  /**
   * Stores the added edges in augmentation phase.
   */
  private EdgeSet added_edges;

  /**
   * The graph.
   */
  private Graph graph;
  
  /**
   * The embedding of the augmented graph.
   */
  private GraphMap embedding;
  
  /**
   * The orientation of <code>graph</code>.
   */
  private ResidualGraph orientation;

  /**
   * Specifies if algorithm has been already applied.
   */
  private boolean ready;
  
  /**
   * Constructs the augmentation for the graph of <code>embedding</code>.
   * @param embedding The embedded graph. The graph must be connected and oriented.
   * @param orientation The orientation of the graph.
   */  
  public StAugmenter(GraphMap embedding, ResidualGraph orientation) {
    this.orientation = orientation;
    this.embedding = embedding;

    this.graph = embedding.getGraph();
    
    added_edges = new EdgeSet();
    
    // Stays false until augment has run, and the three getters throw while it is false.
    ready = false;
  }

  public static final int OUTGOING_FLAG = 1;
  
  public static final int NO_FLAG = 0;
  
  public static final int INCOMING_FLAG = 2;
  
  /**
   * Returns the edges added in augmentation phase.
   * @return EdgeSet
   * @exception RuntimeException <code>assignUpward()</code> has not been
   * invoked.
   */
  public EdgeSet getAddedEdges() {
    if(ready) return added_edges;
    else throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
  }
  
  /**
   * Returns the added global source.
   * @return Node
   * @exception RuntimeException If <code>assignUpward()</code> has not been
   * invoked.
   */
  public Node getGlobalSource() {
    if(ready) return globalSource;
    else throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
  }
  
  /**
   * Returns the added global sink.
   * @return Node
   * @exception RuntimeException If <code>assignUpward()</code> has not been
   * invoked.
   */
  public Node getGlobalSink() {
    if(ready) return globalSink;
    else throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
  }
  
  /**
   * Starts the augmentation process. If the hierarchy is not connected a
   * runtime exception is thrown.
   */  
  public void augment() {
    ItemList faces = new ItemList();
    
    Logger2.log(this, 0, "STARTING ST-AUGMENTATION");

    //find all external faces
    if(!ComponentSplitter.isConnected(graph))
      throw new RuntimeException("graph is not connected: cannot handle this yet!");
      
    // This must run before the faces are collected. It sets the outer face that saturateFace
    // compares against, and it throws on any face whose angle balance is not +2 or -2.
    markExternalFaces();
          
    //collect all faces
    ComponentCursor fc = embedding.faces();
    
    while(fc.ok()) {
      faces.add(fc.face());
      fc.next();
    }
    
    // Each call pops one face. Whenever an edge is inserted, both halves of the split face are
    // pushed back, so the loop ends only when no face gets a further edge. The outer face is read
    // again on every call because saturateFace may move it.
    while(!faces.isEmpty()) {
      saturateFace(faces, embedding.getOuterFace());
    }
    
    // Runs after all inner faces are saturated. findGlobalTerminals then recounts directions on
    // the final graph and overwrites the source and sink chosen here.
    augmentOuterFace();
    
    findGlobalTerminals();
    
    // Set before validate, so the getters still answer if validate throws.
    ready = true;
    
    validate();
  }
    
  /**
   * Adds global source and sink to the outerface.
   */  
  private void augmentOuterFace() {
    EdgeSet source_out = new EdgeSet();
    EdgeSet sink_in = new EdgeSet();
    EdgeSet reverse_edges = new EdgeSet();
    
    Logger2.log(this, 0, "AUGMENTING OUTER FACE");
    
    // Each pass rebuilds the angle sequence of the current outer face and closes one LSL pattern
    // with a new edge. The loop ends on the first pass that finds no LSL.
    while(true) {
      Vector outer_nodes = new Vector();
      Vector outer_edges = new Vector();
      
      String lSymbolSequence = "";
          
      Embedding node_marks = graph.createNodeMap();
    
      EdgeCursor facec = embedding.getOuterFace().edges();
      
      // The walk stops once the out-edge wraps back to this edge, so every face edge is taken
      // exactly once as the in-edge.
      Edge startedge = facec.edge();
      
      //walk through face and find all the edge sequences with an outgoing
      //and an incoming edge, add other nodes with all edges of type OUT
      //or all edges of type IN respectively to a simple paths set
      while(facec.ok()) {
        Edge inedge = facec.edge(); //get edge
        Node currentnode = inedge.target(); //get target node (all edges point ccw)
      
        int indir = orientation.getDirection(inedge);
      
        facec.cyclicNext(); //advance to next edge
      
        Edge outedge = facec.edge(); 
        
        int otherdir = orientation.getDirection(outedge);
        
        Logger2.log(this, 1, "currentNode: " + currentnode);
        Logger2.log(this, 1, "  inedge: " + inedge + " direction: " + indir);
        Logger2.log(this, 1, "  outedge: " + outedge + "  direction: " + otherdir);
        
        // An angle is recorded only where the in-edge and out-edge directions differ. It is L when
        // the out-edge is the first incoming (or first outgoing) edge of its source, and S
        // otherwise.
        if(indir != otherdir) {
          if(indir == OUTGOING) {
            if(outedge == orientation.getFirstIncoming(outedge.source())) {
              lSymbolSequence = lSymbolSequence.concat("L");
              Logger2.log(this, 2, "  1.1 angle is large");
            }
            else {
              lSymbolSequence = lSymbolSequence.concat("S");
              Logger2.log(this, 2, "  1.2 angle is small");
            }
          }
          else {
            if(outedge == orientation.getFirstOutgoing(outedge.source())) {
              lSymbolSequence = lSymbolSequence.concat("L");
              Logger2.log(this, 2, "  2.1 angle is large");
            }
            else {
              lSymbolSequence = lSymbolSequence.concat("S");
              Logger2.log(this, 2, "  2.2 angle is small");
            }
          }
          
          // now, check currentNode 
          int in_edges  = 0;
          int out_edges = 0;

          // In this count, edges flagged OUTGOING_FLAG increase in_edges and edges flagged
          // INCOMING_FLAG increase out_edges. The resulting mark is 0 for source, 1 for internal
          // and 2 for sink.
          EdgeCursor polled = currentnode.outEdges();
          while(polled.ok()) {
            int direction = orientation.getDirection(polled.edge());
            if(direction == OUTGOING_FLAG) in_edges++;
            else if(direction == INCOMING_FLAG) out_edges++;
            polled.next();
          }

          if(in_edges == 0 && out_edges > 0) {
            Logger2.log(this, 0, currentnode + " is SINK");          
            node_marks.setInt(currentnode, 2);
          }
          else if(in_edges > 0 && out_edges == 0) {
            Logger2.log(this, 0, currentnode + " is SOURCE");            
            node_marks.setInt(currentnode, 0);            
          }
          else {
            Logger2.log(this, 0, currentnode + " is INTERNAL NODE");
            node_marks.setInt(currentnode, 1);
          }
            
          // outer_nodes and outer_edges stay index-aligned with lSymbolSequence, with one entry
          // per recorded angle.
          outer_nodes.addElement(currentnode);
          outer_edges.addElement(inedge); //edge that points to node
        }
        else {
          Logger2.log(this, 0, currentnode + " is an INTERNAL NODE");   
        }
      
        //a sequence of type LSL (L := large angle,S := small angle) means, that
        //the current node has large angles on both sides --> we found an 'eye'
        //connect these nodes: this will divide the outer face

        if(outedge == startedge)
          break;
      }
      
      //add first node and edge to both vectors - cyclic string representation
      outer_nodes.addElement(outer_nodes.elementAt(0));
      outer_edges.addElement(outer_edges.elementAt(0));

      // Two more copies let a pattern that starts at one of the last two angles be read without
      // wrapping. This needs at least two recorded angles, or elementAt and substring throw.
      outer_nodes.addElement(outer_nodes.elementAt(1));
      outer_edges.addElement(outer_edges.elementAt(1));
      
      // Example: "LSSLS" contains no LSL. After appending "LS" it reads "LSSLSLS", which has LSL
      // at index 3.
      lSymbolSequence = lSymbolSequence.concat(lSymbolSequence.substring(0, 2)); //for cyclical checking :-)
      
      Logger2.log(this, 0, "*** lSymbolSequence: " + lSymbolSequence);
          
      // indexOf returns the first match. Positions startindex and startindex + 2 hold the two L
      // angles that will be joined.
      int startindex = lSymbolSequence.indexOf("LSL");
      
      // No LSL is left, so the outer face is done. Every edge added on it gets the direction it
      // was given at insertion reapplied, then the embedding is refreshed.
      if(startindex == -1) {
        EdgeCursor oec = source_out.edges();
        //all these edges point to the source
        while(oec.ok()) {
          orientation.setDirection(oec.edge(), OUTGOING_FLAG);
          oec.next();
        }
        
        oec = sink_in.edges();
        //all these edges point to the sink
        while(oec.ok()) {
          orientation.setDirection(oec.edge(), OUTGOING_FLAG);
          oec.next();
        }
        
        oec = reverse_edges.edges();
        
        while(oec.ok()) {
          orientation.setDirection(oec.edge(), INCOMING_FLAG);
          oec.next();
        }
        
        embedding.refresh();
        graph.disposeNodeMap(node_marks);

        break;
      } 
      
      Logger2.log(this, 0, "startindex: " + startindex);
      
      // a and b sit on either side of the middle small angle. e1 and e2 are their in-edges, which
      // splitFace uses to place the new edge.
      Node a = (Node) outer_nodes.elementAt(startindex);
      Node b = (Node) outer_nodes.elementAt(startindex + 2);
    
      Edge e1 = (Edge) outer_edges.elementAt(startindex);
      Edge e2 = (Edge) outer_edges.elementAt(startindex + 2);
    
      //if it is a source
      if(node_marks.getInt(a) == 0) {
        Edge outgoing = graph.createEdge(a, b);

        embedding.registerEdge(outgoing);
        embedding.splitFace(embedding.getOuterFace(), outgoing, e1, e2);
        
        orientation.setDirection(outgoing, OUTGOING_FLAG);
        orientation.setDirection(embedding.getReverse(outgoing), INCOMING_FLAG);

        // The new edge runs a to b here, so the new outer face is the face of the edge itself. The
        // sink branch runs b to a and takes the reverse edge's face instead.
        embedding.setOuterFace(embedding.getFace(outgoing)); 
        
        orientation.setFirstOutgoing(a, outgoing);
        orientation.setFirstIncoming(b, embedding.getReverse(outgoing));
      
        reverse_edges.add(embedding.getReverse(outgoing));
        added_edges.add(outgoing);
        source_out.add(outgoing);
        
        // Provisional only: findGlobalTerminals overwrites it.
        globalSource = a;
        
        Logger2.log(this, 0, "connected " + a + " with " + b);
        
        node_marks.setInt(b, 1); //delete source flag from B
      }
      //if it is a sink
      else {
        Edge incoming = graph.createEdge(b, a);
        
        embedding.registerEdge(incoming);
        embedding.splitFace(embedding.getOuterFace(), incoming, e1, e2);
        
        orientation.setDirection(incoming, OUTGOING_FLAG);
        orientation.setDirection(embedding.getReverse(incoming), INCOMING_FLAG);
        
        embedding.setOuterFace(embedding.getFace(embedding.getReverse(incoming)));
        
        orientation.setFirstOutgoing(b, incoming);
        orientation.setFirstIncoming(a, embedding.getReverse(incoming));
        
        reverse_edges.add(embedding.getReverse(incoming));
        added_edges.add(incoming);
        sink_in.add(incoming);
        
        globalSink = a;
        
        Logger2.log(this, 0, "connected " + b + " with " + a);
        
        node_marks.setInt(a, 1); //delete sink flag from A
      } // else
    }
  }

  /**
   * Finds global sink and source
   */
  private void findGlobalTerminals() {
    // A node whose flagged edges are all OUTGOING_FLAG becomes globalSource, and one whose flagged
    // edges are all INCOMING_FLAG becomes globalSink. NO_FLAG edges are ignored. If several nodes
    // qualify, the last one visited wins. If none does, the earlier value is kept and validate
    // rejects null.
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      int in = 0;
      int out = 0;
      Node node = nc.node();
      EdgeCursor ec = node.outEdges();
      while (ec.ok()) {
        int direction = orientation.getDirection(ec.edge());
        if (direction == OUTGOING_FLAG)
          ++in;
        else
          if (direction == INCOMING_FLAG)
            ++out;
        ec.next();
      }
      if (in == 0 && out > 0)
        globalSink = node;
      else
        if (in > 0 && out == 0)
          globalSource = node;
      nc.next();
    }
  }

  /** 
   * Marks all external faces. Counts the large and small angles of each face.
   * If the number of large angles minus the number of small angles is -2 the
   * face is internal, if it is 2 the face is external. Any other value is an
   * error.
   */
  private void markExternalFaces() {
    ComponentCursor fc = embedding.faces();
    
    while(fc.ok()) {
      int largeangles = 0;
      int smallangles = 0;
      
      Node lastnode = null;
          
      EdgeCursor facec = fc.face().edges();
      Edge startedge = facec.edge();
        
      Node[] nodes = new Node[facec.size() + 2];
      Edge[] edges = new Edge[nodes.length];
      int[] flags = new int[nodes.length];
      int index = 0;
      
      String lSymbolSequence = "";
          
      while(facec.ok()) {
        Edge inedge = facec.edge(); //get edge
        Node currentnode = inedge.target(); //get target node (all edges point ccw)

        int indir = orientation.getDirection(inedge);
        
        facec.cyclicNext(); //advance to next edge
        
        Edge outedge = facec.edge(); 
        
        int otherdir = orientation.getDirection(outedge);
        
        // Same L/S rule as in augmentOuterFace. Example: 3 L and 1 S gives +2, so the face is
        // external.
        if(indir != otherdir) {
          if(indir == OUTGOING_FLAG) {
            if(outedge == orientation.getFirstIncoming(outedge.source())) {
              lSymbolSequence = lSymbolSequence.concat("L");
              ++largeangles;
            }
            else {
              lSymbolSequence = lSymbolSequence.concat("S");
              ++smallangles;
            }
            flags[index] = INCOMING_FLAG;
          }
          else {
            if(outedge == orientation.getFirstOutgoing(outedge.source())) {
              lSymbolSequence = lSymbolSequence.concat("L");
              ++largeangles;             
            }
            else {
              lSymbolSequence = lSymbolSequence.concat("S");
              ++smallangles;
            }
            flags[index] = NO_FLAG;
          }
          
          nodes[index]   = currentnode;
          edges[index]   = inedge;
          index++; 

          lastnode = currentnode;
        }
    
        if(outedge == startedge)
          break;
      }

      //internal faces
      int sum = largeangles - smallangles;
      if(sum == -2) {
        Logger2.log(this, 0, "Face " + fc.face() + " is internal !");
      }
      //external  faces
      else if(sum == 2) {
        Logger2.log(this, 0, "Face " + fc.face() + " is external !");
        // If more than one face reaches +2, the last one visited becomes the outer face.
        embedding.setOuterFace(fc.face()); 
      }
      else {
        throw new RuntimeException("sum of angles (" + sum + ") (L: " +
          largeangles + " S: " + smallangles + ") wrong in face: " + fc.face());
      }
      fc.next();
    }   
  } 
  
  /**
   * Saturates a single face. The saturation process adds all faces that have
   * been split to <code>todofaces</code>. The outer face is not saturated in
   * this step. A runtime exception is thrown if the face is invalid and
   * no outer face. (e.g. the saturation has been tried on an internal face)
   *
   * @param todofaces ItemList A list of faces that still have to be processed.
   */
  private void saturateFace(ItemList todofaces, Face outer_face) {
    int sources = 0;
    int sinks = 0;
    
    int largeangles = 0;
    int smallangles = 0;
          
    // The face is removed here. A face that needs no edge is simply dropped.
    Face currentface = (Face) todofaces.pop();
    Node lastnode = null;
          
    EdgeCursor facec = currentface.edges();
      
    Edge startedge = facec.edge();

    int index = 0;    
    
    /*
    * In order to avoid modulo-arithmetics - necessary to get cyclic
    * sequences e.g. for sequences like LSSSL - we add the first
    * two elements to the end of the array.
    */
    Node[] nodes = new Node[facec.size() + 2];
    Edge[] edges = new Edge[nodes.length];
    int[]  flags = new int[nodes.length];
    
    String lSymbolSequence = "";
    
    Logger2.log(this, 0, "\nSATURATE FACE: " + currentface);
    
    while(facec.ok()) {
      Edge inedge    = facec.edge(); //get edge
      Node currentnode = inedge.target(); //get target node (all edges point ccw)

      int indir = orientation.getDirection(inedge);
      
      facec.cyclicNext(); //advance to next edge
      
      Edge outedge = facec.edge(); 
     
      int otherdir = orientation.getDirection(outedge);
      
      if(indir != otherdir) {
        //check if 'large' or 'small' angle and save LSL sequences
        if(indir == OUTGOING_FLAG) {
          if(outedge == orientation.getFirstIncoming(outedge.source())) {
            lSymbolSequence = lSymbolSequence.concat("L");
            ++largeangles;
          }
          else {
            lSymbolSequence = lSymbolSequence.concat("S");
            ++smallangles;
          }
          
          flags[index] = INCOMING_FLAG;
          ++sinks;  
        }
        else {
          if(outedge == orientation.getFirstOutgoing(outedge.source())) {
            lSymbolSequence = lSymbolSequence.concat("L");
            ++largeangles;
          }
          else {
            lSymbolSequence = lSymbolSequence.concat("S");
            ++smallangles;
          }

          flags[index] = NO_FLAG;
          ++sources;
        } // else
        
        nodes[index]   = currentnode;
        edges[index]   = inedge;
        index++; 
        
        lastnode = currentnode;
      }
    
      if(outedge == startedge)
        break;
    }
    
    // Unlike markExternalFaces, the absolute value is used, so an inner face with balance -2 or +2
    // both pass. The outer face skips this check.
    int sum = Math.abs(largeangles - smallangles);

    if(sum != 2 && currentface != outer_face) {
      throw new RuntimeException("sum of angles (" + sum + ") (L: " +
        largeangles + " S: " + smallangles + ") wrong in face: " + currentface);
    }
    
    // One source switch and one sink switch already make an st-face, so nothing is inserted and
    // the face is not queued again.
    if(sources == 1 && sinks == 1) {
      Logger2.log(this, 0, "only one source and one sink -> face saturation not necessary!");
      return;
    }
        
    // The arrays have two spare slots, which receive copies of the first two entries to match the
    // string extended below.
    nodes[index] = nodes[0];
    edges[index] = edges[0];
    flags[index] = flags[0];
    index++;
    nodes[index] = nodes[1];
    edges[index] = edges[1];
    flags[index] = flags[1];
    
    lSymbolSequence = lSymbolSequence.concat(lSymbolSequence.substring(0, 2));
          
    // The pattern is a large angle followed by two small ones. Example: "SLSS" becomes "SLSSSL",
    // LSS is found at 1, and nodes[1] is joined with nodes[3].
    int startindex = lSymbolSequence.indexOf("LSS");
    
    // A missing LSS is tolerated only on the outer face.
    if(startindex == -1) {
      if(currentface != outer_face)
        throw new RuntimeException("LSS not found in " + currentface + " Sequence is " + lSymbolSequence);
      else
        return;
    } 
    
    int endindex = startindex + 2;
    
    EdgeSet source_out = new EdgeSet();
    EdgeSet sink_in = new EdgeSet();

    Node a = nodes[startindex];
    Node b = nodes[endindex];
    
    Edge e1 = edges[startindex];
    Edge e2 = edges[endindex];
    
    int onfaceFlag = flags[startindex];
    
    Edge inserted;
       
    // Flag NO_FLAG was stored when the in-edge was not OUTGOING_FLAG. In that case the edge runs b
    // to a and becomes a's first incoming edge; otherwise it runs a to b and becomes a's first
    // outgoing edge. This keeps the first-edge rule that later L/S tests depend on.
    if(onfaceFlag == 0) {
      inserted = graph.createEdge(b, a);
    }
    else {
      inserted = graph.createEdge(a, b);
    }

    embedding.registerEdge(inserted);

    // Both faces returned by the split are queued again further down.
    Face[] firstface = embedding.splitFace(currentface, inserted, e1, e2);

    if(onfaceFlag == 0) {
      orientation.setFirstIncoming(a, embedding.getReverse(inserted));
      
      if(currentface == outer_face)
        embedding.setOuterFace(embedding.getFace(embedding.getReverse(inserted)));
    }
    else {
      orientation.setFirstOutgoing(a, inserted);
    
      if(currentface == outer_face)
        embedding.setOuterFace(embedding.getFace(inserted));
    } 
    
    orientation.setDirection(inserted, OUTGOING_FLAG);
    orientation.setDirection(embedding.getReverse(inserted), INCOMING_FLAG);
    
    Logger2.log(this, 0,"  inserted edge " + inserted + " direction "+orientation.getDirection(inserted));           
        
    Logger2.log(this, 0,"  reverse edge  " + embedding.getReverse(inserted) + " direction "+orientation.getDirection(embedding.getReverse(inserted)));
        
    //add both new faces to the list of faces which have
    //to be processed
    todofaces.add(firstface[0]);
    todofaces.add(firstface[1]);
    
    added_edges.add(inserted);
        
    source_out.add(inserted);
    sink_in.add(embedding.getReverse(inserted));
    
    EdgeCursor oec = source_out.edges();
    //all these edges point to the source
    while(oec.ok()) {
      orientation.setDirection(oec.edge(), OUTGOING_FLAG);
      oec.next();
    }
    oec = sink_in.edges();
    //all these edges point to the sink
    while(oec.ok()) {
      orientation.setDirection(oec.edge(), INCOMING_FLAG);
      oec.next();
    }
  }
  
  /**
   * Checks if the augmentation is valid.
   */
  private void validate() {
    // Checks run in this order, and the first failure throws.
    if(!orientation.hasSingleSourceSink()) {
      throw new RuntimeException("No st-graph !");
    }
    else if(!embedding.isPlanar()) {
      throw new RuntimeException("Not planar !");
    }
    else if(globalSource == null) {
      throw new RuntimeException("No global source defined !");
    }
    else if(globalSink == null) {
      throw new RuntimeException("No global sink defined !"); 
    }
  }
}
