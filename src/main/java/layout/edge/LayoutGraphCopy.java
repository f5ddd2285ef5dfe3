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
      return target.createNode();
    }

    public Edge copyEdge(BaseGraph target, Node source, Node target2, Edge e) {
      return target.createEdge(source, target2);
    }

    public BaseGraph createGraph() {
      return new GraphMapper();
    }

    public void beforeCopy(BaseGraph source, BaseGraph target) {
    }

    public void afterCopy(BaseGraph source, BaseGraph target, Map nodeMap, Map edgeMap) {
    }
  }
}
