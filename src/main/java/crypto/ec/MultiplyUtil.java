/*
 * Provides elliptic-curve helpers built on Bouncy Castle: two-scalar sums from interleaved width-w
 * NAF digits, double-and-add multiplication, batch field inversion, and tests of a curve's field
 * kind. multiplyInterleaved and multiplyPair both end in interleave, handing it tables of odd
 * multiples and NAF digit arrays. A negative scalar is handled by swapping the positive and
 * negative tables rather than by negating the result. No method keeps state between calls.
 */
package crypto.ec;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.ECPointMap;
import org.bouncycastle.math.ec.WNafPreCompInfo;
import org.bouncycastle.math.ec.WNafUtil;
import org.bouncycastle.math.field.FiniteField;
import org.bouncycastle.math.field.PolynomialExtensionField;

import java.math.BigInteger;

public class MultiplyUtil {

    /**
     * Computes k times p plus l times the point that the point map derives from p, using
     * interleaved width-w NAFs of both magnitudes.
     */
    static ECPoint multiplyInterleaved(ECPoint p, BigInteger k, ECPointMap derivation, BigInteger l) {
        // Signs are split off because the NAF is built from the magnitude; a negative sign is
        // honoured later by swapping the tables passed to interleave.
        int sk = k.signum();
        int sl = l.signum();
        k = k.abs();
        l = l.abs();
        int scalarBits = Math.max(k.bitLength(), l.bitLength());

        int width = Math.min(16, WNafUtil.getWindowSize(scalarBits));
        if (width < 2) {
            width = 2;
        }
        ECPoint q_i = derivation.map(p);
        WNafPreCompInfo tp = WNafUtil.precompute(p, width, true);
        // The mapped point's table is derived from p's table through the same map, so both tables
        // share one width and line up entry for entry.
        WNafPreCompInfo tq_i = WNafUtil.precomputeWithPointMap(q_i, derivation, tp, true);
        return MultiplyUtil.interleave(sk >= 0 ? tp.getPreComp() : tp.getPreCompNeg(),
                sk >= 0 ? tp.getPreCompNeg() : tp.getPreComp(),
                WNafUtil.generateWindowNaf(width, k),
                sl >= 0 ? tq_i.getPreComp() : tq_i.getPreCompNeg(),
                sl >= 0 ? tq_i.getPreCompNeg() : tq_i.getPreComp(), WNafUtil.generateWindowNaf(width, l));
    }

    private static ECPoint interleave(ECPoint[] preCompP, ECPoint[] preCompNegP, byte[] wnafP,
                                      ECPoint[] preCompQ, ECPoint[] preCompNegQ, byte[] wnafQ) {
        int i = Math.max(wnafP.length, wnafQ.length);
        ECPoint infinity = preCompP[0].getCurve().getInfinity();
        ECPoint q = infinity;
        int zeroes = 0;

        for (int bi = i - 1; bi >= 0; --bi) {
            byte nafi = bi < wnafP.length ? wnafP[bi] : 0;
            byte nafi2 = bi < wnafQ.length ? wnafQ[bi] : 0;
            if ((nafi | nafi2) == 0) {
                // Zero columns are only counted, so a run of them costs one timesPow2 call before
                // the next addition.
                ++zeroes;
            } else {
                ECPoint sum = infinity;
                if (nafi != 0) {
                    ECPoint[] pPoints = nafi < 0 ? preCompNegP : preCompP;
                    // NAF digits are odd and the tables hold 1P, 3P, 5P and so on, so |d|>>>1
                    // picks |d|P: digit 5 takes index 2, and digit -3 takes index 1 of the
                    // negative table.
                    int index = Math.abs(nafi) >>> 1;
                    sum = sum.add(pPoints[index]);
                }
                if (nafi2 != 0) {
                    ECPoint[] qPoints = nafi2 < 0 ? preCompNegQ : preCompQ;
                    int index = Math.abs(nafi2) >>> 1;
                    sum = sum.add(qPoints[index]);
                }
                if (zeroes > 0) {
                    q = q.timesPow2(zeroes);
                    zeroes = 0;
                }
                // twicePlus doubles q and adds the column sum. With top-down digits 3,0,0,1, q
                // becomes 3P, two zeroes are counted, timesPow2 gives 12P, and twicePlus gives
                // 25P, which is 3·8+1.
                q = q.twicePlus(sum);
            }
        }
        return zeroes > 0 ? q.timesPow2(zeroes) : q;
    }

