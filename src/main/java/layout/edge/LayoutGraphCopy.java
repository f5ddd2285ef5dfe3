package layout.edge;

import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.Node;
import layout.util.GraphCopier;

import java.util.Map;

/**
 * Copying of layout graphs.
 */
public class LayoutGraphCopy {

  /** Copies nodes and edges into a layout graph; the copy of a whole graph is a {@link GraphMapper}. */
  public static class Factory implements GraphCopier.CopyFactory {
    public Node copyNode(BaseGraph target, Node v) {
      // The copy's layout is set in afterCopy, once all nodes exist.
      return target.createNode();
    }

    /**
     * target2 is the target node; target is the graph.
     */
    public Edge copyEdge(BaseGraph target, Node source, Node target2, Edge e) {
      return target.createEdge(source, target2);
    }

    public BaseGraph createGraph() {
      return new GraphMapper();
    }

    public void beforeCopy(BaseGraph source, BaseGraph target) {
    }

    /** Gives each copy a layout of its own like its original's. */
    public void afterCopy(BaseGraph source, BaseGraph target, Map nodeMap, Map edgeMap) {
      // Both graphs must be layout graphs, or these casts throw ClassCastException.
      Graph s = (Graph) source, t = (Graph) target;
      for (Object o : nodeMap.entrySet()) {
        Map.Entry en = (Map.Entry) o;
        // Keys are originals and values are copies. A new layout object per copy means moving a
        // copy never moves its original.
        t.setNodeLayout((Node) en.getValue(), new DefaultNodeLayout(s.getNodeLayout(en.getKey())));
      }
      for (Object o : edgeMap.entrySet()) {
        Map.Entry en = (Map.Entry) o;
        t.setEdgeLayout((Edge) en.getValue(), new DefaultPolyline(s.getEdgeLayout(en.getKey())));
      }
    }
  }
}
