/*
 * Defines the fixed set of node kinds as shared, labelled instances that the layouter compares by
 * reference when it picks edge routing and node groups.
 */
package uml.kinds;

/**
 * Enumeration of all node kinds used in UML.
 */
public class NodeKind extends KindBase {

  /**
   * A generalization between two classes, two interfaces, or a class and an interface chooses one
   * of three routing styles in the layouter.
   */
  public static final NodeKind CLASS = new NodeKind("Class");
  public static final NodeKind INTERFACE = new NodeKind("Interface");
  public static final NodeKind OBJECT = new NodeKind("Object");
  /**
   * Packages form their own layout group when grouping by node type is on.
   */
  public static final NodeKind PACKAGE = new NodeKind("Package");
  public static final NodeKind NOTE = new NodeKind("Note");
  public static final NodeKind DIAMOND = new NodeKind("Diamond");
  public static final NodeKind DUMMY = new NodeKind("Dummy");
  public static final NodeKind ACTOR = new NodeKind("Actor");
  public static final NodeKind USE_CASE = new NodeKind("UseCase");

  protected NodeKind(String label) {
    super(label);
  }

}
