package graph.centrality;

import graph.base.Node;

import java.util.Arrays;

/**
 * The visit marks that node visitors share. A round of traversal begins with {@link #prepare()}:
 * marks of earlier rounds no longer count, so each node is reached once per round.
 */
public final class Traversal {
  /**
   * Static, so all visitors share one mark array and one round counter.
   */
  private static int[] marks = new int[0];
  /**
   * New entries are 0 and round starts at 1, so a fresh entry never counts as marked.
   */
  private static int round = 1;

  private Traversal() {
  }

  /** Begins a new round: every node counts as unvisited again. */
  public static void prepare() {
    round++;
  }

  /** Marks v as reached in this round; false where it already was. */
  static boolean mark(Node v) {
    int i = v.index();
    // Grows to at least i + 1, otherwise doubles. Example: length 4 and index 5 give length 8.
    if (i >= marks.length) marks = Arrays.copyOf(marks, Math.max(i + 1, 2 * marks.length));
    if (marks[i] == round) return false;
    marks[i] = round;
    return true;
  }
}
