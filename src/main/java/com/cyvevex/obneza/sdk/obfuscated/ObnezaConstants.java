package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Hex chunks that TableProvider.loadTableG decodes back to back into one
 * 110592-byte buffer.
 * The maker's table data is hidden and not here: each chunk is a zero placeholder of its
 * size, built when first used.
 */
final class ObnezaConstants {

    /**
     * Six chunks of 18432 bytes make 110592; each string holds 36864 hex characters. Resizing one
     * chunk shifts every later chunk.
     */
    static final class EncodedData {
        /** 18432 zero bytes. */
        static final String encodedData = "00".repeat(18432);
    }

    static final class StringTable {
        /** 18432 zero bytes. */
        static final String data = "00".repeat(18432);
    }

    static final class EncodedStrings {
        /** 18432 zero bytes. */
        static final String encodedText = "00".repeat(18432);
    }

    static final class Table {
        /** 18432 zero bytes. */
        static final String encodedData = "00".repeat(18432);
    }

    static final class ConstantBlock {
        /** 18432 zero bytes. */
        static final String blob = "00".repeat(18432);
    }

    static final class EncodedTable {
        /** 18432 zero bytes. */
        static final String encodedData = "00".repeat(18432);
    }

    /**
     * Holds only constants and is never instantiated.
     */
    private ObnezaConstants() {
    }
}
