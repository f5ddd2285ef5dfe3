/*
 * Arithmetic contract for number types; the implementations cast arguments to their own class, so
 * operand types must not be mixed.
 */
package numeric;

/**
* A generic interface for scalars.
*/
public interface Scalar 
{
	Scalar zero();
	Scalar one();
	Scalar add(Scalar s);
	Scalar subtract(Scalar s);
	Scalar multiply(Scalar s);
	Scalar divide(Scalar s);
	Scalar negate();
	Scalar pow(Scalar s);
	int signum();
	int compareTo(Scalar s);
	double getValue();
}
