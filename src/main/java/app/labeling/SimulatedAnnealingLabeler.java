package app.labeling;

import graph.base.Embedding;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.util.Logger2;
import app.util.SeededRandom;
import app.layout.EdgeInsertion;

/**
 * Label placement by simulated annealing.
 */
public class SimulatedAnnealingLabeler extends AbstractLabeler {

  /**
   * candidates[i] lists the candidate nodes of label node i, in the order of its label list.
   * labeling[i] is the chosen candidate, or null when there is none.
   */
  private Node[][] candidates; // the map of label nodes
  // to lists of labels

  private Node[] labeling; // the current labeling

  private int[] conflictCounts; // count of overlaps for each label
  private Embedding occupied; // map of labels to boolean values

  /**
   * The objective is the sum of nodeCost over chosen candidates plus 1 for each label node with at
   * least one conflict.
   */
  private double objective; // the objective function value
  private double initialTemperature = 2.5; // initial temperature for

  // simulated annealing scheme

  private int maxRounds = 50; // maximum number of rounds

  // of simulated annealing

  private int movesPerRound = 100; // number of potential moves to try

  // during each round

  private boolean randomized = false; // when set, the random generator

  // starts from a fixed seed
  SeededRandom random;

  // debug switches
  private static final boolean debugTrace = false;

  private static final boolean debugMoves = false;

  private static final boolean debugConflicts = false;

  public boolean isRandomized() {

    return this.randomized;
  }

  public void setRandomized(boolean randomized) {

    this.randomized = randomized;
  }

  /**
   * Compute a labeling using simulated annealing.
   * 
   * @see LabelNode
   * @see #initCandidates
   */


  @Override
  protected NodeList labelNodes(LabelNode[] nodes) {

    Logger2.log(this, "Simulated Annealing !");

    this.labeling = new Node[nodes.length];

    this.occupied = this.graph.newMark();

    for (NodeCursor nc = this.graph.nodes(); nc.valid(); nc.next()) {

      this.occupied.put(nc.node(), false);
    }

    // When randomized is set, the generator starts from seed 11 so runs are repeatable.
    this.random = this.isRandomized() ? new SeededRandom(11l) : new SeededRandom();

    boolean allLabelsEmpty = randomInitialLabels(nodes, this.labeling);

    // This early return matters: perturbLabels skips empty candidate lists without counting a
    // move, so it could never finish if all lists were empty.
    if (allLabelsEmpty) {
      return new NodeList();
    }

    this.objective = 0;

    // Must be allocated before totalCost, which fills it.
    this.conflictCounts = new int[nodes.length];

    this.objective = this.totalCost(nodes);

    Logger2.log(this, "Init finished, obj:" + this.objective);

    this.coolDown(nodes, this.labeling);

    NodeList labelNodes = new NodeList();

    for (int i = 0; i < this.labeling.length; i++) {

      if (this.labeling[i] != null) {
        labelNodes.add(this.labeling[i]);
      }
    }

    Logger2.log(this, "Labeling finished");

    return labelNodes;

  }

  /**
   * Creates one graph node per candidate, recording the candidate in edgeOf and its label node's
   * index in indexOf. Every label list must be non-null here.
   */
  @Override
  protected void initCandidates(LabelNode[] nodes) {

    // create indexed set representation of candidate labels
    // for placement locations, assigning labelitems to them

    this.candidates = new Node[nodes.length][];

    for (int i = 0; i < nodes.length; i++) {

      ItemList labels = nodes[i].getLabels();

      this.candidates[i] = new Node[labels.size()];

      int k = 0;

      ItemIterator it = labels.iterator();
      while (it.hasNext()) {

        EdgeInsertion ei = (EdgeInsertion) it.current();

        Node n = this.graph.newNode();

        this.edgeOf.put(n, ei);
        this.indexOf.put(n, i);

        this.candidates[i][k++] = n;

        it.next();
      }
    }
  }

  /**
   * Label nodes without candidates keep a null entry. Returns true only if every label node had
   * none.
   */
  protected boolean randomInitialLabels(LabelNode[] nodes, Node[] labeling) {

    boolean allLabelsEmpty = true;

    for (int labelNo = 0; labelNo < nodes.length; labelNo++) {

      if (this.candidates[labelNo].length == 0) {

        continue;
      }

      allLabelsEmpty = false;

      int labelIndex = this.random.nextInt(this.candidates[labelNo].length);

      //randomly assign labels to each of the labelspaces
      labeling[labelNo] = this.candidates[labelNo][labelIndex];

      //and mark them occupied
      this.occupied.put(labeling[labelNo], true);
    }

    return allLabelsEmpty;
  }

  /**
   * Example: an overlapping candidate with computeCost 0.8 scores 1 + 0.2 = 1.2, while an
   * overlap-free one with the same value scores 0.2.
   */
  private double nodeCost(Node n) {

    double cost = 0;

    // the graphITem contains a costvalue, normalized between 0 and 1
    // where 1 is best and 0 is worst
    // since we want to minimize the cost here, we need to get the
    // complement
    EdgeInsertion ei = (EdgeInsertion) this.edgeOf.get(n);

    // in fact, first penalize overlaps in general, then fine tune them by
    // their actual cost value, all together guaranteeing, that every
    // ovelap free label scores better than every overlapping one
    if (ei.overlapCount() > 0) {

      cost = 1;
    }

    cost += (1 - this.computeCost(ei));

    return cost;

  }

