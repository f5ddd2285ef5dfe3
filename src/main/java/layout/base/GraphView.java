package layout.base;

import graph.base.ArcCosts;

import java.util.Iterator;

/**
 * A graph seen through keys: its node and edge objects, the ends of an edge object, and data
 * providers by key.
 */
public interface GraphView {
  Iterator nodeObjects();
  Iterator edgeObjects();
  Object getSource(Object edge);
  Object getTarget(Object edge);
  /**
   * getDataProvider takes one of these keys.
   */
  Object[] getDataProviderKeys();
  ArcCosts getDataProvider(Object key);
}
