/*
 * Checks the Scalar arithmetic: IntegerScalar grows past the long range into BigInteger instead of
 * wrapping, and DoubleScalar follows double rules. It also checks that ObjectVector keeps its
 * elements, column flag and order.
 */
package numeric;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class ScalarTest {

  @Test
  void integerArithmeticOverflowsIntoBigInteger() {
    Scalar a = new IntegerScalar(Long.MAX_VALUE / 2);
    // Three times Long.MAX_VALUE / 2 exceeds Long.MAX_VALUE, so a long sum would wrap; the string
    // comparison proves the exact value.
    Scalar sum = a.add(a).add(a);
    assertEquals(BigInteger.valueOf(Long.MAX_VALUE / 2).multiply(BigInteger.valueOf(3)).toString(), sum.toString());
    assertEquals(1, sum.compareTo(a));
    assertEquals(new IntegerScalar(-7), new IntegerScalar(7).negate());
    // 10 / 3 gives 3, as integer division truncates.
    assertEquals(new IntegerScalar(3), new IntegerScalar(10).divide(new IntegerScalar(3)));
    assertEquals(new IntegerScalar(BigInteger.ONE.shiftLeft(100)), new IntegerScalar(2).pow(new IntegerScalar(100)));
    assertThrows(ArithmeticException.class, () -> a.divide(a.zero()));
  }

  @Test
  void doubleArithmetic() {
    Scalar x = new DoubleScalar(1.5);
    assertEquals(2.25, x.multiply(x).getValue());
    assertEquals(-1, x.subtract(new DoubleScalar(2)).signum());
    assertEquals(8.0, new DoubleScalar(2).pow(new DoubleScalar(3)).getValue());
    // Double division by zero gives infinity, where the integer case above throws.
    assertTrue(Double.isInfinite(x.divide(x.zero()).getValue()));
    // Mixing a DoubleScalar with an IntegerScalar is rejected with a ClassCastException.
    assertThrows(ClassCastException.class, () -> x.add(new IntegerScalar(1)));
  }

  @Test
  void objectVectorKeepsElementsAndShape() {
    ObjectVector v = new ObjectVector(new Object[] {"b", "a"}, true);
    assertEquals(2, v.size());
    assertEquals("a", v.get(1));
    assertTrue(v.isColumnVector());
    // "b" compares above "a", matching natural string order.
    assertTrue(v.getOrder().compare(v.get(0), v.get(1)) > 0);
  }
}
