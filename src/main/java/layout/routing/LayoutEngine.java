/*
 * Builds a LayoutPipeline from the engine's settings and runs it on a graph in doLayout. The
 * setters only store values, after checking the range of style, node model and grid size; nothing
 * takes effect until doLayout reads them. Styles 0, 1 and 4 count as simple: they get a
 * planarizer, a LayoutConfig compaction and no connector stage. Styles 2, 3, 5 and 6 get a general
 * router plus their own compaction and connector stages. Temporary graph state (an edge map when
 * embedding, a data provider for simple styles) is added before the run and removed after it, and
 * a LayoutCorrector is then applied to the graph.
 */
package layout.routing;

import graph.base.EdgeMap;
import layout.edge.ColorPreviewModel;
import layout.edge.DataKeys;
import layout.edge.Graph;
import layout.edge.LayoutCorrector;
import layout.edge.LayoutModule;
import layout.edge.StagedLayouter;
import layout.edge.orthogonal.EmbeddingPortLayout;
import layout.edge.orthogonal.OrthogonalPortLayout;
import layout.edge.orthogonal.PortStage;
import layout.edge.radial.RadialConfig;
import layout.edge.radial.RadialStage;
import app.compaction.RectangleCompaction;
import layout.edge.routing.general.ConnectorPlacement;
import layout.edge.routing.general.FixedConnectorPlacement;
import layout.edge.routing.general.FixedSizeCompaction;
import layout.edge.routing.general.GeneralCompaction;
import layout.edge.routing.general.GeneralRouter;
import layout.edge.routing.orthogonal.EmbeddingRouter;
import graph.layout.orthogonal.LayoutConfig;
import layout.edge.routing.orthogonal.PlanarizationStage;
import graph.layout.orthogonal.RouterBase;
import layout.edge.routing.pipeline.CompactionStage;
import layout.edge.routing.pipeline.ConnectorStage;
import layout.edge.routing.pipeline.LayoutPipeline;
import layout.edge.routing.base.LayoutStage;
import graph.util.ArrayFactory;

/**
 * Configures and runs the stages of the orthogonal layout pipeline.
 */
public class LayoutEngine extends StagedLayouter {
  
  /** Layout style constant. */
  public final static int STYLE_DEFAULT = 0;
  /** Layout style constant. */
  public final static int STYLE_ONE = 1;
  /** Layout style constant. */
  public final static short STYLE_TWO = 2;
  /** Layout style constant. */
  public final static short STYLE_THREE = 3;
  /** Layout style constant. */
  public final static int STYLE_FOUR = 4;
  /** Layout style constant. */
  public final static short STYLE_FIVE = 5;
  /** Layout style constant. */
  public final static short STYLE_SIX = 6;
  
  /**
   * Range 0..6 is enforced by setLayoutStyle, and doLayout branches on this value to pick the
   * planarizer, pre-stage, router, compaction and connector stages.
   */
  private int layoutStyle = STYLE_DEFAULT;
  /**
   * Passed to the pipeline as its grid size; setGridSize keeps it at 1 or more.
   */
  private int gridSize = 25;
  private boolean alignedPorts = true;
  private boolean compactionEnabled = true; 
  private boolean bendMinimized = true;
  /**
   * When true, doLayout creates an edge map of original edges that is shared by the embedding port
   * layout and, for simple styles, by the embedding router.
   */
  private boolean useEmbedding = false;
  
  /** Node model constant. */
  public final static int NODE_MODEL_DEFAULT = 0;
  /** Node model constant. */
  public final static int NODE_MODEL_ALT = 1;
  
  private int nodeModel = 0;
  
  /**
   * Set node model. Models 0 and 1 also select the matching layout style.
   */
  public void setNodeModel(int model) {
    if (model < 0 || model > 6) {
      throw new IllegalArgumentException("Illegal value for node model: "+model);
    }
    // The style is set before the node model is stored, so a later setLayoutStyle call can still
    // move the style away from what the model picked.
    if (model == NODE_MODEL_DEFAULT) {
      setLayoutStyle(STYLE_DEFAULT);
    }
    else if (model == NODE_MODEL_ALT) {
      setLayoutStyle(STYLE_ONE);
    }
    nodeModel = model;
  }
  
  /** Currently selected node model. */
  public int getNodeModel() {
    return nodeModel;
  }

  public LayoutEngine() {
    // Pre- and postprocessing are switched off here; doLayout applies a LayoutCorrector to the
    // graph itself at its end.
    setPreprocessingEnabled(false);
    setPostprocessingEnabled(false);
  }
  
  /**
   * Set whether bend minimization is performed.
   */
  public void setBendMinimized(boolean bendMinimized) {
    this.bendMinimized = bendMinimized;
  }
  
  /**
   * Returns true if bend minimization is performed.
   */
  public boolean isBendMinimized() {
    return bendMinimized;
  }

  /**
   * Set whether compaction is performed.
   */
  public void setCompactionEnabled(boolean compactionEnabled) {
    this.compactionEnabled = compactionEnabled;
  }
  
