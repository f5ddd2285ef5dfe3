package numeric;

/**
 * Vector holding arbitrary objects. The shorter constructors build a vector that is not a column
 * vector, and use Orders.defaultOrder() when no order is given.
 */
public class ObjectVector extends GenericVector
{
	/**
	* Creates a new ObjectVector of the data element.<br>
	* For instance, Object[] objects = {(Object) o1, (Object) o2});<br>
	*
	* @param v a vector containing objects
	*/
	public ObjectVector(Object[] v) { super(v, false, Orders.defaultOrder()); }
	
	/**
	* Creates a new ObjectVector of the data element.<br>
	* For instance, Object[] objects = {(Object) o1, (Object) o2});<br>
	*
	* @param v a vector containing objects
	* @param bColumnVector true if this vector should be a column vector
	*/
	public ObjectVector(Object[] v, boolean bColumnVector) { super(v, bColumnVector, Orders.defaultOrder()); }

	/**
	* Creates a new ObjectVector of the data element.<br>
	* For instance, Object[] objects = {(Object) o1, (Object) o2});<br>
	*
	* @param v a vector containing objects
	* @param bColumnVector true if this vector should be a column vector
	* @param o order of the vector
	*/
	public ObjectVector(Object[] v, boolean bColumnVector, Order o) { super(v, bColumnVector, o); }
}
