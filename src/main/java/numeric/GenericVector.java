package numeric;

/**
 * A vector of elements of any type: a row vector or a column vector, with the order its
 * elements are compared by.
 */
public class GenericVector
{
	protected Object[] data;
	protected boolean columnVector;
	protected Order order;

	public GenericVector(Object[] data, boolean columnVector, Order order)
	{
		// The array is held, not copied, so later writes to it show in the vector.
		this.data = data;
		this.columnVector = columnVector;
		this.order = order;
	}

	public int size() { return data.length; }
	public Object get(int i) { return data[i]; }
	public boolean isColumnVector() { return columnVector; }
	public Order getOrder() { return order; }
}
