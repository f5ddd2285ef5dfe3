package app.edit.edge;

import app.anim.Viewable;

/**
 * Hears of the animations of an {@link AnimationFactory} built for it: each frame (changed), node
 * animations and path strokes starting and ending. It supplies the diagram they run on; a player
 * attached to it shows the frames there.
 */
public interface AnimationListener extends Viewable {
  Diagram getDiagram();

  void changed();

  void nodeStarted(NodeRealizer node);

  void nodeEnded(NodeRealizer node);

  void strokeStarted(Animations.PathStroke stroke);

  void strokeEnded(Animations.PathStroke stroke);

  /**
   * A player attached to this listener calls this after every frame, which redraws the diagram.
   */
  default void updateView() {
    getDiagram().updateView();
  }
}
