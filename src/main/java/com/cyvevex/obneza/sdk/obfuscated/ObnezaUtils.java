/*
 * Static helpers that check a fixed 56-byte static vector and hexadecimal messages, pull the
 * static vector out of a message, toggle one application's flag, flatten a parsed device record
 * into a SyncResponse and derive numeric codes from an input string. Parsing and re-serializing go
 * through MessageCodec. Each public method that parses catches failures: an ObnezaException
 * becomes a response holding only its error code, and any other exception becomes code -4999 with
 * the exception attached. Error codes are negative ints, mostly between -4001 and -4087 plus
 * -4999, and getErrorMessage turns each into text rebuilt on every call by one of the private
 * decodeMessage routines, which transform a fixed int table byte by byte. Classification is
 * shared: getObnezaProperties and deriveCode call isDerivationAvailable, which calls
 * getApplicationType, which falls back to getDataFieldMode, so a change to any of these rules
 * changes the response flags and the derived codes together.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import obneza.codec.AppPolicy;
import obneza.codec.DeviceApplication;
import obneza.codec.MessageCodec;
import com.cyvevex.obneza.sdk.models.ObnezaException;
import crypto.StringUtils;
import app.response.EncryptedResponse;
import app.response.SyncResponse;

/**
 * Helpers for validating and decoding OBNEZA vectors, building property
 * responses and resolving error messages.
 */
