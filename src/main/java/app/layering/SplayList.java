/*
 * Keeps elements in a splay tree ordered by position rather than by key: each node stores the size
 * of its subtree, and an element's index is its in-order rank, worked out from those sizes on the
 * way down. Adding at either end walks the outer spine, hangs the new node there and splays it to
 * the root, while get descends by rank and splays the hit. The list can be cut with splitAt and
 * joined with append(ElementList). The first and last nodes are cached for constant-time end
 * access, and only the current root carries a reference to this list as owner. Iteration and
 * sublists work on an in-order copy of the elements.
 */
package app.layering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Maintains a splay tree indexed by integer.
 */
public class SplayList implements List, ElementList {

    /**
     * The root changes on every splay, so no node reference other than first and last stays at a
     * fixed place in the tree.
     */
    private SplayNode root;
    private SplayNode first, last;
    private Comparator comparator = null;
    private LayerEntry listener;

    public SplayList() {
        root = null;
        first = null;
        last = null;
    }
    
    /**
     * Tree node; size counts this node plus all its descendants and must be recomputed whenever
     * its children change.
     */
    class SplayNode {
        Object element;
        SplayNode parent, left, right;
        SplayList owner;
        int size;
        SplayNode(Object o) {
            parent = null;
            left = null;
            right = null;
            owner = null;
            size = 1;
            element = o;
        }
        public SplayList getOwner() {
            return owner;
        }

        public void setOwner(SplayList n) {
            owner = n;
        }
    }

    private SplayNode toNode(Object o) {
        if(comparator == null) {
        }
        return null;
    }

    /**
     * Builds a fresh in-order copy; iterators and sublists made from it do not write back into the
     * tree.
     */
    private List toList() {
        ArrayList l = new ArrayList();
        if(root != null) {
            collectInto(root, l);
        }
        return l;
    }

    private void collectInto(SplayNode node, List l) {
        if(node.left != null) {
            collectInto(node.left, l);
        }
        l.add(node.element);
        if(node.right != null) {
            collectInto(node.right, l);
        }
    }
    
    public void insert(Object o) {
        SplayNode target = toNode(o);
        splay(target);
    }

    /**
     * Rotates node upward until it has no parent, choosing a single rotation when the parent is
     * the root, a same-side double rotation when node and parent lean the same way, and a mixed
     * one otherwise; the owner mark then moves from the old root to the new one.
     */
    protected void splay(SplayNode node) {
        SplayNode parent;
        while(node.parent != null) {
            parent = node.parent;
            if(parent.parent == null) {
                rotateSingle(node);
            } else if((isLeftChild(node) && isLeftChild(parent)) ||
                      (isRightChild(node) && isRightChild(parent))) {
                rotateDouble(node);
            } else {
                rotateMixed(node);
            }
        }
        root.setOwner(null);
        node.setOwner(this);
        root = node;
    }

    /**
     * Returns rather than stores the size, so callers must assign it, children first, since a
     * parent's size reads its children's stored sizes.
     */
    private int updateSize(SplayNode node) {
        int rs = 0, ls = 0;
        if(node.right != null) {
            rs = node.right.size;
        }
        if(node.left != null) {
            ls = node.left.size;
        }
        return 1 + rs + ls;
    }
    
    /**
     * Used only when parent is the root, so node.parent becomes null and neither grandparent
     * branch fires.
     */
    private void rotateSingle(SplayNode node) {
        SplayNode parent = node.parent;
        boolean left = isLeftChild(node);
        node.parent = parent.parent;
        if(isLeftChild(parent)) {
            parent.parent.left = node;
        } else if(isRightChild(parent)) {
            parent.parent.right = node;
        }
        if(left) {
            parent.left = node.right;
            if(node.right != null) {
                node.right.parent = parent;
            }
            // The parent's size is recomputed before node's because node's new size reads it.
            parent.size = updateSize(parent);
            parent.parent = node;
            node.right = parent;
        } else {
            parent.right = node.left;
            if(node.left != null) {
                node.left.parent = parent;
            }
            parent.size = updateSize(parent);
            parent.parent = node;
            node.left = parent;
        }
        node.size = updateSize(node);
    }
    
    /**
     * Same-side case: the grandparent is rotated down first, then the parent, leaving node above
     * parent above grandparent; sizes are refreshed grandparent, parent, node.
     */
    private void rotateDouble(SplayNode node) {
        SplayNode parent = node.parent,
            grandparent = parent.parent;
        boolean left = isLeftChild(node);
        node.parent = grandparent.parent;
        if(isLeftChild(grandparent)) {
            grandparent.parent.left = node;
        } else if(isRightChild(grandparent)) {
            grandparent.parent.right = node;
        }
        if(left) {
            grandparent.left = parent.right;
            if(parent.right != null) {
                parent.right.parent = grandparent;
            }
            grandparent.size = updateSize(grandparent);
            grandparent.parent = parent;
            parent.right = grandparent;
            parent.left = node.right;
            if(node.right != null) {
                node.right.parent = parent;
            }
            parent.size = updateSize(parent);
            parent.parent = node;
            node.right = parent;
        } else {
            grandparent.right = parent.left;
            if(parent.left != null) {
                parent.left.parent = grandparent;
            }
            grandparent.size = updateSize(grandparent);
            grandparent.parent = parent;
            parent.left = grandparent;
            parent.right = node.left;
            if(node.left != null) {
                node.left.parent = parent;
            }
            parent.size = updateSize(parent);
            parent.parent = node;
            node.left = parent;
        }
        node.size = updateSize(node);
    }

