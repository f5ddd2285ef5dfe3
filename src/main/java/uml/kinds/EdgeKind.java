/*
 * Defines the fixed set of edge kinds as shared instances, each labelled by its toString text; the
 * layouter compares kinds by reference, so only these constants match.
 */
package uml.kinds;

/**
 * Enumeration of all edge kinds used in UML.
 */
public class EdgeKind extends KindBase {

  public static final EdgeKind ASSOCIATION = new EdgeKind("Association");
  public static final EdgeKind DEPENDENCY = new EdgeKind("Dependency");
  public static final EdgeKind GENERALIZATION = new EdgeKind("Generalization");
  public static final EdgeKind LINK = new EdgeKind("Link");
  public static final EdgeKind CONNECTOR = new EdgeKind("Connector");

  /**
   * Protected, so new kinds come only from this class or subclasses.
   */
  protected EdgeKind(String label) {
    super(label);
  }

}