  /**
   * Returns true if compaction is performed.
   */
  public boolean isCompactionEnabled() {
    return compactionEnabled;
  }

  /**
   * Returns true if this layout tries to eliminate edge crossings.
   */
  public boolean isEliminateCrossings() {
    return eliminateCrossings;
  }
  
  /**
   * Set whether this layout tries to eliminate edge crossings.
   */
  public void setEliminateCrossings(boolean value) {
    eliminateCrossings = value;
  }
  
  /**
   * Set grid size.
   */
  public void setGridSize(int gridSize) {
    if (gridSize < 1) {
      throw new IllegalArgumentException("Illegal value for grid size: "+gridSize);
    }
    this.gridSize = gridSize;
  }
  
  /**
   * Grid size.
   */
  public int getGridSize() {
    return this.gridSize;
  }

  /**
   * When null, doLayout leaves the pipeline's node spacing and edge distance as they are.
   */
  private LayoutModule.Spacing spacing;

  /** The node spacing and edge distance to place nodes and edges with; null for none. */
  public void setSpacing(LayoutModule.Spacing spacing) {
    this.spacing = spacing;
  }
  
  public void setLayoutStyle(int style) {
    if (style < 0 || style > 6) {
      throw new IllegalArgumentException("Illegal value for layout style: "+style);
    }
    this.layoutStyle = style;
  }
  
  public int getLayoutStyle() {
    return this.layoutStyle;
  }
  
  public void setSkipRouting(boolean skip) {
  }
  
  public boolean isSkipRouting() {
    return false;
  }
  
  /**
   * Set whether the restricted port model is used.
   */
  public void setAlignedPorts(boolean aligned) {
    this.alignedPorts = aligned;
  }
  
  /**
   * Returns true if the restricted port model is used.
   */
  public boolean isAlignedPorts() {
    return this.alignedPorts;
  }
  
  public boolean isUseEmbedding() {
    return useEmbedding;
  }
  public void setUseEmbedding(boolean useEmbedding) {
    this.useEmbedding = useEmbedding;
  }
  
  /**
   * Read only for simple styles, where it switches the LayoutConfig to scale mode 3 and turns on
   * rectangle compaction.
   */
  private boolean useExtraPorts = false;
  private boolean eliminateCrossings;
 
  /**
   * Set whether extra ports are used for simple layout styles.
   */
  public void setUseExtraPorts(boolean value) {
    this.useExtraPorts = value;
  }
  
  /**
   * Preprocessing for layout algorithm.
   * @return always true
   */
  @Override
  public boolean canLayout(Graph graph) {
    return true;
  }
  
