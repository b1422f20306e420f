package com.cyvevex.obneza.sdk.obfuscated;

/**
 * Hex chunks that TableProvider.loadTableF decodes back to back into one
 * 147456-byte buffer.
 * The maker's table data is hidden and not here: each chunk is a zero placeholder of its
 * size, built when first used.
 */
final class ConstantHolder {

    /**
     * Eight chunks of 18432 bytes make 147456; each string holds two hex characters per byte,
     * 36864 in all. Resizing one chunk shifts every later chunk in the buffer.
     */
    static final class EncodedBlob {
        /** 18432 zero bytes. */
        static final String encodedPayload = "00".repeat(18432);
    }

    static final class EncodedBlob2 {
        /** 18432 zero bytes. */
        static final String encodedData = "00".repeat(18432);
    }

    static final class EncodedPayload {
        /** 18432 zero bytes. */
        static final String encodedPayload = "00".repeat(18432);
    }

    static final class EncodedData {
        /** 18432 zero bytes. */
        static final String encodedBlob = "00".repeat(18432);
    }

    static final class EncodedDataHolder {
        /** 18432 zero bytes. */
        static final String encodedData = "00".repeat(18432);
    }

    static final class KeyMaterial {
        /** 18432 zero bytes. */
        static final String payload = "00".repeat(18432);
    }

    static final class HexData {
        /** 18432 zero bytes. */
        static final String blobData = "00".repeat(18432);
    }

    static final class EncodedBlob3 {
        /** 18432 zero bytes. */
        static final String hexPayload = "00".repeat(18432);
    }

    /**
     * Holds only constants and is never instantiated.
     */
    private ConstantHolder() {
    }
}