    /**
     * Returns k1·q1 + k2·q2 for two independent points; each scalar gets a window from its own bit
     * length and its own table, and the digit strings meet only in interleave.
     */
    static ECPoint multiplyPair(ECPoint q1, BigInteger k1, ECPoint q2, BigInteger k2) {
        int sk1 = k1.signum();
        int sk2 = k2.signum();
        k1 = k1.abs();
        k2 = k2.abs();

        int width1 = Math.max(2, Math.min(16, WNafUtil.getWindowSize(k1.bitLength())));
        int width2 = Math.max(2, Math.min(16, WNafUtil.getWindowSize(k2.bitLength())));

        WNafPreCompInfo tq1 = WNafUtil.precompute(q1, width1, true);
        WNafPreCompInfo tq2 = WNafUtil.precompute(q2, width2, true);

        byte[] wnaf1 = WNafUtil.generateWindowNaf(width1, k1);
        byte[] wnaf2 = WNafUtil.generateWindowNaf(width2, k2);

        return MultiplyUtil.interleave(sk1 >= 0 ? tq1.getPreComp() : tq1.getPreCompNeg(),
                sk1 >= 0 ? tq1.getPreCompNeg() : tq1.getPreComp(),
                wnaf1,
                sk2 >= 0 ? tq2.getPreComp() : tq2.getPreCompNeg(),
                sk2 >= 0 ? tq2.getPreCompNeg() : tq2.getPreComp(), wnaf2);
    }

    /**
     * Requires len of at least 1. c[i] holds the running product of points[off..off+i], with R
     * multiplied into the last entry when it is given. One inversion of that product then lets
     * the loop rewrite each entry, from the end, with its inverse.
     */
    public static void accumulateInPlace(ECFieldElement[] points, int off, int len, ECFieldElement R) {
        ECFieldElement[] c = new ECFieldElement[len];
        int i = 0;

        c[0] = points[off];
        while (++i < len) {
            c[i] = c[i - 1].multiply(points[off + i]);
        }

        --i;
        if (R != null) {
            c[i] = c[i].multiply(R);
        }

        ECFieldElement u = c[i].invert();

        // Each pass multiplies the product before entry j by u, the inverse of the product through
        // j, leaving that entry's inverse, then folds the old entry into u. With entries a, b, c:
        // c is [a, ab, abc], u is 1/(abc), entry 2 becomes 1/c, u becomes 1/(ab), entry 1 becomes
        // 1/b, u ends as 1/a.
        while (i > 0) {
            int j = i--;
            ECFieldElement q = points[off + j];
            points[off + j] = c[i].multiply(u);
            u = u.multiply(q);
        }

        // When R is given, its inverse stays inside u, so each entry ends as the inverse of its
        // product with R; with len 1 only this store runs.
        points[off] = u;
    }

    /**
     * Uses right-to-left double-and-add on |capitalN|, with point reassigned to 2^i times the
     * input. For 6 (binary 110), r starts at infinity, then adds 2P and 4P to give 6P. Zero leaves
     * infinity, and a negative scalar negates r.
     */
    public static ECPoint multiplyByScalar(ECPoint point, BigInteger capitalN) {
        BigInteger n = capitalN.abs();
        ECPoint r = point.getCurve().getInfinity();
        int t = n.bitLength();

        if (t > 0) {
            if (n.testBit(0)) {
                r = point;
            }

            for (int i = 1; i < t; ++i) {
                point = point.twice();
                if (n.testBit(i)) {
                    r = r.add(point);
                }
            }
        }

        return capitalN.signum() < 0 ? r.negate() : r;
    }

    public static boolean hasExtendedAttribute(ECCurve attributeHolder) {
        return MultiplyUtil.isExtendedAttribute(attributeHolder.getField());
    }

    /**
     * True only for a characteristic-two field of dimension above one that is a
     * PolynomialExtensionField.
     */
    public static boolean isExtendedAttribute(FiniteField attribute) {
        return attribute.getDimension() > 1 && attribute.getCharacteristic().equals(BigIntegerConstants.TWO) &&
                attribute instanceof PolynomialExtensionField;
    }

    public static boolean hasSingleAttribute(ECCurve attributeHolder) {
        return MultiplyUtil.isSingleAttribute(attributeHolder.getField());
    }

    public static boolean isSingleAttribute(FiniteField attribute) {
        return attribute.getDimension() == 1;
    }
}
