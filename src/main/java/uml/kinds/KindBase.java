package uml.kinds;

/**
 * Base of all special kinds of the current editor.
 */
public class KindBase {

  String label;

  /**
   * Kinds are compared with ==, so each kind needs exactly one shared instance.
   */
  protected KindBase(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }

}
