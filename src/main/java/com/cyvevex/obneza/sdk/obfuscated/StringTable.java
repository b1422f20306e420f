package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Hex chunks that TableProvider.loadTableH decodes back to back into one
 * 147456-byte buffer.
 * The maker's table data is hidden and not here: each chunk is a zero placeholder of its
 * size, built when first used.
 */
final class StringTable {

    /**
     * Eight chunks of 18432 bytes make 147456; each string holds 36864 hex characters. Resizing
     * one chunk shifts every later chunk.
     */
    static final class EncodedStrings {
        /** 18432 zero bytes. */
        static final String encodedValue = "00".repeat(18432);
    }

    static final class Table {
        /** 18432 zero bytes. */
        static final String hexData = "00".repeat(18432);
    }

    static final class StringData {
        /** 18432 zero bytes. */
        static final String table = "00".repeat(18432);
    }

    static final class ScrambledStrings {
        /** 18432 zero bytes. */
        static final String scrambledPayload = "00".repeat(18432);
    }

    static final class EncodedData {
        /** 18432 zero bytes. */
        static final String payload = "00".repeat(18432);
    }

    static final class PayloadTable {
        /** 18432 zero bytes. */
        static final String payload = "00".repeat(18432);
    }

    static final class EncodedTable {
        /** 18432 zero bytes. */
        static final String encodedTable = "00".repeat(18432);
    }

    static final class EncodedTable2 {
        /** 18432 zero bytes. */
        static final String encodedData = "00".repeat(18432);
    }

    /**
     * Holds only constants and is never instantiated.
     */
    private StringTable() {
    }
}
