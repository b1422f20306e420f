package app;

import com.cyvevex.dsapp.client.exceptions.DSAPPException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

/**
 * Primitives of the secure registration protocol (DSAPP): X25519 key pairs and agreement, AES in
 * CBC mode with PKCS7 padding, random bytes and the key made from a registration value.
 *
 * The protocol as Transport runs it: the client keeps the 16-byte key made from the value by
 * encodeValue, seals its private key and a 4-byte client nonce under it (keyCrypt) and sends the
 * sealed block as its public key, with the IV. The server answers with a 64-byte block sealed
 * under the same key with its own IV (the first 32 bytes of the plain text are the server's
 * X25519 private part), and the server and client nonces (4 bytes each) encrypted under the
 * agreed key with that IV (crypt); the activation data then comes encrypted the same way.
 */
public final class AppContext {

    /** Failure of a cipher or agreement, reported like Transport's own internal errors. */
    private static final int ERROR_INTERNAL = -4501;

    /**
     * One shared source serves both key generation and randomBytes.
     */
    private static final SecureRandom random = new SecureRandom();

    private AppContext() {
    }

    /** A fresh X25519 key pair. */
    public static AsymmetricCipherKeyPair generateKeyPair() {
        X25519KeyPairGenerator generator = new X25519KeyPairGenerator();
        generator.init(new X25519KeyGenerationParameters(random));
        return generator.generateKeyPair();
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * The 16-byte key of a registration value: the first half of the SHA-256 of its characters.
     * With expanded set each character is first written as the decimal digits of its code, the
     * hundreds digit only when it is not zero (as for the expanded check digit), so "7d" is hashed
     * as the digit bytes 5,5,1,0,0. A registration without an activation password (null) has the
     * key of no characters.
     */
    public static byte[] encodeValue(String value, boolean expanded) {
        // Null and an empty value give the same key.
        byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        if (expanded) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i++) {
                // These are UTF-8 bytes, so a non-ASCII character adds digits for each of its
                // bytes.
                int b = data[i] & 0xFF;
                if (b / 100 != 0) {
                    out.write(b / 100);
                }
                // Digits are written as the byte values 0 to 9, not as the characters '0' to '9'.
                out.write((b % 100) / 10);
                out.write(b % 10);
            }
            data = out.toByteArray();
        }
        return digest16(data);
    }

    /**
     * AES/CBC/PKCS7 with a 16-byte key: encrypts when encrypt is set, else decrypts. A wrong key
     * or damaged data gives a DSAPPException.
     */
    public static byte[] crypt(boolean encrypt, byte[] key, byte[] data, byte[] iv) throws DSAPPException {
        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                    CBCBlockCipher.newInstance(AESEngine.newInstance()), new PKCS7Padding());
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
            // getOutputSize is an upper bound. On decryption, removing the padding leaves fewer
            // bytes, and the copy below trims them off.
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            length += cipher.doFinal(out, length);
            if (length == out.length) {
                return out;
            }
            byte[] result = new byte[length];
            System.arraycopy(out, 0, result, 0, length);
            return result;
        } catch (Exception e) {
            // Any failure, a bad padding included, is reported as this one code, with the cause
            // kept.
            throw new DSAPPException(ERROR_INTERNAL, e);
        }
    }

    /**
     * Seals or unseals key material (a private part with what follows it) under the registration
     * key: AES in counter mode, so the output is as long as the input and a wrong key is not
     * detected here but by the nonce check that follows the agreement.
     */
    public static byte[] keyCrypt(boolean encrypt, byte[] key, byte[] data, byte[] iv) throws DSAPPException {
        try {
            // Counter mode uses the IV as the first counter block, so it must be 16 bytes.
            SICBlockCipher cipher = (SICBlockCipher) SICBlockCipher.newInstance(AESEngine.newInstance());
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
            // There is no padding, so the output is exactly as long as the input.
            byte[] out = new byte[data.length];
            cipher.processBytes(data, 0, data.length, out, 0);
            return out;
        } catch (Exception e) {
            throw new DSAPPException(ERROR_INTERNAL, e);
        }
    }

    /**
     * The 16-byte key both sides agree on: the first half of the SHA-256 of the X25519 shared
     * secret.
     */
    public static byte[] agreeKey(X25519PublicKeyParameters publicKey, X25519PrivateKeyParameters privateKey) {
        X25519Agreement agreement = new X25519Agreement();
        agreement.init(privateKey);
        byte[] secret = new byte[agreement.getAgreementSize()];
        agreement.calculateAgreement(publicKey, secret, 0);
        byte[] key = digest16(secret);
        // The raw shared secret is cleared once hashed, and only the 16-byte key leaves.
        Arrays.fill(secret, (byte) 0);
        return key;
    }

    private static byte[] digest16(byte[] data) {
        SHA256Digest digest = new SHA256Digest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        byte[] key = new byte[16];
        // Only the first 16 bytes of the 32-byte digest are kept, which makes an AES-128 key.
        System.arraycopy(hash, 0, key, 0, key.length);
        return key;
    }
}
