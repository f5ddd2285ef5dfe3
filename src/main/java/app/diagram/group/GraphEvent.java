package app.diagram.group;

import java.util.EventObject;

/**
 * Event fired by a {@link GroupHierarchy}.
 */
public class GraphEvent extends EventObject {
  /**
   * GraphSelectionHandler records only KIND_NODE, KIND_EDGE and KIND_CHILDREN.
   */
  public static final byte KIND_VALUE = 0;
  public static final byte KIND_FLAG = 1;
  public static final byte KIND_BASE = 2;
  public static final byte KIND_HIDDEN = 3;
  public static final byte KIND_MOVE = 4;
  public static final byte KIND_EDIT = 5;
  public static final byte KIND_NODE = 6;
  public static final byte KIND_EDGE = 7;
  public static final byte KIND_CHILDREN = 8;
  public static final byte KIND_PAYLOAD = 10;
  public static final byte KIND_LAST = 11;
  /** event kind */
  private byte kind;
  /** transferred value */
  private Object value;
  /** transferred payload */
  private Object payload;

  /**
   * Initialize new event object with a type, value and payload.
   * @param source event source
   * @param kind event type
   * @param value event value
   * @param payload event payload
   */
  public GraphEvent(
          GroupHierarchy source, byte kind, graph.base.Graph value, Object payload) {
    // Both constructors store the same fields. The Graph overload only lets graph values bind
    // without a cast.
    super(source);
    this.kind = kind;
    this.value = value;
    this.payload = payload;
  }

  public GraphEvent(
          GroupHierarchy source, byte kind, Object value, Object payload) {
    super(source);
    this.kind = kind;
    this.value = value;
    this.payload = payload;
  }

  /**
   * Gets the hierarchy being the source of the event.
   * @return hierarchy that created the event
   */
  public GroupHierarchy getGraph() {
    // Both constructors require a GroupHierarchy source, so this cast always succeeds.
    return (GroupHierarchy) getSource();
  }

  /**
   * Gets the kind of this event.
   * @return event kind
   */
  public byte getKind() {
    return kind;
  }

  /**
   * Gets the value carried by the event if it is a graph.
   * @return graph value, or null
   */
  public graph.base.Graph getValueGraph() {
    // Any value that is not a graph yields null. This includes the parent node of KIND_CHILDREN
    // events, which is read through getValue.
    return (value instanceof graph.base.Graph) ? (graph.base.Graph) value : null;
  }

  public Object getValue() {
    return value;
  }

  /**
   * Gets the object carried by the event.
   * @return object, or null
   */
  public Object getPayload() {
    return payload;
  }
}