  /**
   * Setup and run all stages of the basic orthogonal layout process.
   */
  @Override
  public void doLayout(Graph rawg) {
    // A new pipeline is built on each call, so settings changed between calls apply to the next
    // layout.
    LayoutPipeline pipe = new LayoutPipeline();
    
    // General configs.
    pipe.setGridSize(gridSize);
    if (spacing != null) {
      pipe.setNodeSpacing(spacing.getNodeSpacing());
      pipe.setEdgeDistance(spacing.getDistance());
    }
    
    EdgeMap origEdges = null;
    CompactionStage configStage = null;
    ConnectorStage connectorStage = null;
    
    // The simple flag decides the planarizer, router kind, compaction kind and cleanup below; for
    // example style 4 is simple and style 5 is not.
    boolean simple = layoutStyle == 1 || layoutStyle == 0 || layoutStyle == 4;

    // Planarizer for simple nodes.
    if (simple) {
      pipe.setPlanarizer(new PlanarizationStage());
    }
    
    // Only style 4 gets the radial pre-stage, and it is told to create an embedding only when
    // useEmbedding is false.
    if (layoutStyle == STYLE_FOUR) {
      RadialConfig config = new RadialConfig();
      config.setMode(RadialConfig.STANDARD_MODE);
      config.initialize();
      RadialStage p = new RadialStage(config);
      p.setCreateEmbedding(!isUseEmbedding());
      pipe.setPreStage(p);
      pipe.setPreStageEnabled(true);
    }
    else {
      pipe.setPreStageEnabled(false);
    }
    
    PortStage portStage;
    if (useEmbedding) {
      // This one map instance goes to the port stage here and to the embedding router below, and
      // is disposed after the layout near the end of this method.
      origEdges = rawg.createEdgeMap();
      EmbeddingPortLayout eopl = new EmbeddingPortLayout();
      eopl.setOriginalEdges(origEdges);
      if (simple) eopl.setSimpleNodes(true);
        else eopl.setSimpleNodes(false);
      portStage = eopl;
    }     
    else {
      // Usual orthogonal port layout.
      OrthogonalPortLayout pl = new OrthogonalPortLayout();
      pl.setPortLimit(-1);
      pl.setOptimizePorts(true);
      pl.setBendMinimized(this.bendMinimized);
      pl.setCompactionEnabled(this.compactionEnabled);
      portStage = pl;
    }

    // Simple styles without embedding use RouterBase, simple styles with embedding use
    // EmbeddingRouter, and other styles use GeneralRouter; the crossing setting is passed to
    // RouterBase and GeneralRouter but not to EmbeddingRouter.
    LayoutStage routing;
    if (simple) {
      if (useEmbedding) {
        EmbeddingRouter eor = new EmbeddingRouter();
        eor.setOriginalEdges(origEdges);
        routing = eor;
      }
      else {
        RouterBase routerStage = new RouterBase();
        routerStage.setEliminateCrossings(isEliminateCrossings());
        routing = routerStage;
      }
    }
    else {
      GeneralRouter detailRouterStage = new GeneralRouter();
      detailRouterStage.setEliminateCrossings(isEliminateCrossings());
      routing = detailRouterStage;
    }
      
    if (simple) {
      LayoutConfig a = new LayoutConfig();
      a.setRectangleCompactionEnabled(false);

      // Registered only for simple styles and removed again after the pipeline has run.
      rawg.addDataProvider(LayoutConfig.PROVIDER_KEY, ArrayFactory.constant(new Integer(5)));
      
      // Style 1 selects scale mode 1 and styles 0 and 4 select scale mode 0; the extra-ports
      // branch below overrides either with mode 3.
      switch (this.layoutStyle) {
      case STYLE_ONE:
        a.setScaleMode((short) 1);
        break;
      case STYLE_FOUR:
      case STYLE_DEFAULT:
        a.setScaleMode((short) 0);
        break;
      }
      
      if (useExtraPorts) {
        a.setScaleMode((short) 3);
        a.setRectangleCompaction(new RectangleCompaction());
        a.setRectangleCompactionEnabled(true);
      }
      a.setPathMode((short) 0);
      // Aligned ports map to port model 2, otherwise 3; the same mapping is used for the other two
      // compaction kinds.
      if (this.alignedPorts) a.setPortModel(2);
        else a.setPortModel(3);
      configStage = a;
    }
    else if (getLayoutStyle() == 2 || getLayoutStyle() == 3) {
      GeneralCompaction a = new GeneralCompaction();
      a.setScaleMode((short) 0);
      if (this.alignedPorts) a.setPortModel(2);
        else a.setPortModel(3);
      a.setPathMode((short) 0);
      configStage = a;
    }
    else if (getLayoutStyle() == STYLE_SIX || getLayoutStyle() == STYLE_FIVE) {
      FixedSizeCompaction a = new FixedSizeCompaction();
      a.setCompactionMode((short) 0);
      if (this.alignedPorts) a.setPortModel(2);
        else a.setPortModel(3);
      configStage = a;
    }
    // Simple styles match neither branch, so their connectorStage stays null; style 3 gets scale
    // mode 1 and style 2 gets mode 0.
    if (getLayoutStyle() == 2 || getLayoutStyle() == 3) {
      ConnectorPlacement c = new ConnectorPlacement();
      if (getLayoutStyle() == 3) c.setScaleMode((short) 1);
        else c.setScaleMode((short) 0);
      connectorStage = c;
    }
    else if (layoutStyle == STYLE_SIX || layoutStyle == STYLE_FIVE) {
      FixedConnectorPlacement cc = new FixedConnectorPlacement();
      // Style 5 uses scale mode 2 and style 6 uses mode 3.
      if (getLayoutStyle() == STYLE_FIVE) {
        cc.setScaleMode((short) 2);
      }
      else {
        cc.setScaleMode((short) 3);
      }
      connectorStage = cc;
    }
    pipe.setPortStage(portStage);
    pipe.setRouter(routing);
    pipe.setCompactionStage(configStage);
    pipe.setConnectorStage(connectorStage);
    
    if (!simple) {
      pipe.setPreStageEnabled(false);
    }
    
    if (!simple) pipe.setOptimizationEnabled(false);
    
    if (simple) {
      // Node data is used only if the caller has registered a provider under the node-data key on
      // the graph.
      pipe.setUseNodeData(rawg.getDataProvider(DataKeys.NODE_DATA_KEY) != null);
    }
    else {
      pipe.setUseNodeData(false);
    }
    
    // If the current layout stage is a ColorPreviewModel, its grid is set to this engine's grid
    // size with a zero offset.
    if (getLayoutStage() instanceof ColorPreviewModel) {
      ColorPreviewModel cp = (ColorPreviewModel) getLayoutStage();
      cp.setGridSize(getGridSize());
      cp.setGridOffset(0.0);
    }
    pipe.prepare();
    pipe.layout(rawg);
    
    // Cleanup mirrors the setup: the edge map created for embedding and the provider added for
    // simple styles are removed here.
    if (useEmbedding) {
      rawg.disposeEdgeMap(origEdges);
    }
    if (simple) {
      rawg.removeDataProvider(LayoutConfig.PROVIDER_KEY);
    }
    LayoutCorrector cor = new LayoutCorrector();
    cor.apply(rawg);
  }
}
