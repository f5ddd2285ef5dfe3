/*
 * Binary min-heap of HeapNode items keyed by int, stored 1-based in an array. Each item keeps its
 * own position, so remove and decreaseKey can find it directly without searching. Slot 0 serves as
 * a sentinel during sift-up.
 */
package graph.layout.orthogonal;

class MinHeap {

    private HeapNode heap[];
    private int size;

    public MinHeap(int n) {
        // Capacity n + 2 covers slot 0 and the slot past the end that siftDown writes to.
        heap = new HeapNode[n + 2];
        size = 0;
    }

    public void insert(int key, HeapNode data) {
        size++;
        data.key = key;
        data.position = size;
        siftUp(size, data);
    }

    public void clear() {

        for (int i = 1; i <= size; i++) {
            heap[i] = null;
        }
        size = 0;
    }

    public void siftUp(int pos, HeapNode data) {

        int parent;

        // With the item itself in slot 0, the loop stops at the root, because a key is never
        // greater than itself.
        heap[0] = data;

        parent = pos / 2;
        HeapNode hNode = heap[parent];
        // Parents with larger keys move down one level, for example inserting key 2 below parents
        // 5 and 3 moves both down and puts 2 at the root.
        while (hNode.key > data.key) {
            heap[pos] = hNode;
            hNode.position = pos;
            pos = parent;
            parent = parent >> 1;
            hNode = heap[parent];
        }
        heap[pos] = data;
        data.position = pos;
    }

    public void siftDown(int pos, HeapNode data) {

        int child;

        child = pos << 1;
        // Copies the last entry one slot past the end before the children are compared.
        heap[size + 1] = heap[size];

        while (child <= size) {

            HeapNode cNode = heap[child];
            // Picks the smaller of the two children; a right child exists only while child < size.
            if (child < size && heap[child + 1].key < cNode.key) {
                cNode = heap[++child];
            }

            if (data.key > cNode.key) {
                heap[pos] = cNode;
                cNode.position = pos;
                pos = child;
                child = child << 1;
            } else break;
        }
        heap[pos] = data;
        data.position = pos;
    }

    public void remove(HeapNode node) {

        HeapNode last = heap[size];
        heap[size] = null;
        size--;

        // When the removed item was the last one, shrinking the heap is enough.
        if (node == last) return;
        // The last item is moved into the freed slot and sifts down when its key is larger, and up
        // otherwise.
        if (last.key > node.key) {
            siftDown(node.position, last);
        } else {
            siftUp(node.position, last);
        }
    }

    /**
     * Only sifts up, so the new value must not be larger than the old key.
     */
    public void decreaseKey(HeapNode data, int value) {

        data.key = value;
        siftUp(data.position, data);
    }

    public HeapNode peek() {

        return heap[1];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int getSize() {
        return size;
    }

}
