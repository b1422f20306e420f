package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Hex chunks that TableProvider.loadTableJ decodes back to back into one
 * 65536-byte buffer.
 * The maker's table data is hidden and not here: each chunk is a zero placeholder of its
 * size, built when first used.
 */
final class EncodedStringHolder {

    /**
     * Four chunks of 16384 bytes make 65536; each string holds 32768 hex characters. Resizing one
     * chunk shifts every later chunk.
     */
    static final class StringTable {
        /** 16384 zero bytes. */
        static final String encodedData = "00".repeat(16384);
    }

    static final class EncodedStringTable {
        /** 16384 zero bytes. */
        static final String payload = "00".repeat(16384);
    }

    static final class EncodedStrings {
        /** 16384 zero bytes. */
        static final String encodedTable = "00".repeat(16384);
    }

    static final class EncodedData {
        /** 16384 zero bytes. */
        static final String encodedText = "00".repeat(16384);
    }

    /**
     * Holds only constants and is never instantiated.
     */
    private EncodedStringHolder() {
    }
}
