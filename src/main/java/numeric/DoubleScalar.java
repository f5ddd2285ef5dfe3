/*
 * Scalar backed by a single double; every operation returns a new instance and leaves the operands
 * unchanged. Arguments are cast to DoubleScalar, so any other Scalar causes a ClassCastException.
 */
package numeric;

public class DoubleScalar implements Scalar
{
	/**
	 * Shared instances that zero() and one() return, so no new object is allocated for them.
	 */
	private static DoubleScalar ZERO = new DoubleScalar(0.0d);
	private static DoubleScalar ONE = new DoubleScalar(1.0d);

	private double value;

	public DoubleScalar(double value) { this.value = value; }
	
	public Scalar zero() { return ZERO; }
	public Scalar one() { return ONE; }
	public Scalar add(Scalar s) { DoubleScalar scalar = (DoubleScalar) s; return new DoubleScalar(value + scalar.getValue()); }
	public Scalar subtract(Scalar s) { DoubleScalar scalar = (DoubleScalar) s; return new DoubleScalar(value - scalar.getValue()); }
	public Scalar multiply(Scalar s) { DoubleScalar scalar = (DoubleScalar) s; return new DoubleScalar(value * scalar.getValue()); }
	public Scalar divide(Scalar s) { DoubleScalar scalar = (DoubleScalar) s; return new DoubleScalar(value / scalar.getValue()); }
	public Scalar negate() { return new DoubleScalar(-value); }
	public Scalar pow(Scalar s) { DoubleScalar scalar = (DoubleScalar) s; return new DoubleScalar(Math.pow(value, scalar.getValue())); }
	public int signum() { if (value < 0) return -1; if (value > 0) return 1; return 0; }
	public int compareTo(Scalar s) 
	{
		if (s == this) return 0;
		DoubleScalar scalar = (DoubleScalar) s;
		// The sign of the difference decides the order, e.g. 2.5 versus 4.0 gives -1.5, so the
		// result is -1.
		if ((value - scalar.getValue()) < 0) return -1; 
		if ((value - scalar.getValue()) > 0) return 1; 
		return 0;
	} 
	public boolean equals(Object o) { if (o == this) return true; if (!(o instanceof DoubleScalar)) return false; DoubleScalar scalar = (DoubleScalar) o; return (value == scalar.getValue()); }
	/**
	 * -0.0 is normalized to 0.0 before hashing, because equals treats the two as equal and both
	 * must give the same hash.
	 */
	public int hashCode() { long bits = Double.doubleToLongBits(value == 0.0d ? 0.0d : value); return (int) (bits ^ (bits >>> 32)); }
	public double getValue() { return value; }
	public String toString() { return ""+value; }
}
