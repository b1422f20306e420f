package com.cyvevex.obneza.sdk.obfuscated;

/**
 * The state of an application kept in its dynamic vector, which MessageCodec reads and writes.
 * Each stored key is encrypted; the key beside it holds its decrypted value while the application
 * is in use and is never written out.
 */
public final class DeviceKeys {

    /** Format of the record (tag 45); set to 7 once the keys have been renewed. */
    public byte mode;

    /** Protocol level (tag 74). */
    public byte protocolLevel;

    /** 1 in use, 2 locked, 3 to be reset, 4 activated and waiting for its second step (tag 46). */
    public byte status;

    /** Check digits of the password (tag 48). */
    public byte[] checkDigits = new byte[4];

    /** Wrong passwords still allowed (tag 49). */
    public byte retriesLeft;

    /** Wrong activation codes still allowed; fixed layout only. */
    public byte activationAttempts;

    /**
     * Plain value of encryptedSessionKey, kept in memory only while the application is in use.
     */
    public byte[] sessionKey = new byte[16];

    /** Tag 50. */
    public byte[] encryptedSessionKey = new byte[16];

    /**
     * Plain value of encryptedSecondaryKey, kept in memory only while the application is in use.
     */
    public byte[] secondaryKey = new byte[16];

    /** Tag 51. */
    public byte[] encryptedSecondaryKey = new byte[16];

    /**
     * Set once the instance has given its first code (tag 55); formats below 2 take whether a
     * password protects the application.
     */
    public boolean activated;

    /** Tag 57. */
    public byte keyVersion;

    /** A password has been set, so it is checked from version 8 on (tag 58). */
    public boolean verified;

    /** The caller's input takes part in the key derivation (tag 59). */
    public boolean includeInput;

    /** The platform code, appended to derived codes (tag 63). */
    public byte platform;

    /**
     * Plain value of encryptedMasterKey, kept in memory only while the application is in use.
     */
    public byte[] masterKey = new byte[16];

    /** Tag 64. */
    public byte[] encryptedMasterKey = new byte[16];

    /** Tag 65. */
    public byte sequence;

    /**
     * Plain value of encryptedExtensionKey, kept in memory only while the application is in use.
     */
    public byte[] extensionKey = new byte[16];

    /** Tag 66. */
    public byte[] encryptedExtensionKey = new byte[16];

    /** Tag 67. */
    public byte extensionMode;

    /** Tag 69. */
    public boolean extensionEnabled;
}
