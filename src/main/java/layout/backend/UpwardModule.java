/*
 * Builds an option panel for an upward, swimlane-aware layout and, in mainrun, turns the chosen
 * option values into a configured D_2 runner, runs it, and writes the results back into the graph.
 * A run first prepares the graph: lane assignment for selected nodes, lane filtering, temporary
 * connectivity edges, and the sizing and typing of connector nodes. It then marks edges upward or
 * non-upward, groups nodes into LayerRegion lanes through a node-to-region embedding, colors those
 * lanes from a random palette around a base hue, and hands everything to the runner. Afterwards,
 * connector nodes found by ConnectorOptimizer get image data, the temporary edges are removed,
 * partition results are kept, and maps on the graph are disposed of. Palette, hue, swimlane colors
 * and border nodes are static, so every instance shares them, and setNodeAdmin is meant to be
 * called before mainrun, because otherwise lane numbers are read from node label prefixes.
 */
package layout.backend;

import graph.base.EdgeSet;
import graph.base.NodeCursor;
import graph.base.Embedding;
import graph.base.EdgeMap;
import graph.base.NodeList;
import graph.base.Node;
import graph.base.EdgeCursor;
import B.B.J;
import B.D.Z;
import B.E.cA;
import B.F.E;
import app.connector.ConnectorOptimizer;
import app.connector.SwimlaneAssigner;
import app.connector.ConnectorFactory;
import B.G.B.D_2;
import app.layering.NodeColors;
import B.G.v;
import app.edit.edge.Graph;
import B.I.JA;
import app.edit.edge.EdgeLabel;
import B.I.LA;
import app.edit.edge.ConnectorBuilder;
import app.edit.edge.EdgeLayout;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;

import layout.backend.bpmn.NodeType;

import org.apache.log4j.Logger;

/**
 * Per-run state lives in the instance fields graph, partition and edgeTypeOption, while results
 * meant to outlive a run are kept in static fields.
 */
public class UpwardModule extends J {

	static Logger logger = Logger.getLogger(UpwardModule.class);
	
    // Baseline hue for the palette, maximal saturation and brightness.
    private static float hue         = 240;
    /**
     * Upper bound and fallback for the saturation drawn in createPalette, on a 0-255 scale that is
     * divided by 255 before use.
     */
    private static final float maxSaturation = 160;
    private static final float defaultSize   = 220;

    // Number of palette entries.
    private static final int colorCount = 30;
	
    /**
     * The palette for layer regions.
     */
    private static Color[] palette;

    // Module options
    private static final String LAYOUT_CATEGORY 		= "Layout";
    private static final String GRID_OPTION 			= "Grid";
    private static final String VISIBILITY_POSTPROCESSING_OPTION
    									= "Visibility Postprocessing";
    private static final String NONE_VALUE 			= "None";
    private static final String FLOW_VALUE 			= "Flow";
    private static final String SIMPLEX_VALUE 		= "Simplex";
    private static final String SHORTEST_PATH_VALUE = "Shortest Path";
    private static final String LAYOUT_ORIENTATION_OPTION= "Layout Orientation";
    private static final String DOWN_VALUE 			= "Down";
    private static final String UP_VALUE 			  = "Up";
    private static final String LEFT_VALUE 			= "Left";
    private static final String RIGHT_VALUE 			= "Right";
    private static final String MAX_DURATION_OPTION 	= "Maximal Duration (sec)";
    private static final String MAX_ITERATIONS_OPTION 	= "Maximal Iterations";
    private static final String CROSSINGS_VS_BENDS_OPTION = "Crossings vs Bends";
    private static final String PLANARIZATION_CATEGORY 	= "Planarization";
    private static final String REROUTING_ITERATIONS_OPTION	= "Rerouting Iterations";
    private static final String MEDIAN_VALUE 			= "Median";
    private static final String BARYCENTER_VALUE 		= "Barycenter";
    private static final String WEIGHT_HEURISTIC_OPTION	= "Weight Heuristic";
    private static final String USE_REDUCED_DUMMY_NUMBER_OPTION
    								= "Use Reduced Dummy Number";
    private static final String HIDE_UNDIRECTED_EDGES_OPTION
    								= "Hide Undirected Edges";
    private static final String MODULE_NAME = "Upward Modul Business";
    private static final String SHOW_STATISTICS_OPTION 	= "Show Statistics";
    private static final String USE_RANDOMIZATION_OPTION= "Use Randomization";
    private static final String RANDOMIZED_UPWARD_EDGES_VALUE
    			  					= "Use Randomized Upward Edges";
    private static final String ALL_EDGES_UPWARD_VALUE
						  			= "All Edges Upward";
    private static final String FROM_SKETCH_VALUE= "From Sketch";
    private static final String ALL_EDGES_NON_UPWARD_VALUE
    								= "All Edges Non-Upward";
    private static final String EDGE_TYPE_OPTION = "Edge Type";
    private static final String SWIMLANES_CATEGORY= "Swimlanes and Clustering";
    private static final String USE_SWIMLANES_OPTION	
    								= "Use Swimlanes";
    private static final String COLORIZE_SWIMLANES_OPTION = "Colorize Swimlanes";
    private static final String SWIMLANE_ORIENTATION_OPTION= "Swimlane Orientation";
    private static final String RANDOMIZED_ASSIGNMENT_OPTION = "Randomized Assignment";
    