    /**
     * Opposite-side case: node's two subtrees are handed to parent and grandparent, which then
     * become node's two children.
     */
    private void rotateMixed(SplayNode node) {
        SplayNode parent = node.parent,
            grandparent = parent.parent;
        boolean right = isRightChild(node);
        node.parent = grandparent.parent;
        if(isLeftChild(grandparent)) {
            grandparent.parent.left = node;
        } else if(isRightChild(grandparent)) {
            grandparent.parent.right = node;
        }
        if(right) {
            grandparent.left = node.right;
            if(node.right != null) {
                node.right.parent = grandparent;
            }
            grandparent.size = updateSize(grandparent);

            grandparent.parent = node;
            parent.right = node.left;
            if(node.left != null) {
                node.left.parent = parent;
            }
            parent.size = updateSize(parent);
                
            parent.parent = node;
            node.right = grandparent;
            node.left = parent;
        } else {
            grandparent.right = node.left;
            if(node.left != null) {
                node.left.parent = grandparent;
            }
            grandparent.size = updateSize(grandparent);
                
            grandparent.parent = node;
            parent.left = node.right;
            if(node.right != null) {
                node.right.parent = parent;
            }
            parent.size = updateSize(parent);
                
            parent.parent = node;
            node.right = parent;
            node.left = grandparent;
        }
        node.size = updateSize(node);
    }
    
    /**
     * Constant time because the root's subtree size is the whole list's size.
     */
    public int size()
    {
        if(root == null) {
            return 0;
        } else {
            return root.size;
        }
    }

    public void clear()
    {
        root = null;
        first = null;
        last = null;
    }

    public boolean isEmpty()
    {
        return root == null;
    }

    public boolean contains(Object o)
    {
        return false;
    }

    public Iterator iterator()
    {
        return toList().iterator();
    }

    public Object[] toArray()
    {
        return null;
    }

    public Object[] toArray(Object a[])
    {
        return null;
    }

    /**
     * Returns the object at the given key enforcing balance by splaying
     * the target node to the root.
     */
    public Object get(int key)
    {
        if (key < 0 || key >= size())
            throw new IndexOutOfBoundsException();
        SplayNode node;
        node = root;
        int index = -1;
        while(node != null) {
            index = computeIndex(node, index);
            if(key < index) {
                node = node.left;
            } else if(key > index) {
                node = node.right;
            } else {
                splay(node);
                return node.element;
            }
        }
        return null;
    }

    /**
     * Given a node and the index of its parent, compute the index of
     * the node itself.
     * @param node current node
     * @param index the index of the parent node, unused at the root
     * @return index of the current node
     */
    private int computeIndex(SplayNode node, int index) {
        // For a root with a left subtree of 3 nodes the index is 3; its right child with a left
        // subtree of 2 gets 3 + 1 + 2 = 6, and a left child with a right subtree of 2 under an
        // index-6 node gets 6 - 1 - 2 = 3.
        int mysize;
        if(node == root) {
            if(root.left == null) {
                mysize = 0;
            } else {
                mysize = root.left.size;
            }
        } else if(isLeftChild(node)) {
            mysize = index - 1;
            if(node.right != null) {
                mysize -= node.right.size;
            }
        } else {
            mysize = index + 1;
            if(node.left != null) {
                mysize += node.left.size;
            }
        }
        return mysize;
    }
    
    private boolean isLeftChild(SplayNode node) {
        SplayNode parent = node.parent;
        if(parent == null) {
            return false;
        } else {
            return parent.left == node;
        }
    }

    private boolean isRightChild(SplayNode node) {
        SplayNode parent = node.parent;
        if(parent == null) {
            return false;
        } else {
            return parent.right == node;
        }
    }
    
    public Object set(int i, Object o)
    {
        return null;
    }

    public void add(int i, Object o)
    {
    }

    public Object remove(int i)
    {
        return null;
    }

    public int indexOf(Object o)
    {
        return 0;
    }

    public int lastIndexOf(Object o)
    {
        return 0;
    }

    /**
     * Always reports a change, since append never rejects an element.
     */
    public boolean add(Object o)
    {
        append(o);
        return true;
    }
    
    /**
     * Every node on the right spine gains the new node as a descendant, so each size is raised by
     * one while walking down; the new node is then splayed to the root.
     */
    private SplayNode append(Object o) {
        SplayNode atNode;
        SplayNode target = new SplayNode(o);
        if(root == null) {
            root = target;
            root.setOwner(this);
            first = target;
            last = target;
        } else {
            atNode = root;
            atNode.size += 1;
            while(atNode.right != null) {
                atNode = atNode.right;
                atNode.size += 1;
            }
            atNode.right = target;
            target.parent = atNode;
            last = target;
            splay(target);
        }
        return target;
    }

