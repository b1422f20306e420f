/*
 * Offers hashing, HMAC, random bytes and block encryption through the standard JCA, and hands the
 * cases it does not cover to CipherDispatch. Most results come back as an OperationResult with
 * code 0 on success or a negative status: -4205 for null data, -4203 for a null key, -4201 for an
 * unsupported algorithm, -4209 for a non-positive size and -4299 when a JCA call fails. blockCrypt
 * instead throws UtilitiesSDKException. Codes match CipherDispatch: algorithms 1 DES, 2 triple
 * DES, 3 AES, and modes 1 ECB, 2 CBC, 3 CFB8.
 */
package crypto;

import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtils {
    private static byte[] hmac(String str, byte[] bArr, int i, byte[] bArr2) throws InvalidKeyException, NoSuchAlgorithmException {
        // An empty key is handled by computing the HMAC from the plain digest
        if (i == 0) {
            return hmacDigest(str, bArr2);
        }
        Mac instance = Mac.getInstance(str);
        instance.init(new SecretKeySpec(bArr, 0, i, str));
        return instance.doFinal(bArr2);
    }

    private static byte[] digest2(String str, byte[] bArr) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(str).digest(bArr);
    }

    private static byte[] randomBytes(int size) throws NoSuchAlgorithmException {
        byte iv[] = new byte[size];
        // A new SHA1PRNG instance is created for each call; if the provider lacks it, the
        // NoSuchAlgorithmException becomes -4299 in newRandom.
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.nextBytes(iv);
        return iv;
    }

    private static String algorithmName(byte algo) {
        String algorithmName;
        switch (algo) {
            case 1:
                algorithmName = "DES";
                break;
            case 2:
                algorithmName = "DESede";
                break;
            default:
                algorithmName = "AES";
                break;
        }
        return algorithmName;
    }

    /**
     * Builds the JCA transformation, always without padding, so ECB and CBC input must fill whole
     * blocks; e.g. algorithm 2 with mode 2 gives DESede/CBC/NoPadding, and any mode past 3 gives
     * CTR.
     */
    private static String transformation(byte algo, byte mode) {
        StringBuilder sb = new StringBuilder();
        sb.append(algorithmName(algo));
        sb.append("/");
        switch (mode) {
            case 1:
                sb.append("ECB");
                break;
            case 2:
                sb.append("CBC");
                break;
            case 3:
                sb.append("CFB8");
                break;
            default:
                sb.append("CTR");
                break;
        }
        sb.append("/NoPadding");
        return sb.toString();
    }

    /**
     * mode is the JCA cipher mode, 1 to encrypt and 2 to decrypt, as blockCrypt passes it.
     */
    private static byte[] crypt(int mode, byte algorithm, byte algMode, byte[] key, byte[] iv, int ivSize, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A two-key triple DES key is expanded to K1 K2 K1
        if (algorithm == (byte) 2 && key.length != 24) {
            byte[] ndkey = new byte[24];
            // A key shorter than 16 bytes makes this copy throw, which blockCrypt reports as
            // -4299; a key longer than 24 bytes keeps only its first 16.
            System.arraycopy(key, 0, ndkey, 0, 16);
            System.arraycopy(key, 0, ndkey, 16, 8);
            key = ndkey;
        }
        SecretKeySpec keySpec = new SecretKeySpec(key, algorithmName(algorithm));
        Cipher cipher = Cipher.getInstance(transformation(algorithm, algMode));
        // An IV is set when one is given or the mode is CBC or CFB8; without a given IV these
        // modes get a zero-filled one, 16 bytes for AES and 8 for triple DES.
        if (iv != null || algMode == (byte) 2 || algMode == (byte) 3) {
            byte[] tempIv;
            if (iv != null) {
                tempIv = iv;
            } else if (algorithm == (byte) 3) {
                tempIv = new byte[16];
            } else {
                tempIv = new byte[8];
            }
            // ivSize only matters for a supplied IV, where blockCrypt sets it to the IV length; a
            // generated IV uses its whole length.
            if (iv == null) {
                ivSize = tempIv.length;
            }
            cipher.init(mode, keySpec, new IvParameterSpec(tempIv, 0, ivSize));
        } else {
            cipher.init(mode, keySpec);
        }
        return cipher.doFinal(data);
    }

    /**
     * Only algorithms 2 and 3 go through the JCA here; every other code, including 1, goes to
     * CipherDispatch, which throws its own UtilitiesSDKException on failure. Any JCA exception,
     * such as a bad key size or a partial block, becomes UtilitiesSDKException -4299.
     */
    static byte[] blockCrypt(boolean forEncryption, byte algorithm, byte algMode, byte[] key, byte[] iv, byte[] data) throws UtilitiesSDKException {
        byte[] result;
        if (algorithm == 3 || algorithm == 2) {
            try {
                int ivSize;
                if (iv != null) {
                    ivSize = iv.length;
                } else {
                    ivSize = 0;
                }
                if (forEncryption) {
                    result = crypt(1, algorithm, algMode, key, iv, ivSize, data);
                } else {
                    result = crypt(2, algorithm, algMode, key, iv, ivSize, data);
                }
            } catch (Exception e) {
                throw new UtilitiesSDKException(-4299, e);
            }
            return result;
        }
        result = CipherDispatch.cipherData(forEncryption, algorithm, algMode, key, iv, data);
        return result;
    }

    /**
     * SHA-1 (2) and SHA-256 (3) use MessageDigest after a null check; all other codes go to
     * CipherDispatch.digestData, which checks null itself and adds MD5 for 1 and SHA-512 for 4.
     */
    public static OperationResult hash(byte algorithm, byte[] data) {
        byte[] b = null;
        if (algorithm == 2 || algorithm == 3) {
            if (data == null) {
                return new OperationResult(-4205);
            }
            try {
                if (algorithm == 2) {
                    b = digest2("SHA-1", data);
                } else if (algorithm == 3) {
                    b = digest2("SHA-256", data);
                }
                return new OperationResult(0, b);
            } catch (NoSuchAlgorithmException e) {
                return new OperationResult(-4299);
            }
        }
        return CipherDispatch.digestData(algorithm, data);
    }

    /**
     * Maps the Mac name to a digest name by substring, e.g. HmacSHA256 to SHA-256; a name matching
     * none is passed on unchanged and fails in MessageDigest.getInstance. It then digests the
     * 64-byte ipad array followed by the message, and digests the 64-byte opad array followed by
     * that inner result.
     */
    private static byte[] hmacDigest(String name, byte[] b) throws NoSuchAlgorithmException {
        String str = name;
        if (str.contains("SHA256")) {
            str = "SHA-256";
        } else if (str.contains("SHA384")) {
            str = "SHA-384";
        } else if (str.contains("SHA512")) {
            str = "SHA-512";
        } else if (str.contains("SHA1")) {
            str = "SHA-1";
        } else if (str.contains("MD5")) {
            str = "MD5";
        }
        byte[] opad = new byte[]{
                (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92,
                (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92,
                (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92,
                (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92,
                (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92,
                (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92,
                (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92,
                (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92, (byte) 92};
        byte[] ipad = new byte[]{
                (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54,
                (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54,
                (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54,
                (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54,
                (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54,
                (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54,
                (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54,
                (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54, (byte) 54};
        byte[] ib = new byte[ipad.length + b.length];
        System.arraycopy(ipad, 0, ib, 0, ipad.length);
        System.arraycopy(b, 0, ib, ipad.length, b.length);
        ib = digest2(str, ib);
        byte[] ob = new byte[opad.length + ib.length];
        System.arraycopy(opad, 0, ob, 0, opad.length);
        System.arraycopy(ib, 0, ob, opad.length, ib.length);
        return digest2(str, ob);
    }

    /**
     * Non-positive sizes are refused with -4209 before any random source is created.
     */
    static OperationResult newRandom(int size) {
        if (size <= 0) {
            return new OperationResult(-4209);
        }
        try {
            return new OperationResult(0, randomBytes(size));
        } catch (NoSuchAlgorithmException e) {
            return new OperationResult(-4299);
        }
    }

    /**
     * Checks run in the order data, key, algorithm, so null data with an unsupported algorithm
     * reports -4205. Code 2 selects HmacSHA1 and 3 HmacSHA256, and a zero-length key goes to
     * hmacDigest instead of Mac; e.g. algorithm 3 yields a 32-byte tag. Any exception during the
     * calculation becomes -4299.
     */
    public static OperationResult mac(byte algorithm, byte[] data, byte[] key) {
        byte[] b;
        if (data == null) {
            return new OperationResult(-4205);
        }
        if (key == null) {
            return new OperationResult(-4203);
        }
        if (algorithm != 3 && algorithm != 2) {
            return new OperationResult(-4201);
        }
        try {
            if (algorithm == 2) {
                b = hmac("HmacSHA1", key, key.length, data);
            } else {
                b = hmac("HmacSHA256", key, key.length, data);
            }
            return new OperationResult(0, b);
        } catch (Exception e) {
            return new OperationResult(-4299);
        }
    }
}
