package crypto.ec;

import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.a3_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.f3_2;

import java.math.BigInteger;

public class MultiplyUtil {

    /**
     * Computes k times p plus l times the point derived from p by buildTableMapped, using
     * interleaved width-w NAFs of both magnitudes.
     */
    static ECPoint multiplyInterleaved(ECPoint p, BigInteger k, KeyDerivation derivation, BigInteger l) {
        int sk = k.signum();
        int sl = l.signum();
        k = k.abs();
        l = l.abs();
        int scalarBits = Math.max(k.bitLength(), l.bitLength());

        // The window width is clamped to the range 2 to 16.
        int width = Math.min(16, WindowedMath.windowWidth(scalarBits));
        if (width < 2) {
            width = 2;
        }
        ECPoint q_i = WindowedMath.buildTableMapped(p, width, true, derivation);
        PointTable tp = WindowedMath.buildTable(p);
        PointTable tq_i = WindowedMath.buildTable(q_i);
        // The NAFs encode magnitudes, so a negative scalar swaps its positive and negative tables.
        return MultiplyUtil.interleave(sk >= 0 ? tp.positive() : tp.negative(),
                sk >= 0 ? tp.negative() : tp.positive(),
                WindowedMath.toNaf(width, k),
                sl >= 0 ? tq_i.positive() : tq_i.negative(),
                sl >= 0 ? tq_i.negative() : tq_i.positive(), WindowedMath.toNaf(width, l));
    }

    /**
     * Scans both NAFs from the top digit and adds table entries for nonzero digits. Runs of zero
     * digits are applied as one timesPow2 before the next addition, and once more at the end.
     */
    private static ECPoint interleave(ECPoint[] preCompP, ECPoint[] preCompNegP, byte[] wnafP,
                                      ECPoint[] preCompQ, ECPoint[] preCompNegQ, byte[] wnafQ) {
        int i = Math.max(wnafP.length, wnafQ.length);
        // preCompP must be non-empty, because its curve supplies the infinity point.
        ECPoint infinity = preCompP[0].getCurve().getInfinity();
        ECPoint q = infinity;
        int zeroes = 0;

        for (int bi = i - 1; bi >= 0; --bi) {
            byte nafi = bi < wnafP.length ? wnafP[bi] : 0;
            byte nafi2 = bi < wnafQ.length ? wnafQ[bi] : 0;
            if ((nafi | nafi2) == 0) {
                ++zeroes;
            } else {
                ECPoint sum = infinity;
                if (nafi != 0) {
                    ECPoint[] pPoints = nafi < 0 ? preCompNegP : preCompP;
                    // Odd digit d maps to index |d|/2, so 1 gives 0, 3 gives 1, and 5 gives 2.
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
                q = q.plus(sum);
            }
        }
        return zeroes > 0 ? q.timesPow2(zeroes) : q;
    }

    /**
     * Computes k1 times q1 plus k2 times q2. Each scalar gets its own clamped window width.
     */
    static ECPoint multiplyPair(ECPoint q1, BigInteger k1, ECPoint q2, BigInteger k2) {
        int sk1 = k1.signum();
        int sk2 = k2.signum();
        k1 = k1.abs();
        k2 = k2.abs();

        int width1 = Math.max(2, Math.min(16, WindowedMath.windowWidth(k1.bitLength())));
        int width2 = Math.max(2, Math.min(16, WindowedMath.windowWidth(k2.bitLength())));

        PointTable tq1 = WindowedMath.buildTableWindow(q1, width1, true);
        PointTable tq2 = WindowedMath.buildTableWindow(q2, width2, true);

        byte[] wnaf1 = WindowedMath.toNaf(width1, k1);
        byte[] wnaf2 = WindowedMath.toNaf(width2, k2);

        return MultiplyUtil.interleave(sk1 >= 0 ? tq1.positive() : tq1.negative(),
                sk1 >= 0 ? tq1.negative() : tq1.positive(),
                wnaf1,
                sk2 >= 0 ? tq2.positive() : tq2.negative(),
                sk2 >= 0 ? tq2.negative() : tq2.positive(), wnaf2);
    }

    /**
     * Requires len of at least 1. c[i] holds the running sum of points[off..off+i], with R added
     * to the last entry when it is given. The loop then rewrites the entries from the end using
     * those sums.
     */
    public static void accumulateInPlace(ProjectivePoint[] points, int off, int len, ProjectivePoint R) {
        ProjectivePoint[] c = new ProjectivePoint[len];
        int i = 0;

        c[0] = points[off];
        while (++i < len) {
            c[i] = c[i - 1].add(points[off + i]);
        }

        --i;
        if (R != null) {
            c[i] = c[i].add(R);
        }

        ProjectivePoint u = c[i].normalize();

        while (i > 0) {
            int j = i--;
            ProjectivePoint q = points[off + j];
            points[off + j] = c[i].add(u);
            u = u.add(q);
        }

        points[off] = u;
    }

    /**
     * Right-to-left double-and-add on |N|. For example, N = 6 (binary 110) adds 2P and 4P to give
     * 6P. Zero gives infinity, and a negative N negates the result.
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

    public static boolean hasExtendedAttribute(AttributeHolder attributeHolder) {
        return MultiplyUtil.isExtendedAttribute(attributeHolder.getAttribute());
    }

    public static boolean isExtendedAttribute(a3_2 attribute) {
        return attribute.b() > 1 && attribute.c().equals(BigIntegerConstants.TWO) &&
                attribute instanceof f3_2;
    }

    public static boolean hasSingleAttribute(AttributeHolder attributeHolder) {
        return MultiplyUtil.isSingleAttribute(attributeHolder.getAttribute());
    }

    public static boolean isSingleAttribute(a3_2 attribute) {
        return attribute.b() == 1;
    }
}
