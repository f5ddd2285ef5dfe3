package app.compaction;

import graph.base.ItemList;
import graph.base.Node;

import java.util.Iterator;

/**
 * A segment of the segment network that is layered above the original graph.
 */
public class Segment {
  /** association with Segmentation graph */
  private Node node;

  /** anchor node */
  private Node anchor;

  /** unique id */
  private int index;

  /** this segment belongs to the source/sink class */
  private short kind;

  /** used by chain access functions */
  private Segment prev;

  /** used by chain access functions */
  private Segment next;

  /** the nodes that are to be layouted */
  private ItemList members;
  
  /** the computed position in the respective layer */
  private int position;
  
  /**
   * Both degrees start at 0 and change only through their setters; nothing here keeps them in line
   * with the graph.
   */
  private int inDegree = 0;
  private int outDegree = 0;

  /** class constants */
  public static final short SOURCE = 0;
  /**
   * Any other kind value makes isSink and isSource both false.
   */
  public static final short SINK   = 1;

  /** 
   * Constructor.
   * <br>
   * Initializes collections.
   */
  public Segment(Node _node, int _index, short _kind) {
    this.node = _node;
    this.index = _index;
    this.kind = _kind;
    
    // The member list starts empty, so the first and last member accessors have nothing to return
    // until addMember is called.
    this.members = new ItemList();
  }

  /** Adds a member node to this segment
   * 
   * @param no
   */
  public void addMember(Node no) {
    this.members.add(no);
  }
  
  /** Sets a Anchor Node as helper node
   * 
   * @param aNode
   */
  public void setAnchor(Node aNode) {
    this.anchor = aNode;
  }
 
  /** Gets the anchor Node
   * @return anchor
   */
  public Node getAnchor() {
    return anchor;
  }  
  
  /**
   * @return Node: Returns the node associated with this segment
   */
  public Node getNode() {
    return this.node;
  }
  
  /**
   * @return short: Return the segment kind
   */
  public short getKind() {
    return this.kind;
  }

  /**
   * @return True if this is a sink segment, False otherwise
   */
  public boolean isSink() {
    return (this.kind == Segment.SINK);
  }
  
  /**
   * @return True if this is a source segment, False otherwise
   */
  public boolean isSource() {
    return (this.kind == Segment.SOURCE);
  }
  
  /**
   * @return int: Returns the segment's unique id
   */
  public int getIndex() {
    return this.index;
  }
  
  /**
   * Sets prev and next pointer for double-linked chain access.
   * 
   * @param prev
   * @param next
   */
  public void setLinks(Segment prev, Segment next) {
    // Both links are set at once; passing null ends the chain on that side.
    this.prev = prev;
    this.next = next;
  }
  
  /**
   * @return Segment: Returns the segment ahead
   */
  public Segment getPrev() {
    return this.prev;
  }

  /**
   * @return Segment: Returns the segment that follows behind
   */
  public Segment getNext() {
    return this.next;
  }
  
  /** Gets the first member of the list of members.
   * 
   * @return Node
   */
  public Node getFirstMember() {
    return (Node) this.members.first();
  }
  
  /**
   * Gets the last member of the list of members.
   * 
   * @return Node
   */
  public Node getLastMember() {
    return (Node) this.members.last();
  }
  
  /** 
   * Returns the node list
   * 
   * @return ItemList
   */
  public ItemList getMembers() {
    return this.members;
  }
 
  /** 
   * Returns the position of this segment
   * 
   * @return int
   */
  public int getPosition() {
    return this.position;
  }
  
  /**
   * Sets the position of this segment
   * 
   * @param position
   */
  public void setPosition(int position) {
    this.position = position;
  }

  /** Returns the in-degree of this segment */
  public int getInDegree() {
    return this.inDegree;
  }
  
  /** Returns the out-degree of this segment */
  public int getOutDegree() {
    return this.outDegree;
  }

  /** Sets the in-degree of this segment */
  public void setInDegree(int inDegree) {
    this.inDegree = inDegree;
  }
  
  /** Sets the out-degree of this segment */
  public void setOutDegree(int outDegree) {
    this.outDegree = outDegree;
  }
  
  /**
   * Returns a simple String representation of all members of the segment.
   * 
   * @return String
   */
  @Override
  public String toString() {
    // Members joined by "-", e.g. nodes a, b, c give "a-b-c"; with no members the result is empty.
    String members = new String();
    
    Iterator iMembers = java.util.Arrays.asList(this.members.toArray()).iterator();
    boolean firstLoop = true;
    
    while (iMembers.hasNext()) {
      if (!firstLoop)
        members += "-";

      members += iMembers.next().toString();
      firstLoop = false;
    }
    
    return members;
  }
  
}