  // sum of the label costs plus one for every label that has a conflict
  private double totalCost(LabelNode[] nodes) {

    // Example: chosen costs 0.2, 0.5 and 1.3, with two of the three label nodes in conflict, give
    // 0.2 + 0.5 + 1.3 + 2 = 4.0. This also resets and refills conflictCounts.
    double counts = 0;

    for (int labelNo = 0; labelNo < nodes.length; labelNo++) {

      this.conflictCounts[labelNo] = 0;

      if (this.labeling[labelNo] == null) {

        continue;
      }

      // and also count all the conflicts for this label
      for (NodeCursor nc = this.labeling[labelNo].neighbors(); nc.valid(); nc.next()) {

        if (this.occupied.contains(nc.node())) {

          this.conflictCounts[labelNo]++;
        }
      }

      // and penalize for conflicts
      if (this.conflictCounts[labelNo] > 0) {

        counts++;
      }

      counts += nodeCost(this.labeling[labelNo]);
    }

    return counts;
  }

  /**
   * Temperature is quartered after each round: 2.5, 0.625, 0.156 and so on. The loop ends after a
   * round with no improvement, or after maxRounds + 1 rounds.
   */
  protected void coolDown(LabelNode[] nodes, Node[] labeling) {

    boolean labelsChanged;
    double temperature;
    int numOfLabels;
    temperature = this.initialTemperature;

    numOfLabels = nodes.length;
    int rounds = 0;

    labelsChanged = true;

    while (labelsChanged) {

      // in each round of simulated annealing, loop until no new improvement
      labelsChanged = perturbLabels(nodes, labeling, temperature, numOfLabels);

      temperature = 0.25 * temperature;
      rounds++;

      // stop after the maximum number of rounds
      if (rounds > this.maxRounds) {

        labelsChanged = false;
      }
    }
  }

  /** Variant that recomputes the total cost after every move. */
  protected boolean perturbNodes(LabelNode[] nodes, Node[] labeling, double temperature, int numOfLabels) {

    // Runs movesPerRound times numOfLabels moves, recomputing the whole objective after each one.
    // A label node with a single candidate still uses up a move.
    boolean approximationImproved = false;

    // main loop where potential moves get evaluated
    int moves = 0;

    while (moves < this.movesPerRound * numOfLabels) {

      int labelNo = this.random.nextInt(numOfLabels);

      // select a new random candidate position for one random label space
      int select = this.random.nextInt(this.candidates[labelNo].length);

      if (this.candidates[labelNo].length == 1) {

        moves++;
        continue;
      }

      //			 save state before potential move
      Node currentLabel = labeling[labelNo];

      Node candidate = this.candidates[labelNo][select];
      labeling[labelNo] = candidate;
      this.occupied.put(currentLabel, false);
      this.occupied.put(candidate, true);

      double lastObj = this.objective;

      int oldConflictCount = this.conflictCounts[labelNo];

      // the slow way...
      this.objective = totalCost(nodes);

      // compute change in potential, accept negative changes automatically
      double deltaPot = this.objective - lastObj;

      if (deltaPot > 0) {

        // An uphill move is undone with probability 1 - exp(-delta / T). For delta 1 that is about
        // 0.33 at T 2.5 and about 0.998 at T 0.156. Downhill and equal moves are always kept.
        double temp = Math.exp(-deltaPot / temperature);
        temp = 1 - temp;
        double p = this.random.nextDouble();

        if (p < temp) {

          // we're not accepting a positive change, but undo the move
          this.objective = lastObj;
          this.occupied.put(currentLabel, true);
          this.occupied.put(candidate, false);
          labeling[labelNo] = currentLabel;
          this.conflictCounts[labelNo] = oldConflictCount;
        }
      }

      // keep track of any improved results
      if (lastObj > this.objective) {

        approximationImproved = true;
      }

      moves++;
    }

    logConflicts(nodes);

    return approximationImproved;

  }

