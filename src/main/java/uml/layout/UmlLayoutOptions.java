/*
 * Carries the UML layouter's settings through a named-option store inherited from cA.
 * collectOptions reads each flag from a UmlLayouter and adds it under one of the name constants.
 * applyOptions reads the same names back and writes them into a layouter. Since both methods use
 * the same constants, an option added here needs a line in each method to take effect.
 */
package uml.layout;

import B.E.cA;

/**
 * Specification of special layout parameters for UML layouter.
 */
public class UmlLayoutOptions extends cA {

  /**
   * Option name.
   */
  public static final String CROSSING_POSTPROCESSING = "Crossing Postprocessing";

  /**
   * Option name.
   */
  public static final String SPACE_POSTPROCESSING = "Space Postprocessing";

  /**
   * Option name.
   */
  public static final String CLASS_GENERALIZATION_DIRECTION = "Direction for Class Generalization";

  /**
   * Option name.
   */
  public static final String CLASS_GENERALIZATION_HYPEREDGES = "Hyperedges for Class Generalization";

  /**
   * Option name.
   */
  public static final String INTERFACE_GENERALIZATION_DIRECTION = "Direction for Interface Generalization";

  /**
   * Option name.
   */
  public static final String INTERFACE_GENERALIZATION_HYPEREDGE = "Hyperedge for Interface Generalization";

  /**
   * Option name.
   */
  public static final String IMPLEMENTATION_DIRECTION = "Direction for Class/Interface Implementation";

  /**
   * Option name.
   */
  public static final String IMPLEMENTATION_HYPEREDGE = "Hyperedge for Class/Interface Implementation";

  /**
   * Option name.
   */
  public static final String DIRECT_DEPENDENCIES = "Direct Dependencies";

  /**
   * Ctor.
   */
  public UmlLayoutOptions() {
    // Passes the store's title to the base class.
    super("Options");
  }

  /**
   * Add the options with the values of the given algorithm.
   * @param layouter the algorithm
   */
  public void collectOptions(UmlLayouter layouter) {
    // Splits the entries into an "Algorithm" part, for the two postprocessing flags, and a "Style"
    // part, for the rest.
    P("Algorithm");
    B(
      CROSSING_POSTPROCESSING,
      layouter.isCrossingPostprocessing());
    B(
      SPACE_POSTPROCESSING, layouter.isSpacePostprocessing());

    P("Style");
    B(
      CLASS_GENERALIZATION_DIRECTION,
      layouter.isClassGeneralizationDirection());
    // A new UmlLayouter starts with hyperedges on for class generalization but off for interface
    // generalization and implementation.
    B(
      CLASS_GENERALIZATION_HYPEREDGES,
      layouter.isClassGeneralizationHyperedges());
    B(
      INTERFACE_GENERALIZATION_DIRECTION,
      layouter.isInterfaceGeneralizationDirection());
    B(
      INTERFACE_GENERALIZATION_HYPEREDGE,
      layouter.isInterfaceGeneralizationHyperedges());
    B(
      IMPLEMENTATION_DIRECTION,
      layouter.isImplementationDirection());
    B(
      IMPLEMENTATION_HYPEREDGE,
      layouter.isImplementationHyperedges());
    B(
      DIRECT_DEPENDENCIES,
      layouter.isDirectDependencies());
   }

  /**
   * Apply the settings to the given algorithm.
   * @param layouter the algorithm
   */
  public void applyOptions(UmlLayouter layouter) {
    // All three direction flags go in one call, in the order class generalization, interface
    // generalization, implementation, so swapping arguments would silently mix them up.
    layouter.setDirections(S(CLASS_GENERALIZATION_DIRECTION),
                           S(INTERFACE_GENERALIZATION_DIRECTION),
                           S(IMPLEMENTATION_DIRECTION));

    // Uses the same argument order as setDirections.
    layouter.setHyperedges(S(CLASS_GENERALIZATION_HYPEREDGES),
                           S(INTERFACE_GENERALIZATION_HYPEREDGE),
                           S(IMPLEMENTATION_HYPEREDGE));
    // When true, the layouter's routing step reorients dependency edges that run against its
    // numbering of the dependency-only graph.
    layouter.setDirectDependencies(S(DIRECT_DEPENDENCIES));
    // Passed on by doLayout as the crossing-reduction setting.
    layouter.setCrossingPostprocessing(S(CROSSING_POSTPROCESSING));
    // In doLayout, true selects postprocessing mode 2 and false selects mode 3.
    layouter.setSpacePostprocessing(S(SPACE_POSTPROCESSING));
  }

}
