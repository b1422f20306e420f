/*
 * Holds a set of per-application settings fields and offers static byte and string conversions.
 * These cover 4-byte big-endian packing and unpacking, null-preserving and range-checked array
 * copies, and conversion between 10-digit decimal groups and 8-digit hex groups. The exceptions
 * these helpers throw take their text from private builders that assemble it from integer tables
 * each time they are called.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import crypto.StringUtils;
import obneza.codec.AppPolicy;

public class ObnezaSettings {

    public boolean active;

    public boolean secondary;

    public byte number;

    public byte dataFieldCount;

    public String label;

    public byte[] dataFieldMinLengths = new byte[8];

    public byte[] dataFieldMaxLengths = new byte[8];

    public int responseLength;

    public boolean checkDigit;

    public int hostCodeLength;

    public byte outputType;

    public long eventCounter;

    public long lastTime;

    public boolean doubleCipher;

    public int kind;

    /**
     * Initialized to a fresh AppPolicy, so it is non-null unless reassigned.
     */
    public AppPolicy policy = new AppPolicy();

    /**
     * Allocates a new array for this fixed-length 4-byte encoding.
     */
    public static byte[] longToBytes(long value)
    {
        // Keeps only the low 32 bits, most significant byte first; for example, 0x100000102
        // becomes {0, 0, 1, 2}.
        return new byte[]
                {
                        (byte) (value >> 24),
                        (byte) (value >> 16),
                        (byte) (value >> 8),
                        (byte) value
                };
    }

    /**
     * Builds the message bytesToDecimalString throws for a length that is not a multiple of four.
     */
    private static String getMultipleOfFourErrorMessage() {
        byte[] l = new byte[36];
        int[] x = { 66,121,116,101,115,32,97,114,114,97,121,32,109,117,115,116,32,98,101,32,52,32,98,121,116,101,115,32,109,117,108,116,105,112,108,101 };
        for (int i = 0; i < 36; i++) {
            int j = x[i];
            j ^= i; j ^= i;
            l[i] = (byte) j;
        }
        return new String(l);
    }

    public static long bytesToUnsignedInt(byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException(getNullErrorMessage());
        }
        else if (bytes.length != 4)
        {
            throw new IllegalArgumentException(getLengthErrorMessage());
        }

        // Each byte is masked with 0xFFL so negative bytes count as 128 to 255; {0xFF, 0xFF, 0xFF,
        // 0xFF} gives 4294967295, not -1. This reverses longToBytes for values below 2^32.
        return ((bytes[0] & 0xFFL) << 24) + ((bytes[1] & 0xFFL) << 16) + ((bytes[2] & 0xFFL) << 8) + (bytes[3] & 0xFFL);
    }

    public static byte[] copyBytes(byte[] source)
    {
        if (source == null)
        {
            // A null source gives null rather than an exception; otherwise a new array of the same
            // length is returned.
            return null;
        }
        byte[] result = new byte[source.length];
        System.arraycopy(source, 0, result, 0, source.length);
        return result;
    }

    public static boolean hasFlags(long value, long flags)
    {
        // True only when every bit of flags is set in value, so a flags value of 0 always yields
        // true.
        return (value & flags) == flags;
    }

    public static String decimalStringToHex(String subject)
    {
        StringBuffer buffer = new StringBuffer();
        // Works from the right in 10-digit groups, each parsed as decimal and written as hex
        // zero-padded to 8 characters. Inserting at the front keeps the groups in order. For
        // example, "0000000255" gives "000000FF".
        for(int i = 0; i < subject.length() / 10; i++)
        {
            String hexChunk = longToHexString(Long.parseLong(subject.substring(subject.length() - (i + 1) * 10, subject.length() - (i + 1) * 10 + 10)));
            int j;
            for(j = 0; j < 8 - hexChunk.length(); j++)
            {
                buffer.insert(0, '0');
            }
            // The padding zeros were inserted at 0 and j is their count, so the hex group lands
            // after them but before all earlier output.
            buffer.insert(j, hexChunk);
        }
        int remainder = subject.length() % 10;
        if(remainder != 0)
        {
            // Leftover leading digits are converted without padding; for example, "120000000255"
            // gives "C" followed by "000000FF". A non-digit character throws
            // NumberFormatException.
            buffer.insert(0, longToHexString(Long.parseLong(subject.substring(0, remainder))));
        }
        return buffer.toString();
    }

    /**
     * Returns {@code -1} for any non-hex character.
     */
    public static byte hexDigitValue(byte b)
    {
        byte result = -1;
        if (b >= '0' && b <= '9')
        {
            result = (byte)(b - (byte)'0');
        }
        else if (b >= 'a' && b <= 'f')
        {
            result = (byte)(b - (byte)'a' + 10);
        }
        else if (b >= 'A' && b <= 'F')
        {
            result = (byte)(b - (byte)'A' + 10);
        }
        return result;
    }

    public static String bytesToDecimalString(byte[] bytes)
    {
        if (bytes.length%4 != 0)
        {
            throw new IllegalArgumentException(getMultipleOfFourErrorMessage());
        }
        String hex = StringUtils.bytesToHex(bytes);
        StringBuffer tmp = new StringBuffer();
        for(int i = 0; i < hex.length(); i+=8)
        {
            // Each 8 hex characters encode 4 bytes, parsed as an unsigned value and padded to 10
            // decimal digits; for example, {0, 0, 0, 0xFF} gives "0000000255". An empty array
            // gives "".
            String result = Long.toString(Long.parseLong(hex.substring(i, i + 8), 16));
            
            for(int j = 0; j < 10 - result.length(); j++)
            {
                tmp.append('0');
            }
            tmp.append(result);
        }
        return tmp.toString();
    }

    /**
     * Builds the message copySubArray throws for a bad range.
     */
    private static String getRangeErrorMessage() {
        byte[] g = new byte[18];
        int[] j = { 74,107,163,242,67,35,242,200,67,194,67,178,11,194,51,178,19,19 };
        for (int i = 0; i < 18; i++) {
            int m = j[i] & 0xFF;
            m = ((m >> 3) | (m << 5)) & 0xFF;
            g[i] = (byte) (m + i);
        }
        return new String(g);
    }

    /**
     * Builds the message bytesToUnsignedInt throws when the length is not 4.
     */
    private static String getLengthErrorMessage() {
        byte[] s = new byte[26];
        int[] uu = { 94,148,142,126,139,55,119,135,134,116,139,49,131,120,136,114,44,120,127,124,124,39,104,106,36,55 };
        for (int i = 0; i < 26; i++) {
            int q = uu[i];
            q = q + i;
            q = q + 78 - 106;
            s[i] = (byte) q;
        }
        return new String(s);
    }

    /**
     * Builds the message bytesToUnsignedInt throws for a null array.
     */
    private static String getNullErrorMessage() {
        byte[] z = new byte[26];
        int[] p = { 207,6,1,242,0,173,238,255,255,238,6,173,240,238,251,251,252,1,173,239,242,173,251,2,249,249 };
        for (int i = 0; i < 26; i++) {
            z[i] = (byte) (p[i] + 115);
        }
        return new String(z);
    }

    private static String longToHexString(long l)
    {
        char[] buffer = new char[64];
        int charPos = 64;
        int radix = 1 << 4;
        long mask = radix - 1;
        long number = l;
        char[] digits;
        {
            digits = new char[]{ '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T',
                    'U','V','W','X','Y','Z'};
        }
        // The do-while emits at least one digit, so 0 gives "0". The unsigned shift makes a
        // negative value yield 16 uppercase digits; only the first 16 entries of the digit table
        // are ever indexed because of the mask.
        do
        {
            buffer[--charPos] = digits[(int)(number & mask)];
            number >>>= 4;
        }
        while (number != 0);
        return new String(buffer, charPos, (64 - charPos));
    }

    /**
     * Throws {@link IllegalArgumentException} if the source is null or the range is outside it.
     */
    public static byte[] copySubArray(byte[] source, int offset, int length)
    {
        // offset must be strictly below source.length, so an empty source, or an offset equal to
        // the length, is rejected even when length is 0.
        if (source == null || offset < 0 || offset >= source.length || length < 0 || offset + length > source.length)
        {
            throw new IllegalArgumentException(getRangeErrorMessage());
        }
        byte[] result = new byte[length];
        System.arraycopy(source, offset, result, 0, length);
        return result;
    }
}
