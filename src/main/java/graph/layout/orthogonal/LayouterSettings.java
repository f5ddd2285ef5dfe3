/*
 * Declares the options an orthogonal layouter exposes: a grid size, a minimum spacing and four
 * style codes held as shorts, each with a getter and setter, plus a compact flag that has only a
 * setter.
 */
package graph.layout.orthogonal;

/**
 * The settings of an orthogonal layouter.
 */
public interface LayouterSettings {
  int getGridSize();

  void setGridSize(int gridSize);

  short getEdgeStyle();

  void setEdgeStyle(short style);

  short getNodeStyle();

  void setNodeStyle(short style);

  short getRoutingStyle();

  void setRoutingStyle(short style);

  short getLabelStyle();

  void setLabelStyle(short style);

  int getMinSpacing();

  void setMinSpacing(int minSpacing);

  void setCompact(boolean compact);
}
