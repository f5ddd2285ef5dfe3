package B.G.F;

/**
 * A kind of coordinate assigner that {@link T#ɶ()} reports by its code.
 */
public interface h extends d {
}
