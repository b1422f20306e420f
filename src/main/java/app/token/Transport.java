/*
 * Static helpers for a token activation exchange, with no shared state. sealValue makes a fresh
 * X25519 key pair and seals an encoded value under a key seeded from the private key. sealKeys
 * recovers a private key, agrees a shared key with the peer's public key, checks one decrypted
 * field and re-encrypts it under a fresh IV. unwrap runs sealKeys and then decrypts the URL and
 * optional serial fields, while validateCode checks a code's trailing check digit. Each public
 * path keeps a DSAPPException's code, wraps any other Exception as -4501, and rethrows through
 * sneakyThrow so nothing checked is declared.
 */
package app.token;

import com.cyvevex.dsapp.client.exceptions.DSAPPException;

import java.io.ByteArrayOutputStream;

import app.AppContext;
import app.ProtocolEngine;
import app.model.ActivationResult;
import app.model.DisplayText;
import app.model.SecureKey;
import crypto.StringUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

/**
 * Key agreement, sealing and check-digit helpers.
 */
public final class Transport {

    /**
     * Luhn-style check digit over byte values. Doubling starts on the first byte when the length
     * is odd, so the last byte is never doubled. Example [4,9,5,0]: the length is even, giving 4 +
     * (18 → 1+8 = 9) + 5 + 0 = 18, and 10 - 8 = 2.
     */
    private static byte luhnCheckDigit(byte[] sharedSecret) {
        int parity = sharedSecret.length % 2 != 0 ? 1 : 0;
        int sum    = 0;
        int idx    = 0;

        while (idx < sharedSecret.length) {
            int i;
            if (parity != 0) {
                i = sharedSecret[idx] * 2;
                // A doubled value above 9 is reduced to the sum of its decimal digits, so 18
                // becomes 9.
                if (i > 9) {
                    i = (i / 10) + (i % 10);
                }
            } else {
                i = sharedSecret[idx];
            }
            sum += i;
            parity ^= 1;
            idx++;
        }

        int remainder = sum % 10;
        // A sum already divisible by ten yields 0 rather than 10, keeping the result a single
        // digit.
        return remainder != 0 ? (byte) (10 - remainder) : 0;
    }

    /**
     * Decrypts {@code b64url} and checks that the hex plaintext ends with {@code str};
     * returns the part in front of it.
     */
    private static String decryptChecked(String str, String b64url, byte[] key, String iv) throws DSAPPException {
        String hex;
        try {
            // A decryption failure is reported as -4524, the same code as a failed match, while
            // the cause is kept.
            hex = StringUtils.toHex(AppContext.crypt(false, key, StringUtils.fromHex(b64url), StringUtils.fromHex(iv)));
        } catch (DSAPPException e) {
            throw new DSAPPException(-4524, e);
        }

        // The string is split at str.length(). Only a hex string exactly twice as long as str can
        // have a suffix equal to str, so with an 8-character str the plaintext must be 8 bytes and
        // its first 4 bytes come back as hex. A hex string shorter than str makes substring throw,
        // and the callers' generic catch turns that into -4501.
        String prefix = hex.substring(0, str.length());
        String suffix = hex.substring(str.length());

        if (!str.equals(suffix)) {
            throw new DSAPPException(-4524);
        }
        return prefix;
    }

