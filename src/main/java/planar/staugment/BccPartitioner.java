package planar.staugment;

import app.layout.orthogonal.AbstractAlgorithm;
import app.layout.orthogonal.GraphMap;
import app.layout.orthogonal.ReversedEdgeSource;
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
import graph.centrality.ComponentSplitter;
import graph.centrality.TreeUtils;
import graph.util.Logger2;

/**
 * Class for partitioning the input graph into biconnected components.
 */

public class BccPartitioner extends AbstractAlgorithm {
 /** labels of the edges, an edge with value 1 is a cutting edge.*/
 private EdgeMap labels;

 public BccPartitioner(ReversedEdgeSource edgeSource) {
  super(edgeSource);
 }

 /**
  * Builds one single-edge set per cutting edge and one shared set with all remaining edges.
  */
 protected EdgeSet[] splitBiconnected(GraphMap theMap) {
  Graph graph = theMap.getGraph();
  NodeList[] subGraph = TreeUtils.subgraphs(graph);
  // Indexed by edge index, so indices must lie in 0 to edgeCount - 1.
  boolean[] isCutEdge = new boolean[graph.edgeCount()];
  // find cutting edges.
  for (int i = 0; i < subGraph.length; i++) {
    // The node taken off by pop is left out; every edge adjacent to the remaining nodes of the
    // list is marked cutting.
    subGraph[i].pop();
    NodeCursor nCurs = subGraph[i].nodes();
    while (nCurs.valid()) {
      EdgeCursor eCurs = nCurs.current().adjacentEdges();
      while (eCurs.valid()) {
        isCutEdge[eCurs.current().index()] = true; // i am a cutting edge!
        eCurs.next();
      }
      nCurs.next();
    }
  }
  // The list of components.
  ItemList components = new ItemList(); // storing the EdgeSets of the components.
  EdgeSet other = new EdgeSet(); // put all not cutting edges here.
  // Put all cutting edges in their own set.
  EdgeCursor eCurs = graph.edges();
  while (eCurs.valid()) {
    Edge edge = eCurs.current();
    if (isCutEdge[edge.index()]) {
      EdgeSet tmp = new EdgeSet();
      tmp.add(edge);
      components.add(tmp);
    }
    else {
      other.add(edge);
    }
    eCurs.next();
  }
  // add the other (not cutting edges)
  if (other.size() > 0) {
    // The shared set is added only when non-empty, so the result holds one set per cutting edge
    // plus at most one more.
    components.add(other);
  }
  Logger2.log(this, 0, "Result-BCCs: " + components.size());
  return (EdgeSet[]) components.toArray(new EdgeSet[components.size()]);
 }

 /* Method that will divide any graph in biconnected components.
  * For each biconnected component of the graph, an EdgeSet is made containing those edges.
  * Components that meet at an articulation point with mixed cut labels are combined.
  */
 protected EdgeSet[] labelBccs(GraphMap theMap) {
  Graph graph = theMap.getGraph();
  Embedding embedding = graph.getEmbedding();
  EdgeMap componentTable = graph.getEdgeMap();
  // Fills componentTable with a component number per edge and marks articulation points as
  // booleans in the embedding.
  int componentCount = ComponentSplitter.labelComponents
   (graph, componentTable, embedding);
  EdgeSet[] bcc = ComponentSplitter.splitComponents(graph, componentTable, componentCount);
  Logger2.log(this, 0, "BCCs: " + bcc.length);
  // combine biconnected components at the articulation points.
  NodeCursor nCurs = graph.nodes();
  while (nCurs.valid()) {
   Node node = nCurs.current();
   if (embedding.getBool(node)) {
    // this is an articulation point, check if we need to combine components.
    Logger2.log(this, 0, "AP: " + node);
    // One ap can belong to 0...N bic components.
    // 1. get usage statistics per bcc.
    boolean[] cutOut = new boolean[componentCount];
    boolean[] cutIn = new boolean[componentCount];
    boolean[] noCut = new boolean[componentCount];
    EdgeCursor eCurs = node.adjacentEdges();
    while (eCurs.valid()) {
     Edge current = eCurs.current();
     int nr = componentTable.getInt(current);
     // labels must have been set by setLabels before this runs; a label of 1 marks a cutting edge,
     // and its direction at the node decides between cutOut and cutIn.
     if (labels.getInt(current) == 1) {
      if (current.source() == node) {
       cutOut[nr] = true;
      }
      else {
       cutIn[nr] = true;
      }
     }
     else {
      noCut[nr] = true;
     }
     eCurs.next();
    }
    // 2. Now process the bcc usage.
    for (int i = 0; i < componentCount; i++) {
     Logger2.log(this, 0, i + ". " + cutOut[i] + " " + cutIn[i] + " " + noCut[i]);
    }
    // 2.0 determine remaining bcc.
    int highestIndex = -1;
    for (int i = 0; i < componentCount; i++) {
     // A component is mixed when this node sees at least two of the three kinds of edge in it, for
     // example a cutting out-edge and a non-cutting edge. The loop stops at the first mixed index,
     // so highestIndex holds the lowest one.
     if ((cutIn[i] && cutOut[i]) || (cutOut[i] && noCut[i]) || (cutIn[i] && noCut[i])) {
      if (highestIndex < 0) {
       highestIndex = i;
       break;
      }
     }
    }
    // 2.1 combine all connected bcc's i.e change componentNr to the first index
    //        found above, for these components.
    if (highestIndex >= 0) {
     EdgeCursor eCurs2 = graph.edges();
     while (eCurs2.valid()) {
      Edge edge = eCurs2.current();
      int nr = componentTable.getInt(edge);
      // Every edge of every mixed component takes that index; this scans all edges once per
      // articulation point.
      if ((cutIn[nr] && cutOut[nr]) || (cutOut[nr] && noCut[nr]) || (cutIn[nr] && noCut[nr])) {
       componentTable.setInt(edge, highestIndex);
      }
      eCurs2.next();
     }
    }
   }
   nCurs.next();
  }
  // rebuild the commponent sets.
  bcc = new EdgeSet[componentCount];
  // Component numbers that were merged away get no edges, stay null and are dropped below.
  EdgeCursor eCurs = graph.edges();
  while (eCurs.valid()) {
   int nr = componentTable.getInt(eCurs.current());
   if (bcc[nr] == null) {
    bcc[nr] = new EdgeSet();
   }
   bcc[nr].add(eCurs.current());
   eCurs.next();
  }
  ItemList list = new ItemList();
  // collect the non-empty sets
  for (int i = 0; i < componentCount; i++) {
   if (bcc[i] != null) {
    list.add(bcc[i]);
   }
  }
  graph.restoreEmbedding(embedding);
  graph.restoreEdgeMap(componentTable);
  Logger2.log(this, 0, "Result-BCCs: " + list.size());
  return (EdgeSet[]) list.toArray(new EdgeSet[list.size()]);
 }

 public void setLabels(EdgeMap labels2) {
   labels = labels2;
 }

 public void resetLabels(EdgeMap labels2) {
 }

 public Node noStart() {
  return null;
 }
 public Node noEnd() {
   return null;
 }


}