    private static final String HORIZONTAL_VALUE	= "Horizontal";
    private static final String VERTICAL_VALUE 	= "Vertical";
    private static final String OPTIMIZED_SWIMLANES_ORDERING_OPTION= "Optimized Swimlanes Ordering";
    private static final String DUMMY_NODE_LANE_ASSIGNMENT_OPTION= "Dummy Node Lane Assignment";
    private static final String SOURCE_LANE_VALUE 	= "Source Lane";
    private static final String TARGET_LANE_VALUE= "Target Lane";
    private static final String BARYCENTER_LANE_VALUE= "Barycenter Lane";
    private static final String SWIMLANE_COUNT_OPTION 		= "No of Swimlanes";
    
  //######### Swimlane selection constants
    private static final String USE_SWIMLANE_SELECTION_OPTION = "Use Swimlane Selection";
    private static final String SELECTED_SWIMLANES_OPTION = "Selected Swimlanes";
    
    
    /*
     * Integrated labeling
     */
    private static final String LABELING_CATEGORY = "Labeling";
    private static final String EDGE_LABEL_MODEL_OPTION = "Edge Label Model";
    private static final String USE_INTEGRATED_LABELING_OPTION 
			= "Use Integrated Labeling";
    private static final String FREE_VALUE = "Free";
    private static final String SIDE_SLIDER_VALUE = "Side Slider";
    private static final String CENTER_SLIDER_VALUE ="Center Slider";
    private static final String AS_IS_VALUE ="As Is";
    private static final String BEST_VALUE ="Best";
    
    /*
     * Expert options
     */
    private static final String EXPERT_CATEGORY 		= "Expert";
    private static final String MAX_BAD_LOOPS_OPTION 	= "Max Bad Loops";
    private static final String MAX_BAD_COUNT_OPTION 	= "Max Bad Count";
    private static final String ITERATIONS_OPTION 		= "Iterations";
    
    //######## Connector constants
    private static final String CONNECTOR_CATEGORY 		  = "Connector";
    private static final String USE_CONNECTORS_OPTION 	  = "Use Connectors";
    private static final String LENGTH_SCORE_WEIGHT_OPTION  = "Length score weight";
    private static final String BEND_SCORE_WEIGHT_OPTION  = "Bend score weight";
    private static final String CROSSING_SCORE_WEIGHT_OPTION  = "Crossing score weight";
    private static final String MAX_EDGE_REMOVAL_PERCENT_OPTION  = "Max % of edges to remove";
    
    private static final String LAYOUT_SELECTED_NODES_OPTION = "Layout of selected nodes";
    private static final String INSERT_CONNECTORS_OPTION = "insert connectors instead neighbours";
    
    private static final String REMOVE_SELECTED_EDGES_OPTION = "Removal of selected edges";
    
    /*
     * Debugging options
     */
    private static final String DEBUG_CATEGORY			= "Debug";
    private static final String MARK_INCONSISTENT_NODES_OPTION	
    	= "Mark Inconsistent Nodes";
	
    /**
     * Possible values for option <B>Layout Orientation</B>
     */
	
   private static final String[] DIRECTION_VALUES = {
   	UP_VALUE, DOWN_VALUE, RIGHT_VALUE, LEFT_VALUE
   };

    /**
     * Possible values for option <B>Swimlane Orientation</B>
     */
	
   private static final String[] ORIENTATION_VALUES = {
   	VERTICAL_VALUE, HORIZONTAL_VALUE
   };
	
   private static final String[] EDGE_LABEL_MODEL_VALUES = {
	   	BEST_VALUE, AS_IS_VALUE, CENTER_SLIDER_VALUE, SIDE_SLIDER_VALUE, FREE_VALUE
   };
   
   private static final String[] LANE_ASSIGNMENT_VALUES = {
	   	SOURCE_LANE_VALUE, TARGET_LANE_VALUE, BARYCENTER_LANE_VALUE
   };
    
   private static final String[] VISIBILITY_VALUES = {
	   	SHORTEST_PATH_VALUE, FLOW_VALUE, SIMPLEX_VALUE, NONE_VALUE
   };
	
   private static final String[] EDGE_TYPE_VALUES = {
	   	FROM_SKETCH_VALUE, RANDOMIZED_UPWARD_EDGES_VALUE ,ALL_EDGES_UPWARD_VALUE, ALL_EDGES_NON_UPWARD_VALUE
   };
   
   private static final String[] WEIGHT_HEURISTIC_VALUES = {
	   	BARYCENTER_VALUE, MEDIAN_VALUE
   };
	
   /**
    * Index into EDGE_TYPE_VALUES; mainrun overwrites it with the chosen index and I() passes it
    * back when building a new panel, so a later panel starts with the last used edge type.
    */
   private int edgeTypeOption = 0;
   /**
    * Set from F() at the start of each mainrun; applyEdgeLabelModel relies on it, so it must not
    * be called before a run.
    */
   private Graph graph;
   /**
    * Optional lane source; when it is null, mainrun logs an error and falls back to the first
    * "_"-separated token of node labels for lane numbers.
    */
   private NodeAdmin nodeAdmin;
   /**
    * Static, so colors chosen in one run survive into later runs; mainrun clears it unless
    * swimlane selection or selected-node layout is on, and refills it only when it is empty.
    */
   private static HashMap<String, Color> swimlaneColors = new HashMap<String, Color>();
   /**
    * Read once when the class loads; it sizes connector nodes before layout, is passed to the
    * runner, and sizes the connector images afterwards.
    */
   private static double nodeSize = ConnectorFactory.getConnectorNodeSize();
   
