package layout.edge.orthogonal;

/**
 * Times, in milliseconds, of the phases of the embedder: layering (Sugiyama), planarization and
 * rerouting.
 */
public class PhaseTimer {
  /**
   * The fields are public and can be set directly; the getters only read them, in milliseconds.
   */
  public int sugiyamaTime;
  public int planarizationTime;
  public int reroutingTime;

  public int getSugiyamaTime() { return sugiyamaTime; }
  public int getPlanarizationTime() { return planarizationTime; }
  public int getReroutingTime() { return reroutingTime; }
}
