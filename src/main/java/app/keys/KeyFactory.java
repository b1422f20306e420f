package app.keys;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.internal.asn1.oiw.ElGamalParameter;
import org.bouncycastle.internal.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.DHPublicKey;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.ValidationParams;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;
import org.bouncycastle.crypto.params.DHValidationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ElGamalParameters;
import org.bouncycastle.crypto.params.ElGamalPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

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
    public static AsymmetricKeyParameter parsePublicKey(SubjectPublicKeyInfo keyInfo) throws IOException {
        AlgorithmIdentifier algId = keyInfo.getAlgorithm();
        // Two OIDs share this branch. Its values come from the key body, not from the algorithm
        // identifier parameters.
        if (algId.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption) || algId.getAlgorithm().equals(X509ObjectIdentifiers.id_ea_rsa)) {
            RSAPublicKey dhs = RSAPublicKey.getInstance(keyInfo.parsePublicKey());

            return new RSAKeyParameters(false, dhs.getModulus(), dhs.getPublicExponent());
        } else if (algId.getAlgorithm().equals(X9ObjectIdentifiers.dhpublicnumber)) {
            BigInteger y = DHPublicKey.getInstance(keyInfo.parsePublicKey()).getY();
            DomainParameters params = DomainParameters.getInstance(algId.getParameters());

            BigInteger p = params.getP();
            BigInteger g = params.getG();
            BigInteger v = params.getQ();
            // k stays null when params.getJ() is absent, and that null is passed on to DHParameters.
            BigInteger k = null;
            if (params.getJ() != null) {
                k = params.getJ();
            }

            // Getting the optional seed and counter
            DHValidationParameters uk = null;
            // Seed and counter are optional. Without them uk stays null.
            ValidationParams seeds = params.getValidationParams();
            if (seeds != null) {
                byte[] seed = seeds.getSeed();
                BigInteger counter = seeds.getPgenCounter();
                // intValue keeps only the low 32 bits of the counter.
                uk = new DHValidationParameters(seed, counter.intValue());
            }

            return new DHPublicKeyParameters(y, new DHParameters(p, g, v, k, uk));
        } else if (algId.getAlgorithm().equals(PKCSObjectIdentifiers.dhKeyAgreement)) {
            DHParameter params = DHParameter.getInstance(algId.getParameters());

            ASN1Integer asnPublicKey = (ASN1Integer) keyInfo.parsePublicKey();

            BigInteger l = params.getL();
            // When l is absent, qLength is 0.
            int qLength = 0;
            if (l != null) {
                qLength = l.intValue();
            }

            DHParameters dhParams = new DHParameters(params.getP(), params.getG(), null, qLength);
            DHPublicKeyParameters publicKey = new DHPublicKeyParameters(asnPublicKey.getValue(), dhParams);

            return publicKey;
        } else if (algId.getAlgorithm().equals(OIWObjectIdentifiers.elGamalAlgorithm)) {
            ElGamalParameter params = ElGamalParameter.getInstance(algId.getParameters());
            ASN1Integer publicKey = (ASN1Integer) keyInfo.parsePublicKey();
            ElGamalPublicKeyParameters octetPublicKey = new ElGamalPublicKeyParameters(publicKey.getValue(),
                    new ElGamalParameters(params.getP(),
                            params.getG()));
            return octetPublicKey;
        } else if (algId.getAlgorithm().equals(X9ObjectIdentifiers.id_dsa) || algId.getAlgorithm().equals(OIWObjectIdentifiers.dsaWithSHA1)) {
            ASN1Integer publicKey = (ASN1Integer) keyInfo.parsePublicKey();
            ASN1Encodable parameters = algId.getParameters();
            // Parameters are optional here. When there are none, DSAPublicKeyParameters receives null.
            DSAParameters cryptoKeyParameters = null;
            if (parameters != null) {
                DSAParameter params = DSAParameter.getInstance(parameters.toASN1Primitive());
                cryptoKeyParameters = new DSAParameters(params.getP(), params.getQ(), params.getG());
            }
            DSAPublicKeyParameters obneZaPublicKey = new DSAPublicKeyParameters(publicKey.getValue(), cryptoKeyParameters);
            return obneZaPublicKey;
        } else if (algId.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)) {
            X962Parameters params = X962Parameters.getInstance(algId.getParameters());
            X9ECParameters ecP;
            ECDomainParameters ecParameters;

            // When params.isNamedCurve() is true, params.getParameters() is an OID that is looked up in
            // the curve tables. Otherwise the curve values are read from params.getParameters() itself.
            if (params.isNamedCurve()) {
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) params.getParameters();
                //Look the named curve up in the first curve table
                ecP = CustomNamedCurves.getByOID(oid);
                //Fall back to the second curve table
                if (ecP == null) {
                    ecP = ECNamedCurveTable.getByOID(oid);
                }
                // ECNamedDomainParameters keeps the OID alongside the curve values, while the inline
                // branch builds ECDomainParameters without one.
                ecParameters = new ECNamedDomainParameters(oid, ecP.getCurve(), ecP.getG(), ecP.getN(), ecP.getH(), ecP.getSeed());
            } else {
                ecP = X9ECParameters.getInstance(params.getParameters());
                ecParameters = new ECDomainParameters(ecP.getCurve(), ecP.getG(), ecP.getN(), ecP.getH(), ecP.getSeed());
            }

            // The encoded point is taken from the key body and decoded against the curve held in
            // ecP.
            DEROctetString encodedPoint = new DEROctetString(keyInfo.getPublicKeyData().getBytes());
            X9ECPoint q = new X9ECPoint(ecP.getCurve(), encodedPoint);

            return new ECPublicKeyParameters(q.getPoint(), ecParameters);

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
    public static AsymmetricKeyParameter parsePublicKeyBytes(byte[] serverPublicKey) throws IOException {
        // Reads the bytes as an ASN.1 structure and wraps it before handing it to parsePublicKey.
        SubjectPublicKeyInfo spKeyInfo = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(serverPublicKey));

        return KeyFactory.parsePublicKey(spKeyInfo);
    }
}
