/*
 * Immutable integer Scalar that always keeps a BigInteger and, when the value lies strictly inside
 * the long range, also a long copy with its bit length. add, subtract, multiply and compareTo use
 * long arithmetic only when those bit lengths rule out overflow, and fall back to BigInteger
 * otherwise. Operands are cast to IntegerScalar.
 */
package numeric;

import java.math.BigInteger;

/**
* Implementation of Scalar as integer scalar of type BigInteger.
*/
public class IntegerScalar implements Scalar
{
	private static final BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
	private static final BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);
	/**
	 * 64 bits minus 2, i.e. 62; the fast-path guards compare bit lengths against this.
	 */
	private static final int BIT_LIMIT = (Long.BYTES * Byte.SIZE) - 2;

	/** 'One' instance of IntegerScalar */
	public static final IntegerScalar ONE = new IntegerScalar(1l);
	
	/** 'Zero' instance of IntegerScalar */
	public static final IntegerScalar ZERO = new IntegerScalar(0l);

	/**
	 * bitLength counts the significant bits of |small|, e.g. 5 gives 3 and 0 gives 0; the overflow
	 * guards depend on it.
	 */
	protected boolean isSmall = false;
	protected long small;
	protected int bitLength;

	protected BigInteger big;

	/**
	* Creates a new IntegerScalar from a long value.
	*/
	public IntegerScalar(long value) 
	{ 
		this.big = BigInteger.valueOf(value);
		this.isSmall = true;
		this.small = value; 
		this.bitLength = 0;
		long v = Math.abs(small);
		while(v!=0) 
		{
			v = v >>> 1;
			bitLength++;
		}
	}

	/**
	* Creates a new IntegerScalar from a BigInteger.
	*/
	public IntegerScalar(BigInteger value)
	{
		this.big = value;
		// The bounds are strict, so Long.MIN_VALUE and Long.MAX_VALUE themselves stay
		// BigInteger-only with isSmall false.
		if (this.big.compareTo(MAX_LONG) < 0 && this.big.compareTo(MIN_LONG) > 0) 
		{
			this.isSmall = true;
			this.small = value.longValue();
			this.bitLength = 0;
			long v = Math.abs(small);
			while(v!=0) 
			{
				v = v >> 1;
				bitLength++;
			}
		}
	}
	
	public Scalar zero() 
	{
		return ZERO;
	}
	
	public Scalar one() 
	{
		return ONE;
	}

	public Scalar add(Scalar s) 
	{
		IntegerScalar scalar = (IntegerScalar) s;
		// Both bit lengths are at most 60, so each magnitude is below 2^60 and the sum is below
		// 2^61, which fits in a long.
		if (this.isSmall && scalar.isSmall && 
			bitLength + 1 < BIT_LIMIT && scalar.bitLength + 1 < BIT_LIMIT )
		{
			return new IntegerScalar(small + scalar.small);
		}
		return new IntegerScalar(big.add(scalar.big));
	}

	public Scalar subtract(Scalar s) 
	{
		IntegerScalar scalar = (IntegerScalar) s;
		if (this.isSmall && scalar.isSmall && 
			bitLength + 1 < BIT_LIMIT && scalar.bitLength + 1 < BIT_LIMIT )
		{
		 	return new IntegerScalar(small - scalar.small);
		}
		return new IntegerScalar(big.subtract(scalar.big));
	}

	public Scalar multiply(Scalar s)
	{
		IntegerScalar scalar = (IntegerScalar) s;
		// A product has at most the sum of the operands' bit lengths, e.g. 3 (2 bits) × 5 (3 bits)
		// needs at most 5 bits and gives 15.
		if (this.isSmall && scalar.isSmall && 
			bitLength + scalar.bitLength < BIT_LIMIT )
		{
			// When one factor is 1, the other operand itself is returned instead of a new object.
			if (small == 1L) return scalar;
			else if (scalar.small == 1L) return this;
		 	return new IntegerScalar(small * scalar.small);
		}
		return new IntegerScalar(big.multiply(scalar.big));
	}

	public Scalar divide(Scalar s) 
	{
		IntegerScalar scalar = (IntegerScalar) s;
		// BigInteger division truncates toward zero, e.g. -7/2 gives -3; a zero divisor throws
		// ArithmeticException.
		return new IntegerScalar(big.divide(scalar.big));
	}

	public Scalar square() 
	{
		return new IntegerScalar(big.multiply(big));
	}
	
	public Scalar pow(Scalar s) 
	{
		IntegerScalar scalar = (IntegerScalar) s;
		// The exponent is read with intValue, and BigInteger.pow throws ArithmeticException for a
		// negative exponent.
		return new IntegerScalar(big.pow(scalar.intValue()));
	}
	
	public int signum()
	{
		return big.signum();
	}
	
	public Scalar abs()
	{
		// Non-negative values return this unchanged.
		if (this.compareTo(ZERO) >= 0) return this;
		if (this.isSmall)
		{
			return new IntegerScalar(Math.abs(small));
		}
		return new IntegerScalar(big.abs());
	}

	public Scalar negate()
	{
		return new IntegerScalar(big.negate());
	}
	
	public int compareTo(Scalar s)
	{
		IntegerScalar scalar = (IntegerScalar) s;
		if (this.isSmall && scalar.isSmall && 
			bitLength + 1 < BIT_LIMIT && scalar.bitLength + 1 < BIT_LIMIT ) 
		{
			if ((small - scalar.small) == 0) return 0; 
			return ((small - scalar.small) < 0) ? -1 : 1;
		} 
		return big.compareTo(scalar.big);
	}
	
	public double getValue() 
	{
		if (this.isSmall) return (double) small;
		return big.doubleValue();
	}

	public float floatValue() 
	{
		if (this.isSmall) return (float) small;
		return big.floatValue();
	}

	public int intValue() 
	{
		if (this.isSmall) return (int) small;
		return big.intValue();
	}

	public boolean equals(Object o) 
	{ 
		if (o == this) return true; 
		if (!(o instanceof IntegerScalar)) return false; 
		IntegerScalar scalar = (IntegerScalar) o; 
		// Two small values are compared through their longs; in any other case BigInteger equality
		// decides, and hashCode uses big so equal values share a hash.
		if (this.isSmall && scalar.isSmall) return (small == scalar.small); 
		return (big.equals(scalar.big)); 
	}

	public int hashCode()
	{
		return big.hashCode();
	}
	
	public String toString() 
	{ 
		if (this.isSmall) return Long.toString(small); 
		return big.toString();
	}
}
