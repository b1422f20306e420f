package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Hex chunks that TableProvider.loadTableE decodes back to back into one
 * 61440-byte buffer.
 * The maker's table data is hidden and not here: each chunk is a zero placeholder of its
 * size, built when first used.
 */
final class StringConstants {

    /**
     * Four chunks of 15360 bytes make 61440; each string holds 30720 hex characters. Resizing one
     * chunk shifts every later chunk.
     */
    static final class Payload {
        /** 15360 zero bytes. */
        static final String data = "00".repeat(15360);
    }

    static final class EncodedTable {
        /** 15360 zero bytes. */
        static final String table = "00".repeat(15360);
    }

    static final class EncodedPayload {
        /** 15360 zero bytes. */
        static final String payload = "00".repeat(15360);
    }

    static final class EncodedTable2 {
        /** 15360 zero bytes. */
        static final String payload = "00".repeat(15360);
    }

    /**
     * Holds only constants and is never instantiated.
     */
    private StringConstants() {
    }
}
