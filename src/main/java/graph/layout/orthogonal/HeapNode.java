package graph.layout.orthogonal;

/**
 * An entry of a {@link MinHeap}: its key and its slot in the heap.
 */
class HeapNode {
  /**
   * Smaller keys leave a MinHeap first.
   */
  public int key;
  public int position;
}
