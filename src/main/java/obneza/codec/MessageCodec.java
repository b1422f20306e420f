/*
 * Converts device application records between byte arrays and DeviceApplication objects, using one
 * of two layouts chosen by message[1]. When that byte is 7 or less, the record is a fixed 56-byte
 * array read at set offsets, paired with a 56-byte key record. Above 7, it is a tag-length-value
 * stream behind a 4-byte header, optionally paired with a second TLV stream from the key. Each
 * parse entry point runs validate first and then either parseV1Body or parseV2Body; when a key is
 * supplied, parseProfileTlvs runs afterwards and attaches status data to the entries the body
 * created. serialize produces the key-side form from a DeviceApplication's settings and keys. TLV
 * input goes through parseTlvs and small read helpers that throw ObnezaException on any length or
 * range violation, and checkRequiredTags then rejects a stream that lacks mandatory tags.
 */
package obneza.codec;

import com.cyvevex.obneza.sdk.models.ObnezaException;
import com.cyvevex.obneza.sdk.obfuscated.DeviceKeys;
import com.cyvevex.obneza.sdk.obfuscated.DeviceSettings;
import com.cyvevex.obneza.sdk.obfuscated.ObnezaSettings;
import com.cyvevex.obneza.sdk.obfuscated.ObnezaUtils;
import crypto.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Has only static methods and one constant, so it keeps no state between calls.
 */
public final class MessageCodec {
    /**
     * serialize writes keys.protocolLevel under this tag, and parseProfileTlvs reads it back as
     * tag 74 with an accepted range of 1 to 7.
     */
    private static final byte TAG_COPY_OF_FORMAT2 = 74;

    /**
     * Returns a new DeviceApplication; a malformed record causes an ObnezaException and no object
     * is returned.
     */
    public static DeviceApplication parse(byte[] message) throws ObnezaException {
        validate(message);
        // validate has already ensured the array has at least 2 bytes, so message[1] can be read
        // here.
        if (message[1] <= 7) {
            // parseV1Body and parseEntry read fixed offsets from a 56-byte key, so a new array of
            // that size is passed in place of a real key record.
            return parseRecord(message, new byte[56]);
        } else {
            // No key is given on this path, so parseProfileTlvs does not run and the keys fields
            // keep whatever the DeviceApplication constructor gives them.
            DeviceApplication app = new DeviceApplication();
            parseV2Body(message, app);
            return app;
        }
    }

    public static DeviceApplication parseText(String encodedMessage) throws ObnezaException {
        // validateMessage returns 0 on success; any other value is thrown unchanged as the
        // exception code. The text is converted to bytes only after that check passes.
        int length = ObnezaUtils.validateMessage(encodedMessage);
        if (length != 0) {
            throw new ObnezaException(length);
        }
        return parse(ObnezaUtils.extractStaticVector(encodedMessage));
    }

    public static DeviceApplication parseWithKey(byte[] message, byte[] key) throws ObnezaException {
        // Checks the message and the key size for the message's layout before parseRecord chooses
        // between parseV1Body and parseBoth.
        validateInputs(message, key);
        return parseRecord(message, key);
    }

    public static DeviceApplication parseWithKeyAndCheck(byte[] message, byte[] key, byte[] checkValue)
            throws ObnezaException {
        validateInputs(message, key);

        // checkValue must pass validateBlock, which returns 0 on success. Any other return value
        // becomes the exception code, and parsing does not start.
        int length = ObnezaUtils.validateBlock(checkValue);
        if (length != 0) {
            throw new ObnezaException(length);
        }
        return parseRecord(message, key);
    }



