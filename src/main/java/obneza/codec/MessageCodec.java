package obneza.codec;

import com.cyvevex.obneza.sdk.models.d_2;
import com.cyvevex.obneza.sdk.obfuscated.e_2;
import com.cyvevex.obneza.sdk.obfuscated.f_2;
import com.cyvevex.obneza.sdk.obfuscated.j_2;
import com.cyvevex.obneza.sdk.obfuscated.k_2;
import crypto.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class MessageCodec {
    private static final byte TAG_COPY_OF_FORMAT2 = 74;

    public static DeviceApplication parse(byte[] message) throws d_2 {
        validate(message);
        // Versions above 7 are parsed from the message alone. parseV2Body rejects any version
        // above 8.
        if (message[1] <= 7) {
            // Without a key, a v1 message is parsed against an empty 56-byte buffer of the same
            // size that validateInputs would demand.
            return parseRecord(message, new byte[56]);
        } else {
            DeviceApplication app = new DeviceApplication();
            parseV2Body(message, app);
            return app;
        }
    }

    public static DeviceApplication parseText(String encodedMessage) throws d_2 {
        int length = f_2.a(encodedMessage);
        // A non-zero result is thrown unchanged as the error code, before any decoding takes
        // place.
        if (length != 0) {
            throw new d_2(length);
        }
        return parse(f_2.b(encodedMessage));
    }

    public static DeviceApplication parseWithKey(byte[] message, byte[] key) throws d_2 {
        validateInputs(message, key);
        return parseRecord(message, key);
    }

    public static DeviceApplication parseWithKeyAndCheck(byte[] message, byte[] key, byte[] checkValue)
            throws d_2 {
        validateInputs(message, key);

        // checkValue is only examined, and only a non-zero result stops the parse. It takes no
        // part in parseRecord.
        int length = f_2.a(checkValue);
        if (length != 0) {
            throw new d_2(length);
        }
        return parseRecord(message, key);
    }



    public static byte[] serialize(DeviceApplication deviceApplication) {
        k_2 settings = deviceApplication.settings;
        j_2 keys = deviceApplication.keys;
        // Records with version byte 7 or lower use the fixed 56-byte layout. Anything higher uses
        // the tag-length-value layout that parseProfileTlvs reads back.
        if (settings.a <= 7) {
            byte[] v1Record = new byte[56];
            v1Record[0] = keys.a;
            v1Record[1] = keys.c;
            // Only bytes 3..9 of the name go into record bytes 2..8. parseV1Body rebuilds the name
            // as 3 message bytes followed by these 7 key bytes, so the name needs at least 10
            // bytes here.
            System.arraycopy(settings.b.getBytes(),
                    3, v1Record, 2, 7);
            v1Record[9] = keys.f;
            System.arraycopy(keys.h, 0, v1Record, 10, 16);
            // Entry times are copied out of entries 1 and 2. Both must already exist, or getEntry
            // yields nothing to copy from.
            copySerial(v1Record, 1, 0, deviceApplication);
            copySerial(v1Record, 2, 8, deviceApplication);
            System.arraycopy(keys.d, 0, v1Record, 50, 4);
            v1Record[54] = keys.e;
            // Byte 55 is never written and stays zero.
            return v1Record;
        } else {
            ByteArrayOutputStream v2Record = new ByteArrayOutputStream();

            // The format tag is always written as 7, whatever keys.a holds. keys.b goes separately
            // into tag 74 at the end.
            writeByteTag(v2Record, (byte) 45, 7);
            writeByteTag(v2Record, (byte) 46, keys.c);
            writeBytesTag(v2Record, (byte) 73, settings.b.getBytes());
            writeBytesTag(v2Record, (byte) 48, keys.d);
            writeByteTag(v2Record, (byte) 49, keys.e);
            writeBytesTag(v2Record, (byte) 50, keys.h);
            writeBytesTag(v2Record, (byte) 51, keys.j);
            writeByteTag(v2Record, (byte) 55, keys.k ? 1 : 0);
            writeByteTag(v2Record, (byte) 57, keys.l);
            writeByteTag(v2Record, (byte) 58, keys.m ? 1 : 0);
            writeByteTag(v2Record, (byte) 59, keys.n ? 1 : 0);

            int entryCount = deviceApplication.entryCount;
            for (int i = 0; i < entryCount; i++) {
                e_2 entrySettings = deviceApplication.entries()[i];
                writeEntry(v2Record, (byte) 17, entrySettings);
            }

            // When settings.t is false these key fields are overwritten on the passed-in object
            // itself, not on a copy, so serializing also changes the caller's state.
            if (!settings.t) {
                keys.o = 1;
                keys.q = new byte[16];
                keys.r = 0;
                keys.t = new byte[16];
                keys.u = 0;
            }

            writeByteTag(v2Record, (byte) 63, keys.o);
            writeBytesTag(v2Record, (byte) 64, keys.q);
            writeByteTag(v2Record, (byte) 65, keys.r);
            writeBytesTag(v2Record, (byte) 66, keys.t);
            writeByteTag(v2Record, (byte) 67, keys.u);
            writeByteTag(v2Record, (byte) 69, keys.v ? 1 : 0);

            e_2 statusEntry = deviceApplication.statusEntry;
            writeEntry(v2Record, (byte) 61, statusEntry);

            // Tag 74 is written last. parseProfileTlvs keeps its value only when the format in tag
            // 45 is 7, and 45 is always 7 here.
            writeByteTag(v2Record, TAG_COPY_OF_FORMAT2, keys.b);

            return v2Record.toByteArray();
        }
    }

    private static DeviceApplication  parseRecord(byte[] message, byte[] key) throws d_2 {
        DeviceApplication deviceApplication = new DeviceApplication();
        if (message[1] <= 7) {
            parseV1Body(message, key, deviceApplication);
        } else {
            parseBoth(message, key, deviceApplication);
        }
        return deviceApplication;
    }

    private static e_2 parseEntry(byte[] message, byte[] key, int entryNumber, DeviceApplication deviceApplication) {
        e_2 settings = new e_2();
        int position = 0;
        if (entryNumber != 1) {
            position = 9;
        }
        int keyPosition = 0;
        if (entryNumber != 1) {
            keyPosition = 8;
        }
        // Entry 2 fields sit 9 bytes further into the message and 8 further into the key than
        // entry 1. For example, the active byte is message[38] for entry 1 and message[47] for
        // entry 2.
        byte activeByte = message[position + 38];
        // From version 7 on, entry 2 takes its active state from a single bit of the byte rather
        // than from the whole byte. This depends on settings.a already being set by the caller.
        if (entryNumber != 1 && deviceApplication.settings.a >= 7) {
            settings.a = e_2.a(activeByte, 1L);
        } else {
            settings.a = (activeByte != 0);
        }
        settings.b = false;
        settings.c = (byte) entryNumber;
        settings.d = "";
        byte[] flagBytes = new byte[4];
        System.arraycopy(message, position + 31, flagBytes, 0, 4);
        settings.e = parseFlags(flagBytes);
        if (entryNumber == 1) {
            // Entry 1 derives this value from flag16/flag17, while entry 2 reads it directly from
            // message[48].
            settings.g = (byte) ((!settings.e.flag17 && !settings.e.flag16) ? 0 : 1);
        } else {
            settings.g = message[48];
        }
        settings.h = new byte[8];
        settings.i = new byte[8];
        for (int i = 0; i < 8; i++) {
            settings.h[i] = 0;
            settings.i[i] = 16;
        }
        settings.f = (message[position + 35] != 0);
        byte retryByte = message[position + 36];
        // The low nibble gives j and the high nibble gives k. A low nibble of 0 means 16, so 0x35
        // gives j=5, k=3 and 0x40 gives j=16, k=4.
        settings.j = (byte) (retryByte & 0xF);
        if (settings.j == 0) {
            settings.j = 16;
        }
        settings.k = (retryByte & 0xF0) >> 4;
        settings.l = (message[position + 37] != 0);
        // The message offsets here, 39 and 49, are 10 bytes apart rather than 9.
        settings.m = message[(entryNumber == 1) ? 39 : 49];
        byte[] timeBytes = new byte[4];
        System.arraycopy(key, keyPosition + 34, timeBytes, 0, 4);
        settings.n = e_2.b(timeBytes);
        settings.o = 0L;
        settings.p = f_2.a(settings);
        return settings;
    }

    public static void validate(byte[] message) throws d_2 {
        if (message == null) {
            throw new d_2(-4001);
        } else if (message.length <= 1) {
            throw new d_2(-4002);
        } else {
            // A v1 record must be exactly 56 bytes, and a non-zero result from the check is thrown
            // as the error code. A v2 record must be between 91 and 958 bytes. A null message
            // gives -4001; a message that is too short to hold a version byte gives -4002.
            if (message[1] <= 7) {
                if (message.length != 56) {
                    throw new d_2(-4002);
                }

                int code = f_2.b(message);
                if (code != 0) {
                    throw new d_2(code);
                }
            } else if (message.length < 91 || message.length > 958) {
                throw new d_2(-4002);
            }
        }
    }

    private static void validateInputs(byte[] message, byte[] key) throws d_2 {
        validate(message);
        if (key == null) {
            throw new d_2(-4004);
        } else if (message[1] <= 7) {
            if (key.length != 56) {
                throw new d_2(-4005);
            }
        } else if (key.length < 80 || key.length > 306) {
            throw new d_2(-4005);
        }
    }

    private static void parseBoth(byte[] message, byte[] key, DeviceApplication deviceApplication) throws d_2 {
        // The message must be parsed first. It creates the entries whose times and active state
        // parseStatusTlvs then fills in from the key record, looking each one up by number.
        parseV2Body(message, deviceApplication);
        parseProfileTlvs(key, deviceApplication);
    }

    private static void parseV2Body(byte[] message, DeviceApplication deviceApplication) throws d_2 {
        byte[] requirements1 = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 16, 17};
        byte[] requirements2 = new byte[] {13};
        byte[] requirements3 = new byte[] {12};
        byte[] requirements4 = new byte[] {61};
        boolean flag17 = false;
        deviceApplication.settings.a = message[1];
        if (deviceApplication.settings.a > 8) {
            throw new d_2(-4003);
        }

        // A two-byte big-endian length of the bytes that follow the 4-byte header. For example,
        // 0x01 0x20 is 288, so the whole message must be 292 bytes.
        int messageLength = ((message[2] & 255) << 8) + (message[3] & 255);
        if (messageLength != message.length - 4) {
            throw new d_2(-4002);
        }

        Vector tlvList = parseTlvs(message, 4, -4003);
        // These defaults are set before the loop, so optional tags that are absent keep them and
        // tags that are present overwrite them.
        deviceApplication.settings.m = 0;
        deviceApplication.settings.u = 32;
        deviceApplication.settings.v = 0;
        deviceApplication.settings.w = false;
        // Tags not listed are skipped. A repeated tag overwrites the earlier value, except that
        // each 17 or 61 adds or replaces an entry.
        for (int i = 0; i < tlvList.size(); i++) {
            TlvField field = (TlvField) tlvList.elementAt(i);
            switch (field.tag) {
                case 1:
                    deviceApplication.settings.b = readString(field, 3, -4003);
                    break;
                case 2:
                    deviceApplication.settings.c = requireFixedBytes(field, 16, -4003);
                    break;
                case 3:
                    deviceApplication.settings.d = readBoolean(field, -4003);
                    break;
                case 4:
                    deviceApplication.settings.e = requireUnsignedInRange(field, 1, 255, -4003);
                    break;
                case 5:
                    deviceApplication.settings.f = requireUnsignedInRange(field, 1, 255, -4003);
                    break;
                case 6:
                    deviceApplication.settings.n = readBoolean(field, -4003);
                    break;
                case 7:
                    deviceApplication.settings.g = readBoolean(field, -4003);
                    break;
                case 8:
                    deviceApplication.settings.i = readByteInRange(field, 1, 255, -4003);
                    break;
                case 9:
                    deviceApplication.settings.l = requireUnsignedInRange(field, 0, 255, -4003);
                    break;
                case 10:
                    deviceApplication.settings.k = readByteInRange(field, 0, 1, -4003);
                    break;
                case 11:
                    deviceApplication.settings.h = readByteInRange(field, 0, 2, -4003);
                    break;
                case 12:
                    deviceApplication.settings.o = readBoolean(field, -4003);
                    break;
                case 13:
                    deviceApplication.settings.p = readBoolean(field, -4003);
                    break;
                case 14:
                    deviceApplication.settings.q = readBoolean(field, -4003);
                    break;
                case 15:
                    deviceApplication.settings.r = readBoolean(field, -4003);
                    break;
                case 16:
                    deviceApplication.settings.s = readBoolean(field, -4003);
                    break;
                case 17:
                    // Each tag 17 appends an entry. flag17 keeps only the result from the last
                    // one.
                    flag17 = parseEntryTlvs(field.value, deviceApplication, false);
                    break;
                case 56:
                    deviceApplication.settings.m = readByteInRange(field, 0, 255, -4003);
                    break;
                case 60:
                    deviceApplication.settings.t = readBoolean(field, -4003);
                    break;
                case 62:
                    deviceApplication.settings.u = readByteInRange(field, 8, 32, -4003);
                    break;
                case 70:
                    deviceApplication.settings.v = readByteInRange(field, 3, 10, -4003);
                    break;
                case 71:
                    deviceApplication.settings.w = readBoolean(field, -4003);
                    break;
                case 61: {
                    byte[] entryValue = field.value;
                    parseEntryTlvs(entryValue, deviceApplication, true);
                }
            }
        }

        deviceApplication.settings.j = 0;
        // Tag 13 is required when an entry is locked; tag 12 unless a single locked entry is present.
        int requiredCount = 15 + (flag17 ? 1 : 0);
        if (flag17 && deviceApplication.entryCount > 1) {
            requiredCount++;
        } else if (!flag17) {
            requiredCount++;
        }
        if (deviceApplication.settings.t) {
            requiredCount++;
        }
        byte[] requirements = new byte[requiredCount];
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
        if (deviceApplication.settings.t) {
            System.arraycopy(requirements4, 0, requirements, offset, 1);
        }
        // Only the top-level tags are checked here. Nested entry tags are checked inside
        // parseEntryTlvs.
        checkRequiredTags(tlvList, requirements, -4003);
    }

    private static void parseV1Body(byte[] message, byte[] key, DeviceApplication deviceApplication) {
        // settings.a is set first because parseEntry reads it to decide how entry 2's active byte
        // is decoded.
        deviceApplication.settings.a = message[1];
        String partMessage = new String(message, 2, 3);
        String partKey = new String(key, 2, 7);
        // The 10-character name is made of 3 characters from message bytes 2..4 followed by 7 from
        // key bytes 2..8.
        deviceApplication.settings.b = partMessage + partKey;
        // Writes into the existing settings.c array, which must already be at least 16 bytes long.
        System.arraycopy(message, 5, deviceApplication.settings.c, 0, 16);
        deviceApplication.settings.d = message[23] != 15;
        deviceApplication.settings.e = message[24];
        deviceApplication.settings.f = 255;
        deviceApplication.settings.g = message[25] == 2;
        deviceApplication.settings.h = message[23];
        deviceApplication.settings.i = message[26];
        deviceApplication.settings.j = (byte) (message[50] & 15);
        deviceApplication.settings.k = message[30];
        deviceApplication.settings.l = (byte) (message[29] & 15);
        deviceApplication.settings.m = 0;
        deviceApplication.settings.n = false;
        deviceApplication.settings.o = e_2.a(message[22], 32L);
        deviceApplication.settings.p = false;
        deviceApplication.settings.q = !e_2.a(message[22], 2L);
        deviceApplication.settings.r = false;
        deviceApplication.settings.s = false;
        deviceApplication.settings.t = false;
        deviceApplication.settings.u = 32;
        // keys.a and keys.b both take the format from key[0], in the same way that
        // parseProfileTlvs copies the format into keys.b below 7.
        deviceApplication.keys.b = key[0];
        deviceApplication.keys.a = key[0];
        deviceApplication.keys.c = key[1];
        System.arraycopy(key, 50, deviceApplication.keys.d, 0, 4);
        deviceApplication.keys.e = key[54];
        deviceApplication.keys.f = key[9];
        deviceApplication.keys.g = new byte[16];
        System.arraycopy(key, 10, deviceApplication.keys.h, 0, 16);
        deviceApplication.keys.i = new byte[16];
        deviceApplication.keys.j = new byte[16];
        deviceApplication.keys.k = deviceApplication.settings.d;
        deviceApplication.keys.l = 0;
        deviceApplication.keys.m = false;
        deviceApplication.keys.n = false;
        deviceApplication.keys.o = 0;
        deviceApplication.keys.p = new byte[16];
        deviceApplication.keys.q = new byte[16];
        deviceApplication.keys.r = 0;
        deviceApplication.keys.s = new byte[16];
        deviceApplication.keys.t = new byte[16];
        deviceApplication.keys.u = 0;
        deviceApplication.keys.v = false;
        // Entries are written into slots 0 and 1 directly, so whatever entries() returns must
        // already hold at least two.
        deviceApplication.entryCount = 2;
        deviceApplication.entries()[0] = parseEntry(message, key, 1, deviceApplication);
        deviceApplication.entries()[1] = parseEntry(message, key, 2, deviceApplication);
    }

    private static void parseProfileTlvs(byte[] message, DeviceApplication deviceApplication) throws d_2 {
        byte[] requiredTags = new byte[] {45, 46, 48, 49, 50, 51, 17};
        // keys.n defaults to true here, is overridden by tag 59 if present, and is forced back to
        // false below when the format is under 3.
        deviceApplication.keys.n = true;
        Vector tlvList = parseTlvs(message, 0, -4006);
        for (int i = 0; i < tlvList.size(); i++) {
            TlvField field = (TlvField) tlvList.elementAt(i);
            switch (field.tag) {
                case 17:
                    byte[] entryValue = field.value;
                    parseStatusTlvs(entryValue, deviceApplication, false);
                    break;
                case 45:
                    deviceApplication.keys.a = readByteInRange(field, 1, 7, -4006);
                    break;
                case 46:
                    deviceApplication.keys.c = readByteInRange(field, 0, 4, -4006);
                    break;
                case 47:
                    // Tag 47 appends 7 characters to the name read from the message. Tag 73
                    // replaces the whole name with 10 characters, so whichever of the two comes
                    // later in the data wins.
                    deviceApplication.settings.b += readString(field, 7, -4006);
                    break;
                case 48:
                    deviceApplication.keys.d = requireFixedBytes(field, 4, -4006);
                    break;
                case 49:
                    deviceApplication.keys.e = readByteInRange(field, 0, 255, -4006);
                    break;
                case 50:
                    deviceApplication.keys.h = requireFixedBytes(field, 16, -4006);
                    break;
                case 73:
                    deviceApplication.settings.b = readString(field, 10, -4006);
                    break;
                case 74:
                    deviceApplication.keys.b = readByteInRange(field, 1, 7, -4006);
                    break;
                case 51:
                    deviceApplication.keys.j = requireFixedBytes(field, 16, -4006);
                    break;
                case 55:
                    deviceApplication.keys.k = readBoolean(field, -4006);
                    break;
                case 57:
                    deviceApplication.keys.l = readByteInRange(field, 1, 7, -4006);
                    break;
                case 58:
                    deviceApplication.keys.m = readBoolean(field, -4006);
                    break;
                case 59:
                    deviceApplication.keys.n = readBoolean(field, -4006);
                    break;
                case 61: {
                    byte[] entryData = field.value;
                    parseStatusTlvs(entryData, deviceApplication, true);
                    break;
                }
                case 63:
                    deviceApplication.keys.o = readByteInRange(field, 1, 31, -4006);
                    break;
                case 64:
                    deviceApplication.keys.q = requireFixedBytes(field, 16, -4006);
                    break;
                case 65:
                    deviceApplication.keys.r = readByteInRange(field, 0, 99, -4006);
                    break;
                case 66:
                    deviceApplication.keys.t = requireBytes16(field, 16, 16, -4006);
                    break;
                case 67:
                    // The range 0..0 accepts only a value of zero.
                    deviceApplication.keys.u = readByteInRange(field, 0, 0, -4006);
                    break;
                case 69:
                    deviceApplication.keys.v = readBoolean(field, -4006);
            }

        }
        deviceApplication.keys.f = 0;
        deviceApplication.keys.g = new byte[16];
        deviceApplication.keys.i = new byte[16];
        deviceApplication.keys.p = new byte[16];
        deviceApplication.keys.s = new byte[16];
        // The required tags are checked only after every field has been applied. The format-based
        // overrides below run after that check, so they take priority over the tag values.
        checkRequiredTags(tlvList, requiredTags, -4006);
        byte format = deviceApplication.keys.a;
        if (format < 2) {
            deviceApplication.keys.k = deviceApplication.settings.d;
        }

        if (format < 3) {
            deviceApplication.keys.l = 2;
            deviceApplication.keys.m = true;
            deviceApplication.keys.n = false;
        }

        // Below format 7, keys.b always equals the format, and any tag 74 is discarded.
        if (format < 7) {
            deviceApplication.keys.b = format;
        }
    }

    private static boolean parseEntryTlvs(byte[] message, DeviceApplication deviceApplication, boolean isStatusEntry) throws d_2 {
        byte[] requiredTags = new byte[] {19, 18, 20, 21, 24, 23, 22, 41, 42, 43, 44};
        e_2 entry = new e_2();
        // The entry is stored, and entryCount raised, before its tags are parsed. A parse failure
        // therefore leaves an incomplete entry in place.
        if (isStatusEntry) {
            deviceApplication.statusEntry = entry;
        } else {
            deviceApplication.entries()[deviceApplication.entryCount++] = entry;
        }

        // Unlisted slots in h default to 0 and those in i default to 16, the same defaults
        // parseEntry uses for v1 entries.
        for (int j = 0; j < 8; j++) {
            entry.h[j] = 0;
            entry.i[j] = 16;
        }

        Vector tlvList = parseTlvs(message, 0, -4003);
        boolean isLocked = false;
        for (int i = 0; i < tlvList.size(); i++) {
            TlvField field = (TlvField) tlvList.elementAt(i);
            switch (field.tag) {
                case 18:
                    entry.b = readBoolean(field, -4003);
                    if (entry.b) {
                        isLocked = true;
                    }
                    break;
                case 19:
                    entry.a = readBoolean(field, -4003);
                    break;
                case 20:
                    // The status entry always gets number 100, and its tag 20 value is neither
                    // read nor range-checked.
                    if (isStatusEntry) {
                        entry.c = 100;
                        break;
                    }

                    entry.c = readByteInRange(field, 1, 8, -4003);
                    break;
                case 21:
                    entry.d = readString(field, 12, -4003);
                    break;
                case 22:
                    entry.f = readBoolean(field, -4003);
                    break;
                case 23:
                    entry.e = parseFlags(requireFixedBytes(field, 4, -4003));
                    break;
                case 24:
                    entry.g = readByteInRange(field, 0, 8, -4003);
                    break;
                case 25:
                    entry.h[0] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 26:
                    entry.h[1] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 27:
                    entry.h[2] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 28:
                    entry.h[3] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 29:
                    entry.h[4] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 30:
                    entry.h[5] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 31:
                    entry.h[6] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 32:
                    entry.h[7] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 33:
                    entry.i[0] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 34:
                    entry.i[1] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 35:
                    entry.i[2] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 36:
                    entry.i[3] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 37:
                    entry.i[4] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 38:
                    entry.i[5] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 39:
                    entry.i[6] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 40:
                    entry.i[7] = readByteInRange(field, 0, 16, -4003);
                    break;
                case 41:
                    entry.j = requireUnsignedInRange(field, 3, 16, -4003);
                    break;
                case 42:
                    entry.k = requireUnsignedInRange(field, 0, 10, -4003);
                    break;
                case 43:
                    entry.l = readBoolean(field, -4003);
                    break;
                case 44:
                    entry.m = readByteInRange(field, 0, 2, -4003);
            }

        }

        checkRequiredTags(tlvList, requiredTags, -4003);
        entry.p = f_2.a(entry);
        // Reports whether tag 18 was true. parseV2Body uses this to choose between requiring tag
        // 12 and tag 13.
        return isLocked;
    }

    private static void parseStatusTlvs(byte[] message, DeviceApplication deviceApplication, boolean isStatusEntry) throws d_2 {
        byte[] requiredTags = new byte[] {20, 52, 54, 53};
        Vector tlvList = parseTlvs(message, 0, -4006);
        long startTime = 0L;
        long endTime = 0L;
        byte tagValue = 0;
        boolean active = false;
        for (int i = 0; i < tlvList.size(); i++) {
            TlvField field = (TlvField) tlvList.elementAt(i);
            switch (field.tag) {
                case 20:
                    // As in parseEntryTlvs, status data is matched to entry 100. Other data is
                    // matched to the entry numbered 1..8.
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
        e_2 entrySettings = deviceApplication.getEntry(tagValue);
        if (entrySettings == null) {
            // Status data that names no existing entry is rejected, so all the entries must have
            // been parsed beforehand.
            throw new d_2(-4006);
        } else {
            entrySettings.a = active;
            entrySettings.n = startTime;
            entrySettings.o = endTime;
        }
    }

    private static AppPolicy parseFlags(byte[] data) {
        AppPolicy options = new AppPolicy();
        System.arraycopy(data, 0, options.rawBytes, 0, 4);
        long flags = e_2.b(data);
        options.flag31 = e_2.a(flags, 0x80000000L);
        options.flag30 = e_2.a(flags, 0x40000000L);
        options.flag28 = e_2.a(flags, 0x10000000L);
        options.flag27 = e_2.a(flags, 0x8000000L);
        options.flag26 = e_2.a(flags, 0x4000000L);
        options.flag25 = e_2.a(flags, 0x2000000L);
        options.flag23 = e_2.a(flags, 0x800000L);
        options.flag8 = e_2.a(flags, 256L);
        options.flag24 = e_2.a(flags, 0x1000000L);
        options.flag22 = e_2.a(flags, 0x400000L);
        options.bits20To21 = (flags & 0x300000L) >> 20;
        options.bits18To19 = (flags & 0xC0000L) >> 18;
        options.flag17 = e_2.a(flags, 0x20000L);
        options.flag16 = e_2.a(flags, 0x10000L);
        // This nibble overlaps flag16, flag17 and bits18To19. It is not affected by the pair
        // clearing below.
        options.bits16To19 = (flags & 0xF0000L) >> 16;
        options.flag15 = e_2.a(flags, 0x8000L);
        options.flag15Copy = e_2.a(flags, 0x8000L);
        options.flag14 = e_2.a(flags, 0x4000L);
        options.flag13 = e_2.a(flags, 0x2000L);
        options.flag12 = e_2.a(flags, 0x1000L);
        options.flag11 = e_2.a(flags, 0x800L);
        options.flag10 = e_2.a(flags, 0x400L);
        options.flag9 = e_2.a(flags, 0x200L);
        options.highNibble = (flags & 0xF0L) >> 4;
        options.lowNibble = flags & 0xF;
        // Both derived flags are computed before the pairs below are cleared, so they use the raw
        // bits.
        options.derivedFlagA = options.flag22 && options.flag26 && !options.flag9;
        options.derivedFlagB = options.flag24 && options.flag10;
        // When both bits of a pair are set, they are cleared and replaced by a single combined flag.
        if (options.flag26 && options.flag9) {
            options.flag26 = false;
            options.flag9 = false;
            options.legacyFlagC = true;
        }

        if (options.flag25 && options.flag23) {
            options.flag25 = false;
            options.flag23 = false;
            options.legacyFlagD = true;
        }

        return options;
    }

    // Each field is a tag byte, a one-byte length and the value bytes.
    private static Vector parseTlvs(byte[] data, int offset, int errorCode) throws d_2 {
        Vector tlvList = new Vector();
        // Empty data yields an empty list. The required-tag check then rejects it.
        if (!StringUtils.isEmpty(data)) {
            for (int i = offset; i < data.length;) {
                TlvField field = new TlvField();
                field.tag = data[i++];
                // A tag or length byte that is the last byte of the data is rejected. As a result,
                // a zero-length field cannot end the data.
                if (i >= data.length) {
                    throw new d_2(errorCode);
                }

                // The length is read as an unsigned byte, from 0 to 255. For example, 0xFF means
                // 255 value bytes.
                field.length = data[i++] & 255;
                if (i >= data.length) {
                    throw new d_2(errorCode);
                }

                if (i + field.length > data.length) {
                    throw new d_2(errorCode);
                }

                field.value = new byte[field.length];
                System.arraycopy(data, i, field.value, 0, field.length);
                i += field.length;
                tlvList.addElement(field);
            }
        }

        return tlvList;
    }

    private static void checkRequiredTags(Vector tlvList, byte[] requiredTags, int errorCode) throws d_2 {
        // Only presence is checked. Order and duplicates are not, and when a tag repeats the parse
        // loops keep its last value.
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
                throw new d_2(errorCode);
            }
        }

    }

    private static int requireUnsignedInRange(TlvField field, int minValue, int maxValue, int errorCode) throws d_2 {
        // This always reports -4003 on failure, whatever errorCode is passed.
        byte value = readSingleByte(field, -4003);
        int unsignedValue = value & 255;
        if (unsignedValue < minValue || unsignedValue > maxValue) {
            throw new d_2(-4003);
        }
        return unsignedValue;
    }

    private static byte readByteInRange(TlvField field, int minValue, int maxValue, int errorCode) throws d_2 {
        int unsignedValue = readSingleByte(field, errorCode) & 255;
        if (unsignedValue >= minValue && unsignedValue <= maxValue) {
            return (byte) unsignedValue;
        }
        throw new d_2(errorCode);
    }

    private static boolean readBoolean(TlvField field, int errorCode) throws d_2 {
        return readByteInRange(field, 0, 1, errorCode) != 0;
    }

    private static byte[] requireFixedBytes(TlvField field, int expectedLength, int errorCode) throws d_2 {
        if (field.length != expectedLength) {
            throw new d_2(errorCode);
        }
        byte[] result = field.value;
        return result;
    }

    private static String readString(TlvField field, int expectedLength, int errorCode) throws d_2 {
        return new String(requireFixedBytes(field, expectedLength, errorCode));
    }

    private static long requireLong(TlvField field, int expectedLength, int errorCode) throws d_2 {
        // This always requires exactly 4 bytes and reports -4006, whatever arguments are passed.
        byte[] value = requireFixedBytes(field, 4, -4006);
        return e_2.b(value);
    }

    private static byte readSingleByte(TlvField field, int errorCode) throws d_2 {
        if (field.length != 1) {
            throw new d_2(errorCode);
        }
        return field.value[0];
    }

    private static byte[] requireBytes16(TlvField field, int expectedMinLength, int expectedMaxLength, int errorCode) throws d_2 {
        int length = field.length;
        // Only exactly 16 bytes are accepted, and the min/max arguments are not consulted.
        if (length < 16 || length > 16) {
            throw new d_2(-4006);
        }
        return field.value;
    }

    /**
     * Writes the four bytes at outputPosition + 34, the same place parseEntry reads the time from
     * the key record: offset 0 gives bytes 34..37 for entry 1, offset 8 gives bytes 42..45 for
     * entry 2.
     */
    private static void copySerial(byte[] outputRecord, int entryNumber, int outputPosition, DeviceApplication deviceApplication) {
        e_2 entry = deviceApplication.getEntry(entryNumber);
        byte[] serialBytes =
                e_2.a(entry.n);
        System.arraycopy(serialBytes, 0, outputRecord, outputPosition + 34, 4);
    }

    private static void writeTag(ByteArrayOutputStream outputStream, byte tag, byte[] value, int offset, int length) {
        outputStream.write(tag);
        // The length goes into a single byte. Values longer than 255 bytes would not read back
        // through parseTlvs.
        outputStream.write(length);
        outputStream.write(value, 0, length);
    }

    private static void writeBytesTag(ByteArrayOutputStream outputStream, byte tag, byte[] value) {
        writeTag(outputStream, tag, value, 0, value.length);
    }

    private static void writeByteTag(ByteArrayOutputStream outputStream, byte tag, int value) {
        outputStream.write(tag);
        outputStream.write(1);
        // Only the low 8 bits of value are written.
        outputStream.write(value);
    }

    private static void writeEntry(ByteArrayOutputStream outputStream, byte tag, e_2 entry) {
        ByteArrayOutputStream entryOutputStream = new ByteArrayOutputStream();
        // These are the four tags that parseStatusTlvs requires and reads back: 20, 52, 54 and 53.
        writeByteTag(entryOutputStream, (byte) 20, entry.c);
        writeByteTag(entryOutputStream, (byte) 52, entry.a ? 1 : 0);
        writeBytesTag(entryOutputStream, (byte) 54, e_2.a(entry.n));
        writeBytesTag(entryOutputStream, (byte) 53, e_2.a(entry.o));
        outputStream.write(tag);
        byte[] entryData = entryOutputStream.toByteArray();
        // The nested block's length is also a single byte, so the encoded entry must stay within
        // 255 bytes.
        outputStream.write(entryData.length);
        outputStream.write(entryData, 0, entryData.length);
    }

    private static final class TlvField {
        public byte tag;
        public int length;
        public byte[] value;
    }
}
