package com.cyvevex.obneza.sdk.obfuscated;

import activation.ActivationSerializer;
import com.cyvevex.obneza.sdk.models.ObnezaException;
import crypto.OperationResult;
import crypto.StringUtils;
import obneza.codec.ActivationData;
import obneza.codec.DeviceApplication;
import obneza.codec.MessageCodec;
import app.crypto.padding.Pkcs7Padding;
import result.SerializationResult;

/**
 * Key derivation, payload masking and activation-field helpers. Every cipher call here fixes the
 * first argument to 3 and reports failure as a nonzero result code.
 */
public final class KeyDerivation {
    private static final byte[] keyPartA = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final byte[] keyPartB = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final byte[] keyPartC = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final byte[] keyPartD = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Joins the four 16-byte parts into 64 bytes and passes them as 128 hex characters, together
     * with the encoded challenge, to the session-key derivation.
     */
    public static byte[] encryptWithMasterKey(final DeviceApplication deviceApplication, final String data) {
        final byte[] challenge = SecureMessageCodec.encodeChallenge(deviceApplication).getBytes();
        final byte[] materialKey = new byte[64];

        // Assemble the 64-byte key material from its four parts
        System.arraycopy(keyPartA, 0, materialKey, 0, keyPartA.length);
        // The parts sit at offsets 0, 16, 32 and 48, so reordering these copies changes the
        // derived key.
        System.arraycopy(keyPartB, 0, materialKey, keyPartA.length, keyPartB.length);
        System.arraycopy(keyPartC, 0, materialKey, keyPartA.length + keyPartB.length, keyPartC.length);
        System.arraycopy(keyPartD, 0, materialKey, keyPartA.length + keyPartB.length + keyPartC.length, keyPartD.length);

        return SecureMessageCodec.deriveSessionKey(challenge, deviceApplication, data, StringUtils.toHex(materialKey));
    }

    public static byte[] encryptForVerify(final DeviceApplication deviceApplication, final String data) throws Exception {
        return encryptSelected(deviceApplication, data, true);
    }

    public static byte[] encryptForSign(final DeviceApplication deviceApplication, final String data) throws Exception {
        return encryptSelected(deviceApplication, data, false);
    }

    /**
     * The derived key decrypts the stored verify or sign key with algorithm 2. The flag alone
     * chooses which stored key is used.
     */
    private static byte[] encryptSelected(final DeviceApplication deviceApplication, final String data, final boolean isVerify) throws Exception {
        final byte[] keyA = encryptWithMasterKey(deviceApplication, data);
        final byte[] deviceData = isVerify ? deviceApplication.keys.encryptedExtensionKey : deviceApplication.keys.encryptedMasterKey;
        final byte[] result = runCipherNoIv(false, keyA, deviceData, (byte) 2);

        // The derived key is wiped once it has been used, so it does not stay in memory. The
        // decrypted result is returned as it is.
        StringUtils.wipe(keyA);

        return result;
    }

