/*
 * Serves as a Bouncy Castle ECMultiplier base that returns infinity for a zero scalar or an
 * infinite point. It passes only the positive magnitude to multiplyUnsigned and negates the result
 * for negative scalars.
 */
package crypto.ec;

import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

public abstract class ScalarMultiplier
        implements ECMultiplier {
    @Override
    public ECPoint multiply(ECPoint p, BigInteger k) {
        int sign = k.signum();
        if ((sign == 0) || (p.isInfinity())) {
            return p.getCurve().getInfinity();
        }
        ECPoint result = multiplyUnsigned(p, k.abs());
        return sign > 0 ? result : result.negate();
    }

    protected abstract ECPoint multiplyUnsigned(ECPoint point, BigInteger scalar);
}