   /** Creates the module. */
   public UpwardModule() {
      super(MODULE_NAME, "Alex Sample", MODULE_NAME);   
   }
    
 
    
    /** 
     * Sets the base hue for the color palette. For information on
     * the HSB scheme, see <B>Color</B>.
     * @see Color
     */
    public void setColorValue(int theHue) {
       // Hue is static, so this changes the palette base for every instance; mainrun rebuilds the
       // palette at its start, so the new hue carries into later runs too.
       hue = theHue;
       palette = createPalette();
    }
    
   /**
    * Generates a palette of 30 color items around the current hue,
    * each with a random deviation from this hue and a random saturation.
    */
   private static Color[] createPalette() {
      Color[] colors = new Color[colorCount];
      Random  random  = new Random();
      // Hue offsets are drawn from 0 to 29 degrees and then added or subtracted, so each color
      // lies within 29 degrees of the base hue.
      int hueDeltaMax = 30; 
 
      // Each of the colorCount entries is drawn on its own, so two entries may coincide; HSBtoRGB
      // keeps only the fractional part of the hue, so a base of 350 plus 20 gives 370/360 and
      // wraps to 10 degrees, while brightness stays at 220/255 for every entry.
      for (int i=0; i<colorCount; i++) {
         // Compute float parameters of the HSB scheme
         float hueDelta = (float) random.nextInt(hueDeltaMax);
         // nextInt(160)*2 yields even values from 0 to 318, and the check below replaces any value
         // above 160 or below 40 with 160: a drawn 50 gives 100 and is kept, while 90 gives 180
         // and 10 gives 20, and both of those become 160.
         float saturation = (float) random.nextInt((int)(maxSaturation))*2;
         
         if (saturation>maxSaturation || saturation<maxSaturation/4) 
            saturation = maxSaturation;
            
         // Compute hue from hue delta and current value
         if (random.nextBoolean())
            colors[i] = new Color(Color.HSBtoRGB((hue + hueDelta)/360f, saturation/255f, (float) 220f/255f));
         else
             colors[i] = new Color(Color.HSBtoRGB((hue - hueDelta)/360f, saturation/255f, (float) 220f/255f));
      }
      return colors;
   }
 
    /**
     * Called when options panel is needed.
     */
    @Override
    protected cA I() {
        // The panel is built fresh on each call, and mainrun later reads values by the same option
        // name strings, so any name changed here must change there as well.
        cA op = new cA(getModuleName());

        op.P(LAYOUT_CATEGORY);
 
        op.A(EDGE_TYPE_OPTION, EDGE_TYPE_VALUES, edgeTypeOption);
       
        op.A(GRID_OPTION, 25);
       
        // Index 0 in VISIBILITY_VALUES is Shortest Path, which mainrun turns into heuristic 0.
        op.A(VISIBILITY_POSTPROCESSING_OPTION, VISIBILITY_VALUES, 0);

        // Index 2 in DIRECTION_VALUES is Right, which mainrun maps to B.G.B.B.L.B.
        op.A(LAYOUT_ORIENTATION_OPTION, DIRECTION_VALUES, 2);
      
        
        op.B(SHOW_STATISTICS_OPTION, true);
        
        op.B(USE_RANDOMIZATION_OPTION, false);
        
        op.A(MAX_DURATION_OPTION, 5);
        
        op.A(MAX_ITERATIONS_OPTION, 1, 1, 100000);
        
        op.A(CROSSINGS_VS_BENDS_OPTION, 0.5, 0.0, 1.0);
        
        op.P(PLANARIZATION_CATEGORY);

        op.A(WEIGHT_HEURISTIC_OPTION, WEIGHT_HEURISTIC_VALUES, 0);
        
        op.A(REROUTING_ITERATIONS_OPTION, 4);
        
        op.B(USE_REDUCED_DUMMY_NUMBER_OPTION, true);
        
        op.B(HIDE_UNDIRECTED_EDGES_OPTION, true);
        
        /*
         * Integrated labeling
         */
        op.P(LABELING_CATEGORY);
        op.B(USE_INTEGRATED_LABELING_OPTION, true);
        op.A(EDGE_LABEL_MODEL_OPTION, EDGE_LABEL_MODEL_VALUES, 0);
        
        op.P(SWIMLANES_CATEGORY);
        
        op.B(USE_SWIMLANES_OPTION, true);
        
        op.B(OPTIMIZED_SWIMLANES_ORDERING_OPTION, true);
        
        op.B(COLORIZE_SWIMLANES_OPTION, true);
        
        // The literal must stay equal to RANDOMIZED_ASSIGNMENT_OPTION, because mainrun looks this
        // entry up once by the literal and once by the constant.
        op.B("Randomized Assignment", false);
        
        op.A(SWIMLANE_ORIENTATION_OPTION, ORIENTATION_VALUES, 0);
        
        op.A(DUMMY_NODE_LANE_ASSIGNMENT_OPTION, LANE_ASSIGNMENT_VALUES, 0);
        
        // For randomized assignment, mainrun raises any lane count below 2 to 2.
        op.A(SWIMLANE_COUNT_OPTION, 2);
        
        //######### Swimlane selection constants
        op.B(USE_SWIMLANE_SELECTION_OPTION, false);
        // mainrun reads this as a string of lane ids and hands it to SwimlaneHelper.parseIds when
        // swimlane selection is on.
        op.A(SELECTED_SWIMLANES_OPTION, "");
        
        /*
         * Expert options
         */
        op.P(EXPERT_CATEGORY);
        
        op.O("Sugiyama Options");
        op.A(MAX_BAD_LOOPS_OPTION, 5, 1, 50);
        op.A(MAX_BAD_COUNT_OPTION, 5, 1, 50);
        op.O("Optimize Swimlane Ordering");
        op.A(ITERATIONS_OPTION, 5, 5, 50);

        op.P(CONNECTOR_CATEGORY);
        
        op.B(USE_CONNECTORS_OPTION, false);
        op.A(CROSSING_SCORE_WEIGHT_OPTION, 1, 0, 100);
        op.A(BEND_SCORE_WEIGHT_OPTION, 1, 0, 100);
        op.A(LENGTH_SCORE_WEIGHT_OPTION, 1, 0, 100);
        op.A(MAX_EDGE_REMOVAL_PERCENT_OPTION, 10, 0, 100);
        op.B(LAYOUT_SELECTED_NODES_OPTION, false);
        op.B(INSERT_CONNECTORS_OPTION, false);
        op.B(REMOVE_SELECTED_EDGES_OPTION, false);
        
        /*
         * Debugging options
         */
        op.P(DEBUG_CATEGORY);
        op.B(MARK_INCONSISTENT_NODES_OPTION, false);
        
        return op;
    }
	
