/**
 * x to the power y for CLDC 1.1, whose Math has no pow, exp or log.
 */
public class Pow {

    private static final double LN2 = 0.6931471805599453;
    private static final double SQRT2 = 1.4142135623730951;
    
    /**
     * Whole exponents by repeated squaring, other exponents as exp(y * log(x)); a negative base
     * with a non-whole exponent gives NaN.
     */
    public static double pow(double x, double y) {
        // Whole exponents below 1e18 fit in a long. A NaN exponent fails this test and goes on as
        // NaN.
        if(y == Math.floor(y) && Math.abs(y) < 1e18) {
            double r = 1, b = x;
            // The bits of n pick which squares to multiply. For 10 (1010 in binary) r = b^2 * b^8.
            for(long n = (long) Math.abs(y); n > 0; n >>= 1) {
                if((n & 1) != 0)
                    r *= b;
                b *= b;
            }
            // A negative exponent is the reciprocal, so y = -3 with x = 2 gives 1/8.
            return y < 0 ? 1 / r : r;
        }
        if(x < 0 && y != Math.floor(y))
            return Double.NaN;
        return exp(y * log(Math.abs(x)));
    }
    
    /**
     * e^z as 2^n * e^r with r in [0, ln 2), e^r by its series.
     */
    private static double exp(double z) {
        if(Double.isNaN(z))
            return z;
        // e^710 is beyond the largest double, and e^-746 is below the smallest one.
        if(z > 710)
            return Double.POSITIVE_INFINITY;
        if(z < -746)
            return 0;
        // For z = 1, n = 1 and r is about 0.307. r is always in [0, ln 2), so 24 terms of the
        // series are enough.
        double n = Math.floor(z / LN2);
        double r = z - n * LN2, term = 1, sum = 1;
        for(int i = 1; i < 25; i++) {
            term *= r / i;
            sum += term;
        }
        // n is whole, so pow takes the squaring path and does not come back into exp.
        return sum * pow(2, n);
    }
    
    /**
     * The natural logarithm of x >= 0, as k ln 2 + ln m with m in [sqrt(1/2), sqrt(2)], and
     * ln m = 2 atanh((m - 1) / (m + 1)) by its series.
     */
    private static double log(double x) {
        // With this, pow(0, 0.5) becomes exp(-infinity), and that gives 0.
        if(x == 0)
            return Double.NEGATIVE_INFINITY;
        if(x == Double.POSITIVE_INFINITY)
            return x;
        int k = 0;
        // Scale into [1, 2) and count the halvings in k. For 10: 1.25 with k = 3.
        for(; x >= 2; k++)
            x /= 2;
        for(; x < 1; k--)
            x *= 2;
        // With m at most sqrt 2, s is at most about 0.17. Then 20 odd terms of the series suffice.
        if(x > SQRT2) {
            x /= 2;
            k++;
        }
        double s = (x - 1) / (x + 1), term = s, sum = 0;
        for(int i = 1; i < 40; i += 2) {
            sum += term / i;
            term *= s * s;
        }
        return k * LN2 + 2 * sum;
    }
}
