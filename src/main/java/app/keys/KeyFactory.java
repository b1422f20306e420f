package app.keys;

import bc.org.bouncycastle.asn1.x9.b_2;
import bc.org.bouncycastle.asn1.x9.c_2;
import bc.org.bouncycastle.asn1.x9.d_2;
import bc.org.bouncycastle.asn1.x9.e_2;
import bc.org.bouncycastle.asn1.x9.f_2;
import bc.org.bouncycastle.asn1.x9.g_2;
import bc.org.bouncycastle.asn1.x9.n_2;

import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.d2_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.e2_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.f2_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.g2_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.j2_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.p2_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.q2_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.s2_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.t2_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.w0_2;
import com.cyvevex.obneza.sdk.utils.utilities.obfuscated.y2_2;

import java.io.IOException;
import java.math.BigInteger;

import v.j_2;
import v.k_2;
import v.l_2;
import v.o_2;
import v.q_2;
import v.s_2;
import v.t_2;
import v.v_2;

/**
 * Turns a parsed subject public key info into key parameters. The branch is chosen by the OID of
 * the algorithm identifier.
 */
public class KeyFactory {
    /**
     * Creates the public key parameters described by a subject public key info.
     *
     * @param keyInfo The parsed subject public key info.
     * @return The public key parameters.
     * @throws IOException if the key data cannot be read.
     * @throws RuntimeException if the algorithm identifier is not recognised.
     */
    public static v.a_2 parsePublicKey(s2_2 keyInfo) throws IOException {
        p2_2 algId = keyInfo.c();
        // Two OIDs share this branch. Its values come from the key body, not from the algorithm
        // identifier parameters.
        if (algId.c().equals(g2_2.b) || algId.c().equals(t2_2.b)) {
            j2_2 dhs = j2_2.a(keyInfo.e());

            return new v_2(false, dhs.c(), dhs.d());
        } else if (algId.c().equals(n_2.n0)) {
            BigInteger y = c_2.d(keyInfo.e()).c();
            d_2 params = d_2.d(algId.d());

            BigInteger p = params.e();
            BigInteger g = params.c();
            BigInteger v = params.f();
            // k stays null when params.d() is absent, and that null is passed on to j_2.
            BigInteger k = null;
            if (params.d() != null) {
                k = params.d();
            }

            // Getting the optional seed and counter
            l_2 uk = null;
            // Seed and counter are optional. Without them uk stays null.
            f_2 seeds = params.q();
            if (seeds != null) {
                byte[] seed = seeds.q();
                BigInteger counter = seeds.c();
                // intValue keeps only the low 32 bits of the counter.
                uk = new l_2(seed, counter.intValue());
            }

            return new k_2(y, new j_2(p, g, v, k, uk));
        } else if (algId.c().equals(g2_2.d)) {
            f2_2 params = f2_2.a(algId.d());

            com.cyvevex.obneza.sdk.utils.utilities.obfuscated.k_2 asnPublicKey = (com.cyvevex.obneza.sdk.utils.utilities.obfuscated.k_2) keyInfo.e();

            BigInteger l = params.d();
            // When l is absent, qLength is 0.
            int qLength = 0;
            if (l != null) {
                qLength = l.intValue();
            }

            j_2 dhParams = new j_2(params.e(), params.c(), null, qLength);
            k_2 publicKey = new k_2(asnPublicKey.h(), dhParams);

            return publicKey;
        } else if (algId.c().equals(e2_2.b)) {
            d2_2 params = d2_2.a(algId.d());
            com.cyvevex.obneza.sdk.utils.utilities.obfuscated.k_2 publicKey = (com.cyvevex.obneza.sdk.utils.utilities.obfuscated.k_2) keyInfo.e();
            t_2 octetPublicKey = new t_2(publicKey.h(),
                    new s_2(params.d(),
                            params.c()));
            return octetPublicKey;
        } else if (algId.c().equals(n_2.k0) || algId.c().equals(e2_2.a)) {
            com.cyvevex.obneza.sdk.utils.utilities.obfuscated.k_2 publicKey = (com.cyvevex.obneza.sdk.utils.utilities.obfuscated.k_2) keyInfo.e();
            com.cyvevex.obneza.sdk.utils.utilities.obfuscated.e_2 parameters = algId.d();
            // Parameters are optional here. When there are none, o_2 receives null.
            v.n_2 cryptoKeyParameters = null;
            if (parameters != null) {
                q2_2 params = q2_2.a(parameters.toASN1Primitive());
                cryptoKeyParameters = new v.n_2(params.d(), params.e(), params.c());
            }
            o_2 obneZaPublicKey = new o_2(publicKey.h(), cryptoKeyParameters);
            return obneZaPublicKey;
        } else if (algId.c().equals(n_2.y_3)) {
            g_2 params = g_2.d(algId.d());
            b_2 ecP;
            v.c_2 ecParameters;

            // When params.d() is true, params.q() is an OID that is looked up in the curve tables.
            // Otherwise the curve values are read from params.q() itself.
            if (params.d()) {
                com.cyvevex.obneza.sdk.utils.utilities.obfuscated.n_2 oid = (com.cyvevex.obneza.sdk.utils.utilities.obfuscated.n_2) params.q();
                //Look the named curve up in the first curve table
                ecP = y2_2.a(oid);
                //Fall back to the second curve table
                if (ecP == null) {
                    ecP = e_2.a(oid);
                }
                // q_2 keeps the OID alongside the curve values, while the inline branch builds
                // v.c_2 without one.
                ecParameters = new q_2(oid, ecP.q(), ecP.w(), ecP.A(), ecP.x(), ecP.B());
            } else {
                ecP = b_2.z(params.q());
                ecParameters = new v.c_2(ecP.q(), ecP.w(), ecP.A(), ecP.x(), ecP.B());
            }

            // The encoded point is taken from the key body and decoded against the curve held in
            // ecP.
            w0_2 encodedPoint = new w0_2(keyInfo.d().g());
            bc.org.bouncycastle.asn1.x9.j_2 q = new bc.org.bouncycastle.asn1.x9.j_2(ecP.q(), encodedPoint);

            return new v.f_2(q.q(), ecParameters);

        } else {
            // Any other OID ends here with an unchecked exception, not an IOException.
            throw new RuntimeException("algorithm identifier in key not recognised");
        }
    }

    /**
     * Creates the public key parameters from an encoded subject public key info.
     *
     * @param serverPublicKey The bytes of the object to be read.
     * @return The public key parameters.
     * @throws IOException if the key data cannot be read.
     */
    public static v.a_2 parsePublicKeyBytes(byte[] serverPublicKey) throws IOException {
        // Reads the bytes as an ASN.1 structure and wraps it before handing it to parsePublicKey.
        s2_2 spKeyInfo = s2_2.a(com.cyvevex.obneza.sdk.utils.utilities.obfuscated.s_2.a(serverPublicKey));

        return KeyFactory.parsePublicKey(spKeyInfo);
    }
}
