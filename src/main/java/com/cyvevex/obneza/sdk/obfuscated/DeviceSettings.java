package com.cyvevex.obneza.sdk.obfuscated;

/**
 * The settings of an application read from its static vector. MessageCodec fills them from the
 * fixed 56-byte layout (version 7 or lower) or from the tags of the longer layout, given here
 * after each field.
 */
public final class DeviceSettings {

    /** Version byte of the static vector (byte 1). Up to 7 the fixed layout is used. */
    public byte version;

    /** The 10-character serial number (tag 1, completed by tag 47 or replaced by tag 73). */
    public String serialNumber;

    /** The 16-byte key of the static vector (tag 2). */
    public byte[] keyBytes = new byte[16];

    /** Whether a password protects the application (tag 3). */
    public boolean passwordProtected;

    /** Shortest accepted password (tag 4). */
    public int passwordMinLength;

    /** Longest accepted password (tag 5). */
    public int passwordMaxLength;

    /** Whether weak passwords are refused (tag 7). */
    public boolean weakPasswordCheck;

    /** How the password check digits are computed: 1 by sum, 2 by hash (tag 11). */
    public byte passwordCheckLevel;

    /** Wrong passwords allowed before the application locks (tag 8). */
    public byte maxRetries;

    /** Wrong activation codes allowed; always 0 in the tag layout. */
    public byte maxActivationAttempts;

    /** 0 when a locked application cannot be reset (tag 10). */
    public byte resetLimit;

    /** Iterations of the password derivation (tag 9). */
    public int iterations;

    /** Power of ten applied to the iterations (tag 56). */
    public byte exponent;

    /** Tag 6. */
    public boolean legacyMode;

    /** The activation code has twice the length for the first group of applications (tag 12). */
    public boolean useFirstHalf;

    /** The same for the second group of applications (tag 13). */
    public boolean useSecondHalf;

    /** The activation code is written with 16 characters rather than 20 digits (tag 14). */
    public boolean activationCodeFormat;

    /** The activation code ends with a check character (tag 15). */
    public boolean hasCheckByte;

    /** Application keys are derived per application (tag 16). */
    public boolean derivationAvailable;

    /** The application is activated in two steps on several devices (tag 60). */
    public boolean multiDevice;

    /** Bits kept of a derived code (tag 62). */
    public byte derivedCodeBits;

    /** Digits of a derived code, 0 when it is cut to bits (tag 70). */
    public byte derivedCodeDigits;

    /** The device code is appended to a derived code (tag 71). */
    public boolean deviceCodeIncluded;
}