    /**
     * Static, so it holds the runner result of the last run, on any instance, that produced a
     * partition; runs without a partition leave the earlier value in place.
     */
    private static LA lastLayoutResult;
    
    /**
     * Runs the layout with the chosen options.
     */
    @Override
    public void mainrun() {
       // The graph comes from the inherited F() on every run, so the module follows whatever graph
       // is current.
       this.graph = this.F();
	   
       graph.base.Edge edge;
       EdgeCursor	edgeCursor;
       NodeCursor	nodeCursor;
       // Rebuilt on each run, so lane colors change from run to run unless swimlaneColors supplies
       // them.
       palette = createPalette();
	   
       cA op = getOptionHandler();
       
       // A missing NodeAdmin is only logged; wherever nodeAdmin is null, later steps fall back to
       // node labels.
       if (this.nodeAdmin == null) {
    	   logger.error("UpwardModule.mainrun(): NodeAdmin not set, exceptions may occur!");
       }
       
       // Lane assignment for the selected nodes happens before anything else reads the graph, so
       // the steps below see its result.
       if (op.S(LAYOUT_SELECTED_NODES_OPTION)) {
	    	NodeList xNodeList = new NodeList(graph.û());
	    	SwimlaneAssigner.assignSwimlanes(graph, xNodeList, this.nodeAdmin, op.S(INSERT_CONNECTORS_OPTION));
       }
       
       EdgeSet xSelectedEdges = null;
       if (op.S(REMOVE_SELECTED_EDGES_OPTION)) {
   	    // The copy is taken before any graph changes and handed to the optimizer during runner
   	    // setup; the loop below only logs the selection.
   	    xSelectedEdges = new EdgeSet(graph.ô());
   	    EdgeCursor xCursor = graph.ô();
   	    while (xCursor.C()) {
   	    	logger.debug("Selected Edge (" + xCursor.K() + ")");
   	    	xCursor.B();
   	    }
       }
       
       String lpSwimlaneString = op.M(SELECTED_SWIMLANES_OPTION);
       if (op.S(USE_SWIMLANE_SELECTION_OPTION)) {
    	   ArrayList xSwimlaneIds = app.connector.SwimlaneHelper.parseIds(lpSwimlaneString);
    	   app.connector.SwimlaneHelper.filterSwimlaneConnectors(this.graph, xSwimlaneIds, this.nodeAdmin);
       }
       
       // Clearing happens only in whole-graph mode; in both selection modes the earlier colors are
       // kept, so restricted layouts reuse the lane colors of a previous full run.
       if (!(op.S(USE_SWIMLANE_SELECTION_OPTION)) && !op.S(LAYOUT_SELECTED_NODES_OPTION)) {
    	  swimlaneColors = new HashMap<String, Color>();
       }
       
       EdgeSet connectivityEdges = new EdgeSet();
       // The edges returned here are removed again after the layout, in the loop over
       // connectivityEdges; edges already gone by then are only logged.
       if (op.S(USE_SWIMLANE_SELECTION_OPTION) || op.S(LAYOUT_SELECTED_NODES_OPTION)) {
    	   connectivityEdges = E.F(this.graph);
    	   logger.debug("UpwardModule.mainrun(): inserted "+connectivityEdges.size()+" edges to maintain connectivity");
       }
       
       EdgeMap fixed = graph.Ç();

       // The type maps are reused when the graph already holds them under these keys; otherwise
       // they are created and registered, and the flags record this so that only maps made here
       // are unregistered and disposed of at the end.
       Embedding nodeTypes = (Embedding) graph.G("UML.NODE.TYPE");
       
       boolean nodeMapCreated = false, edgeMapCreated = false;
       if (nodeTypes == null) {
    	   nodeTypes = graph.¢();
    	   nodeMapCreated = true;
    	   graph.A("UML.NODE.TYPE", nodeTypes);
       }
       
       EdgeMap edgeTypes = (EdgeMap) graph.G("UML.EDGE.TYPE");
       
       if (edgeTypes == null) {
    	   edgeTypes = graph.Ç();
    	   edgeMapCreated = true;
    	   graph.A("UML.EDGE.TYPE", edgeTypes);
       }
       
       // Same condition as for the connectivity edges: connector sizing applies only when the
       // layout is restricted by lane selection or node selection.
       if (op.S(USE_SWIMLANE_SELECTION_OPTION) || op.S(LAYOUT_SELECTED_NODES_OPTION)) {
           
           ConnectorFactory.setConnectorNodeSize(nodeSize);

           nodeCursor = graph.v();
           while (nodeCursor.C()) {
        	   ConnectorBuilder nodeData;
        	   try {
        		   // If any node's data is not a ConnectorBuilder, mainrun prints the trace and
        		   // returns before any layout runs.
        		   nodeData = (ConnectorBuilder) graph.f(nodeCursor.I());
        	   }
        	   catch (Exception e) {
        		   e.printStackTrace();
        		   return;
        	   }
        	   
        	   // Nodes whose data text contains "connector" are given the nodeSize square and
        	   // typed CONNECTOR before layout.
        	   if (nodeData.d().toString().contains("connector")) {
        		   graph.A(nodeCursor.I(), nodeSize, nodeSize);
        		   nodeTypes.A(nodeCursor.I(), NodeType.CONNECTOR);
        	   }
        	   nodeCursor.B();
           }
       }
       
       // Index into EDGE_TYPE_VALUES: 0 From Sketch, 1 Randomized Upward, 2 All Upward, 3 All
       // Non-Upward. Index 2 sends every edge into the first branch because the coin flip is ORed
       // with it, while index 1 sends each edge there with even odds.
       edgeTypeOption = op.L(EDGE_TYPE_OPTION);
       // Mark edges as upward (fixed) or non-upward according to the edge type option
       if ((edgeTypeOption == 1) || (edgeTypeOption == 2)) {
    	   Random random = new Random();
    	   edgeCursor = graph.m();
    	   while (edgeCursor.C()) {
    		   edge = edgeCursor.K();
    		   EdgeLayout layout = graph.X(edge);
    		   if (random.nextBoolean() || edgeTypeOption == 2) {
    			   layout.B(JA.O);
    			   fixed.A(edge,true);
    		   } else {
    			   layout.B(JA.M);
    			   fixed.A(edge,false);
    		   }
    		   edgeCursor.B();
    	   }
       } else {
    	 // From Sketch keeps the sketch's choice: an edge whose layout r() is anything other than
    	 // JA.M is passed to fixed with true, and only JA.M edges with false.
    	 if (edgeTypeOption == 0) {
    		 edgeCursor = graph.m();
    		 while (edgeCursor.C()) {
    			 edge = edgeCursor.K();
    			 EdgeLayout layout = graph.X(edge);
    			 if (layout.r() != JA.M) {
    				 fixed.A(edge, true);
    			 } else {
    				 fixed.A(edge, false);
    			 }
    			 edgeCursor.B();
    		 }
    	 } else {
    		 // Any other index, including 3, passes false for every edge and leaves the edge
    		 // layouts untouched.
    		 edgeCursor = graph.m();
        	 while (edgeCursor.C()) {
        		 fixed.A(edgeCursor.K(),false);
        		 edgeCursor.B();
        	 }
    	 }
       }

       graph.A("UML.EDGE.TYPE", edgeTypes);

       app.layering.AdvancedGTLayerer layerer;
       if (op.S(USE_SWIMLANES_OPTION) ){
    	   layerer = new app.layering.AdvancedGTLayerer();
       } else {
    	   layerer = new app.layering.AdvancedGTLayerer();
       }
       
       // either disable postprocessing or choose Heuristic
      int heuristic;
      // The index order of VISIBILITY_VALUES gives the heuristic: Shortest Path 0, Flow 1, Simplex
      // 2, None 3; any index outside 0 to 2 also yields 3.
      if (op.L(VISIBILITY_POSTPROCESSING_OPTION) == 0) {
         heuristic = 0;
      } else if (op.L(VISIBILITY_POSTPROCESSING_OPTION) == 1) {
         heuristic = 1;
      } else if (op.L(VISIBILITY_POSTPROCESSING_OPTION) == 2) {
         heuristic = 2;
      } else {
         heuristic = 3;
      }

      // Choice of layout orientation
      B.G.B.B.L order;
      // DIRECTION_VALUES is ordered Up, Down, Right, Left, so index 0 picks L.G, 1 picks L.D, 2
      // picks L.B, and any other index picks L.A.
      if (op.L(LAYOUT_ORIENTATION_OPTION) == 0) { 
         order = B.G.B.B.L.G;
      } else if (op.L(LAYOUT_ORIENTATION_OPTION) == 1) {
         order = B.G.B.B.L.D;
      } else if (op.L(LAYOUT_ORIENTATION_OPTION) == 2) {
         order = B.G.B.B.L.B;
      } else {
         order = B.G.B.B.L.A;
      }
      
      int swlAssignment;
      // LANE_ASSIGNMENT_VALUES order gives Source Lane 0, Target Lane 1 and Barycenter Lane 2, and
      // any other index also gives 2.
      if (op.L(DUMMY_NODE_LANE_ASSIGNMENT_OPTION) == 0) {
    	  swlAssignment = 0;
      }
      else if (op.L(DUMMY_NODE_LANE_ASSIGNMENT_OPTION) == 1) {
    	  swlAssignment = 1;
      }
      else {
    	  swlAssignment = 2;
      }

      // Whether the swimlane ordering is optimized during layout
      boolean partitionEmbeddingCleaner = false;

      // Node-to-region embedding filled by either swimlane branch below and handed to the runner.
      Embedding constraints = graph.¢();

      // Reset on each run so that a partition from an earlier run never reaches the runner or the
      // write-back.
      partition = null;

      if (op.S(USE_SWIMLANES_OPTION) && op.S("Randomized Assignment")) {
            partition = new NodeColors();
    	    // A lane count below two is raised to two, so an option value of 0 or 1 still gives
    	    // two regions.
    	    int swimlaneCount = Math.max(2, op.N(SWIMLANE_COUNT_OPTION));
    	    app.layering.LayerRegion[] regions = new app.layering.LayerRegion[swimlaneCount];

  	        // horizontal is true for Swimlane Orientation index 0; horizontal lanes step the first
  	        // LayerRegion argument by lane index, and the others step the second.
  	        boolean horizontal = (op.L(SWIMLANE_ORIENTATION_OPTION) == 0);
    	    for (int i = 0; i < swimlaneCount; i++) {
    	    	if (horizontal) {
    		        regions[i] = new app.layering.LayerRegion(i, 0, 1, 1);    	          
    	    	}
    	    	else {
    		        regions[i] = new app.layering.LayerRegion(0, i, 1, 1);      	    		
    	    	}
    	        // Lane colors repeat after colorCount entries: with 30 colors, lane 30 reuses
    	        // palette[0].
    	        regions[i].A(palette[i % palette.length]);    	    	
    	    	partition.A(regions[i]);
    	    }
    	    NodeCursor cursor = F().v();
    	    while (cursor.C()) {
    	        Node node = cursor.I();
    	        // The lane is chosen by node.b() modulo the lane count, so 7 with 3 lanes goes to
    	        // regions[1].
    	        constraints.A(node, regions[node.b() % swimlaneCount]);
    	        cursor.B();
    	      }
    	    // In this branch, ordering optimization is enabled only for horizontal lanes.
    	    if (op.S(OPTIMIZED_SWIMLANES_ORDERING_OPTION) && horizontal) {
    	    	partitionEmbeddingCleaner = true;
    	    }
      }
      else if (op.S(USE_SWIMLANES_OPTION)) {
    	  partition = new NodeColors();
    	  int sl;
    	  // Lane id per node, read from nodeAdmin or from the label prefix before the first "_",
    	  // so "3_task" gives 3.
    	  Embedding swimlane = Z.A(new int[graph.n()]);
    	  int maxSwimlane = 0;
    	  NodeCursor nc = graph.v();
    	  while (nc.C()) {
    	      Node node = nc.I();
    	      try {
    	    	  if (nodeAdmin != null) {
    	    		  sl = Integer.parseInt(nodeAdmin.getSwimlane(node));
    	    	  }
    	    	  else {
    	    		  sl = Integer.parseInt((new StringTokenizer(graph.e(node), "_")).nextToken());
    	    	  }
    	    	  
    	          if (sl > maxSwimlane) {
    	            maxSwimlane = sl;
    	          }
    	          swimlane.A(node, sl);
    	        }
    	        catch (NumberFormatException | java.util.NoSuchElementException exn) {
    	          logger.error("UpwardModule: Can not assign node "+node+" to a partition!");
    	        }
    	      nc.B();        
    	    }
    	  // Indexed by lane id up to the largest id seen; ids that no node uses stay null.
    	  NodeList[] partitionLaneNodes = new NodeList[maxSwimlane + 1];
    	  int laneCount = 0;
    	  nc = graph.v();
    	  while (nc.C()) {
    	      Node node = nc.I();
    	      int s = swimlane.A(node);
    	      if (partitionLaneNodes[s] == null) {
    	        partitionLaneNodes[s] = new NodeList();
    	        laneCount++;
    	      }
    	      partitionLaneNodes[s].add(node);
    	      nc.B();
    	    }
    	  app.layering.LayerRegion[] regions = new app.layering.LayerRegion[laneCount];
    	  laneCount = 0;
    	  // Empty ids are skipped, so regions are numbered densely in ascending id order: ids 0, 2
    	  // and 5 become regions 0, 1 and 2.
    	  for (int i = 0; i < partitionLaneNodes.length; i++) {
    	    if (partitionLaneNodes[i] != null) {
    	      regions[laneCount] = new app.layering.LayerRegion(laneCount, 0, 1, 1);
    	      partition.A(regions[laneCount]);
    	      NodeCursor nc2 = partitionLaneNodes[i].N();
    	      while (nc2.C()) {
    	        constraints.A(nc2.I(), regions[laneCount]);
    	        nc2.B();
    	      }
    	      laneCount++;
    	    }
    	  }
    	  if (op.S(OPTIMIZED_SWIMLANES_ORDERING_OPTION)) {
    	    partitionEmbeddingCleaner = true;
    	  }
      }

      if (op.S(USE_SWIMLANES_OPTION) && op.S(COLORIZE_SWIMLANES_OPTION)) {
          // clusterWithColor is true only for Swimlane Orientation index 1 with Randomized
          // Assignment on; then the palette is picked by region.E(), and otherwise by region.H().
          boolean clusterWithColor = (op.L(SWIMLANE_ORIENTATION_OPTION) == 1 && op.S(RANDOMIZED_ASSIGNMENT_OPTION));
          for (Iterator id = partition.B(); id.hasNext();) {
            app.layering.LayerRegion region = (app.layering.LayerRegion) id.next();
            if (clusterWithColor) {
              region.A(palette[region.E() % palette.length]);
            } else {
        	  Color color = palette[region.H() % palette.length];
        	  // In the selection modes, a color stored in swimlaneColors overrides the palette;
        	  // its key is the string form of the lane id found at position region.H() of the
        	  // parsed or assigned id list.
        	  if ((op.S(USE_SWIMLANE_SELECTION_OPTION)) && swimlaneColors.size() > 0) {
        		  int key = (Integer) app.connector.SwimlaneHelper.getParsedIds().get(region.H());
        		  color = swimlaneColors.get(String.valueOf(key));
        	  }
        	  if (op.S(LAYOUT_SELECTED_NODES_OPTION) && swimlaneColors.size() > 0) {
        		  int key = (Integer) SwimlaneAssigner.getSwimlanes().get(region.H());
        		  color = swimlaneColors.get(String.valueOf(key));
        	  }
              region.A(color);
            }
          }
      }
      
      // This fill happens after colorizing, so in a run that has just cleared the map, regions
      // take palette colors and the map gathered here serves later restricted runs.
      if (swimlaneColors.size() == 0 && op.S(USE_SWIMLANES_OPTION)) {
    	  swimlaneColors = app.connector.SwimlaneHelper.swimlaneColors(this.graph, partition, constraints, this.nodeAdmin);
      }

      // The runner is configured in the block below before it is handed to A, and every option
      // value is read from op at this point.
      D_2 runner = new D_2();

		runner.B(layerer);
		runner.Ö(op.S(MARK_INCONSISTENT_NODES_OPTION));
		runner.A(order);
		runner.M((byte) op.L(WEIGHT_HEURISTIC_OPTION));
		runner.Ò(op.S(USE_REDUCED_DUMMY_NUMBER_OPTION));
		runner.Ô(op.S(HIDE_UNDIRECTED_EDGES_OPTION));
		runner.f(op.V(CROSSINGS_VS_BENDS_OPTION));
		runner.E(op.N(MAX_DURATION_OPTION));
		runner.j(op.N(MAX_ITERATIONS_OPTION));
		runner.h(op.N(ITERATIONS_OPTION));
		runner.D(constraints);
		runner.C(partition);
		runner.f(heuristic);
		runner.C(fixed);
		runner.Ñ(partitionEmbeddingCleaner);
		runner.k(swlAssignment);
		runner.Ù(op.S(USE_RANDOMIZATION_OPTION));
		runner.l(op.N(GRID_OPTION));
		runner.e(op.N(MAX_BAD_COUNT_OPTION));
		runner.g(op.N(MAX_BAD_LOOPS_OPTION));
		// Negative rerouting counts are clamped, so -3 becomes 0.
		runner.i(Math.max(0, op.N(REROUTING_ITERATIONS_OPTION)));
		runner.Ø(op.S(USE_SWIMLANES_OPTION) ||  partition != null);
		
		/*
		 * Integrated labeling
		 */
		boolean labeling = op.S(USE_INTEGRATED_LABELING_OPTION);
		runner.Õ(labeling);
		runner.c(labeling);
		// Label models are rewritten on the edges before the runner starts, and a fresh labeler is
		// attached.
		if (labeling) {
		    applyEdgeLabelModel(op.M(EDGE_LABEL_MODEL_OPTION));
			v labeler= new v();
			runner.D(labeler);
		}
		
		//#################################
		/* 
		 * Connector configuration
		 */ 
		ConnectorOptimizer myOptimizer = new ConnectorOptimizer();
		runner.B(myOptimizer);
		runner.Ó(op.S(USE_CONNECTORS_OPTION));
		runner.B(op.N(CROSSING_SCORE_WEIGHT_OPTION), op.N(BEND_SCORE_WEIGHT_OPTION), op.N(LENGTH_SCORE_WEIGHT_OPTION));
		runner.m(op.N(MAX_EDGE_REMOVAL_PERCENT_OPTION));
		runner.g(nodeSize);
		
		// The selected edges copied at the start reach the optimizer only when this option is set;
		// otherwise xSelectedEdges stays null and is never passed on.
		if (op.S(REMOVE_SELECTED_EDGES_OPTION)) {
			myOptimizer.setSelectedEdges(xSelectedEdges);
			runner.Ú(true);
		}
		
		NodeList xSelection = new NodeList(graph.û());
		// A single selected node is passed to r() only when its Z() is 0; any other selection
		// leaves the runner without that node.
		if (xSelection.size() == 1) {
			Node root = xSelection.M();
			if (root.Z() == 0) {
				runner.r(root);
			}
		}
		// Everything below depends on this call having finished, because the optimizer layers, the
		// runner results and the maps are read afterwards.
		A(runner, false);
		
		if (op.S(USE_CONNECTORS_OPTION) || op.S(REMOVE_SELECTED_EDGES_OPTION)) {
			// Give each connector node an image realizer, its position, size and label
			Embedding bendLayer = myOptimizer.getBendLayer();
			Embedding crossLayer = myOptimizer.getCrossLayer();

			for (nodeCursor = graph.v(); nodeCursor.C(); nodeCursor.B()) {
				// Only nodes in bendLayer get connector data; all other nodes keep theirs.
				if (bendLayer != null) {
					if (bendLayer.B(nodeCursor.I())) { 
						Node current1 = nodeCursor.I();
						
						ConnectorBuilder data1 = new ConnectorBuilder();
						
						try {
		                	// The image path is relative, so it resolves against the working
		                	// directory; a malformed URL is only printed, and the node still gets
		                	// its position, size and label.
		                	data1.C(new URL("file:./images/gifs/connector_node.gif"));

						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						}
						// The lane prefix is taken from the node reached by V().I(), either via
						// nodeAdmin or from the label token before the first "_".
						String swimlaneString = nodeAdmin != null ? nodeAdmin.getSwimlane(nodeCursor.I().V().I()) : graph.e(nodeCursor.I().V().I()).split("_")[0];
						data1.D(graph.S(current1), graph.O(current1));
						data1.B(nodeSize, nodeSize);

						if (crossLayer.D(nodeCursor.I()) != null && crossLayer.D(nodeCursor.I()) != null) {
							// The label has the form lane, then "_CON_", then the crossLayer
							// value, for example "2_CON_5".
							data1.A(swimlaneString + "_CON_" + crossLayer.D(nodeCursor.I()));
						}
						
						graph.A(current1, data1);
						nodeTypes.A(current1, NodeType.CONNECTOR);
					}
				}
			}
			// The layers are released only after every node has been checked, since both are read
			// inside the loop.
			myOptimizer.releaseLayers();
		}
		
		//Remove connectivity edges
		for (EdgeCursor xCursor = connectivityEdges.Ė(); xCursor.C(); xCursor.B()) {
			// Only edges still in the graph are removed.
			if (graph.C(xCursor.K())) {
				graph.H(xCursor.K());
			}
			else {
				logger.error("UpwardModule.mainrun(): connectivity edge already by connector removed.");
				continue;
			}
		}

      // --- Write back computed layout information
      
      // Store the partition results
      if (partition != null) {
          // Results are kept only when lanes were built; borderNodes and lastLayoutResult are
          // static, so later runs without lanes leave them at their earlier values.
          lastLayoutResult = runner.ǚ();
          
          borderNodes = runner.ǉ();
          
          if (nodeAdmin != null) nodeAdmin.setPartition(partition);
        }
      
        // Show statistics if requested
       if (op.S(SHOW_STATISTICS_OPTION)) {
             logger.info(runner.ǘ());
       }

       // The maps created for this run are detached and disposed of here. Afterwards every
       // remaining edge map and node map on the graph is disposed of as well, except the caller's
       // type maps, and failures are only logged.
       graph.ú();
       graph.A(fixed);

       // The key is unregistered before disposal, so later runs find no map under it and create a
       // new one.
       if (nodeMapCreated) {
    	   graph.J("UML.NODE.TYPE");
    	   graph.A(nodeTypes);
       }
       if (edgeMapCreated) {
    	   graph.J("UML.EDGE.TYPE");
    	   graph.A(edgeTypes);
       }
 

       try {
	       // A failure here is logged, and disposal of the remaining maps stops at the first map
	       // that fails.
	       for (EdgeMap xEdgeMap : graph.w()) {
	    	   if (xEdgeMap != edgeTypes && xEdgeMap != nodeTypes) graph.A(xEdgeMap);
	       }
	       for (Embedding xNodeMap : graph.s()) {
	    	   if (xNodeMap != nodeTypes && xNodeMap != edgeTypes) graph.A(xNodeMap);
	       }
       }
       catch (Exception e) {
    	   logger.error("UpwardModule.mainrun(): Fehler bei der Disposition der Maps");
       }
       
    }
 
