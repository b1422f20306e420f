package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Hex chunks that TableProvider.loadTableK decodes back to back into one
 * 61440-byte buffer.
 * The maker's table data is hidden and not here: each chunk is a zero placeholder of its
 * size, built when first used.
 */
final class StringConstants2 {

    /**
     * Four chunks of 15360 bytes make 61440; each string holds 30720 hex characters. Resizing one
     * chunk shifts every later chunk.
     */
    static final class Payload {
        /** 15360 zero bytes. */
        static final String encodedData = "00".repeat(15360);
    }

    static final class Table {
        /** 15360 zero bytes. */
        static final String encodedData = "00".repeat(15360);
    }

    static final class StringData {
        /** 15360 zero bytes. */
        static final String payload = "00".repeat(15360);
    }

    static final class Lookup {
        /** 15360 zero bytes. */
        static final String payload = "00".repeat(15360);
    }

    /**
     * Holds only constants and is never instantiated.
     */
    private StringConstants2() {
    }
}