    /**
     * Rewrites bytes of data in place. A null or empty mask leaves data unchanged. Mask byte 0 is
     * ignored, byte 1 fills the header slot, and each byte from index 2 on fills one slot.
     */
    public static void applyTemplate(final byte[] data, final byte[] maskBytes) throws ObnezaException {
        if (StringUtils.isNullOrEmpty(maskBytes)) {
            return;
        }

        // Decode masks into structure
        final Header header = new Header();

        decodeHeaderByte(header.headerSlot, maskBytes[1]);

        header.slots = new Slot[maskBytes.length - 2];
        for (int i = 0; i < header.slots.length; i++) {
            final Slot item = new Slot();
            decodeHeaderByte(item, maskBytes[i + 2]);
            header.slots[i] = item;
        }

        // Mask data
        MessageCodec.validate(data);

        // Byte 1 of data must be 8, or the call fails with -4003.
        if (data[1] != 8) {
            throw new ObnezaException(-4003);
        }

        // Bytes 2 and 3 hold the body length, high byte first. For example, 0x01 0x02 means 258,
        // so data must be exactly 262 bytes.
        if ((((0xFF & data[2]) << 8) + (0xFF & data[3])) != (data.length - 4)) {
            throw new ObnezaException(-4002);
        }

        if (StringUtils.isNullOrEmpty(data)) {
            return;
        }

        byte index = 9;
        boolean useHeader = false;
        int offset = 4;

        // Walks tag/length/value entries. Container tags 0x3D and 0x11 do not skip their value, so
        // the entries inside them are read next.
        while (offset < data.length) {
            final byte tag = data[offset++];

            // A tag must be followed by a length byte and at least one more byte. An entry cut
            // short fails with -4003.
            if (offset >= data.length) {
                throw new ObnezaException(-4003);
            }

            final int length = 0xFF & data[offset++];

            if (offset >= data.length) {
                throw new ObnezaException(-4003);
            }

            final int nextOffset = offset + length;

            if (nextOffset > data.length) {
                throw new ObnezaException(-4003);
            }

            if (tag == 0x3D) {
                // Header container: the following tags use the header slot
                useHeader = true;
                continue;
            } else if (tag == 0x11) {
                // Slot container: the following tags use the indexed slots
                useHeader = false;
                continue;
            } else if (tag == 0x14) {
                // Mask id
                index = data[offset++];
                continue;
            } else if (tag == 0x29 || tag == 0x2B) {
                // Replace or set flags
                final Slot slot;

                // An index above the slot count leaves the value untouched.
                if (useHeader == false) {
                    if (index <= header.slots.length) {
                        slot = header.slots[index - 1];
                    } else {
                        slot = null;
                    }
                } else {
                    slot = header.headerSlot;
                }

                if (slot != null) {
                    // Only the first value byte is overwritten. Parsing then resumes right after
                    // it, not at nextOffset, so these entries are read as one-byte values.
                    if (tag == 0x29) {
                        // Replace input
                        data[offset] = slot.tag;
                        ++offset;
                    } else {
                        // Set flag
                        data[offset] = (byte) (slot.flagSet == true ? 1 : 0);
                        ++offset;
                    }
                } else {
                    ++offset;
                }
                continue;
            }

            offset = nextOffset;
        }
    }

    /**
     * Decodes information from a header byte.
     *
     * @param slot The slot pointer.
     * @param b    The byte to decode
     */
    private static void decodeHeaderByte(final Slot slot, final byte b) {
        // The high nibble plus 1 gives a tag from 1 to 16. Only a low nibble of exactly 1 sets the
        // flag. For example, 0x31 gives tag 4 with the flag set, and 0x32 gives tag 4 with the
        // flag clear.
        slot.tag = (byte) (1 + ((0x000000FF & (b >> 4)) & 0x0000000F));
        slot.flagSet = (b & 0x0000000F) == 1;
    }

    /**
     * Data is copied into a 16-byte block and padded from its own length. Input longer than 16
     * bytes makes the copy throw.
     */
    public static byte[] computeMac(final byte[] key, final byte[] data) {
        final byte[] paddedData = new byte[16];
        System.arraycopy(data, 0, paddedData, 0, data.length);

        new Pkcs7Padding().addPadding(paddedData, data.length); // Padding

        return StringUtils.encrypt((byte) 3, (byte) 1, key, null, paddedData).getData();
    }

    /**
     * The last 8 bytes of the decoded check data are dropped before derivation. For example, 24
     * bytes become a 16-byte test vector. Only the first 8 derived bytes are kept, as 16 hex
     * characters.
     */
    public static String computeCheckValue(final ActivationData activationData, final byte[] key) {
        final byte[] decodedCv = StringUtils.fromHex(activationData.checkData);
        final byte[] testVector = new byte[decodedCv.length - 8];
        System.arraycopy(decodedCv, 0, testVector, 0, testVector.length);

        final byte[] rawKgrCheckValue = StringUtils.deriveCheckValue((byte) 3, testVector, key).getData();
        final byte[] truncatedKgrCheckValue = new byte[8];

        System.arraycopy(rawKgrCheckValue, 0, truncatedKgrCheckValue, 0, 8); // Take only as many bytes are required

        return StringUtils.toHex(truncatedKgrCheckValue);
    }

