/*
 * Groups the edges of the graph into EdgeSet arrays, either by node groups from TreeUtils or by
 * biconnected components from ComponentSplitter. On the second route, components meeting at a node
 * flagged by ComponentSplitter are merged when their edges there combine edge-filter value 1 with
 * other values, or both leave and enter that node under value 1. For that reason setEdgeFilter
 * must be called before computeBiconnectedComponents.
 */
package graph.layout.hierarchy;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.util.Logger2;
import graph.centrality.ComponentSplitter;
import graph.centrality.TreeUtils;
import app.layout.orthogonal.AbstractAlgorithm;
import app.layout.orthogonal.GraphMap;
import app.layout.orthogonal.ReversedEdgeSource;

/**
 * Computes biconnected components of the input graph.
 */
public class BiconnectedDecomposer extends AbstractAlgorithm {

  /**
   * Per-edge value read in computeBiconnectedComponents, where 1 counts as filtered and any other
   * value as unfiltered.
   */
  private EdgeMap edgeFilter;
  
  /**
   * Constructs new instance.
   */
  public BiconnectedDecomposer(ReversedEdgeSource reverseEdgeSource) {
    super(reverseEdgeSource);
  }
  
  protected EdgeSet[] computeFaceBlocks(GraphMap gmap) {
    Graph g = gmap.getGraph();
    NodeList[] connectivities =  TreeUtils.nodeGroups(g);
    boolean[] marks = new boolean[g.edgeCount()];
    for (int i=0; i<connectivities.length; i++) {
      NodeList component = connectivities[i];
      // pop drops one node from each group and changes that list in place. As a result, an edge
      // stays unmarked only when neither of its endpoints is a remaining member of a group.
      component.pop();
      NodeCursor nc = component.nodes();
      while (nc.ok()) {
        Node node = nc.node();
        EdgeCursor ec = node.edges();
        while (ec.ok()) {
          marks[ec.edge().index()] = true;
          ec.next();
        }
        nc.next();
      }
    }
    ItemList comp = new ItemList();
    EdgeSet rest = new EdgeSet();
    EdgeCursor ec = g.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      // Each marked edge becomes its own singleton set. All unmarked edges share one set, which is
      // appended last and only when it is non-empty.
      if (marks[e.index()]) {
        EdgeSet block = new EdgeSet();
        block.add(e);
        comp.add(block);
      } else {
        rest.add(e);
      }      
      ec.next();
    }
    if (rest.size()>0) {
      comp.add(rest);
    }    
    Logger2.log(this, 0, "Result-BCCs: "+comp.size());
    return (EdgeSet[])comp.toArray((new EdgeSet[comp.size()]));    
  }  

  protected EdgeSet[] computeBiconnectedComponents(GraphMap gmap) {
    Graph g = gmap.getGraph();
    Embedding marks = g.createNodeMap();  
    EdgeMap  edges = g.createEdgeMap();
    // Fills edges with a component index in 0..m-1 and marks with a per-node flag; m sizes the
    // per-component arrays below.
    int m = ComponentSplitter.biconnectedComponents(g, edges, marks);
    EdgeSet[] sets = ComponentSplitter.toEdgeSets(g, edges, m);
    Logger2.log(this, 0, "BCCs: "+sets.length);
    NodeCursor nc = g.nodes();
    while (nc.ok()) {
      Node v = nc.node();
      if (marks.getBool(v)) {
        Logger2.log(this, 0, "AP: "+v);      
        boolean[] followsApNode = new boolean[m];
        boolean[] startsApNode  = new boolean[m];
        boolean[] unfiltered    = new boolean[m];

        EdgeCursor ec = v.edges();
        while (ec.ok()) {
          Edge e = ec.edge();
          int comp = edges.getInt(e);
          if (edgeFilter.getInt(e)==1) {
            if (e.source()==v) {
              startsApNode[comp] = true;
            } else {
              followsApNode[comp] = true;
            }
          } else {
            unfiltered[comp] = true;
          }
          ec.next();
        }
        for (int i=0; i<m; i++) {          
          Logger2.log(this, 0, i+". "+startsApNode[i]+" "+followsApNode[i]+" "+unfiltered[i]);
        }        
        int first = -1;
        // The break stops at the first index that holds two of the three flags, so first is the
        // lowest qualifying component.
        for (int i=0; i<m; i++) {
          if ((followsApNode[i] && startsApNode[i])||
              (startsApNode[i]  && unfiltered[i])||
              (followsApNode[i] && unfiltered[i])) {
            if (first<0) {
              first = i;
            }
            break;
          }            
        }
        if (first>=0) {
          EdgeCursor ec2 = g.edges();
          while (ec2.ok()) {
            int comp = edges.getInt(ec2.edge());
            // Merges each qualifying component into first. Example: at v, component 0 has a
            // filter-1 edge leaving v plus an unfiltered one, and component 2 has filter-1 edges
            // both leaving and entering v. Then first is 0 and every edge of component 2 is
            // relabeled 0. Nodes flagged later read these updated labels.
            if ((followsApNode[comp] && startsApNode[comp])||
              (startsApNode[comp]  && unfiltered[comp])||
              (followsApNode[comp] && unfiltered[comp])) {
              edges.setInt(ec2.edge(), first);
            }
            ec2.next();
          }
        }
      }
      nc.next();
    }
    EdgeSet[] result = new EdgeSet[m];
    EdgeCursor ec2 = g.edges();
    while (ec2.ok()) {
      int comp = edges.getInt(ec2.edge());
      if (result[comp]==null) {
        result[comp] = new EdgeSet();
      }
      result[comp].add(ec2.edge());
      ec2.next();
    }
    ItemList comp = new ItemList();
    for (int i=0; i<m; i++) {
      // Labels emptied by merging leave null slots, and those slots are skipped here.
      if (result[i]!=null) {
        comp.add(result[i]);
      }
    }
    g.disposeNodeMap(marks);
    g.disposeEdgeMap(edges);
    Logger2.log(this, 0, "Result-BCCs: "+comp.size());
    return (EdgeSet[])comp.toArray((new EdgeSet[comp.size()]));
  }

  public void setEdgeFilter(EdgeMap edgeFilter) {
    this.edgeFilter = edgeFilter;
  }

  public void clearEdgeFilter(EdgeMap edgeFilter) {
  }
  

  public Node getSourceNode() { return null; }
  public Node getSinkNode()   { return null; }  
  
}