    /**
     * Precondition for the fixed layout: serialNumber must encode to at least 10 bytes,
     * encryptedSessionKey to at least 16 and checkDigits to at least 4, and entries 1 and 2 must
     * be found by getEntry. Otherwise arraycopy or copySerial throws.
     */
    public static byte[] serialize(DeviceApplication deviceApplication) {
        DeviceSettings settings = deviceApplication.settings;
        DeviceKeys keys = deviceApplication.keys;
        // The threshold of 7 matches the one on message[1] that parse uses, so a version chosen
        // here selects the same layout when the record is read back.
        if (settings.version <= 7) {
            // The layout written here is the key record that parseV1Body reads: byte 0 is mode,
            // byte 1 status, bytes 2 to 8 the serial tail, byte 9 attempts, bytes 10 to 25 the
            // session key, bytes 50 to 53 the check digits and byte 54 the retries. Bytes that are
            // not written stay 0.
            byte[] v1Record = new byte[56];
            v1Record[0] = keys.mode;
            v1Record[1] = keys.status;
            // parseV1Body rebuilds the serial from three characters at message[2..4] followed by
            // these seven key bytes. Only the serial's characters 3 to 9 therefore belong to this
            // record.
            System.arraycopy(settings.serialNumber.getBytes(),
                    3, v1Record, 2, 7);
            v1Record[9] = keys.activationAttempts;
            System.arraycopy(keys.encryptedSessionKey, 0, v1Record, 10, 16);
            // Entry 1's counter goes to bytes 34 to 37 and entry 2's to bytes 42 to 45, matching
            // the keyPosition of 0 or 8 plus 34 that parseEntry reads.
            copySerial(v1Record, 1, 0, deviceApplication);
            copySerial(v1Record, 2, 8, deviceApplication);
            System.arraycopy(keys.checkDigits, 0, v1Record, 50, 4);
            v1Record[54] = keys.retriesLeft;
            return v1Record;
        } else {
            // This branch writes no 4-byte length header and starts at offset 0, which is the form
            // parseProfileTlvs expects.
            ByteArrayOutputStream v2Record = new ByteArrayOutputStream();

            // The format tag is always written as 7, whatever keys.mode holds. keys.protocolLevel goes separately
            // into tag 74 at the end.
            writeByteTag(v2Record, (byte) 45, 7);
            writeByteTag(v2Record, (byte) 46, keys.status);
            // Tag 73 carries the whole serial. parseProfileTlvs accepts it only at exactly 10
            // bytes.
            writeBytesTag(v2Record, (byte) 73, settings.serialNumber.getBytes());
            writeBytesTag(v2Record, (byte) 48, keys.checkDigits);
            writeByteTag(v2Record, (byte) 49, keys.retriesLeft);
            writeBytesTag(v2Record, (byte) 50, keys.encryptedSessionKey);
            writeBytesTag(v2Record, (byte) 51, keys.encryptedSecondaryKey);
            // Booleans are written as 0 or 1, the only two values readBoolean accepts when the
            // stream is parsed again.
            writeByteTag(v2Record, (byte) 55, keys.activated ? 1 : 0);
            writeByteTag(v2Record, (byte) 57, keys.keyVersion);
            writeByteTag(v2Record, (byte) 58, keys.verified ? 1 : 0);
            writeByteTag(v2Record, (byte) 59, keys.includeInput ? 1 : 0);

            // Each entry becomes a nested tag-17 field. parseProfileTlvs requires tag 17, so a
            // stream written with entryCount 0 fails its required-tag check.
            int entryCount = deviceApplication.entryCount;
            for (int i = 0; i < entryCount; i++) {
                ObnezaSettings entrySettings = deviceApplication.entries()[i];
                writeEntry(v2Record, (byte) 17, entrySettings);
            }

            // When settings.multiDevice is false these key fields are overwritten on the passed-in object
            // itself, not on a copy, so serializing also changes the caller's state.
            if (!settings.multiDevice) {
                keys.platform = 1;
                keys.encryptedMasterKey = new byte[16];
                keys.sequence = 0;
                keys.encryptedExtensionKey = new byte[16];
                keys.extensionMode = 0;
            }

            // On parsing, platform must be 1 to 31, sequence 0 to 99 and extensionMode exactly 0.
            // The reset values assigned above for single-device settings fall inside those ranges.
            writeByteTag(v2Record, (byte) 63, keys.platform);
            writeBytesTag(v2Record, (byte) 64, keys.encryptedMasterKey);
            writeByteTag(v2Record, (byte) 65, keys.sequence);
            writeBytesTag(v2Record, (byte) 66, keys.encryptedExtensionKey);
            writeByteTag(v2Record, (byte) 67, keys.extensionMode);
            writeByteTag(v2Record, (byte) 69, keys.extensionEnabled ? 1 : 0);

            ObnezaSettings statusEntry = deviceApplication.statusEntry;
            // The status entry goes under tag 61. On parsing, parseStatusTlvs ignores its tag-20
            // value and looks the entry up as number 100.
            writeEntry(v2Record, (byte) 61, statusEntry);

            writeByteTag(v2Record, TAG_COPY_OF_FORMAT2, keys.protocolLevel);

            return v2Record.toByteArray();
        }
    }

    private static DeviceApplication  parseRecord(byte[] message, byte[] key) throws ObnezaException {
        // Both branches fill a new object, so no state is shared between calls.
        DeviceApplication deviceApplication = new DeviceApplication();
        if (message[1] <= 7) {
            parseV1Body(message, key, deviceApplication);
        } else {
            // Both the message body and the key stream are read for the TLV layout.
            parseBoth(message, key, deviceApplication);
        }
        return deviceApplication;
    }

    /**
     * Builds one of the two entries of the fixed layout. Entry 2's message fields lie 9 bytes
     * after entry 1's, and its key counter lies 8 bytes after. For example, the active byte is
     * message[38] for entry 1 and message[47] for entry 2, and the flag word starts at message[31]
     * or message[40].
     */
    private static ObnezaSettings parseEntry(byte[] message, byte[] key, int entryNumber, DeviceApplication deviceApplication) {
        ObnezaSettings settings = new ObnezaSettings();
        int position = 0;
        if (entryNumber != 1) {
            position = 9;
        }
        int keyPosition = 0;
        if (entryNumber != 1) {
            keyPosition = 8;
        }
        byte activeByte = message[position + 38];
        // From version 7 on, entry 2 takes its active state from a single bit of the byte rather
        // than from the whole byte. This depends on settings.version already being set by the caller.
        if (entryNumber != 1 && deviceApplication.settings.version >= 7) {
            settings.active = ObnezaSettings.hasFlags(activeByte, 1L);
        } else {
            settings.active = (activeByte != 0);
        }
        // Fixed-layout entries are never secondary and have no label; only the TLV layout carries
        // those.
        settings.secondary = false;
        settings.number = (byte) entryNumber;
        settings.label = "";
        byte[] flagBytes = new byte[4];
        System.arraycopy(message, position + 31, flagBytes, 0, 4);
        settings.policy = parseFlags(flagBytes);
        if (entryNumber == 1) {
            // Entry 1 derives this value from useKeyA/useKeyB, while entry 2 reads it directly from
            // message[48].
            settings.dataFieldCount = (byte) ((!settings.policy.useKeyB && !settings.policy.useKeyA) ? 0 : 1);
        } else {
            settings.dataFieldCount = message[48];
        }
        // New arrays are allocated with the defaults of minimum 0 and maximum 16 for all eight
        // data fields. This layout has no per-field lengths that could override them.
        settings.dataFieldMinLengths = new byte[8];
        settings.dataFieldMaxLengths = new byte[8];
        for (int i = 0; i < 8; i++) {
            settings.dataFieldMinLengths[i] = 0;
            settings.dataFieldMaxLengths[i] = 16;
        }
        settings.doubleCipher = (message[position + 35] != 0);
        // The low nibble gives responseLength, with 0 mapped to 16, and the high nibble gives
        // hostCodeLength. For example, 0x60 yields responseLength 16 and hostCodeLength 6. The &
        // 0xF0 mask removes the sign extension of a negative byte.
        byte retryByte = message[position + 36];
        settings.responseLength = (byte) (retryByte & 0xF);
        if (settings.responseLength == 0) {
            settings.responseLength = 16;
        }
        settings.hostCodeLength = (retryByte & 0xF0) >> 4;
        settings.checkDigit = (message[position + 37] != 0);
        // Entry 1 reads outputType from message[39] and entry 2 from message[49], so the two
        // entries are not spaced by 9 bytes here.
        settings.outputType = message[(entryNumber == 1) ? 39 : 49];
        byte[] timeBytes = new byte[4];
        System.arraycopy(key, keyPosition + 34, timeBytes, 0, 4);
        // The four key bytes are read as an unsigned value, so eventCounter ranges from 0 to
        // 4294967295 and is never negative.
        settings.eventCounter = ObnezaSettings.bytesToUnsignedInt(timeBytes);
        settings.lastTime = 0L;
        // kind is computed last because getApplicationType receives the fully filled settings
        // object.
        settings.kind = ObnezaUtils.getApplicationType(settings);
        return settings;
    }

