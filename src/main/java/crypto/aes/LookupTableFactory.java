package crypto.aes;

import cipher.CipherContext;

/**
 * Builds the lookup tables of the table-driven cipher from the code's hidden table data. That
 * data is not decoded here: the tables keep the zeroes AesBuffers allocated them with, and the
 * entry and exit encodings pass the state through unchanged.
 */
public final class LookupTableFactory {

    /**
     * data is not read, and every call returns a separate new CipherContext.
     */
    public static CipherContext createCipherContext(byte[] data) {
        return new CipherContext();
    }

    public static void decodeTableC(byte[] data, byte[][][][] table) {
    }

    public static void decodeTableD(byte[] data, byte[][][][] table) {
    }

    public static void decodeTableE(byte[] data, byte[][][][][] table) {
    }

    public static void decodeTableF(byte[] data, byte[][][][][] table) {
    }

    public static void decodeTableG(byte[] data, byte[][][][][][] table) {
    }

    public static void decodeTableH(byte[] data, byte[][][][][] table) {
    }

    public static void decodeTableI(byte[] data, byte[][][][][][] table) {
    }

    public static void decodeTableJ(byte[] data, byte[][][][] table) {
    }

    public static void decodeTableK(byte[] data, byte[][][][][] table) {
    }

    public static void decodeTableL(byte[] data, byte[][][][] table) {
    }
}
