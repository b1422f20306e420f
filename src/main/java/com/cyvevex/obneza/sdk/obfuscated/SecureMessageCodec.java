/*
 * Checks a caller's password or challenge against the check digits stored in a DeviceApplication
 * and re-keys that application's stored keys, returning the re-serialized state inside response
 * objects. The public entry points parse the encoded application with a key. They return -4031 for
 * an invalid one, turn an ObnezaException into its code and any other exception into -4999.
 * processAuthentication compares computeCheckDigits with keys.checkDigits, updates status and
 * retriesLeft, then calls updateSessionState. Depending on keys.mode, that method chains
 * expandKey, computeMac, refreshKeys, updateKeysWith and deriveKeyedHash to rewrite sessionKey,
 * secondaryKey and their encrypted copies. When no input is supplied, buildHexKey or
 * encodeChallenge builds one from settings.keyBytes and serialNumber, and most temporary arrays
 * are passed to StringUtils.clear once used.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import obneza.codec.DeviceApplication;
import obneza.codec.MessageCodec;
import com.cyvevex.obneza.sdk.models.ObnezaException;
import crypto.StringUtils;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import app.response.BaseResponse;
import app.response.EncryptedResponse;
import app.response.ExtraDataResponse;

public final class SecureMessageCodec {
    /**
     * Appended as the last 16 bytes of every computeMac input, so changing it changes every MAC
     * and every key derived from one.
     */
    private static final byte[] keyMaterialA = new byte[16];
    /**
     * Wrapping key that deriveKeyedHash applies to its fixed hex constant; the hex of the result
     * becomes the salt for deriveSessionKey.
     */
    private static final byte[] keyMaterialB = new byte[16];

    /**
     * Pairs a return code with the 16-byte response buffer; data stays null on every error return
     * of computeResponse.
     */
    public static final class ProcessResult extends BaseResponse {
        byte[] data;

        public ProcessResult(int rc, byte[] data) {
            super(rc);
            this.data = data;
        }
    }

    /**
     * Sets fresh check digits and session keys from a challenge, like processAuthentication but
     * with no comparison against stored digits. The challenge is length-checked when
     * passwordProtected is set or a challenge is given; otherwise one is built from the identity.
     * It then passes a weak-value check, has its check digits written into keys, and drives
     * updateSessionState, which fills the 16-byte response.
     */
    protected static ProcessResult computeResponse(byte[] challenge, int challengeLength, DeviceApplication application, String userInput) {
        byte alg = application.keys.protocolLevel;
        // 1 when protocolLevel is 56 or not positive, for example 0 gives 1 and 3 gives 0; it
        // picks buildHexKey over encodeChallenge below.
        int challenge_alg = alg != (byte) 56 && alg > (byte) 0 ? 0 : 1;
        int cl = challengeLength;
        byte[] response = null;
        int ret = 0;
        // Working copy that is replaced when a challenge is derived and cleared on every exit,
        // leaving the caller's array untouched here.
        byte[] challenge1 = ObnezaSettings.copyBytes(challenge);
        if (application.settings.passwordProtected || !StringUtils.isEmpty(challenge)) {
            ret = validateInput(challenge, challengeLength, application);
            if (ret != 0) {
                StringUtils.clear(challenge1);
                return new ProcessResult(ret, response);
            }
        } else if (challenge_alg != 0) {
            String auxial1 = buildHexKey(application);
            challenge1 = auxial1.getBytes();
            cl = auxial1.length();
        } else {
            String auxial2 = encodeChallenge(application);
            challenge1 = auxial2.getBytes();
            cl = auxial2.length();
        }
        // Rejects with -4028 only when all three hold: the challenge is non-empty,
        // weakPasswordCheck is on and every byte is zero.
        if (StringUtils.isEmpty(challenge1) || !application.settings.weakPasswordCheck || !StringUtils.isZeroed(challenge1)) {
            updateCheckDigits(challenge1, application);
            // Allocated before updateSessionState so that method writes its derived bytes into
            // this buffer.
            response = new byte[16];
        } else {
            StringUtils.clear(challenge1);
            return new ProcessResult(-4028, response);
        }
        // includeInput is only ever set here, never reset, so a true value from an earlier call
        // stays; deriveSessionKey mixes userInput into its seed only while it is true.
        if (!(StringUtils.isEmpty(userInput) || application.settings.version <= (byte) 7)) {
            application.keys.includeInput = true;
        }
        // The original challenge and length go in alongside the derived challenge1 and cl, because
        // updateSessionState rebuilds from the identity when the original is empty.
        updateSessionState(application, challenge, challengeLength, challenge1, cl, response, userInput);
        StringUtils.clear(challenge1);
        return new ProcessResult(0, response);
    }

    /**
     * Concatenates unpadded hex of keyBytes at indexes 0, 2, 4, 6, 8 and 10; a byte 0x0A gives
     * "a", not "0a", so the result is 6 to 12 characters long, and keyBytes needs at least 11
     * bytes.
     */
    private static String buildHexKey(DeviceApplication application) {
        byte[] identity = application.settings.keyBytes;
        return Integer.toHexString(identity[0] & 255) + Integer.toHexString(identity[2] & 255) + Integer.toHexString(identity[4] & 255) + Integer.toHexString(identity[6] & 255) + Integer.toHexString(identity[8] & 255) + Integer.toHexString(identity[10] & 255);
    }

    /**
     * Repeats the input by doubling until it exceeds 10 bytes, for example 4 bytes become 8 and
     * then 16. It keeps the first 10 bytes, fills out[10..15] from the serial number and applies
     * keyedMac iterations+1 times. An empty input never grows, and the 10-byte copy then throws.
     */
    private static byte[] expandKey(byte[] in, DeviceApplication app) {
        byte[] out = new byte[16];
        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
        streamOut.write(in, 0, in.length);
        for (int total = 1; total < 8; total++) {
            streamOut.write(streamOut.toByteArray(), 0, streamOut.size());
            if (streamOut.size() > 10) {
                break;
            }
        }
        byte[] inter = streamOut.toByteArray();
        System.arraycopy(inter, 0, out, 0, 10);
        // Characters from index 4 of serialNumber on land at out[10]; six slots remain, so a
        // 10-character serial fills out[10..15] exactly and a longer one overruns the array.
        String timestamp = app.settings.serialNumber.substring(3);
        System.arraycopy(timestamp.getBytes(), 1, out, 10, timestamp.length() - 1);
        int itCount = 0;
        // The condition is <=, so the MAC runs iterations+1 times: iterations 0 still gives one
        // pass.
        while (itCount <= app.settings.iterations) {
            out = StringUtils.keyedMac((byte) 2, (byte) 2, app.settings.keyBytes, null, out).getData();
            itCount++;
        }

        streamOut.reset();
        StringUtils.clear(inter);
        return out;
    }

    /**
     * Returns 4 bytes. With passwordCheckLevel 1 only out[0] is set, to a single Luhn digit. With
     * level 2 the first 4 bytes of a hash are used, and any other level leaves all four zero. With
     * level 1, mode 56 or a non-positive mode uses the plain sum and a positive non-56 mode
     * reduces it modulo 32 first; for "12" the sum is 2+2=4, giving digit 4.
     */
    private static byte[] computeCheckDigits(byte[] in, DeviceApplication app) {
        byte keyType = app.keys.mode;
        int isCertified = (keyType == (byte) 56) ? 1 : 0;
        byte[] out = new byte[4];
        byte algId = app.settings.passwordCheckLevel;
        byte[] crc32bin;
        if (algId == (byte) 1) {
            if (isCertified != 0 || keyType <= (byte) 0) {
                isCertified = 1;
            } else {
                isCertified = 0;
            }
            // legacy modes use the plain sum, newer ones reduce it modulo 32 first
            out[0] = (byte) (luhnChecksum(in, isCertified == 0) % 10);
        } else if (algId == (byte) 2) {
            // Mode 56 or any mode below 5 selects hash algorithm 1; every other mode selects
            // algorithm 3.
            if (isCertified != 0 || keyType < (byte) 5) {
                isCertified = 1;
            } else {
                isCertified = 0;
            }
            crc32bin = hashWith(in, isCertified != 0 ? (byte) 1 : (byte) 3);
            System.arraycopy(crc32bin, 0, out, 0, 4);
        }
        return out;
    }

    /**
     * Builds input[0..inlen) + the first 10 serialNumber bytes + keyMaterialA and hashes it
     * iterations+1 times, each round hashing the previous digest; it returns the first 16 bytes.
     * serialNumber must give at least 10 bytes and input at least inlen.
     */
    private static byte[] computeMac(byte[] input, int inlen, DeviceApplication application) {
        byte[] in = new byte[inlen + 10 + 16];
        byte[] inCopy = ObnezaSettings.copyBytes(input);
        System.arraycopy(inCopy, 0, in, 0, inlen);
        int base = inlen + 0;
        System.arraycopy(application.settings.serialNumber.getBytes(), 0, in, base, 10);
        base += 10;
        System.arraycopy(keyMaterialA, 0, in, base, keyMaterialA.length);
        for (int cursor = 0; cursor < application.settings.iterations + 1; cursor++) {
            in = StringUtils.hash((byte) 3, in).getData();
        }
        byte[] sign = new byte[16];
        System.arraycopy(in, 0, sign, 0, 16);
        StringUtils.clear(in);
        StringUtils.clear(inCopy);
        return sign;
    }

    /**
     * Hashes 16 bytes (keyBytes at the six even indexes 0 to 10, then the first 10 serialNumber
     * bytes) with algorithm 3 and returns hex. Unlike buildHexKey, the whole digest is encoded.
     */
    public static String encodeChallenge(DeviceApplication application) {
        byte[] identity = application.settings.keyBytes;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(identity[0]);
        baos.write(identity[2]);
        baos.write(identity[4]);
        baos.write(identity[6]);
        baos.write(identity[8]);
        baos.write(identity[10]);
        baos.write(application.settings.serialNumber.getBytes(), 0, 10);
        byte[] challenge = baos.toByteArray();
        byte[] hashed = StringUtils.hash((byte) 3, challenge).getData();
        String str = StringUtils.toHex(hashed);
        baos.reset();
        StringUtils.clear(challenge);
        StringUtils.clear(hashed);
        return str;
    }

    /**
     * Validated input is used as given; an empty input is replaced by one built from the identity.
     * A non-empty input that skips validation, which can only happen from version 8 on with
     * verified false, is refused with -4066. The 4 computed check digits must then match
     * keys.checkDigits.
     */
    protected static ExtraDataResponse processAuthentication(byte[] input, int inputLength, DeviceApplication application, String userInput) {
        byte keyType = application.keys.mode;
        // 1 when mode is 56 or not positive, choosing buildHexKey; otherwise encodeChallenge
        // builds the replacement input.
        int keyAuxial = (keyType != (byte) 56 && keyType > (byte) 0) ? 0 : 1;
        byte[] processed = ObnezaSettings.copyBytes(input);
        int processedLength;
        // From version 8 on, whether the caller's input is validated depends only on
        // keys.verified; up to version 7 it is validated when passwordProtected is set or when input is
        // present, and an absent input is replaced by one built from the identity.
        if (application.settings.version <= (byte) 7 ? application.settings.passwordProtected || !StringUtils.isEmpty(input) : application.keys.verified) {
            int code = validateInput(input, inputLength, application);
            if (code != 0) {
                StringUtils.clear(processed);
                return errorResult(code, application);
            }
            processedLength = inputLength;
        } else if (StringUtils.isEmpty(input)) {
            String auxial = keyAuxial != 0 ? buildHexKey(application) : encodeChallenge(application);
            processed = auxial.getBytes();
            processedLength = auxial.length();
        } else {
            StringUtils.clear(processed);
            return errorResult(-4066, application);
        }
        boolean isValid = true;
        byte[] specialDigits = computeCheckDigits(processed, application);
        byte[] note = application.keys.checkDigits;
        for (int index = 0; index < 4; index++) {
            if (specialDigits[index] != note[index]) {
                isValid = false;
                break;
            }
        }
        // A match sets status 1 and restores retriesLeft to maxRetries. A miss with retries left
        // decrements and reports the count, for example 3 becomes 2 with -4029. With none left and
        // resetLimit 0 the application is cleared with status 2. Otherwise status becomes 3 and
        // the key update below still runs.
        if (isValid) {
            application.keys.status = (byte) 1;
            application.keys.retriesLeft = application.settings.maxRetries;
        } else if (application.keys.retriesLeft != (byte) 0) {
            application.keys.retriesLeft = (byte) (application.keys.retriesLeft - 1);
            byte rl = application.keys.retriesLeft;
            StringUtils.clear(processed);
            return new ExtraDataResponse(-4029, application.keys.status, MessageCodec.serialize(application), rl, null);
        } else if (application.settings.resetLimit == (byte) 0) {
            application.clear();
            application.keys.status = (byte) 2;
            StringUtils.clear(processed);
            return errorResult(-4030, application);
        } else {
            application.keys.status = (byte) 3;
        }
        // Filled by updateSessionState and returned as extra data; verifyOtpAndSync uses it as the
        // key that decrypts the stored keys.
        byte[] challenge = new byte[16];
        // The caller's original input is passed as the challenge, so an empty one makes
        // updateSessionState rebuild it with encodeChallenge even if buildHexKey produced
        // processed.
        updateSessionState(application, input, inputLength, processed, processedLength, challenge, userInput);
        StringUtils.clear(processed);
        return new ExtraDataResponse(0, application.keys.status, MessageCodec.serialize(application), 0, challenge);
    }

    /**
     * Uses the declared length, not the array length. A null array gives -4025, a length below
     * passwordMinLength -4026 and one above passwordMaxLength -4027; both bounds are inclusive.
     */
    private static int validateInput(byte[] in, int length, DeviceApplication application) {
        if (in == null) {
            return -4025;
        }
        if (length < application.settings.passwordMinLength) {
            return -4026;
        }
        if (length > application.settings.passwordMaxLength) {
            return -4027;
        }
        return 0;
    }

    private static void updateCheckDigits(byte[] in, DeviceApplication app) {
        // Overwrites all 4 stored digits, so a later processAuthentication expects this input.
        System.arraycopy(computeCheckDigits(in, app), 0, app.keys.checkDigits, 0, 4);
    }

    /**
     * Reads bytes as ASCII digits and doubles every other one starting at index 0, subtracting 9
     * from results above 9. For "79", 7 becomes 14 and then 5, plus 9 gives 14, and 14 % 32 stays
     * 14. Non-digit bytes give values outside 0 to 9, including negative ones.
     */
    private static int luhnChecksum(byte[] in, boolean modulus) {
        boolean parity = true;
        int tmp = 0;
        for (int i = 0; i < in.length; i++) {
            int condition = in[i] - 48;
            if (parity) {
                condition <<= 1;
                if (condition > 9) {
                    condition -= 9;
                }
            }
            tmp += condition;
            parity = !parity;
        }
        return modulus ? tmp % 32 : tmp;
    }

    /**
     * Callers take only the first 4 bytes of the digest.
     */
    private static byte[] hashWith(byte[] data, byte algo) {
        byte[] clone = ObnezaSettings.copyBytes(data);
        byte[] out = StringUtils.hash(algo, data).getData();
        StringUtils.clear(clone);
        return out;
    }

    /**
     * The salt is recomputed on each call from the constant wrapped under keyMaterialB; only the
     * data and userInput vary between calls.
     */
    private static byte[] deriveKeyedHash(byte[] in, DeviceApplication app, String userInput) {
        return deriveSessionKey(in, app, userInput, StringUtils.toHex(StringUtils.keyedWrap(keyMaterialB, StringUtils.fromHex("B3ED8FB496B1FF8567B26178583EB91F01D853E5D7B8B63F75C2C50ED6FC3E80300D986DD3A70A66C65A48F02127111A7B5B260A88E0911561B6FF873F90D5D8")).getData()));
    }

    /**
     * Seed is userInput (when includeInput is set and userInput is non-empty), then serialNumber,
     * keyBytes and the salt bytes. Its algorithm-3 hash T0 and a count T1 feed StringUtils.mac
     * over data with output length 16.
     */
    public static byte[] deriveSessionKey(byte[] data, DeviceApplication application, String auxial, String salt) {
        String de1 = "";
        if (application.keys.includeInput && !StringUtils.isEmpty(auxial)) {
            de1 = auxial;
        }
        byte[] in = de1.getBytes();
        byte[] label = application.settings.serialNumber.getBytes();
        byte[] Pw = application.settings.keyBytes;
        byte[] salty = StringUtils.fromHex(salt);
        byte[] seed = new byte[(((in.length + label.length) + Pw.length) + salty.length)];
        System.arraycopy(in, 0, seed, 0, in.length);
        int start = 0 + in.length;
        System.arraycopy(label, 0, seed, start, label.length);
        start += label.length;
        System.arraycopy(Pw, 0, seed, start, Pw.length);
        start += Pw.length;
        System.arraycopy(salty, 0, seed, start, salty.length);
        byte[] T0 = StringUtils.hash((byte) 3, seed).getData();
        // iteration count is scaled by a power of ten
        int T1 = application.settings.iterations;
        // For example iterations 5 and exponent 2 give 500; the multiplication is int arithmetic,
        // so a large exponent wraps.
        int C = application.settings.exponent;
        for (int i = 0; i < C; i++) {
            T1 *= 10;
        }
        // iterations 0 would give a zero count, so it is raised to 1.
        if (T1 == 0) {
            T1 = 1;
        }
        byte[] key = StringUtils.mac((byte) 3, data, T0, T1, 16).getData();
        StringUtils.clear(salty);
        StringUtils.clear(seed);
        StringUtils.clear(T0);
        return key;
    }

    /**
     * Runs stages selected by keys.mode and by whether result is non-empty. Mode 56 refreshes keys
     * from an expanded response. Mode 56 or a non-positive mode rotates sessionKey through P0 and
     * C. Modes 56 or below 3 re-key both pairs, and modes 56 or below 5 store hashed check digits.
     * Finally, result receives deriveKeyedHash of the challenge. Mode is then set to 7, so a later
     * call with mode 7 runs only the last stage.
     */
    protected static void updateSessionState(DeviceApplication application, byte[] challenge, int challengeLength, byte[] response, int responseLength, byte[] result, String userInput) {
        byte[] refix;
        byte alg = application.keys.mode;
        boolean resultPresent = !StringUtils.isEmpty(result);
        // Fresh means a result buffer is present but no challenge was given; the challenge is then
        // rebuilt with encodeChallenge in each stage that uses it.
        int hasFreshChallenge = (resultPresent && StringUtils.isEmpty(challenge)) ? 1 : 0;
        byte[] cachedS;
        if (alg == (byte) 56 && resultPresent) {
            cachedS = expandKey(response, application);
            byte[] rprime = computeMac(response, responseLength, application);
            refreshKeys(application, cachedS, rprime);
            StringUtils.clear(cachedS);
            StringUtils.clear(rprime);
        }
        if (alg == (byte) 56 || alg <= (byte) 0) {
            // When the challenge is rebuilt, check digits are written for the rebuilt value,
            // replacing those computeResponse set.
            byte[] replayBuffer = ObnezaSettings.copyBytes(challenge);
            int replayLength;
            if (hasFreshChallenge != 0) {
                String auxial2 = encodeChallenge(application);
                replayBuffer = auxial2.getBytes();
                replayLength = auxial2.length();
                updateCheckDigits(replayBuffer, application);
            } else {
                replayLength = challengeLength;
            }
            if (resultPresent) {
                cachedS = computeMac(response, responseLength, application);
                System.arraycopy(cachedS, 0, result, 0, 16);
                StringUtils.clear(cachedS);
            }
            // The decryption key is the first 8 bytes of result as they stand now, that is the MAC
            // of response when a result is present.
            byte[] resultHead = ObnezaSettings.copySubArray(result, 0, 8);
            byte[] P0 = StringUtils.keyedDecrypt((byte) 1, (byte) 2, resultHead, null, application.keys.encryptedSessionKey).getData();
            StringUtils.clear(resultHead);
            // result is overwritten before C is computed, so with a rebuilt challenge C is keyed
            // by the replay MAC rather than the response MAC.
            if (hasFreshChallenge != 0) {
                byte[] testm = computeMac(replayBuffer, replayLength, application);
                System.arraycopy(testm, 0, result, 0, 16);
                StringUtils.clear(testm);
            }
            byte[] C = StringUtils.keyedMac((byte) 3, (byte) 2, result, null, P0).getData();
            // The decrypted P0 becomes the live sessionKey, and its MAC under result replaces
            // encryptedSessionKey.
            System.arraycopy(P0, 0, application.keys.sessionKey, 0, 16);
            System.arraycopy(C, 0, application.keys.encryptedSessionKey, 0, 16);
            StringUtils.clear(P0);
            if (resultPresent && application.settings.passwordCheckLevel == (byte) 1) {
                byte[] iCRC = new byte[4];
                // With algorithm 1 the stored check digit is recomputed over the challenge in use,
                // the rebuilt one when present, using the modulo-32 variant of the sum.
                iCRC[0] = (byte) (luhnChecksum(replayBuffer, true) % 10);
                System.arraycopy(iCRC, 0, application.keys.checkDigits, 0, 4);
            }
            StringUtils.clear(replayBuffer);
        }
        // Modes 56 or below 3: the old key is the MAC of the challenge and the new key input is
        // deriveKeyedHash of it, applied to both key pairs.
        if ((alg == (byte) 56 || alg < (byte) 3) && resultPresent) {
            byte[] copy = ObnezaSettings.copyBytes(challenge);
            if (hasFreshChallenge != 0) {
                String auxial3 = encodeChallenge(application);
                copy = auxial3.getBytes();
                challengeLength = auxial3.length();
            }
            cachedS = computeMac(copy, challengeLength, application);
            refix = deriveKeyedHash(copy, application, userInput);
            updateKeysWith(application, cachedS, refix, false);
            StringUtils.clear(copy);
            StringUtils.clear(cachedS);
            StringUtils.clear(refix);
        }
        // With passwordCheckLevel 2 and modes 56 or below 5, the stored digits become the first 4
        // bytes of an algorithm-3 hash of the response.
        if ((alg == (byte) 56 || alg < (byte) 5) && resultPresent && application.settings.passwordCheckLevel == (byte) 2) {
            System.arraycopy(hashWith(response, (byte) 3), 0, application.keys.checkDigits, 0, 4);
        }
        // Runs last, so the buffer handed back to callers holds deriveKeyedHash of the challenge
        // in use, not the MACs written earlier.
        if (resultPresent) {
            refix = ObnezaSettings.copyBytes(challenge);
            if (hasFreshChallenge != 0) {
                refix = encodeChallenge(application).getBytes();
            }
            byte[] d0 = deriveKeyedHash(refix, application, userInput);
            System.arraycopy(d0, 0, result, 0, d0.length);
            StringUtils.clear(refix);
            StringUtils.clear(d0);
        }
        // Later calls see mode 7, which is neither 56 nor below 3, so only the final stage runs
        // again.
        application.keys.mode = (byte) 7;
        if (application.settings.version <= (byte) 7) {
            application.keys.protocolLevel = (byte) 7;
        }
    }

    /**
     * The MAC for the new chain key is keyed by P1 before P1 is passed to clear, so the order
     * of these two steps decides which key bytes are used.
     */
    private static void refreshKeys(DeviceApplication application, byte[] challenge, byte[] mac) {
        byte[] P1 = null;
        // challenge here is the expandKey output, used to decrypt the stored encryptedSessionKey
        // into P1.
        P1 = StringUtils.keyedDecrypt((byte) 1, (byte) 2, challenge, null, application.keys.encryptedSessionKey).getData();
        System.arraycopy(P1, 0, application.keys.sessionKey, 0, 16);
        System.arraycopy(StringUtils.keyedMac((byte) 1, (byte) 2, mac, null, P1).getData(), 0, application.keys.encryptedSessionKey, 0, 16);
        StringUtils.clear(P1);
    }

    /**
     * When updateSessionFields is true, updateSessionState first runs with old as its result and
     * no challenge, so old is overwritten with deriveKeyedHash of a rebuilt challenge before it
     * decrypts anything. Both encrypted keys are then decrypted with old and stored as plaintext.
     * Each plaintext is MACed under challenge to become its new encrypted copy.
     */
    private static void updateKeysWith(DeviceApplication application, byte[] old, byte[] challenge, boolean updateSessionFields) {
        if (updateSessionFields) {
            updateSessionState(application, null, 0, null, 0, old, null);
        }
        // Both decryptions must happen before either encrypted field is rewritten, since each
        // reads the current encrypted value.
        DeviceKeys kt = application.keys;
        byte[] rs = StringUtils.keyedDecrypt((byte) 3, (byte) 2, old, null, kt.encryptedSessionKey).getData();
        System.arraycopy(rs, 0, kt.sessionKey, 0, 16);
        byte[] rv = StringUtils.keyedDecrypt((byte) 3, (byte) 2, old, null, kt.encryptedSecondaryKey).getData();
        System.arraycopy(rv, 0, kt.secondaryKey, 0, 16);
        System.arraycopy(StringUtils.keyedMac((byte) 3, (byte) 2, challenge, null, rs).getData(), 0, kt.encryptedSessionKey, 0, 16);
        System.arraycopy(StringUtils.keyedMac((byte) 3, (byte) 2, challenge, null, rv).getData(), 0, kt.encryptedSecondaryKey, 0, 16);
        StringUtils.clear(rs);
        StringUtils.clear(rv);
    }

    /**
     * Invalid applications return -4031 along with their re-serialized state. ObnezaException
     * codes are passed through, and any other exception maps to -4999.
     */
    public static ExtraDataResponse verifyOtp(byte[] encoded, byte[] key, byte[] challenge, int challengeLength, String userInput) {
        ExtraDataResponse result;
        try {
            // Argument errors throw ObnezaException and become their code before the application
            // is parsed.
            checkArguments(challenge, challengeLength);
            DeviceApplication application = MessageCodec.parseWithKey(encoded, key);
            if (!application.isValid()) {
                application.clear();
                return new ExtraDataResponse(-4031, application.keys.status, MessageCodec.serialize(application), 0, null);
            }
            // Any status or retry change is serialized inside the response before clear is called.
            result = processAuthentication(challenge, challengeLength, application, userInput);
            application.clear();
        } catch (ObnezaException de) {
            result = new ExtraDataResponse(de.getErrorCode());
        } catch (Exception e) {
            result = new ExtraDataResponse(-4999, e);
        }
        return result;
    }

    /**
     * Sync runs only after the OTP check succeeds. With weakPasswordCheck set, the response must be
     * neither all zero nor equal to the challenge. On success verified is set, which from version
     * 8 on makes later calls validate the caller's input.
     */
    public static EncryptedResponse verifyOtpAndSync(byte[] encoded, byte[] key, byte[] challenge, int challengeLength, byte[] response, int responseLength, String userInput) {
        EncryptedResponse encryptedResponse;
        try {
            checkArguments(challenge, challengeLength);
            checkArguments(response, responseLength);
            DeviceApplication application = MessageCodec.parseWithKey(encoded, key);
            if (!application.isValid()) {
                application.clear();
                return new EncryptedResponse(-4031, application.keys.status, MessageCodec.serialize(application));
            }
            ExtraDataResponse result = processAuthentication(challenge, challengeLength, application, userInput);
            // The offset carries the retries left reported by a failed check.
            if (result.getReturnCode() != 0) {
                encryptedResponse = new EncryptedResponse(result.getReturnCode(), application.keys.status, MessageCodec.serialize(application), result.getOffset());
            } else {
                // The new password faces the same length bounds as the old one.
                int code = validateInput(response, responseLength, application);
                if (code != 0) {
                    encryptedResponse = new EncryptedResponse(code, application.keys.status, MessageCodec.serialize(application));
                } else if (application.settings.weakPasswordCheck && (StringUtils.isZeroed(response) || Arrays.equals(response, challenge))) {
                    encryptedResponse = new EncryptedResponse(-4028, application.keys.status, MessageCodec.serialize(application));
                } else {
                    // Stored digits now follow the new password, so the old one stops matching.
                    updateCheckDigits(response, application);
                    // The new password, through deriveKeyedHash, supplies the key under which both
                    // stored keys are encrypted again.
                    byte[] salt = deriveKeyedHash(response, application, userInput);
                    // The extra data is the key that authentication derived from the old password:
                    // the stored keys are decrypted with it and encrypted again under the new one.
                    updateKeysWith(application, result.getExtraData(), salt, false);
                    application.keys.verified = true;
                    encryptedResponse = new EncryptedResponse(0, application.keys.status, MessageCodec.serialize(application));
                    StringUtils.clear(salt);
                }
            }
            application.clear();
        } catch (ObnezaException de) {
            encryptedResponse = new EncryptedResponse(de.getErrorCode());
        } catch (Exception e) {
            encryptedResponse = new EncryptedResponse(-4999, e);
        }
        return encryptedResponse;
    }

    /**
     * Both blocks must pass ObnezaUtils.validateBlock before parsing. updateKeysWith then runs
     * with updateSessionFields true, using challenge as the old key and transactionData as the new
     * key input. Through updateSessionState it writes derived bytes into the caller's challenge
     * array.
     */
    public static EncryptedResponse signTransaction(byte[] encoded, byte[] key, byte[] challenge, byte[] transactionData) {
        EncryptedResponse encryptedResponse;
        try {
            int code;
            code = ObnezaUtils.validateBlock(challenge);
            if (code != 0) {
                return new EncryptedResponse(code);
            }
            code = ObnezaUtils.validateBlock(transactionData);
            if (code != 0) {
                return new EncryptedResponse(code);
            }
            DeviceApplication application = MessageCodec.parseWithKey(encoded, key);
            if (!application.isValid()) {
                application.clear();
                return new EncryptedResponse(-4031, application.keys.status, MessageCodec.serialize(application));
            }
            updateKeysWith(application, challenge, transactionData, true);
            encryptedResponse = new EncryptedResponse(0, application.keys.status, MessageCodec.serialize(application));
            application.clear();
        } catch (ObnezaException de) {
            encryptedResponse = new EncryptedResponse(de.getErrorCode());
        } catch (Exception e) {
            encryptedResponse = new EncryptedResponse(-4999, e);
        }
        return encryptedResponse;
    }

    /**
     * Serializes the current state, so status changes made before the error reach the caller;
     * offset is 0 and no extra data is attached.
     */
    private static ExtraDataResponse errorResult(int depth, DeviceApplication application) {
        return new ExtraDataResponse(depth, application.keys.status, MessageCodec.serialize(application), 0, null);
    }

    // Rejects a declared length that does not fit the supplied buffer.
    public static void checkArguments(byte[] challenge, int challengeLength) throws ObnezaException {
        // An empty buffer with a negative length, or a non-empty one with a length of zero or
        // less, gives -4086; an empty buffer with length 0 passes.
        boolean invalidLength = (StringUtils.isEmpty(challenge) && challengeLength < 0) || (!StringUtils.isEmpty(challenge) && challengeLength <= 0);
        if (invalidLength) {
            throw new ObnezaException(-4086);
        }
        // A positive length for an empty buffer, or one past the array end such as 8 for a 6-byte
        // array, gives -4087.
        if ((StringUtils.isEmpty(challenge) && challengeLength > 0) || (!StringUtils.isEmpty(challenge) && challengeLength > challenge.length)) {
            throw new ObnezaException(-4087);
        }
    }
}