  // updates the objective incrementally, including edge and node overlaps
  protected boolean perturbLabels(LabelNode[] nodes, Node[] labeling, double temperature, int numOfLabels) {

    // This variant updates the objective incrementally and runs a fixed 50 times numOfLabels
    // moves. The randomly picked candidate may equal the current one.
    boolean approximationImproved = false;
    // main loop where potential moves get evaluated
    int moves = 0;
    double lastObj;

    while (moves < 50 * numOfLabels) {

      int labelNo = this.random.nextInt(numOfLabels);

      // Empty candidate lists do not count as a move.
      if (this.candidates[labelNo].length == 0) {

        continue;
      }

      // select a new random candidate position for one random label space
      int select = this.random.nextInt(this.candidates[labelNo].length);

      if (this.candidates[labelNo].length == 1) {

        moves++;
        continue;
      }

      //			 save state before potential move
      Node currentLabel = labeling[labelNo];

      Node candidate = this.candidates[labelNo][select];
      labeling[labelNo] = candidate;
      this.occupied.put(currentLabel, false);
      this.occupied.put(candidate, true);

      lastObj = this.objective;

      int oldConflictCount = this.conflictCounts[labelNo];

      // update the objective value
      // in total we lose the old labels value, but add in the new
      this.objective -= nodeCost(currentLabel);
      this.objective += nodeCost(candidate);

      // to tell label conflicts...

      // we lose all conflicts with the old positions neighbors
      for (NodeCursor nc = currentLabel.neighbors(); nc.valid(); nc.next()) {

        Node dest = nc.node();

        // The own position is excluded. Candidates of the same label node, checked below, are
        // excluded as well.
        if (this.occupied.contains(dest) && dest != currentLabel) {

          // don't get confused by things that I've set to occupied...
          int destIndex = this.indexOf.get(dest);

          if (destIndex != labelNo) {

            this.conflictCounts[destIndex]--;

            // A neighbour whose count drops to zero no longer has a conflict, which removes its 1
            // from the objective.
            if (this.conflictCounts[destIndex] == 0) {

              //lost a conflict!
              this.objective--;
            }
          }

        }
      }

      // we may get multiple conflicts in the new positions neighbors
      int newConflictCount = 0;

      for (NodeCursor nc = candidate.neighbors(); nc.valid(); nc.next()) {

        Node dest = nc.node();

        if (this.occupied.contains(dest) && dest != candidate) {

          // don't get confused by things that I've set to occupied...
          int destIndex = this.indexOf.get(dest);

          if (destIndex != labelNo) {

            this.conflictCounts[destIndex]++;
            newConflictCount++;

            // A neighbour's first conflict adds 1 to the objective.
            if (this.conflictCounts[destIndex] == 1) {

              // gained a conflict!
              this.objective++;
            }
          }

        }
      }

      this.conflictCounts[labelNo] = newConflictCount;

      // The moved label node's own conflict state is adjusted the same way.
      if (oldConflictCount == 0 && newConflictCount > 0) {

        this.objective++;
      }

      if (oldConflictCount > 0 && newConflictCount == 0) {

        this.objective--;
      }

      double dX = this.objective - lastObj;

      if (dX > 0) { // negative changes are accepted automatically

        double temp = Math.exp(-dX / temperature);
        temp = 1 - temp;
        double p = this.random.nextDouble();

        if (p < temp) {

          // we're not accepting a postive change, but undo the move
          this.objective = lastObj;

          this.occupied.put(currentLabel, true);
          this.occupied.put(candidate, false);

          labeling[labelNo] = currentLabel;

          this.conflictCounts[labelNo] = oldConflictCount;

          for (NodeCursor nc = currentLabel.neighbors(); nc.valid(); nc.next()) {

            Node dest = nc.node();
            int destIndex = this.indexOf.get(dest);
            // since we're undoing a move, this will bring back old
            // conflicts
            if (destIndex != labelNo && this.occupied.contains(dest)) {
              this.conflictCounts[destIndex]++;
            }
          }

          for (NodeCursor nc2 = candidate.neighbors(); nc2.valid(); nc2.next()) {

            Node dest = nc2.node();
            int destIndex = this.indexOf.get(dest);
            // since we're undoing a move, this will lose new conflicts
            if (destIndex != labelNo && this.occupied.contains(dest)) {
              this.conflictCounts[destIndex]--;
            }
          }
        }
      }
      if (lastObj > this.objective) {

        approximationImproved = true;
      }

      moves++;
    }

    return approximationImproved;
  }

  /**
   * Recomputes conflictCounts from scratch, overwriting the values kept incrementally.
   */
  private void logConflicts(LabelNode[] nodes) {

    Logger2.log(this, "---------- Conflicts: ----------");
    int ol = 0;

    for (int labelNo = 0; labelNo < nodes.length; labelNo++) {

      this.conflictCounts[labelNo] = 0;

      for (NodeCursor nc = this.labeling[labelNo].neighbors(); nc.valid(); nc.next()) {
        if (this.occupied.contains(nc.node())) {
          this.conflictCounts[labelNo]++;
        }
      }
      ol += this.conflictCounts[labelNo];

      Logger2.log(this, "Label: " + nodes[labelNo] + " Conflict count: " + this.conflictCounts[labelNo]);
    }
    Logger2.log(this, "Total Overlaps: " + ol);
  }

  /**
   * Blocks until console input arrives. Any exception is ignored.
   */
  private void pauseDebug(LabelNode[] nodes) {

    try {

      for (int i = 0; i < nodes.length; i++) {

        EdgeInsertion ei = (EdgeInsertion) this.edgeOf.get(this.labeling[i]);
        ei.printState();
      }
      System.in.read();

    } catch (Exception ex) {
    }
  }

  private void pauseDebugAt(LabelNode[] nodes, int pause) {

    try {

      EdgeInsertion ei = (EdgeInsertion) this.edgeOf.get(this.labeling[pause]);
      ei.printState();
      System.in.read();

    } catch (Exception ex) {
    }
  }

}
