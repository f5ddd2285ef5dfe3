package layout.backend.bpmn;

import org.apache.log4j.Level;

/** Log levels of the BPMN layouters. */
public final class Config {
  /**
   * Public and not final, so the levels can be changed at run time.
   */
  public static Level oryxLayouterLevel = Level.INFO;
  public static Level sketchDrivenLayouterLevel = Level.INFO;

  private Config() {
  }
}
