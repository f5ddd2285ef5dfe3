package uml.kinds;

/**
 * Enumeration of all kinds of properties for shapes including nodes
 * and edges used in UML.
 */
public class PropertyKind extends KindBase {

  /**
   * Changeability property.
   */
  public static final PropertyKind CHANGEABILITY = new PropertyKind("Changeability");

  /**
   * Multiplicity property.
   */
  public static final PropertyKind MULTIPLICITY = new PropertyKind("Multiplicity");

  /**
   * Qualifier property.
   */
  public static final PropertyKind QUALIFIER = new PropertyKind("Qualifier");

  /**
   * The role property.
   */
  public static final PropertyKind ROLE = new PropertyKind("Role");

  /**
   * The stereotype property.
   */
  public static final PropertyKind STEREOTYPE = new PropertyKind("Stereotype");

  /**
   * Name property.
   */
  public static final PropertyKind NAME = new PropertyKind("Name");

  /**
   * Ordered property.
   */
  public static final PropertyKind ORDERED = new PropertyKind("Ordered");

  /**
   * The constraint property.
   */
  public static final PropertyKind CONSTRAINT = new PropertyKind("Constraint");

  /**
   * Protected, so new property kinds come only from this package or from subclasses. The label is
   * what toString returns, and kinds compare by instance, not by label.
   */
  protected PropertyKind(String label) {
    super(label);
  }

}