    /**
     * The inner catch passes DSAPPException codes through and wraps any other Exception as -4501.
     * The outer catch rethrows everything, Errors included, without a checked declaration.
     */
    private static SecureKey sealValue(String value, boolean useExpanded) {
        try {
            try {
                // A null value passes this length limit, and only values over 512 characters are
                // rejected.
                if (value != null && value.length() > 512) {
                    throw new DSAPPException(-4502);
                }

                AsymmetricCipherKeyPair keyPair = AppContext.generateKeyPair();
                String        privHex = ProtocolEngine.encodePrivateKey((X25519PrivateKeyParameters) keyPair.getPrivate());
                String        pubHex  = ProtocolEngine.encodePublicKey((X25519PublicKeyParameters) keyPair.getPublic());

                byte[] payload     = AppContext.encodeValue(value, useExpanded);
                String cipherHex   = StringUtils.toHex(payload);

                // Four random bytes give an 8-character hex salt, which is appended to the
                // private-key hex to form the seed.
                String keySalt     = StringUtils.toHex(AppContext.randomBytes(4));
                byte[] iv          = AppContext.randomBytes(16);
                String ivHex       = StringUtils.toHex(iv);

                // The seed key is the private-key hex followed by 4 random bytes. The salt and the
                // 16-byte IV are returned in SecureKey with the public key.
                // SecureKey holds, in order: the key made from the value (the private key of
                // unwrap and sealKeys), the sealed seed (sent to the server as the public key), the
                // own public key (the key agreement data), the IV and the salt (the client nonce).
                String seed        = privHex + keySalt;
                byte[] seedKey     = StringUtils.fromHex(seed);

                // The encoded payload, not its hex form, is what gets sealed, using the seed bytes
                // as key and the fresh 16-byte IV.
                byte[] result      = AppContext.keyCrypt(true, payload, seedKey, iv);

                return new SecureKey(cipherHex, StringUtils.toHex(result), pubHex, ivHex, keySalt);

            } catch (DSAPPException rethrow) {
                throw rethrow;
            } catch (Exception e) {
                throw new DSAPPException(-4501, e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Validates the data, key and IV hex fields passed to {@link #cipherBytes}. */
    private static void validateCipherFields(String data, String key, String iv)
            throws DSAPPException {

        // The checks run field by field in order, so the first bad field decides the code. Key and
        // IV must each be 32 hex characters, that is 16 bytes.
        if (StringUtils.isEmpty(data)) {
            throw new DSAPPException(-4532);
        }
        if (!StringUtils.isHex(data)) {
            throw new DSAPPException(-4533);
        }

        if (StringUtils.isEmpty(key)) {
            throw new DSAPPException(-4529);
        }
        if (key.length() != 32) {
            throw new DSAPPException(-4530);
        }
        if (!StringUtils.isHex(key)) {
            throw new DSAPPException(-4531);
        }

        if (StringUtils.isEmpty(iv)) {
            throw new DSAPPException(-4521);
        }
        if (iv.length() != 32) {
            throw new DSAPPException(-4522);
        }
        if (!StringUtils.isHex(iv)) {
            throw new DSAPPException(-4523);
        }
    }

    /** Validates the hex fields passed to {@link #sealKeys}. */
    private static void validateKeyFields(String serial, String encSerial, String encUrl,
                                          String salt, String urlIv, String serialIv)
            throws DSAPPException {

        // The expected hex lengths by argument position are 32, 64, 128, 32, 8 and 32 characters.
        // sealKeys passes publicKey, cipherA and cipherB into the encSerial, encUrl and salt
        // slots, so those length rules apply to them.
        if (StringUtils.isEmpty(serial)) {
            throw new DSAPPException(-4503);
        }
        if (serial.length() != 32) {
            throw new DSAPPException(-4504);
        }
        if (!StringUtils.isHex(serial)) {
            throw new DSAPPException(-4505);
        }

        if (StringUtils.isEmpty(encSerial)) {
            throw new DSAPPException(-4506);
        }
        if (encSerial.length() != 64) {
            throw new DSAPPException(-4507);
        }
        if (!StringUtils.isHex(encSerial)) {
            throw new DSAPPException(-4508);
        }

        if (StringUtils.isEmpty(encUrl)) {
            throw new DSAPPException(-4509);
        }
        if (encUrl.length() != 128) {
            throw new DSAPPException(-4510);
        }
        if (!StringUtils.isHex(encUrl)) {
            throw new DSAPPException(-4511);
        }

        if (StringUtils.isEmpty(salt)) {
            throw new DSAPPException(-4512);
        }
        if (salt.length() != 32) {
            throw new DSAPPException(-4513);
        }
        if (!StringUtils.isHex(salt)) {
            throw new DSAPPException(-4514);
        }

        if (StringUtils.isEmpty(urlIv)) {
            throw new DSAPPException(-4515);
        }
        if (urlIv.length() != 8) {
            throw new DSAPPException(-4516);
        }
        if (!StringUtils.isHex(urlIv)) {
            throw new DSAPPException(-4517);
        }

        if (StringUtils.isEmpty(serialIv)) {
            // The IV error codes match those of validateCipherFields, so an IV failure reports the
            // same code from either path.
            throw new DSAPPException(-4521);
        }
        if (serialIv.length() != 32) {
            throw new DSAPPException(-4522);
        }
        if (!StringUtils.isHex(serialIv)) {
            throw new DSAPPException(-4523);
        }
    }

    /**
     * Validates a code's length and its trailing check digit.
     *
     * @param code     raw code string
     * @param nativeFlag {@code true} → expanded-digit Luhn check
     *                   {@code false} → direct char Luhn check
     */
    private static void validateCode(String code, boolean nativeFlag) {
        // Length is checked before the digit, so codes of 4 to 512 characters reach the
        // check-digit test, and the last character is always the digit itself.
        try {
            try {
                if (StringUtils.isEmpty(code)) {
                    throw new DSAPPException(-4525);
                }
                if (code.length() < 4) {
                    throw new DSAPPException(-4526);
                }
                if (code.length() > 512) {
                    throw new DSAPPException(-4527);
                }

                // The check digit is computed over every character except the last one.
                char expected = nativeFlag
                        ? expandedLuhnChar(code.substring(0, code.length() - 1))
                        : luhnDigitChar(code.substring(0, code.length() - 1));

                if (code.charAt(code.length() - 1) != expected) {
                    throw new DSAPPException(-4528);
                }
            } catch (DSAPPException rethrow) {
                throw rethrow;
            } catch (Exception e) {
                throw new DSAPPException(-4501, e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Splits each byte of {@code src} into its decimal digits; the hundreds
     * digit is written only when it is non-zero.
     */
    private static byte[] expandDigits(byte[] src) {
        // Bytes come from String.getBytes on the code, so ASCII digits 48–57 each expand to two
        // digits, for example "12" becomes [4,9,5,0].
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < src.length; i++) {
            byte b = src[i];
            int hundreds = b / 100;
            if (hundreds != 0) {
                out.write(hundreds);
            }
            // The tens digit is written even when it is zero, so 7 becomes [0,7] while 123 becomes
            // [1,2,3].
            out.write((b % 100) / 10);
            out.write(b % 10);
        }
        return out.toByteArray();
    }

    public static ActivationResult unwrap(
            String serial, String publicKey, String cipherA, String cipherB,
            String encUrl, String encSerial, String urlIv, String serialIv) {
        try {
            try {
                // sealKeys both validates the key fields and produces the key that decrypts the
                // URL and serial fields below.
                DisplayText wrapped = sealKeys(serial, publicKey, cipherA, cipherB, urlIv, serialIv);

                String plainUrl = null;
                try {
                    // cipherBytes throws DSAPPException undeclared; this keeps the catch legal
                    if (false) {
                        throw (DSAPPException) null;
                    }
                    // new String uses the platform default charset to turn the decrypted bytes
                    // into text.
                    plainUrl = new String(cipherBytes(encUrl, wrapped.getTitle(), serialIv));
                } catch (DSAPPException e) {
                    // Empty or non-hex URL data is reported with URL-specific codes, and all other
                    // failures keep their own code.
                    if (e.getCode() == -4532) {
                        throw new DSAPPException(-4518);
                    }
                    if (e.getCode() == -4533) {
                        throw new DSAPPException(-4519);
                    }
                    throw e;
                }

                String plainSerial = null;
                // The serial is optional: an empty value or "0" skips decryption and leaves
                // plainSerial null.
                if (!StringUtils.isEmpty(encSerial) && !encSerial.equals("0")) {
                    try {
                        // cipherBytes throws DSAPPException undeclared; this keeps the catch legal
                        if (false) {
                            throw (DSAPPException) null;
                        }
                        plainSerial = new String(cipherBytes(encSerial, wrapped.getTitle(), serialIv));
                    } catch (DSAPPException e) {
                        if (e.getCode() == -4533) {
                            throw new DSAPPException(-4520);
                        }
                        throw e;
                    }
                }

                return new ActivationResult(plainUrl, plainSerial,
                        wrapped.getValue(), wrapped.getDescription());

            } catch (DSAPPException rethrow) {
                throw rethrow;
            } catch (Exception e) {
                throw new DSAPPException(-4501, e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Decrypts hex data with a 16-byte hex key and IV once all three fields pass validation.
     */
    public static byte[] cipherBytes(String encData, String keyHex, String ivHex) {
        try {
            try {
                validateCipherFields(encData, keyHex, ivHex);
                return AppContext.crypt(false,
                        StringUtils.fromHex(keyHex),
                        StringUtils.fromHex(encData),
                        StringUtils.fromHex(ivHex));
            } catch (DSAPPException rethrow) {
                throw rethrow;
            } catch (Exception e) {
                throw new DSAPPException(-4501, e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static DisplayText sealKeys(
            String serial, String publicKey, String cipherA, String cipherB,
            String urlIv, String serialIv) {
        try {
            try {
                // Validation comes first, so no key material is derived from malformed input.
                validateKeyFields(serial, publicKey, cipherA, cipherB, urlIv, serialIv);

                // The serial serves as key and serialIv as IV to unseal cipherA, and the resulting
                // hex is decoded as this side's private key.
                String rnd        = StringUtils.toHex(AppContext.keyCrypt(false,
                        StringUtils.fromHex(serial),
                        StringUtils.fromHex(cipherA),
                        StringUtils.fromHex(serialIv)));
                // Agreement between the peer public key and the recovered private key gives the
                // shared key used for both decrypting and re-encrypting.
                byte[] sharedKey  = AppContext.agreeKey(
                        ProtocolEngine.decodePublicKey(publicKey),
                        ProtocolEngine.decodePrivateKey(rnd));
                String sharedHex  = StringUtils.toHex(sharedKey);

                // urlIv is 8 hex characters, so cipherB must decrypt to 8 bytes whose last 4 match
                // it, and the first 4 are kept.
                String urlHex     = decryptChecked(urlIv, cipherB, sharedKey, serialIv);

                // A fresh random IV is used for the re-encryption and is returned alongside the
                // result so the receiver can decrypt it.
                byte[] iv         = AppContext.randomBytes(16);
                String ivHex      = StringUtils.toHex(iv);
                byte[] outData    = AppContext.crypt(true,
                        sharedKey,
                        StringUtils.fromHex(urlHex),
                        iv);

                return new DisplayText(sharedHex, StringUtils.toHex(outData), ivHex);

            } catch (DSAPPException rethrow) {
                throw rethrow;
            } catch (Exception e) {
                throw new DSAPPException(-4501, e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Digits are taken as ASCII code minus 48. The first digit is always doubled, and a doubled
     * value above 9 loses 9.
     */
    private static char luhnDigitChar(String digits) {
        byte[] bytes    = digits.getBytes();
        int sum         = 0;
        int parity      = 1;

        for (int i = 0; i < bytes.length; i++) {
            int digit = bytes[i] - 48;
            if (parity != 0) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            parity ^= 1;
        }

        // The result is the sum mod 10 itself, not its complement. Example "12": 2 + 2 = 4, giving
        // '4'.
        return (char) ((sum % 10) + 48);
    }

    /**
     * Expands the character codes to decimal digits first and then applies luhnCheckDigit. Example
     * "12" gives [4,9,5,0] and the digit '2'.
     */
    private static char expandedLuhnChar(String digits) {
        byte[] blob = expandDigits(digits.getBytes());
        return (char) (luhnCheckDigit(blob) + 48);
    }

    /**
     * Seals the value with the expanded-encoding flag off.
     */
    public static SecureKey createCode(String value) {
        return sealValue(value, false);
    }

    /** Seals {@code value} with the alternate encoding flag set. */
    public static SecureKey createCodeAlt(String value) {
        return sealValue(value, true);
    }

    /** Validates a code against its direct-char Luhn check digit. */
    public static void checkCode(String value) {
        validateCode(value, false);
    }

    /** Same check as {@link #checkCode(String)}. */
    public static void checkCodeWrapper(String value) {
        // Delegates unchanged, so it keeps the same error codes.
        checkCode(value);
    }

    /**
     * Checks a code against the digit computed over its expanded character codes.
     */
    public static void checkCodeAlt(String value) {
        validateCode(value, true);
    }

    /** The keys of a registration: {@link #createCode(String)}. */
    public static SecureKey generateKeys(String value) {
        // Same result as createCode, with the expanded-encoding flag off.
        return createCode(value);
    }

    /** The keys of a registration with the server key: {@link #createCodeAlt(String)}. */
    public static SecureKey generateServerKeys(String value) {
        return createCodeAlt(value);
    }

    /** The check digit of a code under ChecksumV1: {@link #checkCode(String)}. */
    public static void submitAuthenticated(String value) {
        // Same check as checkCode, with a direct-character check digit.
        checkCode(value);
    }

    /** The check digit of a code: {@link #checkCodeAlt(String)}. */
    public static void submitAnonymous(String value) {
        // Same check as checkCodeAlt, with an expanded-digit check digit.
        checkCodeAlt(value);
    }

    /** Rethrows {@code thrown} without declaring checked exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the erased cast lets a checked
        // exception escape. Callers write throw sneakyThrow(t) so the compiler sees the path end,
        // though the method never returns.
        throw (T) thrown;
    }
}
