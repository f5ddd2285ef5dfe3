package B.G.A.A;

/**
 * The length of a run of the spring embedder: iterations, and start and end temperature as
 * parts of the drawing's scale.
 */
public class G {
  /**
   * w runs at least one iteration; temperatures are multiplied by its scale.
   */
  long iterations = 500;
  double startTemperature = 0.1;
  double endTemperature = 0.01;

  public void B(long iterations) {
    this.iterations = iterations;
  }

  public void F(double startTemperature) {
    this.startTemperature = startTemperature;
  }

  public void E(double endTemperature) {
    this.endTemperature = endTemperature;
  }

  public long H() {
    return iterations;
  }
}
