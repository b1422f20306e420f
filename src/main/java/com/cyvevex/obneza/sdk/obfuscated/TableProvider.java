package com.cyvevex.obneza.sdk.obfuscated;

import cipher.CipherContext;
import crypto.StringUtils;
import crypto.aes.AesBuffers;
import crypto.aes.LookupTableFactory;

/**
 * Lazily decodes and caches lookup tables built from hex-encoded chunks.
 */
public final class TableProvider {
    /**
     * Each field stays null until its loader first runs, and is then reused for the life of the
     * class.
     */
    private static CipherContext tableSetA;
    private static CipherContext tableSetB;
    private static byte[][][][] tableC;
    private static byte[][][][] tableD;
    private static byte[][][][][] tableE;
    private static byte[][][][][] tableF;
    private static byte[][][][][][] tableG;
    private static byte[][][][][] tableH;
    private static byte[][][][][][] tableI;
    private static byte[][][][] tableJ;
    private static byte[][][][][] tableK;
    private static byte[][][][] tableL;

    public static CipherContext loadTableSetA() {
        if (tableSetA == null) {
            // The buffer size is fixed. The seven chunks are decoded back to back, each starting
            // where the previous one ended, so their order sets the byte layout passed to the
            // factory.
            final byte[] data = new byte[131120];

            int offset = 0;
            offset += StringUtils.decodeHexInto(ProfileSettings.First.hex, data, offset);
            offset += StringUtils.decodeHexInto(ProfileSettings.Second.hex, data, offset);
            offset += StringUtils.decodeHexInto(ProfileSettings.Third.hex, data, offset);
            offset += StringUtils.decodeHexInto(ProfileSettings.Fourth.hex, data, offset);
            offset += StringUtils.decodeHexInto(ProfileSettings.Fifth.hex, data, offset);
            offset += StringUtils.decodeHexInto(ProfileSettings.Sixth.hex, data, offset);
            offset += StringUtils.decodeHexInto(ProfileSettings.Seventh.hex, data, offset);

            // Assigned only after the buffer is fully decoded.
            tableSetA = LookupTableFactory.createCipherContext(data);
        }

        return tableSetA;
    }

    public static CipherContext loadTableSetB() {
        if (tableSetB == null) {
            // Same fixed size and chunk-in-order layout as set A, but built from a different
            // source.
            final byte[] data = new byte[131120];

            int offset = 0;
            offset += StringUtils.decodeHexInto(SessionState.First.hex, data, offset);
            offset += StringUtils.decodeHexInto(SessionState.Second.hex, data, offset);
            offset += StringUtils.decodeHexInto(SessionState.Third.hex, data, offset);
            offset += StringUtils.decodeHexInto(SessionState.Fourth.hex, data, offset);
            offset += StringUtils.decodeHexInto(SessionState.Fifth.hex, data, offset);
            offset += StringUtils.decodeHexInto(SessionState.Sixth.hex, data, offset);
            offset += StringUtils.decodeHexInto(SessionState.Seventh.hex, data, offset);

            tableSetB = LookupTableFactory.createCipherContext(data);
        }

        return tableSetB;
    }

    public static byte[][][][] loadTableC() {
        if (tableC == null) {
            // The whole table comes from one hex string, decoded in a single call.
            final byte[] data = StringUtils.fromHex(KernelHexData.kernelHex);
            tableC = AesBuffers.allocateTableC();
            LookupTableFactory.decodeTableC(data, tableC);
        }

        return tableC;
    }

    public static byte[][][][] loadTableD() {
        if (tableD == null) {
            // The four chunks fill this buffer in order. The table is allocated first, then filled
            // from the decoded bytes.
            final byte[] data = new byte[65536];

            int offset = 0;
            offset += StringUtils.decodeHexInto(ObnezaCodeTables.PackedStrings.table, data, offset);
            offset += StringUtils.decodeHexInto(ObnezaCodeTables.Table.data, data, offset);
            offset += StringUtils.decodeHexInto(ObnezaCodeTables.LookupTable.encodedTable, data, offset);
            offset += StringUtils.decodeHexInto(ObnezaCodeTables.RecordData.records, data, offset);

            tableD = AesBuffers.allocateTableD();
            LookupTableFactory.decodeTableD(data, tableD);
        }

        return tableD;
    }

    public static byte[][][][][] loadTableE() {
        if (tableE == null) {
            // Same pattern as table D, using four chunks and a different fixed size.
            final byte[] data = new byte[61440];

            int offset = 0;
            offset += StringUtils.decodeHexInto(StringConstants.Payload.data, data, offset);
            offset += StringUtils.decodeHexInto(StringConstants.EncodedTable.table, data, offset);
            offset += StringUtils.decodeHexInto(StringConstants.EncodedPayload.payload, data, offset);
            offset += StringUtils.decodeHexInto(StringConstants.EncodedTable2.payload, data, offset);

            tableE = AesBuffers.allocateTableE();
            LookupTableFactory.decodeTableE(data, tableE);
        }

        return tableE;
    }

    public static byte[][][][][] loadTableF() {
        if (tableF == null) {
            // Eight chunks are decoded in order. Changing the sequence or any chunk changes the
            // table contents.
            final byte[] data = new byte[147456];

            int offset = 0;
            offset += StringUtils.decodeHexInto(ConstantHolder.EncodedBlob.encodedPayload, data, offset);
            offset += StringUtils.decodeHexInto(ConstantHolder.EncodedBlob2.encodedData, data, offset);
            offset += StringUtils.decodeHexInto(ConstantHolder.EncodedPayload.encodedPayload, data, offset);
            offset += StringUtils.decodeHexInto(ConstantHolder.EncodedData.encodedBlob, data, offset);
            offset += StringUtils.decodeHexInto(ConstantHolder.EncodedDataHolder.encodedData, data, offset);
            offset += StringUtils.decodeHexInto(ConstantHolder.KeyMaterial.payload, data, offset);
            offset += StringUtils.decodeHexInto(ConstantHolder.HexData.blobData, data, offset);
            offset += StringUtils.decodeHexInto(ConstantHolder.EncodedBlob3.hexPayload, data, offset);

            tableF = AesBuffers.allocateTableF();
            LookupTableFactory.decodeTableF(data, tableF);
        }

        return tableF;
    }


