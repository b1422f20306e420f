package obneza.codec;

import com.cyvevex.obneza.sdk.obfuscated.DeviceKeys;
import com.cyvevex.obneza.sdk.obfuscated.DeviceSettings;
import com.cyvevex.obneza.sdk.obfuscated.ObnezaSettings;
import crypto.StringUtils;

/**
 * An application as MessageCodec reads it: the settings of its static vector, the keys and state
 * of its dynamic vector, and its entries (numbered 1 to 8, plus the status entry numbered 100).
 */
public final class DeviceApplication {

    /**
     * Settings read from the static vector; clear wipes their keyBytes.
     */
    public DeviceSettings settings = new DeviceSettings();

    /**
     * Keys and state of the dynamic vector; status and keyVersion drive isValid, isExhausted and
     * hasSecondHalf.
     */
    public DeviceKeys keys = new DeviceKeys();

    /** Number of entries in use in entries(). */
    public int entryCount;

    /**
     * Entry 100, read from tag 61 of the static vector; the dynamic vector always carries it, so
     * it exists, empty, even without that tag.
     */
    public ObnezaSettings statusEntry = new ObnezaSettings();

    /**
     * Fixed at eight slots. Only the first entryCount are searched, and a slot there may still be
     * null.
     */
    private final ObnezaSettings[] entries = new ObnezaSettings[8];

    /**
     * Returns the array itself, not a copy, so writes through it change this application.
     */
    public ObnezaSettings[] entries() {
        return entries;
    }

    /**
     * Returns the entry with the given number, the status entry for 100, or null when there is
     * none.
     */
    public ObnezaSettings getEntry(int number) {
        if (number == 100) {
            return statusEntry;
        }
        // Matches by entry number, not by slot: entry 3 need not sit in slot 3.
        for (int i = 0; i < entryCount; i++) {
            if (entries[i] != null && entries[i].number == number) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * Only an application in use (status 1) computes codes.
     */
    public boolean isValid() {
        return keys.status == 1;
    }

    /**
     * A locked application (status 2) has no attempt left.
     */
    public boolean isExhausted() {
        return keys.status == 2;
    }

    /**
     * The key has a second 8-byte half from key version 3 on; older formats take version 2.
     */
    public boolean hasSecondHalf() {
        return keys.keyVersion >= 3;
    }

    /**
     * Wipes the keys, stored and decrypted, and the key of the static vector.
     */
    public void clear() {
        StringUtils.wipe(keys.sessionKey);
        StringUtils.wipe(keys.encryptedSessionKey);
        StringUtils.wipe(keys.secondaryKey);
        StringUtils.wipe(keys.encryptedSecondaryKey);
        StringUtils.wipe(keys.masterKey);
        StringUtils.wipe(keys.encryptedMasterKey);
        StringUtils.wipe(keys.extensionKey);
        StringUtils.wipe(keys.encryptedExtensionKey);
        StringUtils.wipe(settings.keyBytes);
    }
}
