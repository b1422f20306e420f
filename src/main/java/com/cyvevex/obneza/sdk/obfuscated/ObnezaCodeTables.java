package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Hex chunks that TableProvider.loadTableD decodes back to back into one
 * 65536-byte buffer.
 * The maker's table data is hidden and not here: each chunk is a zero placeholder of its
 * size, built when first used.
 */
final class ObnezaCodeTables {

    /**
     * Four chunks of 16384 bytes make 65536; each string holds 32768 hex characters. Resizing one
     * chunk shifts every later chunk.
     */
    static final class PackedStrings {
        /** 16384 zero bytes. */
        static final String table = "00".repeat(16384);
    }

    static final class Table {
        /** 16384 zero bytes. */
        static final String data = "00".repeat(16384);
    }

    static final class LookupTable {
        /** 16384 zero bytes. */
        static final String encodedTable = "00".repeat(16384);
    }

    static final class RecordData {
        /** 16384 zero bytes. */
        static final String records = "00".repeat(16384);
    }

    /**
     * Holds only constants and is never instantiated.
     */
    private ObnezaCodeTables() {
    }
}
