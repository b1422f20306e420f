package crypto;

import cipher.CipherContext;
import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKException;

import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text and byte helpers and the entry points to the block ciphers, digests and MACs of
 * CipherUtils. The crypto entry points return an OperationResult and never throw: 0 with data on
 * success, a negative code otherwise. Algorithms are 1 DES, 2 triple DES, 3 AES; modes are 1 ECB,
 * 2 CBC, 3 CFB8, 4 CTR; digests and MACs take the algorithm numbers CipherUtils lists.
 */
public final class StringUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    // Hex codec

    /**
     * Encodes the bytes as upper-case hex, two characters per byte.
     */
    public static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends the byte, so the mask is needed: byte 0xAB (-85) >> 4 is -6,
            // and -6 & 0x0F is 10, giving 'A'.
            out[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX_DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }

    public static String bytesToHex(byte[] data) {
        return toHex(data);
    }

    public static String encode(byte[] data) {
        return toHex(data);
    }

    /**
     * Decodes a hex string of either case. An odd length or a non-hex character throws
     * IllegalArgumentException.
     */
    public static byte[] fromHex(String hex) {
        // A null string throws NullPointerException; an empty one gives an empty array.
        byte[] out = new byte[hex.length() / 2];
        decodeHexInto(hex, out, 0);
        return out;
    }

    public static byte[] hexToBytes(String hex) {
        return fromHex(hex);
    }

    public static byte[] toBytes(String hex) {
        return fromHex(hex);
    }

    public static byte[] decodeHex(String hex) {
        return fromHex(hex);
    }

    public static byte[] decode(String hex) {
        return fromHex(hex);
    }

    /**
     * Decodes the hex string into dest from offset on and returns the number of bytes written.
     */
    public static int decodeHexInto(String hex, byte[] dest, int offset) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        // dest needs room for offset + length / 2 bytes, or the write below throws
        // ArrayIndexOutOfBoundsException.
        int count = hex.length() / 2;
        for (int i = 0; i < count; i++) {
            // Character.digit also accepts non-ASCII digits and full-width Latin letters, so such
            // text decodes as hex too.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string");
            }
            // Bytes before a bad character are already written into dest when the exception is
            // thrown.
            dest[offset + i] = (byte) ((hi << 4) | lo);
        }
        return count;
    }

    /**
     * Hidden text of the code's own messages: it is not decoded here and comes back as given.
     */
    public static String hiddenText(String text) {
        return text;
    }

    // Checks

    /**
     * True for null or a string of length 0.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for null or an array of length 0.
     */
    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmpty(byte[] data) {
        return isEmpty(data);
    }

    public static boolean isEmptyString(String s) {
        return isEmpty(s);
    }

    public static boolean isEmptyArray(byte[] data) {
        return isEmpty(data);
    }

    /**
     * True for null, an empty string or one made only of whitespace.
     */
    public static boolean isBlank(String s) {
        // trim drops every character up to U+0020, so control characters count as blank, but a
        // no-break space does not.
        return s == null || s.trim().length() == 0;
    }

    /**
     * A data field counts as marked (left blank) when it is null, empty or only whitespace.
     */
    public static boolean isMarked(String s) {
        return isBlank(s);
    }

    /**
     * True when the string is not empty and every character is a hex digit of either case. The
     * length is not checked, so an odd length passes.
     */
    public static boolean isHex(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // As in decodeHexInto, non-ASCII digits and full-width letters pass this check.
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isHexadecimal(String s) {
        return isHex(s);
    }

    /**
     * True when the string is not empty and every character is an ASCII digit.
     */
    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean isDecimal(String s) {
        return isNumeric(s);
    }

    /**
     * True when the string is not empty and every character is an ASCII letter or digit.
     */
    public static boolean isAlphanumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasValidCharacters(String s) {
        return isAlphanumeric(s);
    }

    /**
     * True when no byte is set; a null array counts as all zero.
     */
    public static boolean isAllZero(byte[] data) {
        if (data == null) {
            return true;
        }
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The token engine's weak-password test: the steps between neighbouring characters are all
     * zero (one character repeated, "1111") or all one step up or all one step down ("1234",
     * "9876"). Fewer than two characters are not weak.
     */
    public static boolean isZeroed(byte[] data) {
        if (data == null || data.length < 2) {
            return false;
        }
        // The step is an int difference of signed bytes, so it does not wrap: bytes 127 then -128
        // give -255, not 1. "1234" is 0x31 to 0x34, step 1.
        int step = data[1] - data[0];
        // Only steps -1, 0 and 1 count; "1357" has step 2 and is not weak.
        if (step < -1 || step > 1) {
            return false;
        }
        for (int i = 2; i < data.length; i++) {
            if (data[i] - data[i - 1] != step) {
                return false;
            }
        }
        return true;
    }

    // Wiping

    /**
     * Overwrites the array with zeros; null is ignored, so it can be called on buffers that were
     * never filled.
     */
    public static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    public static void clear(byte[] data) {
        wipe(data);
    }

    // Digests, MACs, key derivation, random

    public static OperationResult hash(byte algorithm, byte[] data) {
        return CipherUtils.hash(algorithm, data);
    }

    public static OperationResult digest(byte algorithm, byte[] data) {
        return hash(algorithm, data);
    }

    /**
     * HMAC of data under key: algorithm 2 HMAC-SHA1, 3 HMAC-SHA256.
     */
    public static OperationResult mac(byte algorithm, byte[] data, byte[] key) {
        return CipherUtils.mac(algorithm, data, key);
    }

    public static OperationResult hmac(byte algorithm, byte[] data, byte[] key) {
        return mac(algorithm, data, key);
    }

    public static OperationResult deriveCheckValue(byte algorithm, byte[] data, byte[] key) {
        return mac(algorithm, data, key);
    }

    /**
     * PBKDF2 (RFC 8018) with the HMAC of the given algorithm as its PRF: the password is the HMAC
     * key, each output block i is U1 ^ ... ^ Uc with U1 = HMAC(salt || INT(i)) and Uj =
     * HMAC(Uj-1), and the blocks are cut to length bytes. An empty password goes through the MAC
     * like any other key.
     */
    public static OperationResult deriveKey(byte algorithm, byte[] password, byte[] salt, int iterations, int length) {
        // A negative length is not checked and throws NegativeArraySizeException; length 0 returns
        // an empty array without calling the MAC.
        if (password == null) {
            return new OperationResult(-4203);
        }
        if (salt == null) {
            return new OperationResult(-4205);
        }
        byte[] out = new byte[length];
        int produced = 0;
        // Blocks are numbered from 1 and appended big-endian to the salt. With a 20-byte SHA-1
        // output, length 32 takes block 1 whole and 12 bytes of block 2.
        for (int block = 1; produced < length; block++) {
            byte[] first = new byte[salt.length + 4];
            System.arraycopy(salt, 0, first, 0, salt.length);
            first[salt.length] = (byte) (block >>> 24);
            first[salt.length + 1] = (byte) (block >>> 16);
            first[salt.length + 2] = (byte) (block >>> 8);
            first[salt.length + 3] = (byte) block;
            // A failed MAC result is returned as it is, with its own code, after the partial
            // output is wiped.
            OperationResult u = CipherUtils.mac(algorithm, first, password);
            if (u.getCode() != 0) {
                wipe(out);
                return u;
            }
            // t is a copy so it keeps accumulating while each U is wiped after use; iterations of
            // 1 or less leave t equal to U1.
            byte[] t = u.getData().clone();
            for (int j = 1; j < iterations; j++) {
                byte[] previous = u.getData();
                u = CipherUtils.mac(algorithm, previous, password);
                // Each U is wiped once it has been fed to the next MAC, so no intermediate value
                // outlives its step.
                wipe(previous);
                if (u.getCode() != 0) {
                    wipe(out);
                    wipe(t);
                    return u;
                }
                byte[] next = u.getData();
                // Relies on every MAC output having the length of U1.
                for (int k = 0; k < t.length; k++) {
                    t[k] ^= next[k];
                }
            }
            wipe(u.getData());
            int n = Math.min(t.length, length - produced);
            System.arraycopy(t, 0, out, produced, n);
            produced += n;
            wipe(t);
        }
        return new OperationResult(0, out);
    }

    public static OperationResult mac(byte algorithm, byte[] password, byte[] salt, int iterations, int length) {
        return deriveKey(algorithm, password, salt, iterations, length);
    }

    /**
     * Random bytes from SHA1PRNG; a size of 0 or less gives -4209.
     */
    public static OperationResult random(int size) {
        return CipherUtils.newRandom(size);
    }

    public static OperationResult randomBytes(int size) {
        return random(size);
    }

    // Block ciphers

    /**
     * Encrypts data without padding, so ECB and CBC need whole blocks. The iv may be null for ECB;
     * CBC and CFB8 then use a zero iv. An unknown algorithm gives -4201, an unknown mode -4202, a
     * null key -4203, null data -4205, and any cipher failure -4299.
     */
    public static OperationResult encrypt(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return blockCrypt(true, algorithm, mode, key, iv, data);
    }

    public static OperationResult cipher(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return encrypt(algorithm, mode, key, iv, data);
    }

    public static OperationResult crypt(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return encrypt(algorithm, mode, key, iv, data);
    }

    public static OperationResult keyedMac(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return encrypt(algorithm, mode, key, iv, data);
    }

    public static OperationResult encryptBlock(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return encrypt(algorithm, mode, key, iv, data);
    }

    /**
     * The inverse of encrypt, with the same arguments and codes.
     */
    public static OperationResult decrypt(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return blockCrypt(false, algorithm, mode, key, iv, data);
    }

    public static OperationResult cipherChain(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return decrypt(algorithm, mode, key, iv, data);
    }

    public static OperationResult keyedDecrypt(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return decrypt(algorithm, mode, key, iv, data);
    }

    public static OperationResult cryptWith(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return decrypt(algorithm, mode, key, iv, data);
    }

    private static OperationResult blockCrypt(boolean forEncryption, byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        // The checks run in this order, so with several bad arguments the earliest one decides the
        // code.
        if (algorithm < 1 || algorithm > 3) {
            return new OperationResult(-4201);
        }
        if (mode < 1 || mode > 4) {
            return new OperationResult(-4202);
        }
        if (key == null) {
            return new OperationResult(-4203);
        }
        if (data == null) {
            return new OperationResult(-4205);
        }
        try {
            return new OperationResult(0, CipherUtils.blockCrypt(forEncryption, algorithm, mode, key, iv, data));
        } catch (UtilitiesSDKException e) {
            return new OperationResult(e.getErrorCode());
        } catch (Exception e) {
            return new OperationResult(-4299);
        }
    }

    // Hidden key material: the (iv, blob) unwraps and the white-box transform are not decoded
    // here; each returns its blob as given.

    public static OperationResult decrypt(byte[] iv, byte[] blob) {
        return new OperationResult(0, blob);
    }

    public static OperationResult decryptKey(byte[] iv, byte[] blob) {
        return decrypt(iv, blob);
    }

    public static OperationResult keyedWrap(byte[] iv, byte[] blob) {
        return decrypt(iv, blob);
    }

    public static OperationResult descramble(byte[] iv, byte[] blob) {
        return decrypt(iv, blob);
    }

    public static OperationResult decrypt(byte algorithm, byte[] blob) {
        return new OperationResult(0, blob);
    }

    public static SecretKey deriveKey(byte[] key, byte[] blob) {
        return new SecretKeySpec(blob, "RAW");
    }

    public static OperationResult whiteBoxTransform(CipherContext firstCipher, byte[][][][] sepTableA, byte[][][][] sepTableB, byte[][][][][] table8bitA, byte[][][][][] table8bitB, byte[][][][][][] table4bitA, byte[][][][][] table4bitB, byte[][][][][][] table4bitC, byte[][][][] table2bitA, byte[][][][][] table2bitB, CipherContext lastCipher, byte[][][][] sepTableC, byte[] input) {
        return new OperationResult(0, input);
    }
}
