package app;

import crypto.StringUtils;

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

/**
 * Hex forms of the X25519 keys of the secure registration protocol: 32 bytes, 64 hex characters.
 */
public final class ProtocolEngine {

    private ProtocolEngine() {
    }

    public static String encodePrivateKey(X25519PrivateKeyParameters privateKey) {
        // getEncoded gives the 32 raw bytes, and decodePrivateKey reads them back from this hex.
        return StringUtils.toHex(privateKey.getEncoded());
    }

    public static String encodePublicKey(X25519PublicKeyParameters publicKey) {
        return StringUtils.toHex(publicKey.getEncoded());
    }

    /**
     * Reads the private part from the first 32 bytes of the hex; an unsealed block may carry more
     * after it (a nonce, padding).
     */
    public static X25519PrivateKeyParameters decodePrivateKey(String hex) {
        return new X25519PrivateKeyParameters(StringUtils.fromHex(hex), 0);
    }

    public static X25519PublicKeyParameters decodePublicKey(String hex) {
        // The public part is read the same way, as 32 bytes from the start of the decoded hex.
        return new X25519PublicKeyParameters(StringUtils.fromHex(hex), 0);
    }
}
