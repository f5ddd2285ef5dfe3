package app.labeling;

import app.geom.OverlapFinder;
import app.layout.EdgeInsertion;
import graph.base.Embedding;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import layout.edge.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A labeler that chooses among the candidates on a conflict graph: a node per candidate, an
 * edge between candidates of different labels that overlap. A subclass chooses the candidates
 * ({@link #labelNodes}); then every label that has candidates is put at its chosen one (or, if
 * none was chosen, at the candidate that overlaps the fewest chosen ones), and each chosen
 * candidate is marked with the number of chosen labels it still overlaps.
 */
public abstract class AbstractLabeler extends LabelerBase {

  /** The conflict graph of the candidates. */
  protected graph.base.Graph graph;

  /** The index of the label node of a candidate. */
  protected Map<Node, Integer> indexOf;

  /** The candidate of a conflict graph node. */
  protected Map<Node, EdgeInsertion> edgeOf;

  public void label(Graph graph) {
    labelWithDelegate(graph);
  }

  @Override
  protected void runAlgorithm(Graph layoutGraph, LabelNode[] nodes) {

    // A fresh graph and fresh maps per run, so nothing from an earlier run carries over.
    this.graph = new graph.base.Graph();
    this.indexOf = new HashMap<>();
    this.edgeOf = new HashMap<>();

    this.initCandidates(nodes);

    // the candidates of each label node, and the conflict edges
    final Map<EdgeInsertion, Node> nodeOf = new IdentityHashMap<>();
    List<List<Node>> candidates = new ArrayList<>();
    for (int i = 0; i < nodes.length; i++) candidates.add(new ArrayList<>());
    ItemList boxes = new ItemList();
    for (NodeCursor nc = this.graph.nodes(); nc.valid(); nc.next()) {
      Node n = nc.node();
      // Nodes come in initCandidates order, so each label's candidates keep their label order.
      nodeOf.put(this.edgeOf.get(n), n);
      candidates.get(this.indexOf.get(n)).add(n);
      boxes.add(this.edgeOf.get(n));
    }
    OverlapFinder.findOverlaps(boxes, new OverlapFinder.Handler() {
      public void onOverlap(Object a, Object b) {
        Node s = nodeOf.get(a), t = nodeOf.get(b);
        // Candidates of one label are never joined, and a pair already joined from s to t gets no
        // second edge.
        if (!indexOf.get(s).equals(indexOf.get(t)) && s.edgeTo(t) == null) {
          AbstractLabeler.this.graph.createEdge(s, t);
        }
      }
    });

    Node[] chosen = new Node[nodes.length];
    for (NodeCursor nc = this.labelNodes(nodes).cursor(); nc.valid(); nc.next()) {
      // If labelNodes returns two candidates of one label, the later one wins.
      chosen[this.indexOf.get(nc.node())] = nc.node();
    }

    Embedding taken = this.graph.newMark();
    for (Node n : chosen) {
      // Only marked candidates count in conflicts.
      if (n != null) taken.setBool(n, true);
    }
    // labels left without a candidate take the one with the fewest conflicts
    for (int i = 0; i < nodes.length; i++) {
      if (chosen[i] != null) continue;
      int least = Integer.MAX_VALUE;
      for (Node n : candidates.get(i)) {
        // Ties keep the first candidate. A label with no candidates stays null and is not placed.
        int c = conflicts(n, taken);
        if (c < least) {
          least = c;
          chosen[i] = n;
        }
      }
      // Marked at once, so labels handled later count this pick as a conflict.
      if (chosen[i] != null) taken.setBool(chosen[i], true);
    }

    for (Node n : chosen) {
      if (n == null) continue;
      EdgeInsertion ei = this.edgeOf.get(n);
      // Counted after all picks, so this includes picks made for labels handled later.
      ei.setLabelOverlap(conflicts(n, taken));
      ei.apply();
    }
    // Releases only the mark made here.
    this.graph.release(taken);
  }

  private static int conflicts(Node n, Embedding taken) {
    int c = 0;
    // Counts the marked neighbours. Edges join only candidates of different labels.
    for (NodeCursor nc = n.neighbors(); nc.valid(); nc.next()) {
      if (taken.getBool(nc.node())) c++;
    }
    return c;
  }

  /** Makes a conflict graph node per candidate, in the order of the label nodes. */
  protected void initCandidates(LabelNode[] nodes) {

    for (int i = 0; i < nodes.length; i++) {
      for (ItemIterator it = nodes[i].getLabels().iterator(); it.hasNext(); it.next()) {
        Node n = this.graph.newNode();
        // Each label must be an EdgeInsertion. The index i links the node back to nodes[i].
        this.edgeOf.put(n, (EdgeInsertion) it.current());
        this.indexOf.put(n, i);
      }
    }
  }

  /**
   * The gain of each candidate: its cost value in hundredths, less 100 for each node or edge
   * it overlaps and for each candidate of another label it overlaps.
   */
  protected Embedding computeGains() {

    Embedding gains = this.graph.newMark();
    for (NodeCursor nc = this.graph.nodes(); nc.valid(); nc.next()) {
      Node n = nc.node();
      EdgeInsertion ei = this.edgeOf.get(n);
      // Cost in hundredths, rounded. Cost 0.5 with two overlaps and degree 1 gives 50 - 300 =
      // -250.
      long value = Math.round(100 * this.computeCost(ei));
      // The degree counts conflict edges, so call this only after they exist, as happens when
      // runAlgorithm calls labelNodes.
      gains.setInt(n, (int) value - 100 * (ei.overlapCount() + n.degree()));
    }
    return gains;
  }

  /** Chooses at most one candidate per label node; the result holds conflict graph nodes. */
  protected abstract NodeList labelNodes(LabelNode[] nodes);
}