    /**
     * Checks only size and, for the fixed layout, validateStaticVector. The TLV layout's header,
     * version and tags are checked later in parseV2Body.
     */
    public static void validate(byte[] message) throws ObnezaException {
        if (message == null) {
            throw new ObnezaException(-4001);
        } else if (message.length <= 1) {
            throw new ObnezaException(-4002);
        } else {
            if (message[1] <= 7) {
                // The fixed layout must be exactly 56 bytes; any other size throws -4002 before
                // validateStaticVector is called.
                if (message.length != 56) {
                    throw new ObnezaException(-4002);
                }

                int code = ObnezaUtils.validateStaticVector(message);
                if (code != 0) {
                    throw new ObnezaException(code);
                }
            } else if (message.length < 91 || message.length > 958) {
                throw new ObnezaException(-4002);
            }
        }
    }

    /**
     * Runs validate first, so by the time key is checked, message is known to be non-null and long
     * enough for message[1].
     */
    private static void validateInputs(byte[] message, byte[] key) throws ObnezaException {
        validate(message);
        if (key == null) {
            throw new ObnezaException(-4004);
        } else if (message[1] <= 7) {
            // The key size must match the message layout: exactly 56 bytes for the fixed layout,
            // or 80 to 306 bytes inclusive for the TLV layout.
            if (key.length != 56) {
                throw new ObnezaException(-4005);
            }
        } else if (key.length < 80 || key.length > 306) {
            throw new ObnezaException(-4005);
        }
    }

    /**
     * The order is required. parseProfileTlvs looks up entries that parseV2Body created and throws
     * -4006 when an entry number is missing, and its tag 47 appends to the serial that tag 1 set.
     */
    private static void parseBoth(byte[] message, byte[] key, DeviceApplication deviceApplication) throws ObnezaException {
        parseV2Body(message, deviceApplication);
        parseProfileTlvs(key, deviceApplication);
    }

    /**
     * Reads the message's TLV body after its 4-byte header and stores each known tag into settings
     * or into new entries. Unknown tags are skipped. The set of required tags depends on what was
     * read, so it is checked only after the whole loop.
     */
    private static void parseV2Body(byte[] message, DeviceApplication deviceApplication) throws ObnezaException {
        // These are the always-required top-level tags. The three single-tag groups are added
        // below depending on the lock flag, the entry count and multiDevice.
        byte[] requirements1 = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 16, 17};
        byte[] requirements2 = new byte[] {13};
        byte[] requirements3 = new byte[] {12};
        byte[] requirements4 = new byte[] {61};
        boolean flag17 = false;
        // Callers reach this only when message[1] is above 7. With the check below, 8 is the only
        // version that gets through.
        deviceApplication.settings.version = message[1];
        if (deviceApplication.settings.version > 8) {
            throw new ObnezaException(-4003);
        }

        // Bytes 2 and 3 are a big-endian count of the bytes after the header. For example, a
        // 100-byte message needs 0 and 96 there.
        int messageLength = ((message[2] & 255) << 8) + (message[3] & 255);
        if (messageLength != message.length - 4) {
            throw new ObnezaException(-4002);
        }

        Vector tlvList = parseTlvs(message, 4, -4003);
        // Defaults for the optional tags 56, 62, 70 and 71. They must be set before the loop so
        // that those tags can overwrite them.
        deviceApplication.settings.exponent = 0;
        deviceApplication.settings.derivedCodeBits = 32;
        deviceApplication.settings.derivedCodeDigits = 0;
        deviceApplication.settings.deviceCodeIncluded = false;
        // A repeated tag overwrites the earlier value, except tag 17, where each occurrence
        // appends another entry. flag17 holds only the result of the last tag-17 field.
        for (int i = 0; i < tlvList.size(); i++) {
            TlvField field = (TlvField) tlvList.elementAt(i);
            switch (field.tag) {
                case 1:
                    deviceApplication.settings.serialNumber = readString(field, 3, -4003);
                    break;
                case 2:
                    deviceApplication.settings.keyBytes = requireFixedBytes(field, 16, -4003);
                    break;
                case 3:
                    deviceApplication.settings.passwordProtected = readBoolean(field, -4003);
                    break;
                case 4:
                    deviceApplication.settings.passwordMinLength = requireUnsignedInRange(field, 1, 255, -4003);
                    break;
                case 5:
                    deviceApplication.settings.passwordMaxLength = requireUnsignedInRange(field, 1, 255, -4003);
                    break;
                case 6:
                    deviceApplication.settings.legacyMode = readBoolean(field, -4003);
                    break;
                case 7:
                    deviceApplication.settings.weakPasswordCheck = readBoolean(field, -4003);
                    break;
                case 8:
                    deviceApplication.settings.maxRetries = readByteInRange(field, 1, 255, -4003);
                    break;
                case 9:
                    deviceApplication.settings.iterations = requireUnsignedInRange(field, 0, 255, -4003);
                    break;
                case 10:
                    deviceApplication.settings.resetLimit = readByteInRange(field, 0, 1, -4003);
                    break;
                case 11:
                    deviceApplication.settings.passwordCheckLevel = readByteInRange(field, 0, 2, -4003);
                    break;
                case 12:
                    deviceApplication.settings.useFirstHalf = readBoolean(field, -4003);
                    break;
                case 13:
                    deviceApplication.settings.useSecondHalf = readBoolean(field, -4003);
                    break;
                case 14:
                    deviceApplication.settings.activationCodeFormat = readBoolean(field, -4003);
                    break;
                case 15:
                    deviceApplication.settings.hasCheckByte = readBoolean(field, -4003);
                    break;
                case 16:
                    deviceApplication.settings.derivationAvailable = readBoolean(field, -4003);
                    break;
                case 17:
                    flag17 = parseEntryTlvs(field.value, deviceApplication, false);
                    break;
                case 56:
                    deviceApplication.settings.exponent = readByteInRange(field, 0, 255, -4003);
                    break;
                case 60:
                    deviceApplication.settings.multiDevice = readBoolean(field, -4003);
                    break;
                case 62:
                    deviceApplication.settings.derivedCodeBits = readByteInRange(field, 8, 32, -4003);
                    break;
                case 70:
                    deviceApplication.settings.derivedCodeDigits = readByteInRange(field, 3, 10, -4003);
                    break;
                case 71:
                    deviceApplication.settings.deviceCodeIncluded = readBoolean(field, -4003);
                    break;
                // The status entry's return value is not kept, so it never affects flag17 or the
                // required-tag set.
                case 61: {
                    byte[] entryValue = field.value;
                    parseEntryTlvs(entryValue, deviceApplication, true);
                }
            }
        }

