package numeric;

import java.util.Comparator;

/**
 * The order in which the elements of a vector compare.
 */
public interface Order extends Comparator<Object>
{
}
