package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Hex chunks that TableProvider.loadTableI decodes back to back into one
 * 110592-byte buffer.
 * The maker's table data is hidden and not here: each chunk is a zero placeholder of its
 * size, built when first used.
 */
final class StringTable2 {

    /**
     * Six chunks of 18432 bytes make 110592; each string holds 36864 hex characters. Resizing one
     * chunk shifts every later chunk.
     */
    static final class Constants {
        /** 18432 zero bytes. */
        static final String encodedPayload = "00".repeat(18432);
    }

    static final class EncodedStrings {
        /** 18432 zero bytes. */
        static final String encodedPayload = "00".repeat(18432);
    }

    static final class HexConstants {
        /** 18432 zero bytes. */
        static final String hexTable = "00".repeat(18432);
    }

    static final class Data {
        /** 18432 zero bytes. */
        static final String payload = "00".repeat(18432);
    }

    static final class EncodedStrings2 {
        /** 18432 zero bytes. */
        static final String payload = "00".repeat(18432);
    }

    static final class StringConstants {
        /** 18432 zero bytes. */
        static final String encodedData = "00".repeat(18432);
    }

    /**
     * Holds only constants and is never instantiated.
     */
    private StringTable2() {
    }
}
