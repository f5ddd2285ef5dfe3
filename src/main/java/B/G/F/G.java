package B.G.F;

/**
 * The crossing minimisation core of {@link T}, as {@link T#ʁ()} hands it out.
 */
public interface G {
}