    /**
     * Mirror of append along the left spine, moving first instead of last.
     */
    private SplayNode prepend(Object o) {
        SplayNode atNode;
        SplayNode target = new SplayNode(o);
        if(root == null) {
            root = target;
            root.setOwner(this);
            first = target;
            last = target;
        } else {
            atNode = root;
            atNode.size += 1;
            while(atNode.left != null) {
                atNode = atNode.left;
                atNode.size += 1;
            }
            atNode.left = target;
            target.parent = atNode;
            first = target;
            splay(target);
        }
        return target;
    }
    
    public boolean remove(Object o)
    {
        return false;
    }

    public boolean containsAll(Collection c)
    {
        return false;
    }

    /**
     * add is evaluated before modified so that every element is added even after the first
     * success; the result is true exactly when c is not empty.
     */
    public boolean addAll(Collection c)
    {
        boolean modified = false;
        Iterator it = c.iterator();
        while(it.hasNext()) {
            modified = add(it.next()) || modified;
        }
        return modified;
    }

    public boolean addAll(int i, Collection c)
    {
        throw new UnsupportedOperationException();
    }
    
    public boolean removeAll(Collection c)
    {
        return false;
    }

    public boolean retainAll(Collection c)
    {
        return false;
    }

    public ListIterator listIterator()
    {
        return toList().listIterator();
    }

    public ListIterator listIterator(int i)
    {
        return toList().listIterator(i);
    }

    public List subList(int fromIndex, int toIndex)
    {
        return toList().subList(fromIndex, toIndex);
    }

    /**
     * The argument must be a SplayList; its nodes are moved over and it is left empty. Splaying
     * this list's rightmost node to the root first means that node has no right child and no
     * ancestors, so one size update covers the whole join.
     */
    @Override
    public void append(ElementList list)
    {
        if(list == null || list.size() == 0) return;
        SplayNode current;
        SplayList linked = (SplayList)list;
        if(root == null) {
            root = linked.root;
            first = linked.first;
            last = linked.last;
        } else {
            current = root;
            while(current.right != null) {
                current = current.right;
            }
            splay(current);
            current.right = linked.root;
            current.size += linked.root.size;
            linked.root.parent = current;
            linked.root.setOwner(null);
            last = linked.last;
        }
        linked.root = null;
        linked.first = null;
        linked.last = null;
    }

    /**
     * Splays the element's node to the root and cuts around it: the nodes before it stay here, the
     * nodes after it go to the returned list, and the element itself belongs to neither. For a b c
     * d e split at c, this list keeps a b and the result holds d e; if c was last, the result is
     * empty.
     */
    @Override
    public ElementList splitAt(Element k)
    {
        SplayNode key = ((LinkedElement)k).getHead();
        splay(key);
        SplayNode newLast = last;
        root = key.left;
        if(root != null) {
            root.parent = null;
            root.setOwner(this);
            last = rightmost();
        } else {
            first = null;
            last = null;
        }
        SplayList newleft = new SplayList();
        if(key.right != null) {
            newleft.root = key.right;
            newleft.root.parent = null;
            newleft.root.setOwner(newleft);
            newleft.first = newleft.leftmost();
            newleft.last = newLast;
        }
        key = null;
        return newleft;
    }

    @Override
    public LayerEntry getInfo() {return listener;}
    
    @Override
    public void setInfo(LayerEntry j) {listener = j;}

    /**
     * Splays the found node, so the root changes as a side effect.
     */
    private SplayNode rightmost() {
        if(root == null) return null;
        SplayNode right = root;
        while(right.right != null) {
            right = right.right;
        }
        splay(right);
        return right;
    }

    private SplayNode leftmost() {
        if(root == null) return null;
        SplayNode left = root;
        while(left.left != null) {
            left = left.left;
        }
        splay(left);
        return left;
    }
    
    /**
     * Returns the first element
     */
    @Override
    public Element getFirst()
    {
        if(first != null) {
            return (Element)first.element;
        } else {
            return null;
        }
    }

    /**
     * Returns the last element
     */
    @Override
    public Element getLast()
    {
        if(last != null) {
            return (Element)last.element;
        } else {
            return null;
        }
    }

    /**
     * The tree node is stored in the element so splitAt can later find the element's place without
     * searching.
     */
    @Override
    public void addLast(Element d)
    {
        SplayNode target = append(d);
        ((LinkedElement)d).setHead(target);
    }
    
    @Override
    public void addFirst(Element d)
    {
        SplayNode target = prepend(d);
        ((LinkedElement)d).setHead(target);
    }
    
    /**
     * Returns the Element at a given position
     */
    @Override
    public Element getAt(int position)
    {
        return (Element)get(position-1); 
    }

}
