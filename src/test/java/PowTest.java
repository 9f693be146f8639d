/*
 * Compares Pow.pow with the JVM's Math.pow to a relative error of 1e-12. It also checks exact
 * results for whole exponents, NaN for a negative base with a fractional exponent, and the use of
 * Pow by ^ and pow in expressions.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class PowTest {

    private static void agrees(double x, double y) {
        double expected = Math.pow(x, y);
        // The tolerance scales with the expected value, so an expected 0 must match exactly.
        assertEquals(x + "^" + y, expected, Pow.pow(x, y), Math.abs(expected) * 1e-12);
    }

    @Test
    public void wholeExponentsAreExact() {
        assertEquals(1024.0, Pow.pow(2, 10), 0);
        assertEquals(-8.0, Pow.pow(-2, 3), 0);
        assertEquals(0.125, Pow.pow(2, -3), 0);
        // The squaring loop runs zero times, so r stays 1.
        assertEquals(1.0, Pow.pow(0, 0), 0);
        agrees(1.1, 50);
        agrees(3.7, -13);
    }

    @Test
    public void otherExponentsAgreeWithMathPow() {
        agrees(2, 0.5);
        agrees(10, -2.5);
        agrees(0.3, 1.0 / 3);
        agrees(7.3, 2.17);
        agrees(1e300, 0.5);
        agrees(123456.789, -1.75);
        // log(0) is negative infinity, half of that is too, and exp returns 0 below -746.
        assertEquals(0.0, Pow.pow(0, 0.5), 0);
    }

    @Test
    public void negativeBaseWithFractionalExponentIsNaN() {
        // 1/3 is not whole and the base is negative, so the result is NaN even though the real
        // cube root is -2.
        assertTrue(Double.isNaN(Pow.pow(-8, 1.0 / 3)));
        // NaN never equals its floor, so the NaN passes through log's product into exp, which
        // returns it.
        assertTrue(Double.isNaN(Pow.pow(2, Double.NaN)));
    }

    @Test
    public void powerOperatorAndBuiltInUsePow() throws Exception {
        FunctionTable ftbl = new FunctionTable();
        assertEquals(new Double(1024), new Expression("2^10", ftbl, new Hashtable()).evaluate());
        double root = ((Double) new Expression("pow(2, 0.5)", ftbl, new Hashtable()).evaluate()).doubleValue();
        assertEquals(Math.sqrt(2), root, 1e-12);
    }
}