    public static byte[][][][][][] loadTableG() {
        if (tableG == null) {
            // Six chunks fill a 110592-byte buffer in order before decoding into a six-level
            // array.
            final byte[] data = new byte[110592];

            int offset = 0;
            offset += StringUtils.decodeHexInto(ObnezaConstants.EncodedData.encodedData, data, offset);
            offset += StringUtils.decodeHexInto(ObnezaConstants.StringTable.data, data, offset);
            offset += StringUtils.decodeHexInto(ObnezaConstants.EncodedStrings.encodedText, data, offset);
            offset += StringUtils.decodeHexInto(ObnezaConstants.Table.encodedData, data, offset);
            offset += StringUtils.decodeHexInto(ObnezaConstants.ConstantBlock.blob, data, offset);
            offset += StringUtils.decodeHexInto(ObnezaConstants.EncodedTable.encodedData, data, offset);

            tableG = AesBuffers.allocateTableG();
            LookupTableFactory.decodeTableG(data, tableG);
        }

        return tableG;
    }

    public static byte[][][][][] loadTableH() {
        if (tableH == null) {
            // Eight chunks fill the buffer in order, and that layout is passed to the decoder for
            // H.
            final byte[] data = new byte[147456];

            int offset = 0;
            offset += StringUtils.decodeHexInto(StringTable.EncodedStrings.encodedValue, data, offset);
            offset += StringUtils.decodeHexInto(StringTable.Table.hexData, data, offset);
            offset += StringUtils.decodeHexInto(StringTable.StringData.table, data, offset);
            offset += StringUtils.decodeHexInto(StringTable.ScrambledStrings.scrambledPayload, data, offset);
            offset += StringUtils.decodeHexInto(StringTable.EncodedData.payload, data, offset);
            offset += StringUtils.decodeHexInto(StringTable.PayloadTable.payload, data, offset);
            offset += StringUtils.decodeHexInto(StringTable.EncodedTable.encodedTable, data, offset);
            offset += StringUtils.decodeHexInto(StringTable.EncodedTable2.encodedData, data, offset);

            tableH = AesBuffers.allocateTableH();
            LookupTableFactory.decodeTableH(data, tableH);
        }

        return tableH;
    }


    public static byte[][][][][][] loadTableI() {
        if (tableI == null) {
            // Six chunks are decoded in order. The buffer size matches table G.
            final byte[] data = new byte[110592];

            int offset = 0;
            offset += StringUtils.decodeHexInto(StringTable2.Constants.encodedPayload, data, offset);
            offset += StringUtils.decodeHexInto(StringTable2.EncodedStrings.encodedPayload, data, offset);
            offset += StringUtils.decodeHexInto(StringTable2.HexConstants.hexTable, data, offset);
            offset += StringUtils.decodeHexInto(StringTable2.Data.payload, data, offset);
            offset += StringUtils.decodeHexInto(StringTable2.EncodedStrings2.payload, data, offset);
            offset += StringUtils.decodeHexInto(StringTable2.StringConstants.encodedData, data, offset);

            tableI = AesBuffers.allocateTableI();
            LookupTableFactory.decodeTableI(data, tableI);
        }

        return tableI;
    }

    public static byte[][][][] loadTableJ() {
        if (tableJ == null) {
            // Four chunks fill a 65536-byte buffer, the same size as table D.
            final byte[] data = new byte[65536];

            int offset = 0;
            offset += StringUtils.decodeHexInto(EncodedStringHolder.StringTable.encodedData, data, offset);
            offset += StringUtils.decodeHexInto(EncodedStringHolder.EncodedStringTable.payload, data, offset);
            offset += StringUtils.decodeHexInto(EncodedStringHolder.EncodedStrings.encodedTable, data, offset);
            offset += StringUtils.decodeHexInto(EncodedStringHolder.EncodedData.encodedText, data, offset);

            tableJ = AesBuffers.allocateTableJ();
            LookupTableFactory.decodeTableJ(data, tableJ);
        }

        return tableJ;
    }

    public static byte[][][][][] loadTableK() {
        if (tableK == null) {
            // Four chunks fill a 61440-byte buffer, the same size as table E.
            final byte[] data = new byte[61440];

            int offset = 0;
            offset += StringUtils.decodeHexInto(StringConstants2.Payload.encodedData, data, offset);
            offset += StringUtils.decodeHexInto(StringConstants2.Table.encodedData, data, offset);
            offset += StringUtils.decodeHexInto(StringConstants2.StringData.payload, data, offset);
            offset += StringUtils.decodeHexInto(StringConstants2.Lookup.payload, data, offset);

            tableK = AesBuffers.allocateTableK();
            LookupTableFactory.decodeTableK(data, tableK);
        }

        return tableK;
    }

    public static byte[][][][] loadTableL() {
        if (tableL == null) {
            // Decoded from a single hex string, like table C.
            final byte[] data = StringUtils.fromHex(BlobHexData.blobHex);
            tableL = AesBuffers.allocateTableL();
            LookupTableFactory.decodeTableL(data, tableL);
        }

        return tableL;
    }
}