    /**
     * Copies every activation field into a record and serializes it. A nonzero serializer code is
     * thrown with the code as the message.
     */
    public static String computeResponse(final ActivationData activationData) throws Exception {
        final ActivationData record = new ActivationData();
        record.checkValue = activationData.checkValue;
        record.payload = activationData.payload;
        record.payloadEncrypted = activationData.payloadEncrypted;
        record.identifier = activationData.identifier;
        record.iv = activationData.iv;
        record.checkValueType = activationData.checkValueType;
        record.version = activationData.version;
        record.checkData = activationData.checkData;
        record.attributes = activationData.attributes;

        final SerializationResult result = ActivationSerializer.serialize(record);

        if (result.getCode() != 0) {
            throw new Exception(Integer.toString(result.getCode()));
        }

        return result.getValue();
    }

    public static byte[] runCipherNoIv(final boolean encrypt, final byte[] key, final byte[] data, final byte algorithm) throws Exception {
        return runCipher(encrypt, key, data, algorithm, null);
    }

    /**
     * A nonzero result code becomes an Exception whose message is the code. An iv of null is
     * passed through unchanged.
     */
    private static byte[] runCipher(final boolean encrypt, final byte[] key, final byte[] data, final byte algorithm, final byte[] iv) throws Exception {
        final OperationResult result;

        if (encrypt) {
            result = StringUtils.encrypt((byte) 3, algorithm, key, iv, data);
        } else {
            result = StringUtils.decrypt((byte) 3, algorithm, key, iv, data);
        }

        if (result.getCode() != 0) {
            throw new Exception(Integer.toString(result.getCode()));
        }

        return result.getData();
    }

    /**
     * Returns the payload unchanged when it is already in the requested state. Otherwise the IV is
     * zero-padded to 16 bytes, and an IV longer than 16 bytes makes the copy throw.
     */
    public static String cryptField(final boolean encrypt, final ActivationData activationData, final byte[] key) throws Exception {
        if (((activationData.payloadEncrypted) && encrypt) || ((activationData.payloadEncrypted == false) && (encrypt == false))) {
            // No-op
            return activationData.payload;
        }

        final byte[] rawIv = StringUtils.fromHex(activationData.iv);
        final byte[] iv = new byte[16];
        System.arraycopy(rawIv, 0, iv, 0, rawIv.length);

        return StringUtils.toHex(runCipher(encrypt, key, StringUtils.fromHex(activationData.payload), (byte) 4, iv));
    }

    /**
     * A check-value type of 0 skips the check. Otherwise the strings must match exactly, including
     * letter case, or the call fails with -4071.
     */
    public static void verifyCheckValue(final ActivationData activationData, final byte[] key) throws ObnezaException {
        if (activationData.checkValueType == 0) {
            return;
        }

        final String computedKgrCheckValue = computeCheckValue(activationData, key);

        if (activationData.checkValue.compareTo(computedKgrCheckValue) != 0) {
            throw new ObnezaException(-4071);
        }
    }

    /**
     * Helper structure for {@code applyTemplate}.
     */
    static final class Header {
        /**
         * Slot for tags inside a 0x3D container.
         */
        private Slot headerSlot;
        /**
         * Slots for tags inside a 0x11 container, addressed by 1-based mask id.
         */
        private Slot[] slots;

        private Header() {
            this.headerSlot = new Slot();
        }
    }

    /**
     * Helper structure for {@code applyTemplate}.
     */
    static final class Slot {
        private boolean flagSet;
        private byte tag;
    }
}