   /**
    * Applies the chosen label model to the labels of all edges.
    */
   void applyEdgeLabelModel(String model) {
     // As Is leaves every label untouched, and Best is handled exactly like Free.
     if (model.equals(AS_IS_VALUE)) {
       return;
     }

     if (model.equals(BEST_VALUE)) model = FREE_VALUE;

     int modelBits; int directionBits;

     // Center Slider uses 5 and 8, Free uses 4 and 8, and any other value, such as Side Slider,
     // uses 6 and 32.
     if (model.equals(CENTER_SLIDER_VALUE)) {
       modelBits = 5;
       directionBits = 8;
     } else if (model.equals(FREE_VALUE)) {
       modelBits = 4;
       directionBits = 8;
     } else {
       modelBits = 6;
       directionBits = 32;
     }

     EdgeCursor c = graph.m();
     while (c.C()) {
       graph.base.Edge e = c.K();
       EdgeLayout edgeLayout = graph.X(e);
       for (int i = 0; i < edgeLayout.¤(); ++i) {
         EdgeLabel bend = edgeLayout.getLabel(i);
         bend.B((byte)modelBits); // adjust model bits
         // Only the low three bits of the current L() value survive next to the new direction
         // bits: 13 & 7 is 5, which gives 13 for Free or 37 for Side Slider.
         bend.J((byte)(directionBits | (7 & bend.L()))); // adjust direction bits
       }
       c.B();
     }
   }

	/**
	 * Must be called before mainrun to take effect; the same NodeAdmin also receives the partition
	 * after a run with lanes.
	 */
	public void setNodeAdmin(NodeAdmin nodeAdmin) {
		this.nodeAdmin = nodeAdmin;
	}

	/**
	 * Per instance and reset on each run; it stays null unless the swimlane option is on.
	 */
	private NodeColors partition = null;

	private static NodeList borderNodes;

	/**
	 * Returns the static value from the last run with lanes on any instance, or null before such a
	 * run.
	 */
	public NodeList getBorderNodes() {
		return borderNodes;
	}

}
