package app.editor;

/**
 * Accepts the key it is set to.
 */
public class Filter {
  private Key key;

  public Filter() {
  }

  public void setKey(Key key) {
    this.key = key;
  }

  public boolean accepts(Key candidate) {
    // Keys match by identity, not equals; a null key, set or passed, never matches.
    return candidate != null && candidate == key;
  }
}