public final class ObnezaUtils {

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage00() {
        // The output length is fixed to the table length; if the two ever differ, the loop either
        // throws ArrayIndexOutOfBoundsException or leaves trailing zero bytes in the string.
        byte[] bytes = new byte[20];
        int[] encoded = { 79, 113, 103, 113, 101, 113, 111, 104, 102, 41, 121, 126, 111, 110, 107, 124, 99, 119, 103, 127 };
        for (int i = 0; i < bytes.length; i++) {
            // Each entry is XORed with its own position, so position 0 passes through unchanged
            // and equal table entries at different positions give different bytes.
            bytes[i] = (byte) (encoded[i] ^ i);
        }
        // new String(byte[]) decodes with the platform default charset, so any byte above 127
        // could map to different characters on different platforms.
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage01() {
        byte[] bytes = new byte[30];
        int[] encoded = { 84, 104, 101, 32, 97, 99, 116, 105, 118, 97, 116, 105, 111, 110, 32, 99, 111, 100, 101, 32, 105, 115, 32, 105, 110, 118, 97, 108, 105, 100 };
        for (int i = 0; i < bytes.length; i++) {
            // Entries are copied as they are; the cast keeps only the low 8 bits of each int.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage02() {
        byte[] bytes = new byte[54];
        int[] encoded = { 172, 144, 157, 216, 153, 136, 136, 148, 145, 155, 153, 140, 145, 151, 150, 216, 144, 153, 139, 216, 154, 157, 157, 150, 216, 148, 151, 155, 147, 157, 156, 216, 145, 150, 216, 153, 216, 138, 157, 153, 155, 140, 145, 142, 153, 140, 145, 151, 150, 216, 155, 153, 139, 157 };
        for (int i = 0; i < bytes.length; i++) {
            // XOR with one constant is its own inverse, so the same operation both builds and
            // reads the table.
            bytes[i] = (byte) (encoded[i] ^ 248);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage03() {
        byte[] bytes = new byte[20];
        int[] encoded = { 184, 204, 201, 132, 212, 197, 215, 215, 219, 211, 214, 200, 132, 205, 215, 132, 210, 217, 208, 208 };
        for (int i = 0; i < bytes.length; i++) {
            int encodedByte = encoded[i];
            // The value shifted left by 8 lies entirely above bit 7, so masking with 255 on the
            // next line leaves just the low byte of the table entry.
            int shifted = (encodedByte & 255) | (encodedByte << 8);
            int converted = shifted & 255;
            // Subtracting 84 and then 16 removes 100 in total; the byte cast wraps negative
            // results modulo 256, so an entry of 50 gives 50 - 100 = -50, stored as 206.
            bytes[i] = (byte) (converted - 84 - 16);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage04() {
        byte[] bytes = new byte[25];
        int[] encoded = { 202, 28, 251, 183, 204, 203, 220, 204, 124, 236, 12, 123, 71, 204, 92, 119, 205, 109, 93, 182, 253, 93, 29, 221, 77 };
        for (int i = 0; i < bytes.length; i++) {
            int encodedByte = encoded[i];
            // The right shift by 4 and the left shift by 4, masked to 8 bits, swap the two nibbles
            // of the entry, for example 0x3A becomes 0xA3.
            int rotated = (encodedByte & 255) >> 4;
            int shifted = encodedByte << 4;
            int combined = rotated | shifted;
            int byteValue = combined & 255;
            // After the nibble swap the byte is XORed with its position, then 168 is added.
            int adjusted = byteValue ^ i;
            int biased = adjusted + 168;
            int low8 = biased & 255;
            int high8 = biased << 8;
            // The part shifted up by 8 is thrown away by the mask on the next line, so only the
            // low 8 bits of the biased sum reach the output.
            int result = low8 | high8;
            int finalByte = result & 255;
            bytes[i] = (byte) finalByte;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage05() {
        byte[] bytes = new byte[24];
        int[] encoded = { 84, 104, 101, 32, 112, 97, 115, 115, 119, 111, 114, 100, 32, 105, 115, 32, 116, 111, 111, 32, 108, 111, 110, 103 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of each entry into the byte array.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage06() {
        byte[] bytes = new byte[20];
        int[] encoded = { 84, 104, 101, 32, 112, 97, 115, 115, 119, 111, 114, 100, 32, 105, 115, 32, 119, 101, 97, 107 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy; the cast to byte keeps the low 8 bits of the int.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage07() {
        byte[] bytes = new byte[32];
        int[] encoded = { 193, 213, 210, 141, 221, 206, 224, 224, 228, 220, 223, 209, 141, 208, 206, 219, 219, 220, 225, 141, 207, 210, 141, 227, 206, 217, 214, 209, 206, 225, 210, 209 };
        for (int i = 0; i < bytes.length; i++) {
            // Adding 147 and truncating to a byte is the same as subtracting 109 modulo 256, for
            // example 200 + 147 = 347, whose low byte is 91 = 200 - 109.
            bytes[i] = (byte) (encoded[i] + 147);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage08() {
        byte[] bytes = new byte[68];
        int[] encoded = { 9, 29, 26, 213, 22, 37, 37, 33, 30, 24, 22, 41, 30, 36, 35, 213, 30, 40, 213, 33, 36, 24, 32, 26, 25, 213, 22, 27, 41, 26, 39, 213, 41, 36, 36, 213, 34, 22, 35, 46, 213, 41, 39, 30, 26, 40, 213, 44, 30, 41, 29, 213, 22, 213, 44, 39, 36, 35, 28, 213, 37, 22, 40, 40, 44, 36, 39, 25 };
        for (int i = 0; i < bytes.length; i++) {
            // The two subtractions remove 181 in total, which modulo 256 equals adding 75; results
            // below zero wrap through the byte cast.
            int result = encoded[i] - 165;
            result -= 16;
            bytes[i] = (byte) result;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage09() {
        byte[] bytes = new byte[56];
        int[] encoded = { 84, 105, 103, 35, 72, 78, 77, 80, 88, 74, 93, 94, 44, 128, 130, 112, 132, 134, 133, 51, 125, 136, 54, 128, 134, 143, 123, 135, 133, 129, 62, 71, 142, 144, 150, 67, 133, 136, 154, 144, 158, 138, 158, 144, 144, 77, 157, 161, 80, 157, 161, 150, 159, 154, 154, 96 };
        for (int i = 0; i < bytes.length; i++) {
            // Each entry is reduced by its position, so the offset grows by one per character:
            // entry 0 is unchanged and entry 10 loses 10.
            bytes[i] = (byte) (encoded[i] - i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage10() {
        byte[] bytes = new byte[39];
        int[] encoded = { 84, 105, 103, 35, 103, 119, 127, 119, 124, 120, 42, 108, 124, 125, 122, 120, 115, 114, 134, 124, 131, 131, 54, 128, 134, 125, 127, 147, 60, 134, 145, 63, 137, 143, 152, 132, 144, 142, 138 };
        for (int i = 0; i < bytes.length; i++) {
            // Same position-based subtraction as decodeMessage09, over a table of 39 entries.
            bytes[i] = (byte) (encoded[i] - i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage11() {
        byte[] bytes = new byte[34];
        int[] encoded = { 84, 103, 99, 29, 95, 109, 115, 105, 108, 102, 22, 86, 100, 99, 94, 90, 83, 80, 98, 86, 91, 89, 10, 82, 91, 7, 74, 78, 87, 68, 68, 77, 69, 67 };
        for (int i = 0; i < bytes.length; i++) {
            // Each entry is raised by its position; results above 127 wrap to negative bytes
            // through the cast.
            bytes[i] = (byte) (encoded[i] + i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage12() {
        byte[] bytes = new byte[21];
        int[] encoded = { 84, 103, 99, 29, 95, 99, 91, 101, 100, 92, 100, 92, 89, 19, 91, 100, 16, 93, 99, 89, 88 };
        for (int i = 0; i < bytes.length; i++) {
            // Same position-based addition as decodeMessage11, over 21 entries.
            bytes[i] = (byte) (encoded[i] + i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage13() {
        byte[] bytes = new byte[33];
        int[] encoded = { 188, 208, 205, 136, 203, 208, 201, 212, 212, 205, 214, 207, 205, 136, 212, 205, 214, 207, 220, 208, 136, 209, 219, 136, 209, 214, 203, 215, 218, 218, 205, 203, 220 };
        for (int i = 0; i < bytes.length; i++) {
            int result = encoded[i];
            // A fixed 104 is removed from each entry before the byte cast.
            result -= 104;
            bytes[i] = (byte) result;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage14() {
        byte[] bytes = new byte[29];
        int[] encoded = { 84, 104, 101, 32, 100, 97, 116, 97, 32, 102, 105, 101, 108, 100, 115, 32, 97, 114, 114, 97, 121, 32, 105, 115, 32, 110, 117, 108, 108 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 29 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage15() {
        byte[] bytes = new byte[44];
        int[] encoded = { 84, 104, 101, 32, 110, 117, 109, 98, 101, 114, 32, 111, 102, 32, 100, 97, 116, 97, 32, 102, 105, 101, 108, 100, 115, 32, 116, 111, 32, 115, 105, 103, 110, 32, 105, 115, 32, 105, 110, 118, 97, 108, 105, 100 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 44 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage16() {
        byte[] bytes = new byte[38];
        int[] encoded = { 79, 111, 103, 35, 115, 107, 38, 123, 112, 110, 42, 111, 109, 129, 111, 47, 118, 122, 119, 127, 120, 136, 54, 139, 135, 57, 141, 132, 131, 139, 62, 136, 147, 65, 144, 152, 144, 145 };
        for (int i = 0; i < bytes.length; i++) {
            // Subtracts the position from each entry, as in decodeMessage09.
            bytes[i] = (byte) (encoded[i] - i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage17() {
        byte[] bytes = new byte[50];
        int[] encoded = { 79, 109, 99, 29, 107, 97, 26, 109, 96, 92, 22, 89, 85, 103, 83, 17, 86, 88, 83, 89, 80, 94, 10, 93, 87, 7, 89, 78, 75, 81, 2, 77, 69, 77, 69, 81, 68, 251, 67, 76, 248, 64, 68, 56, 67, 69, 68, 54, 51, 67 };
        for (int i = 0; i < bytes.length; i++) {
            // Adds the position to each entry; with 50 entries the last one is raised by 49.
            bytes[i] = (byte) (encoded[i] + i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage18() {
        byte[] bytes = new byte[58];
        int[] encoded = { 198, 229, 220, 151, 230, 221, 151, 235, 223, 220, 151, 219, 216, 235, 216, 151, 221, 224, 220, 227, 219, 234, 151, 235, 230, 151, 234, 224, 222, 229, 151, 218, 230, 229, 235, 216, 224, 229, 234, 151, 224, 229, 237, 216, 227, 224, 219, 151, 218, 223, 216, 233, 216, 218, 235, 220, 233, 234 };
        for (int i = 0; i < bytes.length; i++) {
            // Adding 137 modulo 256 equals subtracting 119, the byte cast doing the wrap.
            bytes[i] = (byte) (encoded[i] + 137);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage19() {
        byte[] bytes = new byte[41];
        int[] encoded = { 240, 204, 193, 132, 215, 193, 214, 210, 193, 214, 132, 212, 209, 198, 200, 205, 199, 132, 207, 193, 221, 132, 200, 193, 202, 195, 208, 204, 132, 205, 215, 132, 205, 202, 199, 203, 214, 214, 193, 199, 208 };
        for (int i = 0; i < bytes.length; i++) {
            // Each entry is XORed with the constant 164.
            bytes[i] = (byte) (encoded[i] ^ 164);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage20() {
        byte[] bytes = new byte[31];
        int[] encoded = { 229, 216, 214, 146, 214, 198, 206, 198, 205, 201, 155, 201, 192, 193, 199, 193, 207, 203, 52, 49, 133, 207, 56, 134, 48, 54, 33, 205, 57, 55, 51 };
        for (int i = 0; i < bytes.length; i++) {
            // The XOR with 177 happens before subtracting the position; doing these in the other
            // order would give different bytes, because XOR and subtraction do not commute.
            bytes[i] = (byte) ((encoded[i] ^ 177) - i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage21() {
        byte[] bytes = new byte[26];
        int[] encoded = { 103, 91, 86, 19, 80, 65, 74, 67, 71, 92, 19, 94, 92, 87, 86, 19, 90, 64, 19, 90, 93, 69, 82, 95, 90, 87 };
        for (int i = 0; i < bytes.length; i++) {
            // Each entry is XORed with the constant 51.
            bytes[i] = (byte) (encoded[i] ^ 51);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage22() {
        byte[] bytes = new byte[15];
        int[] encoded = { 84, 105, 103, 35, 111, 106, 127, 39, 113, 124, 42, 121, 129, 121, 122 };
        for (int i = 0; i < bytes.length; i++) {
            // Subtracts the position from each of the 15 entries.
            bytes[i] = (byte) (encoded[i] - i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage23() {
        byte[] bytes = new byte[27];
        int[] encoded = { 84, 104, 101, 32, 107, 101, 121, 32, 108, 101, 110, 103, 116, 104, 32, 105, 115, 32, 105, 110, 99, 111, 114, 114, 101, 99, 116 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 27 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage24() {
        byte[] bytes = new byte[22];
        int[] encoded = { 241, 5, 2, 189, 6, 11, 13, 18, 17, 189, 1, 254, 17, 254, 189, 6, 16, 189, 11, 18, 9, 9 };
        for (int i = 0; i < bytes.length; i++) {
            int result = encoded[i];
            // A fixed 157 is removed from each entry; entries below 157 go negative and wrap
            // through the byte cast.
            result -= 157;
            bytes[i] = (byte) result;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage25() {
        byte[] bytes = new byte[34];
        int[] encoded = { 84, 104, 101, 32, 105, 110, 112, 117, 116, 32, 100, 97, 116, 97, 32, 108, 101, 110, 103, 116, 104, 32, 105, 115, 32, 105, 110, 99, 111, 114, 114, 101, 99, 116 };
        for (int i = 0; i < bytes.length; i++) {
            int encodedByte = encoded[i];
            // As in decodeMessage03, the value shifted by 8 is masked away, so the byte stored is
            // just the entry itself.
            int shifted = (encodedByte & 255) | (encodedByte << 8);
            int converted = shifted & 255;
            bytes[i] = (byte) converted;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage26() {
        byte[] bytes = new byte[38];
        int[] encoded = { 25, 157, 57, 144, 184, 89, 186, 26, 180, 178, 22, 152, 81, 54, 245, 18, 108, 204, 129, 15, 47, 73, 109, 10, 132, 138, 166, 230, 143, 161, 66, 228, 92, 252, 255, 24, 223, 56 };
        for (int i = 0; i < bytes.length; i++) {
            // The entry is XORed with its position and then 113 is added, which can carry the
            // value past 255.
            int result = encoded[i] ^ i;
            result += 113;
            // The right shift by 5 of the low byte, combined with the left shift by 3 and the mask
            // below, rotates the low byte left by 3 bits; bits above bit 7 of the sum never reach
            // the output.
            int shifted = (result & 255) >> 5;
            int combined = result << 3;
            shifted |= combined;
            int finalByte = shifted & 255;
            bytes[i] = (byte) finalByte;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage27() {
        byte[] bytes = new byte[18];
        int[] encoded = { 85, 109, 105, 107, 107, 114, 104, 25, 93, 105, 104, 100, 102, 19, 85, 96, 84, 84 };
        for (int i = 0; i < bytes.length; i++) {
            // Adds the position to each of the 18 entries.
            bytes[i] = (byte) (encoded[i] + i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage28() {
        byte[] bytes = new byte[37];
        int[] encoded = { 84, 105, 103, 35, 120, 116, 113, 108, 118, 41, 110, 112, 126, 118, 132, 112, 132, 122, 129, 129, 52, 126, 137, 55, 134, 136, 142, 59, 143, 146, 142, 143, 143, 147, 150, 136, 136 };
        for (int i = 0; i < bytes.length; i++) {
            // Subtracts the position from each entry.
            bytes[i] = (byte) (encoded[i] - i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage29() {
        byte[] bytes = new byte[39];
        int[] encoded = { 84, 104, 101, 32, 112, 108, 97, 116, 102, 111, 114, 109, 32, 102, 105, 110, 103, 101, 114, 112, 114, 105, 110, 116, 32, 105, 115, 32, 110, 111, 116, 32, 100, 101, 102, 105, 110, 101, 100 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 39 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage30() {
        byte[] bytes = new byte[34];
        int[] encoded = { 84, 104, 101, 32, 100, 97, 116, 97, 32, 102, 105, 101, 108, 100, 115, 32, 97, 114, 101, 32, 110, 111, 116, 32, 99, 111, 110, 116, 105, 103, 117, 111, 117, 115 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 34 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage31() {
        byte[] bytes = new byte[38];
        int[] encoded = { 84, 103, 99, 29, 64, 68, 65, 66, 72, 56, 73, 72, 20, 92, 101, 17, 94, 94, 98, 13, 92, 76, 93, 92, 95, 86, 88, 73, 4, 83, 84, 80, 84, 68, 65, 81, 65, 63 };
        for (int i = 0; i < bytes.length; i++) {
            // Adds the position to each entry.
            bytes[i] = (byte) (encoded[i] + i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage32() {
        byte[] bytes = new byte[34];
        int[] encoded = { 130, 150, 147, 78, 161, 147, 145, 163, 160, 147, 78, 145, 150, 143, 156, 156, 147, 154, 78, 155, 147, 161, 161, 143, 149, 147, 78, 151, 161, 78, 156, 163, 154, 154 };
        for (int i = 0; i < bytes.length; i++) {
            // Adding 210 modulo 256 equals subtracting 46; the byte cast wraps.
            bytes[i] = (byte) (encoded[i] + 210);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage33() {
        byte[] bytes = new byte[46];
        int[] encoded = { 213, 233, 228, 161, 242, 228, 226, 244, 243, 228, 161, 226, 233, 224, 239, 239, 228, 237, 161, 236, 228, 242, 242, 224, 230, 228, 161, 231, 238, 243, 236, 224, 245, 161, 232, 242, 161, 232, 239, 226, 238, 243, 243, 228, 226, 245 };
        for (int i = 0; i < bytes.length; i++) {
            // Each entry is XORed with the constant 129, which flips the top bit and bit 0.
            bytes[i] = (byte) (encoded[i] ^ 129);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage34() {
        byte[] bytes = new byte[46];
        int[] encoded = { 218, 27, 235, 151, 204, 235, 203, 236, 188, 235, 151, 203, 27, 171, 123, 123, 235, 91, 151, 107, 235, 204, 204, 171, 11, 235, 151, 91, 235, 123, 11, 220, 27, 151, 43, 204, 151, 43, 123, 203, 139, 188, 188, 235, 203, 220 };
        for (int i = 0; i < bytes.length; i++) {
            int result = encoded[i];
            // 107 is added first, then the two shifts by 4 with the mask swap the nibbles of the
            // low byte of the sum.
            result += 107;
            int shifted = (result & 255) >> 4;
            int combined = result << 4;
            shifted |= combined;
            int finalByte = shifted & 255;
            bytes[i] = (byte) finalByte;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage35() {
        byte[] bytes = new byte[44];
        int[] encoded = { 84, 104, 101, 32, 115, 101, 99, 117, 114, 101, 32, 99, 104, 97, 110, 110, 101, 108, 32, 109, 101, 115, 115, 97, 103, 101, 32, 116, 121, 112, 101, 32, 105, 115, 32, 105, 110, 99, 111, 114, 114, 101, 99, 116 };
        for (int i = 0; i < bytes.length; i++) {
            // Adding and then subtracting the position cancels, so each byte equals its table
            // entry.
            int ch = encoded[i];
            ch += i;
            ch -= i;
            bytes[i] = (byte) ch;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage36() {
        byte[] bytes = new byte[54];
        int[] encoded = { 94, 114, 111, 42, 125, 115, 113, 120, 107, 126, 127, 124, 111, 42, 121, 112, 42, 126, 114, 111, 42, 125, 111, 109, 127, 124, 111, 42, 109, 114, 107, 120, 120, 111, 118, 42, 119, 111, 125, 125, 107, 113, 111, 42, 115, 125, 42, 115, 120, 128, 107, 118, 115, 110 };
        for (int i = 0; i < bytes.length; i++) {
            // Adding 246 modulo 256 equals subtracting 10.
            bytes[i] = (byte) (encoded[i] + 246);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage37() {
        byte[] bytes = new byte[31];
        int[] encoded = { 84, 104, 101, 32, 106, 97, 105, 108, 98, 114, 101, 97, 107, 32, 115, 116, 97, 116, 117, 115, 32, 105, 115, 32, 105, 110, 118, 97, 108, 105, 100 };
        for (int i = 0; i < bytes.length; i++) {
            // XORing with the position twice cancels out, so each entry is copied as it is.
            bytes[i] = (byte) (encoded[i] ^ i ^ i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage38() {
        byte[] bytes = new byte[103];
        int[] encoded = { 84, 104, 101, 32, 115, 116, 97, 116, 105, 99, 32, 118, 101, 99, 116, 111, 114, 32, 99, 111, 110, 116, 97, 105, 110, 101, 100, 32, 105, 110, 32, 116, 104, 101, 32, 115, 101, 99, 117, 114, 101, 32, 99, 104, 97, 110, 110, 101, 108, 32, 109, 101, 115, 115, 97, 103, 101, 32, 105, 115, 32, 110, 111, 116, 32, 101, 113, 117, 97, 108, 32, 116, 111, 32, 116, 104, 101, 32, 111, 110, 101, 32, 112, 114, 111, 118, 105, 100, 101, 100, 32, 97, 115, 32, 112, 97, 114, 97, 109, 101, 116, 101, 114 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 103 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage39() {
        byte[] bytes = new byte[90];
        int[] encoded = { 224, 221, 211, 151, 192, 221, 211, 199, 218, 210, 204, 210, 152, 216, 217, 207, 205, 211, 199, 211, 201, 206, 204, 131, 199, 200, 215, 143, 193, 218, 138, 194, 250, 227, 247, 251, 249, 245, 178, 241, 249, 254, 255, 234, 235, 252, 186, 242, 240, 165, 229, 230, 238, 239, 237, 247, 172, 239, 235, 175, 254, 232, 230, 226, 144, 148, 130, 146, 148, 209, 147, 148, 157, 148, 144, 140, 140, 217, 147, 143, 151, 197, 133, 143, 133, 130, 137, 144, 153, 128 };
        for (int i = 0; i < bytes.length; i++) {
            // Each entry is XORed with both its position and 180; the order of the two XORs does
            // not matter.
            bytes[i] = (byte) (encoded[i] ^ i ^ 180);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage40() {
        byte[] bytes = new byte[64];
        int[] encoded = { 84, 104, 101, 32, 109, 117, 108, 116, 105, 45, 100, 101, 118, 105, 99, 101, 32, 97, 99, 116, 105, 118, 97, 116, 105, 111, 110, 32, 105, 115, 32, 100, 105, 115, 97, 98, 108, 101, 100, 32, 105, 110, 32, 116, 104, 101, 32, 68, 73, 71, 73, 80, 65, 83, 83, 32, 115, 101, 116, 116, 105, 110, 103, 115 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 64 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage41() {
        byte[] bytes = new byte[33];
        int[] encoded = { 84, 104, 101, 32, 68, 73, 71, 73, 80, 65, 83, 83, 32, 108, 105, 99, 101, 110, 115, 101, 32, 105, 115, 32, 105, 110, 99, 111, 114, 114, 101, 99, 116 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 33 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage42() {
        byte[] bytes = new byte[67];
        int[] encoded = { 84, 104, 101, 32, 115, 101, 99, 117, 114, 101, 32, 99, 104, 97, 110, 110, 101, 108, 32, 109, 101, 115, 115, 97, 103, 101, 32, 105, 115, 32, 110, 111, 116, 32, 100, 101, 100, 105, 99, 97, 116, 101, 100, 32, 116, 111, 32, 116, 104, 101, 32, 99, 117, 114, 114, 101, 110, 116, 32, 68, 73, 71, 73, 80, 65, 83, 83 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 67 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage43() {
        byte[] bytes = new byte[63];
        int[] encoded = { 81, 165, 157, 140, 197, 233, 201, 237, 197, 216, 185, 193, 10, 217, 197, 209, 192, 201, 213, 30, 245, 46, 221, 46, 6, 34, 34, 236, 22, 66, 248, 18, 58, 10, 18, 62, 38, 38, 25, 66, 90, 37, 122, 78, 70, 53, 201, 225, 221, 233, 10, 209, 30, 34, 89, 170, 118, 182, 186, 146, 170, 146, 198 };
        for (int i = 0; i < bytes.length; i++) {
            int item = encoded[i];
            // The right shift by 2 with the left shift by 6 and the mask below rotate the entry's
            // low byte right by 2 bits.
            int rotated = (item & 255) >> 2;
            int shifted = item << 6;
            int combined = rotated | shifted;
            int low8 = combined & 255;
            // The position is subtracted after the rotation, so these two steps cannot be swapped.
            low8 -= i;
            bytes[i] = (byte) low8;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage44() {
        byte[] bytes = new byte[55];
        int[] encoded = { 108, 128, 125, 56, 139, 125, 123, 141, 138, 125, 56, 123, 128, 121, 134, 134, 125, 132, 56, 129, 139, 56, 124, 129, 139, 121, 122, 132, 125, 124, 56, 129, 134, 56, 140, 128, 125, 56, 92, 97, 95, 97, 104, 89, 107, 107, 56, 139, 125, 140, 140, 129, 134, 127, 139 };
        for (int i = 0; i < bytes.length; i++) {
            // Adding 232 modulo 256 equals subtracting 24.
            bytes[i] = (byte) (encoded[i] + 232);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage45() {
        byte[] bytes = new byte[36];
        int[] encoded = { 84, 105, 103, 35, 71, 113, 111, 108, 118, 125, 42, 94, 111, 124, 128, 116, 48, 119, 119, 116, 136, 138, 136, 124, 56, 130, 141, 59, 128, 134, 145, 128, 130, 141, 135, 135 };
        for (int i = 0; i < bytes.length; i++) {
            // Subtracts the position from each entry.
            bytes[i] = (byte) (encoded[i] - i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage46() {
        byte[] bytes = new byte[39];
        int[] encoded = { 162, 67, 43, 1, 155, 27, 123, 147, 43, 1, 179, 11, 99, 171, 43, 1, 107, 171, 155, 163, 1, 19, 43, 1, 19, 43, 163, 187, 43, 43, 115, 1, 129, 1, 11, 115, 35, 1, 185 };
        for (int i = 0; i < bytes.length; i++) {
            int encodedByte = encoded[i];
            // The right shift by 3 with the left shift by 5, masked to 8 bits, rotates the entry
            // right by 3 bits, for example 0x01 becomes 0x20.
            int rotateRight = (encodedByte & 255) >> 3;
            int shiftLeft = encodedByte << 5;
            int combined = rotateRight | shiftLeft;
            int finalByte = combined & 255;
            bytes[i] = (byte) finalByte;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage47() {
        byte[] bytes = new byte[48];
        int[] encoded = { 84, 103, 99, 29, 111, 96, 93, 110, 106, 92, 22, 88, 92, 84, 96, 95, 85, 91, 14, 90, 81, 94, 93, 74, 79, 76, 6, 71, 83, 71, 91, 1, 73, 82, 254, 75, 81, 71, 70, 249, 71, 73, 246, 58, 65, 67, 70, 74 };
        for (int i = 0; i < bytes.length; i++) {
            // Adds the position to each entry; a few entries above 240 wrap past 255 into small
            // byte values.
            bytes[i] = (byte) (encoded[i] + i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage48() {
        byte[] bytes = new byte[51];
        int[] encoded = { 89, 101, 104, 45, 126, 104, 110, 120, 127, 104, 45, 110, 101, 108, 99, 99, 104, 97, 45, 96, 104, 126, 126, 108, 106, 104, 45, 111, 98, 105, 116, 45, 97, 104, 99, 106, 121, 101, 45, 100, 126, 45, 100, 99, 110, 98, 127, 127, 104, 110, 121 };
        for (int i = 0; i < bytes.length; i++) {
            // Each entry is XORed with the constant 13.
            bytes[i] = (byte) (encoded[i] ^ 13);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage49() {
        byte[] bytes = new byte[51];
        int[] encoded = { 84, 104, 101, 32, 115, 101, 99, 117, 114, 101, 32, 99, 104, 97, 110, 110, 101, 108, 32, 109, 101, 115, 115, 97, 103, 101, 32, 98, 111, 100, 121, 32, 102, 111, 114, 109, 97, 116, 32, 105, 115, 32, 105, 110, 99, 111, 114, 114, 101, 99, 116 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 51 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage50() {
        byte[] bytes = new byte[36];
        int[] encoded = { 16, 36, 33, 220, 44, 46, 43, 48, 33, 31, 48, 37, 43, 42, 220, 48, 53, 44, 33, 220, 37, 47, 220, 42, 43, 48, 220, 47, 49, 44, 44, 43, 46, 48, 33, 32 };
        for (int i = 0; i < bytes.length; i++) {
            // A fixed 68 is added; sums above 255 wrap in the byte cast.
            bytes[i] = (byte) (encoded[i] + 68);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage51() {
        byte[] bytes = new byte[76];
        int[] encoded = { 30, 35, 45, 105, 62, 61, 35, 59, 43, 39, 37, 37, 102, 43, 33, 43, 61, 47, 48, 121, 49, 57, 124, 41, 58, 54, 112, 33, 55, 36, 39, 34, 5, 25, 12, 73, 25, 7, 9, 3, 66, 17, 5, 17, 20, 2, 23, 0, 20, 15, 29, 29, 94, 30, 15, 93, 19, 83, 3, 5, 4, 30, 26, 18, 42, 98, 123, 41, 122, 96, 99, 45, 110, 108, 110, 102 };
        for (int i = 0; i < bytes.length; i++) {
            // Each entry is XORed with the constant 74 and with its position.
            bytes[i] = (byte) (encoded[i] ^ 74 ^ i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage52() {
        byte[] bytes = new byte[77];
        int[] encoded = { 84, 105, 103, 35, 116, 119, 105, 113, 97, 109, 111, 111, 44, 97, 107, 97, 119, 101, 122, 51, 123, 115, 54, 99, 112, 124, 58, 107, 125, 110, 109, 104, 79, 83, 70, 3, 83, 77, 67, 73, 8, 91, 79, 91, 94, 72, 93, 74, 94, 69, 87, 87, 20, 84, 69, 23, 89, 25, 73, 79, 78, 84, 80, 88, 96, 40, 49, 99, 48, 42, 41, 103, 59, 33, 37, 57, 56 };
        for (int i = 0; i < bytes.length; i++) {
            // Each entry is XORed with its position only.
            bytes[i] = (byte) (encoded[i] ^ i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage53() {
        byte[] bytes = new byte[59];
        int[] encoded = { 85, 110, 107, 110, 111, 119, 110, 32, 101, 114, 114, 111, 114, 58, 32, 111, 99, 99, 117, 114, 115, 32, 119, 104, 101, 110, 32, 97, 110, 32, 117, 110, 109, 97, 110, 97, 103, 101, 100, 32, 101, 120, 99, 101, 112, 116, 105, 111, 110, 32, 105, 115, 32, 114, 97, 105, 115, 101, 100 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 59 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage54() {
        byte[] bytes = new byte[2];
        int[] encoded = { 223, 223 };
        for (int i = 0; i < bytes.length; i++) {
            // Both entries are reduced by 146, giving a two-byte string.
            bytes[i] = (byte) (encoded[i] - 146);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage55() {
        byte[] bytes = new byte[25];
        int[] encoded = { 161, 179, 174, 103, 184, 183, 162, 179, 166, 158, 89, 173, 154, 150, 165, 158, 159, 75, 146, 154, 69, 145, 150, 139, 137 };
        for (int i = 0; i < bytes.length; i++) {
            int value = encoded[i];
            // Position is added twice and 77 subtracted once, so the net change is 2*i - 77: entry
            // 0 loses 77 and entry 10 loses 57.
            value += i;
            value -= 77;
            value += i;
            bytes[i] = (byte) value;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage56() {
        byte[] bytes = new byte[37];
        int[] encoded = { 225, 221, 208, 149, 198, 193, 212, 193, 220, 214, 149, 195, 208, 214, 193, 218, 199, 149, 217, 208, 219, 210, 193, 221, 149, 220, 198, 149, 220, 219, 214, 218, 199, 199, 208, 214, 193 };
        for (int i = 0; i < bytes.length; i++) {
            int value = encoded[i];
            // The two XORs with the position cancel, so the net change is only the XOR with 181.
            value ^= 181;
            value ^= i;
            value ^= i;
            bytes[i] = (byte) value;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage57() {
        byte[] bytes = new byte[37];
        int[] encoded = { 84, 105, 103, 35, 119, 121, 103, 123, 113, 108, 42, 129, 113, 112, 130, 126, 130, 49, 120, 130, 134, 130, 119, 139, 56, 130, 141, 59, 133, 139, 129, 142, 146, 147, 135, 134, 152 };
        for (int i = 0; i < bytes.length; i++) {
            // Subtracts the position from each entry.
            bytes[i] = (byte) (encoded[i] - i);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage58() {
        byte[] bytes = new byte[26];
        int[] encoded = { 84, 104, 101, 32, 100, 121, 110, 97, 109, 105, 99, 32, 118, 101, 99, 116, 111, 114, 32, 105, 115, 32, 110, 117, 108, 108 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 26 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage59() {
        byte[] bytes = new byte[38];
        int[] encoded = { 15, 62, 66, 88, 67, 47, 75, 25, 64, 67, 28, 80, 73, 27, 16, 64, 22, 68, 101, 28, 20, 28, 20, 24, 19, 94, 38, 27, 95, 39, 19, 31, 38, 20, 19, 33, 118, 38 };
        for (int i = 0; i < bytes.length; i++) {
            int value = encoded[i];
            // The subtraction can make the value negative; the XOR and the addition below still
            // give the right low byte, because the cast keeps only bits 0 to 7 and both operations
            // act on those bits modulo 256.
            value -= 141;
            value ^= 214;
            int result = value + i;
            bytes[i] = (byte) result;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage60() {
        byte[] bytes = new byte[38];
        int[] encoded = { 183, 48, 145, 57, 177, 18, 240, 17, 144, 16, 81, 57, 243, 145, 81, 179, 208, 115, 57, 241, 208, 115, 144, 17, 179, 57, 16, 83, 57, 16, 240, 81, 208, 115, 115, 145, 81, 179 };
        for (int i = 0; i < bytes.length; i++) {
            int rotated = encoded[i];
            // This shift with the left shift by 7 rotates the entry's low byte right by 1 bit.
            rotated = (rotated & 255) >> 1;
            int shifted = encoded[i] << 7;
            rotated |= shifted;
            rotated &= 255;
            int xorVal = rotated & 255;
            // The second step swaps the nibbles of the rotated byte, and the XOR with 233 is
            // applied last.
            xorVal = (xorVal >> 4) | (xorVal << 4);
            xorVal &= 255;
            xorVal ^= 233;
            bytes[i] = (byte) xorVal;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage61() {
        byte[] bytes = new byte[26];
        int[] encoded = { 17, 60, 62, 130, 68, 58, 64, 48, 52, 44, 39, 67, 66, 66, 119, 65, 48, 61, 115, 43, 62, 112, 45, 67, 49, 48 };
        for (int i = 0; i < bytes.length; i++) {
            int val = encoded[i];
            // Subtract 134, then XOR with 223, then XOR with the position; the subtraction must
            // come first, because moving it past an XOR changes the result.
            val = val - 134;
            val ^= 223;
            val ^= i;
            bytes[i] = (byte) val;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage62() {
        byte[] bytes = new byte[38];
        int[] encoded = { 40, 60, 57, 244, 57, 66, 55, 70, 77, 68, 72, 61, 67, 66, 244, 63, 57, 77, 244, 64, 57, 66, 59, 72, 60, 244, 61, 71, 244, 61, 66, 55, 67, 70, 70, 57, 55, 72 };
        for (int i = 0; i < bytes.length; i++) {
            // The three constants sum to a net addition of 44.
            bytes[i] = (byte) (encoded[i] - 208 + 108 + 144);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage63() {
        byte[] bytes = new byte[25];
        int[] encoded = { 0, 243, 198, 210, 128, 203, 158, 253, 220, 235, 219, 149, 176, 147, 198, 245, 136, 192, 230, 177, 197, 159, 186, 153, 152 };
        for (int i = 0; i < bytes.length; i++) {
            int value = encoded[i];
            // The XOR with 81 and the subtraction of the position come before the rotation; a
            // negative intermediate still rotates correctly, because only its low byte is kept.
            value = value ^ 81;
            value = value - i;
            // Together with the next two lines this rotates the low byte right by 2 bits.
            int part1 = (value & 255) >> 2;
            int part2 = value << 6;
            int combined = part1 | part2;
            int finalValue = combined & 255;
            bytes[i] = (byte) finalValue;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage64() {
        byte[] bytes = new byte[37];
        int[] encoded = { 84, 104, 101, 32, 115, 101, 114, 105, 97, 108, 32, 110, 117, 109, 98, 101, 114, 32, 108, 101, 110, 103, 116, 104, 32, 105, 115, 32, 105, 110, 99, 111, 114, 114, 101, 99, 116 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 37 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage65() {
        byte[] bytes = new byte[27];
        int[] encoded = { 236, 216, 223, 160, 227, 221, 204, 219, 206, 227, 204, 219, 209, 214, 160, 221, 209, 220, 223, 160, 219, 205, 160, 214, 207, 212, 212 };
        for (int i = 0; i < bytes.length; i++) {
            // The entry is XORed with 61 and then reduced by 125.
            int value = encoded[i] ^ 61;
            bytes[i] = (byte) (value - 125);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage66() {
        byte[] bytes = new byte[39];
        int[] encoded = { 84, 104, 101, 32, 97, 99, 116, 105, 118, 97, 116, 105, 111, 110, 32, 99, 111, 100, 101, 32, 108, 101, 110, 103, 116, 104, 32, 105, 115, 32, 105, 110, 99, 111, 114, 114, 101, 99, 116 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 39 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage67() {
        byte[] bytes = new byte[39];
        int[] encoded = { 124, 97, 111, 43, 109, 108, 98, 104, 98, 114, 102, 108, 111, 111, 54, 118, 115, 125, 127, 59, 126, 120, 108, 124, 129, 117, 66, 124, 115, 69, 127, 129, 135, 132, 120, 121, 145, 140, 130 };
        for (int i = 0; i < bytes.length; i++) {
            int temp = encoded[i];
            // Subtracts 142 and the position, then XORs with 186; the XOR comes last, so it acts
            // on the already reduced value.
            temp -= 142;
            temp -= i;
            temp ^= 186;
            bytes[i] = (byte) temp;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage68() {
        byte[] bytes = new byte[50];
        int[] encoded = { 84, 104, 101, 32, 101, 118, 101, 110, 116, 32, 114, 101, 97, 99, 116, 105, 118, 97, 116, 105, 111, 110, 32, 99, 111, 117, 110, 116, 101, 114, 32, 108, 101, 110, 103, 116, 104, 32, 105, 115, 32, 105, 110, 99, 111, 114, 114, 101, 99, 116 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 50 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage69() {
        byte[] bytes = new byte[50];
        int[] encoded = { 169, 188, 184, 114, 182, 198, 180, 188, 193, 108, 189, 175, 170, 171, 187, 175, 187, 165, 183, 171, 176, 174, 95, 161, 172, 177, 169, 174, 158, 170, 87, 156, 164, 166, 160, 147, 165, 80, 152, 161, 77, 149, 153, 141, 152, 154, 153, 139, 136, 152 };
        for (int i = 0; i < bytes.length; i++) {
            int val = encoded[i];
            // 85 is subtracted and the position added, so entry 0 loses 85 and entry 49 loses 36.
            val -= 85;
            val += i;
            bytes[i] = (byte) val;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage70() {
        byte[] bytes = new byte[41];
        int[] encoded = { 21, 1, 4, 217, 4, 51, 4, 11, 53, 217, 55, 4, 24, 6, 53, 0, 51, 24, 53, 0, 10, 11, 217, 6, 10, 52, 11, 53, 4, 55, 217, 0, 54, 217, 0, 11, 51, 24, 13, 0, 5 };
        for (int i = 0; i < bytes.length; i++) {
            int value = encoded[i];
            // XOR with 23 first, then add 82.
            value ^= 23;
            value += 82;
            bytes[i] = (byte) value;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage71() {
        byte[] bytes = new byte[16];
        int[] encoded = { 16, 35, 39, 89, 16, 5, 127, 121, 92, 36, 45, 81, 38, 44, 26, 25 };
        for (int i = 0; i < bytes.length; i++) {
            // XOR with 68, then add the position.
            int val = encoded[i] ^ 68;
            val = val + i;
            bytes[i] = (byte) val;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage72() {
        byte[] bytes = new byte[28];
        int[] encoded = { 84, 103, 99, 29, 84, 65, 59, 61, 24, 99, 91, 99, 91, 103, 90, 17, 89, 98, 14, 86, 90, 78, 89, 91, 90, 76, 73, 89 };
        for (int i = 0; i < bytes.length; i++) {
            int val = encoded[i];
            val += i;
            // Adds the position to each of the 28 entries.
            bytes[i] = (byte) val;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage73() {
        byte[] bytes = new byte[28];
        int[] encoded = { 91, 254, 189, 53, 92, 57, 185, 57, 214, 190, 125, 0, 253, 94, 32, 182, 0, 29, 23, 32, 32, 159, 0, 125, 30, 96, 0, 190 };
        for (int i = 0; i < bytes.length; i++) {
            int value = encoded[i];
            // 209 is subtracted, then the low byte is rotated left by 3 bits by the shifts and the
            // mask, and the position is XORed in last.
            value = value - 209;
            int hi = (value & 255) >> 5;
            int lo = value << 3;
            value = hi | lo;
            value = value & 255;
            value ^= i;
            bytes[i] = (byte) value;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage74() {
        byte[] bytes = new byte[28];
        int[] encoded = { 84, 104, 101, 32, 88, 69, 82, 67, 32, 108, 101, 110, 103, 116, 104, 32, 105, 115, 32, 105, 110, 99, 111, 114, 114, 101, 99, 116 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of 28 entries.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage75() {
        byte[] bytes = new byte[28];
        int[] encoded = { 90, 132, 128, 248, 106, 70, 98, 70, 2, 144, 164, 172, 164, 142, 183, 16, 164, 187, 22, 170, 183, 162, 189, 197, 199, 174, 172, 209 };
        for (int i = 0; i < bytes.length; i++) {
            int val = encoded[i];
            val -= 178;
            // The low 7 bits come from the reduced value shifted right by 1, but the top bit comes
            // from bit 0 of the original table entry in tmp, so this is not a plain rotation of
            // val.
            val = (val & 255) >> 1;
            int tmp = encoded[i] << 7;
            val |= tmp;
            val &= 255;
            // The position is subtracted after the bit mixing; a result below zero wraps in the
            // byte cast.
            val -= i;
            bytes[i] = (byte) val;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage76() {
        byte[] bytes = new byte[91];
        int[] encoded = { 34, 30, 19, 86, 21, 3, 27, 3, 26, 23, 2, 31, 0, 19, 86, 5, 31, 12, 19, 86, 25, 16, 86, 2, 30, 19, 86, 23, 21, 2, 31, 0, 23, 2, 31, 25, 24, 86, 6, 23, 5, 5, 1, 25, 4, 18, 86, 23, 24, 18, 86, 2, 30, 19, 86, 24, 25, 24, 21, 19, 86, 31, 5, 86, 2, 25, 25, 86, 30, 31, 17, 30, 86, 94, 26, 31, 27, 31, 2, 76, 86, 67, 71, 68, 86, 20, 15, 2, 19, 5, 95 };
        for (int i = 0; i < bytes.length; i++) {
            // Each of the 91 entries is XORed with the constant 118.
            bytes[i] = (byte) (encoded[i] ^ 118);
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage77() {
        byte[] bytes = new byte[2];
        int[] encoded = { 83, 71 };
        for (int i = 0; i < bytes.length; i++) {
            // Plain copy of a two-entry table.
            bytes[i] = (byte) encoded[i];
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage78() {
        byte[] bytes = new byte[2];
        int[] encoded = { 208, 149 };
        for (int i = 0; i < bytes.length; i++) {
            int val = encoded[i];
            // After the XOR with the position, the low byte is rotated right by 3 bits twice, a
            // net rotation right by 6, which equals a rotation left by 2.
            val ^= i;
            int shiftRight = (val & 255) >> 3;
            val = val << 5;
            int merged = shiftRight | val;
            val = merged & 255;
            shiftRight = (val & 255) >> 3;
            val = val << 5;
            val |= shiftRight;
            merged = val & 255;
            bytes[i] = (byte) merged;
        }
        return new String(bytes);
    }

    /**
     * Decode a small encoded message into a String.
     *
     * @return the decoded message
     */
    private static String decodeMessage79() {
        byte[] bytes = new byte[2];
        int[] encoded = { 82, 78 };
        for (int i = 0; i < bytes.length; i++) {
            // Each of the two entries is XORed with its position, so only the second byte changes.
            int temp = encoded[i] ^ i;
            bytes[i] = (byte) temp;
        }
        return new String(bytes);
    }

    /**
     * Sets the flag of one application (1-based index) and re-encodes the dynamic vector.
     */
    public static EncryptedResponse setApplicationEnabled(byte[] staticVector, byte[] dynamicVector, int applicationIndex, boolean enabled) {
        EncryptedResponse response;
        try {
            // The static and dynamic vectors are parsed together; an ObnezaException thrown here
            // becomes a response that carries only its code.
            DeviceApplication data = MessageCodec.parseWithKey(staticVector, dynamicVector);
            if (!data.isValid()) {
                // An invalid record still comes back serialized as parsed, next to code -4031 and
                // the key status, so the caller keeps the dynamic data without the flag change.
                return new EncryptedResponse(-4031, data.keys.status, MessageCodec.serialize(data));
            }
            // Zero, negative, or above entryCount gives -4032.
            if (applicationIndex <= 0 || applicationIndex > data.entryCount) {
                return new EncryptedResponse(-4032, data.keys.status, MessageCodec.serialize(data));
            }
            // getEntry takes the 1-based index as checked above; with entryCount 3, indexes 1 to 3
            // reach this line and 4 does not.
            data.getEntry(applicationIndex).active = enabled;
            // Only the one entry's active flag changes before the whole record is serialized again
            // with code 0.
            response = new EncryptedResponse(0, data.keys.status, MessageCodec.serialize(data));
        } catch (ObnezaException e) {
            response = new EncryptedResponse(e.getErrorCode());
        } catch (Exception e) {
            // Any other exception is kept in the response next to code -4999, in place of an error
            // message.
            response = new EncryptedResponse(-4999, e);
        }
        return response;
    }

    /**
     * Extracts the static vector bytes from the head of a hexadecimal message.
     * Messages whose fourth character is 8 or higher carry the vector length in their header.
     */
    public static byte[] extractStaticVector(String message) throws ObnezaException {
        // Length of the static vector in bytes; in the message each byte takes two hex characters.
        int vectorLength;
        // This needs at least four characters, or charAt throws. A null message throws before any
        // ObnezaException can be raised.
        if ((byte) (message.charAt(3) - 48) >= 8) {
            // The first 8 hex characters form 4 header bytes; bytes 2 and 3 hold a big-endian
            // 16-bit length.
            byte[] header = StringUtils.hexToBytes(message.substring(0, 8));
            // The 4 added bytes match the 4 header bytes just read; for example header bytes 2 and
            // 3 of 0x00 and 0x34 give 52 + 4 = 56 bytes.
            vectorLength = ((header[2] & 0xff) << 8) + (header[3] & 0xff) + 4;
        } else {
            // Without a header the static vector has the fixed 56 bytes that validateStaticVector
            // requires.
            vectorLength = 56;
        }
        int length = message.length();
        // Byte count doubled gives hex characters, for example 56 bytes need 112 characters.
        int hexLength = vectorLength << 1;
        if (length < hexLength) {
            // A message shorter than the vector it announces is rejected with -4018; characters
            // past hexLength are not read here.
            throw new ObnezaException(-4018);
        }
        return StringUtils.hexToBytes(message.substring(0, hexLength));
    }

    /**
     * Copies one application's settings and policy into a ResponseInfo; a null application yields
     * a ResponseInfo with nothing set, so callers may pass a missing entry.
     */
    private static SyncResponse.ResponseInfo buildApplicationProperties(ObnezaSettings application) {
        SyncResponse.ResponseInfo properties = new SyncResponse.ResponseInfo();
        if (application != null) {
            // The setter names do not match the source fields (setLocked takes secondary,
            // setOffset takes hostCodeLength, setChecksum takes dataFieldCount), so this block is
            // the mapping that consumers of the response see.
            properties.setType(application.number);
            properties.setLabel(application.label);
            properties.setEnabled(application.active);
            properties.setLocked(application.secondary);
            properties.setLength(application.responseLength);
            properties.setOffset(application.hostCodeLength);
            properties.setOptional(application.checkDigit);
            properties.setChecksum(application.dataFieldCount);
            // The minimum and maximum data field lengths are passed on as arrays, through setters
            // named for raw and hash bytes.
            properties.setRawBytes(application.dataFieldMinLengths);
            properties.setHashBytes(application.dataFieldMaxLengths);
            properties.setSerial(application.eventCounter);
            properties.setExpiry(application.lastTime);
            properties.setRequired(application.policy.useTime);
            properties.setConfirmed(application.policy.useCounter);
            properties.setScope(application.outputType);
            properties.setSignature(application.policy.algorithm);
            AppPolicy policy = application.policy;
            // With useHmac and an index above 7 the count is 15 shifted left by the index modulo
            // 8, so index 9 gives 15 << 1 = 30; otherwise it is 8 shifted left by the index, so
            // index 2 gives 32.
            long timeStepIndex = policy.timeStep;
            // time step in seconds, derived from the stored step index
            properties.setCount(policy.useHmac && timeStepIndex > 7L ? 15 << (int) (timeStepIndex % 8L) : 8 << (int) timeStepIndex);
            // Kinds 1 to 4 each pick a fixed two-byte name; any other kind leaves the name unset.
            int kind = application.kind;
            if (kind != 1) {
                if (kind != 2) {
                    if (kind != 3) {
                        if (kind == 4) {
                            properties.setName(decodeMessage54());
                        }
                    } else {
                        properties.setName(decodeMessage77());
                    }
                } else {
                    properties.setName(decodeMessage78());
                }
            } else {
                properties.setName(decodeMessage79());
            }
            // The read-only flag comes from the policy's needsTimeSync setting.
            properties.setReadOnly(application.policy.needsTimeSync);
        }
        return properties;
    }

    /**
     * Checks the layout of a 56-byte static vector.
     *
     * @return 0 when valid, otherwise an error code
     */
    public static int validateStaticVector(byte[] staticVector) {
        // A null or empty array is rejected with -4001 before any index is read.
        if (StringUtils.isNullOrEmpty(staticVector)) {
            return -4001;
        }
        byte first = staticVector[0];
        // The vector must be exactly 56 bytes long and its first byte must equal 56; any other
        // shape falls through to -4002 at the end.
        if (staticVector.length == 56 && first == 56) {
            // Byte 21 is read unsigned and must be one of the twelve values listed, otherwise
            // -4003.
            int value21 = staticVector[21] & 0xff;
            if (value21 != 27 && value21 != 47 && value21 != 139 && value21 != 159 && value21 != 34 && value21 != 54
                    && value21 != 146 && value21 != 166 && value21 != 30 && value21 != 46 && value21 != 142
                    && value21 != 158) {
                return -4003;
            }
            byte value23 = staticVector[23];
            // Byte 23 is accepted only as 0, 1, 2 or 15.
            if (value23 != 0 && value23 != 1 && value23 != 2 && value23 != 15) {
                return -4003;
            }
            byte value24 = staticVector[24];
            // Byte 24 must lie between 4 and 15 unless byte 23 is 15, in which case byte 24 is not
            // checked; for example bytes 23 and 24 of 1 and 3 fail.
            if (value23 != 15 && (value24 < 4 || value24 > 15)) {
                return -4003;
            }
            byte value25 = staticVector[25];
            // Byte 25 must be 0, 1 or 2.
            if (value25 != 0 && value25 != 1 && value25 != 2) {
                return -4003;
            }
            byte value26 = staticVector[26];
            // From here each passing range check nests one level deeper, and a value out of any
            // range drops to the -4003 at the end; bytes are signed, so stored values above 127
            // read as negative and fail the checks that require 0 or more.
            if (value26 >= 0 && value26 <= 9) {
                byte value27 = staticVector[27];
                // Byte 27 is a decimal digit 0 to 9 or the value 15.
                if (value27 != 15 && (value27 < 0 || value27 > 9)) {
                    return -4003;
                }
                int value28 = staticVector[28] & 0xff;
                // Byte 28 is read unsigned and must lie between 10 and 200.
                if (value28 >= 10 && value28 <= 200) {
                    int high29 = (staticVector[29] & 0xf0) >> 4;
                    if (high29 >= 0 && high29 <= 255) {
                        byte value30 = staticVector[30];
                        // When the high nibble of byte 29 is non-zero, byte 30 must be exactly 1.
                        if (high29 != 0 && value30 != 1) {
                            return -4003;
                        }
                        byte value36 = staticVector[36];
                        // The first length comes from the low nibble of byte 36, and a nibble of 0
                        // stands for 16.
                        int firstLength = value36 & 0xf;
                        byte value39 = staticVector[39];
                        if (firstLength == 0) {
                            firstLength = 16;
                        }
                        int secondLength = 19;
                        int firstMax;
                        // When byte 39 is 2, nibbles 1 to 4 are mapped to 17 to 20 and the upper
                        // limit rises to 20; other nibbles keep their value, so a nibble of 3
                        // becomes a length of 19.
                        if (value39 == 2) {
                            if (firstLength != 1) {
                                if (firstLength != 2) {
                                    if (firstLength != 3) {
                                        if (firstLength == 4) {
                                            firstLength = 20;
                                        }
                                    } else {
                                        firstLength = 19;
                                    }
                                } else {
                                    firstLength = 18;
                                }
                            } else {
                                firstLength = 17;
                            }
                            firstMax = 20;
                        } else {
                            firstMax = 16;
                        }
                        // Without byte 39 equal to 2, nibbles 1 to 3 stay below 4 and fail here;
                        // for example a nibble of 2 with byte 39 of 0 gives length 2 and leads to
                        // -4003.
                        if (firstLength >= 4 && firstLength <= firstMax) {
                            // The high nibble of byte 36 is an extra count from 0 to 10, and
                            // length plus extra must not pass the limit: length 16 with extra 1
                            // gives 17, which is over 16 and fails.
                            int firstExtra = (value36 & 0xf0) >> 4;
                            if (firstExtra >= 0 && firstExtra <= 10) {
                                if (firstLength + firstExtra > firstMax) {
                                    return -4003;
                                }
                                // Byte 37 equal to 1 allows no extra count at all.
                                if (staticVector[37] == 1 && firstExtra > 0) {
                                    return -4003;
                                }
                                byte value45 = staticVector[45];
                                // The second length is checked the same way, using byte 45 and
                                // byte 49 as selector; here byte 49 must also lie between 0 and 2.
                                int secondNibble = value45 & 0xf;
                                byte value49 = staticVector[49];
                                if (value49 >= 0 && value49 <= 2) {
                                    if (secondNibble == 0) {
                                        secondNibble = 16;
                                    }
                                    int secondMax;
                                    // Nibbles 1, 2 and 4 map to 17, 18 and 20 here; nibble 3 sets
                                    // no length and keeps the 19 that secondLength was given when
                                    // declared, so that initial value must not change.
                                    if (value49 == 2) {
                                        if (secondNibble != 1) {
                                            if (secondNibble != 2) {
                                                if (secondNibble != 3) {
                                                    if (secondNibble == 4) {
                                                        secondMax = 20;
                                                        secondLength = 20;
                                                    } else {
                                                        secondLength = secondNibble;
                                                        secondMax = 20;
                                                    }
                                                } else {
                                                    secondMax = 20;
                                                }
                                            } else {
                                                secondMax = 20;
                                                secondLength = 18;
                                            }
                                        } else {
                                            secondMax = 20;
                                            secondLength = 17;
                                        }
                                    } else {
                                        // With byte 49 other than 2, the nibble is used as is with
                                        // a limit of 16, so nibbles 1 to 3 fail the range check
                                        // below.
                                        secondLength = secondNibble;
                                        secondMax = 16;
                                    }
                                    if (secondLength >= 4 && secondLength <= secondMax) {
                                        int secondExtra = (value45 & 0xf0) >> 4;
                                        if (secondExtra >= 0 && secondExtra <= 10) {
                                            if (secondLength + secondExtra > secondMax) {
                                                return -4003;
                                            }
                                            // Byte 46 plays the role for the second field that
                                            // byte 37 plays for the first.
                                            if (staticVector[46] == 1 && secondExtra > 0) {
                                                return -4003;
                                            }
                                            byte value47 = staticVector[47];
                                            // Byte 47 must lie between 0 and 3, and byte 48
                                            // between 0 and 8.
                                            if (value47 >= 0 && value47 <= 3) {
                                                byte value48 = staticVector[48];
                                                if (value48 >= 0 && value48 <= 8) {
                                                    byte value50 = staticVector[50];
                                                    int low50 = value50 & 0xf;
                                                    // The low nibble of byte 50 is a digit 0 to 9 or 15,
                                                    // and its high nibble must be 0 or 1.
                                                    if (low50 != 15 && (low50 < 0 || low50 > 9)) {
                                                        return -4003;
                                                    }
                                                    int high50 = (value50 & 0xf0) >> 4;
                                                    if (high50 >= 0 && high50 <= 1) {
                                                        byte value51 = staticVector[51];
                                                        int low51 = value51 & 0xf;
                                                        // Bytes 51 and 52 each need a low nibble from 0 to 7
                                                        // and a high nibble from 0 to 3.
                                                        if (low51 >= 0 && low51 <= 7) {
                                                            int high51 = (value51 & 0xf0) >> 4;
                                                            if (high51 >= 0 && high51 <= 3) {
                                                                byte value52 = staticVector[52];
                                                                int low52 = value52 & 0xf;
                                                                if (low52 >= 0 && low52 <= 7) {
                                                                    int high52 = (value52 & 0xf0) >> 4;
                                                                    if (high52 >= 0 && high52 <= 3) {
                                                                        byte value53 = staticVector[53];
                                                                        // Byte 53 of 0 or 1 is the last check; bytes 1 to
                                                                        // 20, 22, 31 to 35, 38, 40 to 44, 54 and 55 are
                                                                        // never examined.
                                                                        if (value53 >= 0 && value53 <= 1) {
                                                                            return 0;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached when any range check inside the nested block fails.
            return -4003;
        }
        // Returned when the length is not 56 or the first byte is not 56.
        return -4002;
    }

    /**
     * Builds the properties response from the vectors, or from the message when both vectors are null.
     */
    public static SyncResponse getObnezaProperties(byte[] staticVector, byte[] dynamicVector, String message) {
        SyncResponse response;
        try {
            DeviceApplication data;
            // With both vectors null the record is parsed from the hex message; with only the
            // dynamic vector null, from the static vector alone; otherwise from both vectors.
            if (staticVector == null && dynamicVector == null) {
                data = MessageCodec.parseText(message);
            } else if (dynamicVector == null) {
                data = MessageCodec.parse(staticVector);
            } else {
                data = MessageCodec.parseWithKey(staticVector, dynamicVector);
            }
            int index = 0;
            // The success code 0 is set first, then every field is copied from the parsed settings
            // and keys.
            response = new SyncResponse(0);
            response.setCode(data.settings.version);
            response.setSequence(data.keys.sequence);
            response.setDescription(data.settings.serialNumber);
            response.setEnabled(data.settings.passwordProtected);
            response.setRetries(data.keys.retriesLeft);
            response.setIndex(data.settings.passwordMinLength);
            response.setTotal(data.settings.passwordMaxLength);
            response.setChecked(data.settings.activationCodeFormat);
            response.setLevel(data.settings.passwordCheckLevel);
            response.setPending(data.settings.hasCheckByte);
            response.setMode(data.settings.maxRetries);
            response.setPhase(data.keys.mode);
            response.setOptions(data.settings.resetLimit);
            response.setExtra(data.keys.retriesLeft);
            // Readiness uses the primary group only, passing false so that just non-secondary
            // applications are examined.
            response.setReady(isDerivationAvailable(data, false));
            response.setValid(data.settings.useFirstHalf);
            response.setComplete(data.settings.passwordProtected);
            response.setActive(data.settings.passwordProtected);
            response.setVersion(data.settings.exponent);
            // The timestamp is the current clock in epoch seconds, so two calls on the same data
            // can return different responses.
            response.setTimestamp(System.currentTimeMillis() / 1000L);
            response.setSize(data.settings.iterations);
            response.setAborted(data.settings.legacyMode);
            response.setFinalized(data.settings.multiDevice);
            // The boolean is stored as a byte, 1 for true and 0 for false.
            response.setPriority((byte) (data.settings.useSecondHalf ? 1 : 0));
            response.setDone(data.keys.activated);
            response.setLocked(data.isExhausted());
            response.setData(data.settings.keyBytes);
            response.setNeedsSync(data.keys.includeInput);
            response.setChunk(data.keys.protocolLevel);
            response.setVerified(data.settings.deviceCodeIncluded);
            // statusEntry may be null; buildApplicationProperties then returns an empty
            // ResponseInfo instead of failing.
            response.setInfo(buildApplicationProperties(data.statusEntry));
            response.setFlags(data.settings.derivedCodeBits);
            response.setCategory(data.keys.platform);
            response.setSubtype(data.keys.keyVersion);
            response.setDirty(data.keys.extensionEnabled);
            response.setStatus(data.keys.status);
            // This is sized by entryCount, so entries() must return at least that
            // many entries.
            SyncResponse.ResponseInfo[] applicationProperties = new SyncResponse.ResponseInfo[data.entryCount];
            ObnezaSettings[] applications = data.entries();
            for (; index < data.entryCount; index++) {
                // Each of the first entryCount applications is converted in order, so the response
                // array keeps the record's entry order.
                applicationProperties[index] = buildApplicationProperties(applications[index]);
            }
            response.setEntries(applicationProperties);
        } catch (ObnezaException e) {
            // On failure a fresh response holding only the code replaces the partly filled one, so
            // no field set before the failure is returned.
            response = new SyncResponse(e.getErrorCode());
        } catch (Exception e) {
            response = new SyncResponse(-4999, e);
        }
        return response;
    }

    /**
     * Classifies an application by its algorithm code (bit 0x2000000 ignored).
     */
    public static byte getApplicationType(ObnezaSettings application) {
        AppPolicy policy = application.policy;
        byte type;
        // A custom algorithm gives type 5 without reading the algorithm bytes.
        if (policy.customAlgorithm) {
            type = 5;
        } else {
            // The algorithm bytes are read as an unsigned value with bit 0x2000000 cleared, so
            // 0x2000000 | 255 classifies the same as 255.
            long algorithm = ObnezaSettings.bytesToUnsignedInt(policy.algorithm) & ~0x2000000L;
            // 20992 or 59393 give type 1, 255 or 721104 give type 2, the seven values in the third
            // test give type 3, and any other code is classified by getDataFieldMode, which
            // returns 1 to 4.
            type = algorithm != 20992L && algorithm != 59393L
                    ? algorithm != 255L && algorithm != 721104L
                    ? algorithm != 1037056L && algorithm != 458752L && algorithm != 479232L && algorithm != 196608L
                    && algorithm != 217088L && algorithm != 5439488L && algorithm != 6311936L
                    ? getDataFieldMode(application) : (byte) 3 : (byte) 2 : (byte) 1;
        }
        return type;
    }

    /**
     * Maps an error code to its message text, rebuilt on each call with no caching; 0 has its own
     * text and any code not listed falls to the default message.
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case -4999:
                return decodeMessage53();
            case -4059:
                return decodeMessage26();
            case 0:
                return decodeMessage00();
            case -4045:
                return decodeMessage19();
            case -4044:
                return decodeMessage18();
            case -4087:
                return decodeMessage51();
            case -4086:
                return decodeMessage52();
            case -4085:
                return decodeMessage50();
            case -4084:
                return decodeMessage49();
            case -4083:
                return decodeMessage48();
            case -4082:
                return decodeMessage47();
            case -4081:
                return decodeMessage46();
            case -4080:
                return decodeMessage45();
            case -4079:
                return decodeMessage44();
            case -4078:
                return decodeMessage43();
            case -4077:
                return decodeMessage42();
            case -4076:
                return decodeMessage41();
            case -4075:
                return decodeMessage40();
            case -4074:
                return decodeMessage39();
            case -4073:
                return decodeMessage38();
            case -4072:
                return decodeMessage37();
            case -4071:
                return decodeMessage36();
            case -4070:
                return decodeMessage35();
            case -4069:
                return decodeMessage34();
            case -4068:
                return decodeMessage33();
            case -4067:
                return decodeMessage32();
            case -4066:
                return decodeMessage31();
            case -4065:
                return decodeMessage30();
            case -4064:
                return decodeMessage29();
            case -4063:
                return decodeMessage28();
            case -4056:
                return decodeMessage25();
            case -4055:
                return decodeMessage24();
            case -4054:
                return decodeMessage23();
            case -4053:
                return decodeMessage22();
            case -4052:
                return decodeMessage21();
            case -4051:
                return decodeMessage20();
            case -4039:
                return decodeMessage17();
            case -4038:
                return decodeMessage16();
            case -4037:
                return decodeMessage15();
            case -4036:
                return decodeMessage14();
            case -4035:
                return decodeMessage13();
            case -4034:
                return decodeMessage12();
            case -4033:
                return decodeMessage11();
            case -4032:
                return decodeMessage10();
            case -4031:
                return decodeMessage09();
            case -4030:
                return decodeMessage08();
            case -4029:
                return decodeMessage07();
            case -4028:
                return decodeMessage06();
            case -4027:
                return decodeMessage05();
            case -4026:
                return decodeMessage04();
            case -4025:
                return decodeMessage03();
            case -4024:
                return decodeMessage02();
            case -4023:
                return decodeMessage01();
            case -4022:
                return decodeMessage76();
            case -4021:
                return decodeMessage75();
            case -4020:
                return decodeMessage74();
            case -4019:
                return decodeMessage73();
            case -4018:
                return decodeMessage72();
            case -4017:
                return decodeMessage71();
            case -4016:
                return decodeMessage70();
            case -4015:
                return decodeMessage69();
            case -4014:
                return decodeMessage68();
            case -4013:
                return decodeMessage67();
            case -4012:
                return decodeMessage66();
            case -4011:
                return decodeMessage65();
            case -4010:
                return decodeMessage64();
            case -4009:
                return decodeMessage63();
            case -4008:
                return decodeMessage62();
            case -4007:
                return decodeMessage61();
            case -4006:
                return decodeMessage60();
            case -4005:
                return decodeMessage59();
            case -4004:
                return decodeMessage58();
            case -4003:
                return decodeMessage57();
            case -4002:
                return decodeMessage56();
            case -4001:
                return decodeMessage55();
            default:
                return decodeMessage27();
        }
    }

    /**
     * @return the given epoch time in seconds minus the current epoch time in seconds
     */
    public static long secondsUntil(long epochSeconds) {
        // Integer division drops the milliseconds; the result is negative when the given time has
        // passed, for example 1060 against a current 1000 gives 60.
        return epochSeconds - System.currentTimeMillis() / 1000L;
    }

    public static int validateBlock(byte[] block) {
        // Null is checked before length, so a null block gives -4007 and never reaches the length
        // test.
        if (block == null) {
            return -4007;
        }
        // Any length other than 16 bytes gives -4008.
        if (block.length != 16) {
            return -4008;
        }
        return 0;
    }

    /**
     * Checks that the message is hexadecimal and has an accepted length for its format.
     */
    public static int validateMessage(String message) {
        // The order of checks decides which code a bad message gets: null first, then non-hex
        // characters, then length.
        if (message == null) {
            return -4017;
        }
        if (!StringUtils.isHexadecimal(message)) {
            return -4019;
        }
        // Four characters or fewer are rejected here, which also keeps the charAt(3) below in
        // range.
        if (message.length() <= 4) {
            return -4018;
        }
        // Same fourth-character test as extractStaticVector: 0 to 7 select the short form, which
        // accepts only lengths 142, 146, 158 and 166, so length 150 gives -4018.
        if ((byte) (message.charAt(3) - 48) <= 7) {
            if (message.length() != 146 && message.length() != 142 && message.length() != 166 && message.length() != 158) {
                return -4018;
            }
        } else if (message.length() < 205 || message.length() > 1964) {
            return -4018;
        }
        return 0;
    }

    /**
     * Computes a check character over the first {@code count} digits using a
     * hybrid modulus scheme (modulus 10 when decimal, otherwise 16).
     *
     * @return the check character, or -1 on invalid input
     */
    public static byte computeCheckDigit(byte[] digits, int count, boolean decimal) {
        // A null array, or one shorter than count, returns -1; a count of 0 skips the loop.
        if (digits != null && digits.length >= count) {
            // The scheme works with modulus 10 for decimal input or 16 otherwise, and with modulus
            // plus one, 11 or 17, for the doubling step.
            byte modulus = (byte) (decimal ? 10 : 16);
            byte modulusPlusOne = (byte) (modulus + 1);
            int checkDigit = 0;
            // The running product starts at the modulus itself.
            byte product = modulus;
            for (int index = 0; index < count; index++) {
                byte digit = ObnezaSettings.hexDigitValue(digits[index]);
                // A character that hexDigitValue cannot read stops the computation with -1.
                if (digit < 0) {
                    return -1;
                }
                byte sum = (byte) (product + digit);
                // A sum above the modulus is reduced by it, while a sum equal to the modulus is
                // kept, so sum stays between 1 and the modulus.
                if (sum > modulus) {
                    sum -= modulus;
                }
                // The sum is doubled and brought back under modulus plus one; decimal input of the
                // single digit 1 gives sum 11 - 10 = 1, then product 2.
                product = (byte) (sum << 1);
                if (product > modulusPlusOne) {
                    product -= modulusPlusOne;
                }
            }
            // Continuing that example, 11 - 2 = 9 is the check value; a remainder equal to the
            // modulus leaves checkDigit at 0.
            byte remainder = (byte) (modulusPlusOne - product);
            if (remainder != modulus) {
                checkDigit = remainder;
            }
            // The value becomes an ASCII character: 0 to 9 become '0' to '9' and 10 to 15 become
            // 'A' to 'F', for example 12 gives 65 + 12 - 10 = 67, which is 'C'.
            if (checkDigit < 10) {
                checkDigit += 48;
            } else {
                checkDigit += 65;
                checkDigit -= 10;
            }
            return (byte) checkDigit;
        }
        return -1;
    }

    public static byte getDataFieldMode(ObnezaSettings application) {
        byte fieldCount = application.dataFieldCount;
        // An application with no data fields gets mode 1.
        if (fieldCount == 0) {
            return 1;
        }
        // A single field whose minimum and maximum lengths match skips this block and gets mode 2,
        // as does any application whose policy is responseOnly.
        if (fieldCount != 1 || application.dataFieldMinLengths[0] != application.dataFieldMaxLengths[0]) {
            AppPolicy policy = application.policy;
            if (!policy.responseOnly) {
                // Otherwise mode 4 needs a first field of minimum length 0 and startTimeAppData of
                // 0, and any other case gets mode 3; both arrays are read at index 0, so they must
                // be non-empty when fieldCount is non-zero.
                if (fieldCount > 0 && application.dataFieldMinLengths[0] == 0 && policy.startTimeAppData == 0L) {
                    return 4;
                }
                return 3;
            }
        }
        return 2;
    }

    /**
     * Checks whether every application in the given group supports code derivation.
     */
    public static boolean isDerivationAvailable(DeviceApplication data, boolean secondary) {
        // The device-level flag is checked first and ends the search when it is off.
        if (!data.settings.derivationAvailable) {
            return false;
        }
        ObnezaSettings[] applications = data.entries();
        // Starting at false means a group with no matching applications, or an entryCount of 0,
        // reports false.
        boolean available = false;
        for (int index = 0; index < data.entryCount; index++) {
            ObnezaSettings application = applications[index];
            // Only applications whose secondary flag equals the argument are examined; the others
            // are skipped.
            if (secondary && application.secondary || !secondary && !application.secondary) {
                byte type = getApplicationType(application);
                // The non-short-circuit | and & evaluate every operand but give the same result as
                // || and &&, so types 1 to 4 count as supported and type 5 does not.
                boolean supportedType = type == 3 | (type == 1 | type == 2 | type == 4);
                AppPolicy policy = application.policy;
                // An application qualifies only with a supported type, no derivation exclusion, no
                // HMAC and the derivable flag set.
                available = supportedType & !policy.derivationExcluded & !policy.useHmac & policy.derivable;
                if (!available) {
                    // The first application that does not qualify ends the loop with false;
                    // otherwise the value left after the last examined application is true.
                    return available;
                }
            }
        }
        return available;
    }

    /**
     * Derives a numeric code from the hash of the input, truncated either to a
     * bit length or to a number of decimal digits, optionally followed by the
     * 5-bit device code.
     *
     * @return the derived code, or null when no derivation applies
     */
    public static byte[] deriveCode(DeviceApplication data, ObnezaSettings application, String input, boolean forced) {
        // Availability is judged for the group that matches this application's secondary flag.
        boolean available = isDerivationAvailable(data, application.secondary);
        int index = 0;
        // Derivation counts as requested when forced is set, or when the keys ask for the input to
        // be included and the group supports derivation; for example forced false with
        // includeInput false gives 0.
        int derivationRequested = !forced && (!data.keys.includeInput || !available) ? 0 : 1;
        byte[] code;
        // An empty input gives null, as does a call where neither the device code is included nor
        // derivation is requested; with deviceCodeIncluded set, a code is built even when
        // derivation is not available.
        if (!StringUtils.isEmptyString(input) && (data.settings.deviceCodeIncluded || derivationRequested != 0)) {
            // The input is hashed with selector 3, and the first 4 bytes of the digest are read as
            // an unsigned 32-bit value.
            long value = ObnezaSettings.bytesToUnsignedInt(ObnezaSettings.copySubArray(StringUtils.hash((byte) 3, input.getBytes()).getData(), 0, 4));
            DeviceSettings settings = data.settings;
            byte digits = settings.derivedCodeDigits;
            if (digits == 0) {
                // In bit mode the top bits are kept, leaving five bits free when the device code
                // follows: 20 bits with a device code shift right by 32 - 20 + 5 = 17, keeping 15
                // bits.
                value >>= 32 - settings.derivedCodeBits + (settings.deviceCodeIncluded ? 5 : 0);
            }
            if (settings.deviceCodeIncluded) {
                // The value moves up five bits and the platform is added in the low bits, so the
                // earlier example grows back to 20 bits; the platform stays within those five bits
                // only when it is below 32.
                value = (value << 5) + data.keys.platform;
            }
            if (digits != 0) {
                long modulus = 1L;
                // The modulus is 10 raised to the digit count, for example 6 digits give
                // 1,000,000, and 4,294,967,295 reduced by it gives 967,295.
                for (; index < data.settings.derivedCodeDigits; index++) {
                    modulus *= 10L;
                }
                value %= modulus;
            }
            // The final value, in bit or digit form, is returned as bytes through longToBytes.
            code = ObnezaSettings.longToBytes(value);
        } else {
            code = null;
        }
        return code;
    }
}
