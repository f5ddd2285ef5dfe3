package app.diagram;

import app.graph.GraphChangeEvent;
import app.graph.GraphListener;
import app.graph.UndoableCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the undo and redo history of recorded commands. Commands recorded between a batch start
 * (event type 12) and its end (13) are undone and redone as one step; commands recorded while a
 * step is replayed are ignored.
 */
public class GraphUndoManager implements GraphListener {
  private final List<List<UndoableCommand>> undoSteps = new ArrayList<>();
  private final List<List<UndoableCommand>> redoSteps = new ArrayList<>();
  private List<UndoableCommand> batch;
  private int nesting;
  private boolean replaying;

  public GraphUndoManager() {
  }

  /** Records a command as a step of its own, or as part of the open batch. */
  public void addCommand(UndoableCommand command) {
    // Undo and redo record commands as they replay; ignoring them here keeps the history
    // unchanged.
    if (replaying) return;
    if (nesting > 0) {
      batch.add(command);
      return;
    }
    List<UndoableCommand> step = new ArrayList<>();
    step.add(command);
    push(step);
  }

  private void push(List<UndoableCommand> step) {
    undoSteps.add(step);
    // A new step ends the redo history; its commands get cleanup before they are dropped.
    for (List<UndoableCommand> s : redoSteps) for (UndoableCommand c : s) c.cleanup();
    redoSteps.clear();
  }

  /** Whether a step is being undone or redone. */
  public boolean isReplaying() { return replaying; }

  public void handleCommand(GraphChangeEvent event) {
    if (event.getType() == GraphChangeEvent.PRE_EVENT) {
      // nesting counts nested batches: only the outermost start opens a batch, and only its end
      // records it. Empty batches leave no step, and an end without a start is ignored.
      if (nesting++ == 0) batch = new ArrayList<>();
    } else if (event.getType() == GraphChangeEvent.POST_EVENT && nesting > 0) {
      if (--nesting == 0 && !batch.isEmpty()) push(batch);
    }
  }

  /** Takes back the last step (its commands in reverse order). */
  public void undoAction() {
    if (undoSteps.isEmpty()) return;
    List<UndoableCommand> step = undoSteps.remove(undoSteps.size() - 1);
    replaying = true;
    try {
      // The last command is undone first; redo replays them in recorded order.
      for (int i = step.size() - 1; i >= 0; i--) step.get(i).undo();
    } finally {
      replaying = false;
    }
    redoSteps.add(step);
  }

  /** Makes the last undone step again. */
  public void redoAction() {
    if (redoSteps.isEmpty()) return;
    List<UndoableCommand> step = redoSteps.remove(redoSteps.size() - 1);
    replaying = true;
    try {
      for (UndoableCommand c : step) c.redo();
    } finally {
      replaying = false;
    }
    undoSteps.add(step);
  }
}