        // The TLV layout has no field for this, so it is always 0 after this path.
        deviceApplication.settings.maxActivationAttempts = 0;
        // Tag 13 is required when an entry is locked; tag 12 unless a single locked entry is present.
        int requiredCount = 15 + (flag17 ? 1 : 0);
        if (flag17 && deviceApplication.entryCount > 1) {
            requiredCount++;
        } else if (!flag17) {
            requiredCount++;
        }
        if (deviceApplication.settings.multiDevice) {
            requiredCount++;
        }
        byte[] requirements = new byte[requiredCount];
        // offset tracks the next free slot, so 12 lands at index 15 or 16 depending on whether 13
        // was added before it.
        int offset = 15;
        System.arraycopy(requirements1, 0, requirements, 0, 15);
        if (flag17) {
            System.arraycopy(requirements2, 0, requirements, 15, 1);
            offset = 16;
        }
        if (!flag17 || deviceApplication.entryCount > 1) {
            System.arraycopy(requirements3, 0, requirements, offset, 1);
            offset++;
        }
        if (deviceApplication.settings.multiDevice) {
            System.arraycopy(requirements4, 0, requirements, offset, 1);
        }
        // By this point all fields have already been written into deviceApplication. A failure
        // here leaves that object partly filled but still throws.
        checkRequiredTags(tlvList, requirements, -4003);
    }

    /**
     * Reads the fixed 56-byte message and key records at set offsets. Key-side fields that this
     * layout lacks are set to fixed defaults so that the object matches the TLV path's shape.
     */
    private static void parseV1Body(byte[] message, byte[] key, DeviceApplication deviceApplication) {
        // settings.version is set first because parseEntry reads it to decide how entry 2's active byte
        // is decoded.
        deviceApplication.settings.version = message[1];
        // Three characters from message[2..4] plus seven from key[2..8] give a 10-character
        // serial. The bytes are decoded with the platform default charset.
        String partMessage = new String(message, 2, 3);
        String partKey = new String(key, 2, 7);
        deviceApplication.settings.serialNumber = partMessage + partKey;
        // Writes into the existing settings.keyBytes array, which must already be at least 16 bytes long.
        System.arraycopy(message, 5, deviceApplication.settings.keyBytes, 0, 16);
        // message[23] feeds two settings: passwordProtected is true for any value other than 15,
        // and passwordCheckLevel takes the raw byte.
        deviceApplication.settings.passwordProtected = message[23] != 15;
        deviceApplication.settings.passwordMinLength = message[24];
        deviceApplication.settings.passwordMaxLength = 255;
        deviceApplication.settings.weakPasswordCheck = message[25] == 2;
        deviceApplication.settings.passwordCheckLevel = message[23];
        deviceApplication.settings.maxRetries = message[26];
        // Only the low nibble is kept, giving 0 to 15; iterations below uses the same masking on
        // message[29].
        deviceApplication.settings.maxActivationAttempts = (byte) (message[50] & 15);
        deviceApplication.settings.resetLimit = message[30];
        deviceApplication.settings.iterations = (byte) (message[29] & 15);
        deviceApplication.settings.exponent = 0;
        deviceApplication.settings.legacyMode = false;
        // message[22] is a bit field: bit value 32 sets useFirstHalf, and a clear bit value 2 sets
        // activationCodeFormat.
        deviceApplication.settings.useFirstHalf = ObnezaSettings.hasFlags(message[22], 32L);
        deviceApplication.settings.useSecondHalf = false;
        deviceApplication.settings.activationCodeFormat = !ObnezaSettings.hasFlags(message[22], 2L);
        deviceApplication.settings.hasCheckByte = false;
        deviceApplication.settings.derivationAvailable = false;
        deviceApplication.settings.multiDevice = false;
        deviceApplication.settings.derivedCodeBits = 32;
        // keys.mode and keys.protocolLevel both take the format from key[0], in the same way that
        // parseProfileTlvs copies the format into keys.protocolLevel below 7.
        deviceApplication.keys.protocolLevel = key[0];
        deviceApplication.keys.mode = key[0];
        deviceApplication.keys.status = key[1];
        System.arraycopy(key, 50, deviceApplication.keys.checkDigits, 0, 4);
        deviceApplication.keys.retriesLeft = key[54];
        deviceApplication.keys.activationAttempts = key[9];
        // The plain key arrays are new blank arrays, while the encrypted session key is copied
        // from key[10..25] into the existing array, which must hold at least 16 bytes.
        deviceApplication.keys.sessionKey = new byte[16];
        System.arraycopy(key, 10, deviceApplication.keys.encryptedSessionKey, 0, 16);
        deviceApplication.keys.secondaryKey = new byte[16];
        deviceApplication.keys.encryptedSecondaryKey = new byte[16];
        // activated mirrors passwordProtected, the same rule parseProfileTlvs applies to formats
        // below 2.
        deviceApplication.keys.activated = deviceApplication.settings.passwordProtected;
        deviceApplication.keys.keyVersion = 0;
        deviceApplication.keys.verified = false;
        deviceApplication.keys.includeInput = false;
        deviceApplication.keys.platform = 0;
        deviceApplication.keys.masterKey = new byte[16];
        deviceApplication.keys.encryptedMasterKey = new byte[16];
        deviceApplication.keys.sequence = 0;
        deviceApplication.keys.extensionKey = new byte[16];
        deviceApplication.keys.encryptedExtensionKey = new byte[16];
        deviceApplication.keys.extensionMode = 0;
        deviceApplication.keys.extensionEnabled = false;
        // This layout always has exactly two entries, stored in slots 0 and 1, so entries() must
        // return an array with at least two slots.
        deviceApplication.entryCount = 2;
        deviceApplication.entries()[0] = parseEntry(message, key, 1, deviceApplication);
        deviceApplication.entries()[1] = parseEntry(message, key, 2, deviceApplication);
    }

    /**
     * The message parameter here is the key-side TLV stream. It starts at offset 0 with no header
     * and uses -4006 for every failure. It updates the keys and attaches status data to entries
     * that parseV2Body has already created.
     */
    private static void parseProfileTlvs(byte[] message, DeviceApplication deviceApplication) throws ObnezaException {
        // Tag 17 must be present at least once, and every tag-17 field must name an entry that
        // already exists.
        byte[] requiredTags = new byte[] {45, 46, 48, 49, 50, 51, 17};
        // keys.includeInput defaults to true here, is overridden by tag 59 if present, and is forced back to
        // false below when the format is under 3.
        deviceApplication.keys.includeInput = true;
        Vector tlvList = parseTlvs(message, 0, -4006);
        for (int i = 0; i < tlvList.size(); i++) {
            TlvField field = (TlvField) tlvList.elementAt(i);
            switch (field.tag) {
                case 17:
                    // Unlike tag 17 in the message body, this updates an existing entry's active
                    // flag and counters instead of creating an entry.
                    byte[] entryValue = field.value;
                    parseStatusTlvs(entryValue, deviceApplication, false);
                    break;
                case 45:
                    deviceApplication.keys.mode = readByteInRange(field, 1, 7, -4006);
                    break;
                case 46:
                    deviceApplication.keys.status = readByteInRange(field, 0, 4, -4006);
                    break;
                case 47:
                    // Tag 47 appends exactly 7 characters to the current serial, while tag 73
                    // replaces the serial with exactly 10. Whichever appears later in the stream
                    // decides the final serial.
                    deviceApplication.settings.serialNumber += readString(field, 7, -4006);
                    break;
                case 48:
                    deviceApplication.keys.checkDigits = requireFixedBytes(field, 4, -4006);
                    break;
                case 49:
                    deviceApplication.keys.retriesLeft = readByteInRange(field, 0, 255, -4006);
                    break;
                case 50:
                    deviceApplication.keys.encryptedSessionKey = requireFixedBytes(field, 16, -4006);
                    break;
                case 73:
                    deviceApplication.settings.serialNumber = readString(field, 10, -4006);
                    break;
                case 74:
                    deviceApplication.keys.protocolLevel = readByteInRange(field, 1, 7, -4006);
                    break;
                case 51:
                    deviceApplication.keys.encryptedSecondaryKey = requireFixedBytes(field, 16, -4006);
                    break;
                case 55:
                    deviceApplication.keys.activated = readBoolean(field, -4006);
                    break;
                case 57:
                    deviceApplication.keys.keyVersion = readByteInRange(field, 1, 7, -4006);
                    break;
                case 58:
                    deviceApplication.keys.verified = readBoolean(field, -4006);
                    break;
                case 59:
                    deviceApplication.keys.includeInput = readBoolean(field, -4006);
                    break;
                case 61: {
                    byte[] entryData = field.value;
                    parseStatusTlvs(entryData, deviceApplication, true);
                    break;
                }
                case 63:
                    deviceApplication.keys.platform = readByteInRange(field, 1, 31, -4006);
                    break;
                case 64:
                    deviceApplication.keys.encryptedMasterKey = requireFixedBytes(field, 16, -4006);
                    break;
                case 65:
                    deviceApplication.keys.sequence = readByteInRange(field, 0, 99, -4006);
                    break;
                case 66:
                    deviceApplication.keys.encryptedExtensionKey = requireBytes16(field, 16, 16, -4006);
                    break;
                case 67:
                    // The range 0 to 0 means only a value of 0 is accepted for this tag.
                    deviceApplication.keys.extensionMode = readByteInRange(field, 0, 0, -4006);
                    break;
                case 69:
                    deviceApplication.keys.extensionEnabled = readBoolean(field, -4006);
            }

        }
        // These are assigned regardless of the tags read, so the key stream never supplies plain
        // keys or an attempt count.
        deviceApplication.keys.activationAttempts = 0;
        deviceApplication.keys.sessionKey = new byte[16];
        deviceApplication.keys.secondaryKey = new byte[16];
        deviceApplication.keys.masterKey = new byte[16];
        deviceApplication.keys.extensionKey = new byte[16];
        checkRequiredTags(tlvList, requiredTags, -4006);
        // Tag 45 is mandatory, so at this point mode has been read from the stream and lies
        // between 1 and 7.
        byte format = deviceApplication.keys.mode;
        if (format < 2) {
            deviceApplication.keys.activated = deviceApplication.settings.passwordProtected;
        }

        // For example, format 2 ends with keyVersion 2, verified true and includeInput false,
        // whatever tags 57, 58 and 59 held. Format 1 also has activated reset from
        // passwordProtected.
        if (format < 3) {
            deviceApplication.keys.keyVersion = 2;
            deviceApplication.keys.verified = true;
            deviceApplication.keys.includeInput = false;
        }

        // Below format 7, keys.protocolLevel always equals the format, and any tag 74 is discarded.
        if (format < 7) {
            deviceApplication.keys.protocolLevel = format;
        }
    }

    /**
     * The entry is registered in deviceApplication before any field is read. If a read or the
     * required-tag check fails, a partly filled entry remains and entryCount has already grown.
     * The method returns true when tag 18 marked the entry as secondary.
     */
    private static boolean parseEntryTlvs(byte[] message, DeviceApplication deviceApplication, boolean isStatusEntry) throws ObnezaException {
        byte[] requiredTags = new byte[] {19, 18, 20, 21, 24, 23, 22, 41, 42, 43, 44};
        ObnezaSettings entry = new ObnezaSettings();
        if (isStatusEntry) {
            deviceApplication.statusEntry = entry;
        } else {
            // Uses the current entryCount as the slot and then increments it, so entries fill
            // consecutive slots in stream order.
            deviceApplication.entries()[deviceApplication.entryCount++] = entry;
        }

        // Sets the default minimum 0 and maximum 16 before parsing, so that tags 25 to 40 can
        // override single fields. This writes into arrays the new ObnezaSettings must already
        // provide.
        for (int j = 0; j < 8; j++) {
            entry.dataFieldMinLengths[j] = 0;
            entry.dataFieldMaxLengths[j] = 16;
        }

        Vector tlvList = parseTlvs(message, 0, -4003);
        boolean isLocked = false;
        for (int i = 0; i < tlvList.size(); i++) {
            TlvField field = (TlvField) tlvList.elementAt(i);
            switch (field.tag) {
                case 18:
                    entry.secondary = readBoolean(field, -4003);
                    if (entry.secondary) {
                        isLocked = true;
                    }
                    break;
                case 19:
                    entry.active = readBoolean(field, -4003);
                    break;
                case 20:
                    // For the status entry, the tag's content is not read and the number is forced
                    // to 100, the number parseStatusTlvs later uses to find it.
                    if (isStatusEntry) {
                        entry.number = 100;
                        break;
                    }

                    // Regular entries must be numbered 1 to 8. Nothing here rejects two entries
                    // with the same number.
                    entry.number = readByteInRange(field, 1, 8, -4003);
                    break;
                case 21:
                    entry.label = readString(field, 12, -4003);
                    break;
                case 22:
                    entry.doubleCipher = readBoolean(field, -4003);
                    break;
                case 23:
                    entry.policy = parseFlags(requireFixedBytes(field, 4, -4003));
                    break;
                case 24:
                    entry.dataFieldCount = readByteInRange(field, 0, 8, -4003);
                    break;
                case 25:
                    // Tags 25 to 32 set the minimum lengths of fields 0 to 7, and tags 33 to 40
                    // set the maximum lengths. Each value must be 0 to 16.
                    entry.dataFieldMinLengths[0] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 26:
                    entry.dataFieldMinLengths[1] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 27:
                    entry.dataFieldMinLengths[2] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 28:
                    entry.dataFieldMinLengths[3] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 29:
                    entry.dataFieldMinLengths[4] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 30:
                    entry.dataFieldMinLengths[5] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 31:
                    entry.dataFieldMinLengths[6] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 32:
                    entry.dataFieldMinLengths[7] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 33:
                    entry.dataFieldMaxLengths[0] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 34:
                    entry.dataFieldMaxLengths[1] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 35:
                    entry.dataFieldMaxLengths[2] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 36:
                    entry.dataFieldMaxLengths[3] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 37:
                    entry.dataFieldMaxLengths[4] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 38:
                    entry.dataFieldMaxLengths[5] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 39:
                    entry.dataFieldMaxLengths[6] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 40:
                    entry.dataFieldMaxLengths[7] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 41:
                    // responseLength must be 3 to 16 and hostCodeLength 0 to 10, both returned as
                    // unsigned int values.
                    entry.responseLength = requireUnsignedInRange(field, 3, 16, -4003);
                    break;
                case 42:
                    entry.hostCodeLength = requireUnsignedInRange(field, 0, 10, -4003);
                    break;
                case 43:
                    entry.checkDigit = readBoolean(field, -4003);
                    break;
                case 44:
                    entry.outputType = readByteInRange(field, 0, 2, -4003);
            }

        }

        checkRequiredTags(tlvList, requiredTags, -4003);
        // kind is computed after the required-tag check, so it only ever sees an entry that has
        // all mandatory fields.
        entry.kind = ObnezaUtils.getApplicationType(entry);
        return isLocked;
    }

    /**
     * Reads a nested status block from the key stream and copies its active flag and two counters
     * onto the entry with the same number. That number is 100 for the status entry.
     */
    private static void parseStatusTlvs(byte[] message, DeviceApplication deviceApplication, boolean isStatusEntry) throws ObnezaException {
        byte[] requiredTags = new byte[] {20, 52, 54, 53};
        Vector tlvList = parseTlvs(message, 0, -4006);
        // These defaults are never used in a successful result, because the required-tag check
        // demands 20, 52, 53 and 54.
        long startTime = 0L;
        long endTime = 0L;
        byte tagValue = 0;
        boolean active = false;
        for (int i = 0; i < tlvList.size(); i++) {
            TlvField field = (TlvField) tlvList.elementAt(i);
            switch (field.tag) {
                case 20:
                    tagValue = isStatusEntry ? (byte) 100 : readByteInRange(field, 1, 8, -4006);
                    break;
                case 52:
                    active = readBoolean(field, -4006);
                    break;
                case 53:
                    endTime = requireLong(field, 4, -4006);
                    break;
                case 54:
                    startTime = requireLong(field, 4, -4006);
            }
        }

        checkRequiredTags(tlvList, requiredTags, -4006);
        // A number with no matching entry from the message body, such as a status block when the
        // message had no tag 61, causes -4006.
        ObnezaSettings entrySettings = deviceApplication.getEntry(tagValue);
        if (entrySettings == null) {
            throw new ObnezaException(-4006);
        } else {
            entrySettings.active = active;
            // Tag 54 goes into eventCounter and tag 53 into lastTime, the same pairing writeEntry
            // uses when serializing.
            entrySettings.eventCounter = startTime;
            entrySettings.lastTime = endTime;
        }
    }

    /**
     * Keeps the raw four bytes in algorithm and also reads them as one unsigned 32-bit word. The
     * top bits hold single options, bits 20 to 21 hold encoding, bits 18 to 19 hold
     * startTimeAppData, bits 4 to 7 hold padNibble and bits 0 to 3 hold timeStep.
     */
    private static AppPolicy parseFlags(byte[] data) {
        AppPolicy options = new AppPolicy();
        System.arraycopy(data, 0, options.algorithm, 0, 4);
        long flags = ObnezaSettings.bytesToUnsignedInt(data);
        options.customAlgorithm = ObnezaSettings.hasFlags(flags, 0x80000000L);
        options.clientScore = ObnezaSettings.hasFlags(flags, 0x40000000L);
        options.foldResult = ObnezaSettings.hasFlags(flags, 0x10000000L);
        options.needsTimeSync = ObnezaSettings.hasFlags(flags, 0x8000000L);
        options.finalEncrypt = ObnezaSettings.hasFlags(flags, 0x4000000L);
        options.useMac = ObnezaSettings.hasFlags(flags, 0x2000000L);
        options.hexMode = ObnezaSettings.hasFlags(flags, 0x800000L);
        options.useCounter = ObnezaSettings.hasFlags(flags, 256L);
        options.wrapRounds = ObnezaSettings.hasFlags(flags, 0x1000000L);
        options.asciiMode = ObnezaSettings.hasFlags(flags, 0x400000L);
        // For example, the word 0x00250000 gives encoding 2, startTimeAppData 1, useKeyA true,
        // useKeyB false and padHighNibble 5.
        options.encoding = (flags & 0x300000L) >> 20;
        options.startTimeAppData = (flags & 0xC0000L) >> 18;
        options.useKeyB = ObnezaSettings.hasFlags(flags, 0x20000L);
        options.useKeyA = ObnezaSettings.hasFlags(flags, 0x10000L);
        // This nibble overlaps useKeyA, useKeyB and startTimeAppData. It is not affected by the pair
        // clearing below.
        options.padHighNibble = (flags & 0xF0000L) >> 16;
        options.padLeft = ObnezaSettings.hasFlags(flags, 0x8000L);
        options.numericAlt = ObnezaSettings.hasFlags(flags, 0x8000L);
        options.reversed = ObnezaSettings.hasFlags(flags, 0x4000L);
        options.repeatLastByte = ObnezaSettings.hasFlags(flags, 0x2000L);
        options.includeData = ObnezaSettings.hasFlags(flags, 0x1000L);
        options.includeDate = ObnezaSettings.hasFlags(flags, 0x800L);
        options.useTime = ObnezaSettings.hasFlags(flags, 0x400L);
        options.tripleDes = ObnezaSettings.hasFlags(flags, 0x200L);
        options.padNibble = (flags & 0xF0L) >> 4;
        options.timeStep = flags & 0xF;
        // These combined flags are computed before the pair clearing below, so they see the
        // original finalEncrypt and tripleDes bits.
        options.derivable = options.asciiMode && options.finalEncrypt && !options.tripleDes;
        options.responseOnly = options.wrapRounds && options.useTime;
        // When both bits of a pair are set, they are cleared and replaced by a single combined flag.
        if (options.finalEncrypt && options.tripleDes) {
            options.finalEncrypt = false;
            options.tripleDes = false;
            options.useHmac = true;
        }

        // The same pair rule applies to useMac and hexMode, which become derivationExcluded when
        // both are set.
        if (options.useMac && options.hexMode) {
            options.useMac = false;
            options.hexMode = false;
            options.derivationExcluded = true;
        }

        return options;
    }

    // Each field is a tag byte, a one-byte length and the value bytes.
    private static Vector parseTlvs(byte[] data, int offset, int errorCode) throws ObnezaException {
        // Returns fields in stream order. The length byte is read as unsigned, giving 0 to 255.
        // For example, the bytes 1, 2, 0xAA, 0xBB yield one field with tag 1, length 2 and two
        // value bytes. When StringUtils.isEmpty reports data empty, or offset is at or past the
        // end, an empty list is returned.
        Vector tlvList = new Vector();
        if (!StringUtils.isEmpty(data)) {
            for (int i = offset; i < data.length;) {
                TlvField field = new TlvField();
                field.tag = data[i++];
                if (i >= data.length) {
                    throw new ObnezaException(errorCode);
                }

                field.length = data[i++] & 255;
                // This check runs even for a zero-length field, so a field whose length byte is
                // the last byte of data is rejected.
                if (i >= data.length) {
                    throw new ObnezaException(errorCode);
                }

                // A field whose stated length runs past the end of data is rejected instead of
                // being truncated.
                if (i + field.length > data.length) {
                    throw new ObnezaException(errorCode);
                }

                field.value = new byte[field.length];
                System.arraycopy(data, i, field.value, 0, field.length);
                i += field.length;
                tlvList.addElement(field);
            }
        }

        return tlvList;
    }

    /**
     * Checks only presence: order does not matter, and a tag that appears more than once still
     * counts as present. An empty requiredTags array always passes.
     */
    private static void checkRequiredTags(Vector tlvList, byte[] requiredTags, int errorCode) throws ObnezaException {
        for (int j = 0; j < requiredTags.length; j++) {
            byte tag = requiredTags[j];
            boolean found = false;
            for (int k = 0; k < tlvList.size(); k++) {
                TlvField field = (TlvField) tlvList.elementAt(k);
                if (tag == field.tag) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new ObnezaException(errorCode);
            }
        }

    }

    private static int requireUnsignedInRange(TlvField field, int minValue, int maxValue, int errorCode) throws ObnezaException {
        byte value = readSingleByte(field, -4003);
        // Masking turns the signed byte into 0 to 255; for example, -1 becomes 255 before the
        // range check.
        int unsignedValue = value & 255;
        if (unsignedValue < minValue || unsignedValue > maxValue) {
            throw new ObnezaException(-4003);
        }
        return unsignedValue;
    }

    /**
     * Returns a byte, so in-range values above 127 come back negative. For example, 200 is
     * returned as -56, and callers must mask it with 255 to read it unsigned.
     */
    private static byte readByteInRange(TlvField field, int minValue, int maxValue, int errorCode) throws ObnezaException {
        int unsignedValue = readSingleByte(field, errorCode) & 255;
        if (unsignedValue >= minValue && unsignedValue <= maxValue) {
            return (byte) unsignedValue;
        }
        throw new ObnezaException(errorCode);
    }

    private static boolean readBoolean(TlvField field, int errorCode) throws ObnezaException {
        // Only 0 and 1 are accepted; a value of 2 throws instead of being read as true.
        return readByteInRange(field, 0, 1, errorCode) != 0;
    }

    private static byte[] requireFixedBytes(TlvField field, int expectedLength, int errorCode) throws ObnezaException {
        if (field.length != expectedLength) {
            throw new ObnezaException(errorCode);
        }
        // Returns the field's own array without copying, so the caller and the parsed field share
        // it.
        byte[] result = field.value;
        return result;
    }

    private static String readString(TlvField field, int expectedLength, int errorCode) throws ObnezaException {
        // The exact byte length is enforced, not the character count, and the bytes are decoded
        // with the platform default charset.
        return new String(requireFixedBytes(field, expectedLength, errorCode));
    }

    private static long requireLong(TlvField field, int expectedLength, int errorCode) throws ObnezaException {
        // The four bytes are read as an unsigned value, so the result lies between 0 and
        // 4294967295.
        byte[] value = requireFixedBytes(field, 4, -4006);
        return ObnezaSettings.bytesToUnsignedInt(value);
    }

    private static byte readSingleByte(TlvField field, int errorCode) throws ObnezaException {
        // Any field that is not exactly one byte long is rejected, including an empty one.
        if (field.length != 1) {
            throw new ObnezaException(errorCode);
        }
        return field.value[0];
    }

    private static byte[] requireBytes16(TlvField field, int expectedMinLength, int expectedMaxLength, int errorCode) throws ObnezaException {
        int length = field.length;
        // The field must be exactly 16 bytes long.
        if (length < 16 || length > 16) {
            throw new ObnezaException(-4006);
        }
        return field.value;
    }

    private static void copySerial(byte[] outputRecord, int entryNumber, int outputPosition, DeviceApplication deviceApplication) {
        // copySerial dereferences the result, so the entry must exist. The first four bytes from
        // longToBytes are written at outputPosition plus 34.
        ObnezaSettings entry = deviceApplication.getEntry(entryNumber);
        byte[] serialBytes =
                ObnezaSettings.longToBytes(entry.eventCounter);
        System.arraycopy(serialBytes, 0, outputRecord, outputPosition + 34, 4);
    }

    private static void writeTag(ByteArrayOutputStream outputStream, byte tag, byte[] value, int offset, int length) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a length above 255 would
        // be written wrapped.
        outputStream.write(tag);
        outputStream.write(length);
        outputStream.write(value, 0, length);
    }

    private static void writeBytesTag(ByteArrayOutputStream outputStream, byte tag, byte[] value) {
        writeTag(outputStream, tag, value, 0, value.length);
    }

    /**
     * The value is written as its low 8 bits, so booleans passed as 0 or 1 and byte fields
     * round-trip exactly.
     */
    private static void writeByteTag(ByteArrayOutputStream outputStream, byte tag, int value) {
        outputStream.write(tag);
        outputStream.write(1);
        outputStream.write(value);
    }

    /**
     * The nested fields are built in a separate stream first, because the outer length byte must
     * be known before the body is written. The result holds exactly the four tags parseStatusTlvs
     * requires, and it reads tags 53 and 54 back only if longToBytes yields 4 bytes.
     */
    private static void writeEntry(ByteArrayOutputStream outputStream, byte tag, ObnezaSettings entry) {
        ByteArrayOutputStream entryOutputStream = new ByteArrayOutputStream();
        writeByteTag(entryOutputStream, (byte) 20, entry.number);
        writeByteTag(entryOutputStream, (byte) 52, entry.active ? 1 : 0);
        writeBytesTag(entryOutputStream, (byte) 54, ObnezaSettings.longToBytes(entry.eventCounter));
        writeBytesTag(entryOutputStream, (byte) 53, ObnezaSettings.longToBytes(entry.lastTime));
        outputStream.write(tag);
        byte[] entryData = entryOutputStream.toByteArray();
        outputStream.write(entryData.length);
        outputStream.write(entryData, 0, entryData.length);
    }

    /**
     * Holds one field from parseTlvs; length always equals value.length, because value is
     * allocated from it.
     */
    private static final class TlvField {
        public byte tag;
        public int length;
        public byte[] value;
    }
}
