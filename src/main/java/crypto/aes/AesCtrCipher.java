/*
 * Builds a 16-byte block transform out of lookup tables and uses it in counter mode, where each
 * counter block is turned into keystream that is XORed into the message, so one call both encrypts
 * and decrypts. ctrCrypt loads two CipherContext objects and ten tables from TableProvider while
 * holding a class-wide lock. It then passes them to ctrCryptWithTables, which checks the version
 * bytes, message, IV and table sizes before looping over the blocks. cipherBlock runs the
 * AesRoundOps steps in a fixed order over one state matrix. Errors come back as negative codes in
 * OperationResult, with 0 meaning success.
 */
package crypto.aes;

import cipher.CipherContext;
import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.obneza.sdk.obfuscated.TableProvider;
import crypto.OperationResult;

public class AesCtrCipher {
    /**
     * Transforms exactly one 16-byte block with tables the caller supplies. A null block gives
     * -4205, an empty block or any length other than 16 gives -4206, and bad tables give -4231.
     */
    public static OperationResult encryptBlock(CipherContext firstCipher, byte[][][][] sepTableA, byte[][][][] sepTableB, byte[][][][][] table8bitA, byte[][][][][] table8bitB, byte[][][][][][] table4bitA, byte[][][][][] table4bitB, byte[][][][][][] table4bitC, byte[][][][] table2bitA, byte[][][][][] table2bitB, CipherContext lastCipher, byte[][][][] sepTableC, byte[] inputBlock) {
        try {
            checkNotEmpty(inputBlock);
            if (inputBlock.length != 16) {
                return new OperationResult(-4206);
            }
            // cipherBlock indexes the tables without checking them, so their sizes must be checked
            // first; a wrong shape would otherwise end up as an index exception and the generic
            // -4299.
            checkTables(sepTableA, sepTableB, table8bitA, table8bitB, table4bitA, table4bitB, table4bitC, table2bitA, table2bitB, sepTableC);

            return new OperationResult(0, cipherBlock(firstCipher, lastCipher, sepTableA, sepTableB, table8bitA, table8bitB, table4bitA, table4bitB, table4bitC, table2bitA, table2bitB, sepTableC, inputBlock));
        } catch (UtilitiesSDKException e) {
            // Validation failures carry their own code out through e.getErrorCode().
            return new OperationResult(e.getErrorCode());
        } catch (Exception e) {
            // Any other runtime failure, for example a transform that throws, becomes the
            // catch-all code -4299.
            return new OperationResult(-4299);
        }
    }

    /**
     * Only the pair (3, 4) passes. The first byte is tested first, so (2, 5) reports -4201 and
     * never -4202.
     */
    private static void checkVersion(byte v1, byte v2) throws UtilitiesSDKException {
        if (v1 != 3) {
            throw new UtilitiesSDKException(-4201);
        }
        if (v2 != 4) {
            throw new UtilitiesSDKException(-4202);
        }
    }

    /**
     * Null is tested before length, so a null array gives -4205 rather than a
     * NullPointerException.
     */
    private static void checkNotEmpty(byte[] bytes) throws UtilitiesSDKException{
        if (bytes == null){
            throw new UtilitiesSDKException(-4205);
        }
        if (bytes.length == 0){
            throw new UtilitiesSDKException(-4206);
        }
    }



    // Each table must hold exactly the expected total number of entries; malformed tables map to -4231.
    private static void checkTables(byte[][][][] sepTableA, byte[][][][] sepTableB, byte[][][][][] table8bitA, byte[][][][][] table8bitB, byte[][][][][][] table4bitA, byte[][][][][] table4bitB, byte[][][][][][] table4bitC, byte[][][][] table2bitA, byte[][][][][] table2bitB, byte[][][][] sepTableC) throws UtilitiesSDKException {
        try {
            // Each size is the product of the lengths along the first element at every level, so
            // the check assumes rectangular arrays. The 4x4x2x16 layout that lookupByte reads for
            // each cell gives 512.
            int numberOfElements = sepTableA.length * sepTableA[0].length * sepTableA[0][0].length * sepTableA[0][0][0].length;
            if (numberOfElements != 512) {
                throw new UtilitiesSDKException(-4231);
            }
            numberOfElements = sepTableB.length * sepTableB[0].length * sepTableB[0][0].length * sepTableB[0][0][0].length;
            if (numberOfElements != 65536) {
                throw new UtilitiesSDKException(-4231);
            }
            // invTableRound folds each cell through 15 lookupPair tables, each with two 128-byte
            // halves: 16 x 15 x 2 x 128 = 61440.
            numberOfElements = table8bitA.length * table8bitA[0].length * table8bitA[0][0].length * table8bitA[0][0][0].length * table8bitA[0][0][0][0].length;
            if (numberOfElements != 61440) {
                throw new UtilitiesSDKException(-4231);
            }
            // Nine rounds of tableRoundColumns, each with 16 cells x 256 values x 4 output bytes:
            // 9 x 16384 = 147456.
            numberOfElements = table8bitB.length * table8bitB[0].length * table8bitB[0][0].length * table8bitB[0][0][0].length * table8bitB[0][0][0][0].length;
            if (numberOfElements != 147456) {
                throw new UtilitiesSDKException(-4231);
            }
            // invTableRoundShort uses 3 pairs per cell over nine rounds: 9 x 16 x 3 x 2 x 128 =
            // 110592.
            numberOfElements = table4bitA.length * table4bitA[0].length * table4bitA[0][0].length * table4bitA[0][0][0].length * table4bitA[0][0][0][0].length * table4bitA[0][0][0][0][0].length;
            if (numberOfElements != 110592) {
                throw new UtilitiesSDKException(-4231);
            }
            numberOfElements = table4bitB.length * table4bitB[0].length * table4bitB[0][0].length * table4bitB[0][0][0].length * table4bitB[0][0][0][0].length;
            if (numberOfElements != 147456) {
                throw new UtilitiesSDKException(-4231);
            }
            numberOfElements = table4bitC.length * table4bitC[0].length * table4bitC[0][0].length * table4bitC[0][0][0].length * table4bitC[0][0][0][0].length * table4bitC[0][0][0][0][0].length;
            if (numberOfElements != 110592) {
                throw new UtilitiesSDKException(-4231);
            }
            // tableRound uses 16 cells x 256 values x 16 output bytes = 65536.
            numberOfElements = table2bitA.length * table2bitA[0].length * table2bitA[0][0].length * table2bitA[0][0][0].length;
            if (numberOfElements != 65536) {
                throw new UtilitiesSDKException(-4231);
            }
            numberOfElements = table2bitB.length * table2bitB[0].length * table2bitB[0][0].length * table2bitB[0][0][0].length * table2bitB[0][0][0][0].length;
            if (numberOfElements != 61440) {
                throw new UtilitiesSDKException(-4231);
            }
            numberOfElements = sepTableC.length * sepTableC[0].length * sepTableC[0][0].length * sepTableC[0][0][0].length;
            if (numberOfElements != 512) {
                throw new UtilitiesSDKException(-4231);
            }
        }
        catch (Exception e) {
            // Null tables, zero-length levels and the -4231 throws above all arrive here, so every
            // table problem is reported as -4231.
            throw new UtilitiesSDKException(-4231);
        }
    }


    /**
     * Performs no validation of its own. encryptLastRound writes 16 bytes, so the input must be 16
     * bytes long, and every per-round table needs at least nine entries in its first dimension.
     */
    public static byte[] cipherBlock(CipherContext firstCipher, CipherContext lastRoundCipher, byte[][][][] sepTableA, byte[][][][] sepTableB, byte[][][][][] table8bitA, byte[][][][][] table8bitB, byte[][][][][][] table4bitA, byte[][][][][] table4bitB, byte[][][][][][] table4bitC, byte[][][][] table2bitA, byte[][][][][] table2bitB, byte[][][][] sepTableC, byte[] inputBlock) {

//		PROCESS
        byte[] output = new byte[inputBlock.length];
        byte[][] matrix = AesBuffers.newStateMatrix();
        byte[][][] looupTableResult = AesBuffers.newShortLookupBuffer();
        byte[][][] looupTableResultB = AesBuffers.newLongLookupBuffer();
        // The first context and sepTableA load the state. tableRoundFirst then spreads each cell
        // over 16 buffer slots, and invRoundFirst folds those slots back into one byte per cell.
        AesRoundOps.addRoundKey(matrix, inputBlock, firstCipher, sepTableA);
        AesRoundOps.tableRoundFirst(looupTableResultB, matrix, sepTableB);
        AesRoundOps.invRoundFirst(matrix, looupTableResultB, table8bitA);
        // Each of the nine rounds uses slice i of its four round tables: a column expand and fold,
        // then a second column expand and fold.
        for (int i = 0; i < 9; i++) {
            AesRoundOps.shiftRows(matrix);
            AesRoundOps.tableRoundColumns(looupTableResult, matrix, table8bitB[i]);
            AesRoundOps.invRoundShort(matrix, looupTableResult, table4bitA[i]);
            AesRoundOps.tableRoundWrapped(looupTableResult, matrix, table4bitB[i]);
            AesRoundOps.invRoundShortLast(matrix, looupTableResult, table4bitC[i]);
        }
        // The final stage matches the first stage, using table2bitA and table2bitB. sepTableC and
        // the last context then produce the output bytes.
        AesRoundOps.shiftRows(matrix);
        AesRoundOps.tableRoundLast(looupTableResultB, matrix, table2bitA);
        AesRoundOps.invRoundLast(matrix, looupTableResultB, table2bitB);
        AesRoundOps.encryptLastRound(output, matrix, lastRoundCipher, sepTableC);
        return output;
    }

    public static OperationResult ctrCryptWithTables(byte version1, byte version2, CipherContext firstCipher, byte[][][][] sepTableA, byte[][][][] sepTableB, byte[][][][][] table8bitA, byte[][][][][] table8bitB, byte[][][][][][] table4bitA, byte[][][][][] table4bitB, byte[][][][][][] table4bitC, byte[][][][] table2bitA, byte[][][][][] table2bitB, CipherContext lastRoundCipher, byte[][][][] sepTableC, byte[] iv, byte[] message) {
        try {
//    		CHECK
            checkVersion(version1, version2);
            checkNotEmpty(message);
            checkKey(iv);
            checkTables(sepTableA, sepTableB, table8bitA, table8bitB, table4bitA, table4bitB, table4bitC, table2bitA, table2bitB, sepTableC);
//			PROCESS
            byte[] ivCopy = new byte[iv.length];
            System.arraycopy(iv, 0, ivCopy, 0, iv.length);
            byte[] secretDiff = new byte[iv.length];
            // Rounds up to whole blocks. A 20-byte message gives 1 + 1 = 2 blocks, and the guard
            // at 139 uses only 4 keystream bytes of the second block.
            int blocks = message.length / 16 + (message.length % 16 == 0 ? 0 : 1);
            byte[] p3mid = new byte[message.length];
            int compteur = 0;
            for (int i = 0; i < blocks; i++) {
                byte[] enc_ivCopy = cipherBlock(firstCipher, lastRoundCipher, sepTableA, sepTableB, table8bitA, table8bitB, table4bitA, table4bitB, table4bitC, table2bitA, table2bitB, sepTableC, ivCopy);
                System.arraycopy(enc_ivCopy, 0, secretDiff, 0, enc_ivCopy.length);
                for (int j = 0; j < 16; j++) {
                    if (compteur < message.length) {
                        p3mid[compteur] = (byte) (secretDiff[j] ^ message[compteur]);
                        compteur++;
                    }
                }
                // Increment the counter block as a big-endian number
                int retenue = 1;
                // The carry starts at the last byte, so ... 00 FF becomes ... 01 00, and sixteen
                // 0xFF bytes wrap round to all zeros. The loop still visits every byte after the
                // carry clears, adding 0 to each.
                for (int j = ivCopy.length - 1; j >= 0; j--) {
                    int val = (ivCopy[j] & 0xFF) + retenue;
                    retenue = ((val > 255) ? 1 : 0);
                    ivCopy[j] = (byte) val;
                }
            }
            // The result is as long as the message. Running it again with the same IV XORs the
            // same keystream and restores the input.
            return new OperationResult(0, p3mid);
        } catch (UtilitiesSDKException e) {
            return new OperationResult(e.getErrorCode());
        } catch (Exception e) {
            return new OperationResult(-4299);
        }
    }

    /**
     * Fetches the fixed table set and runs counter mode with it; the result codes are those of
     * ctrCryptWithTables.
     */
    public static OperationResult ctrCrypt(byte[] iv, byte[] message) {
        try {
            CipherContext firstCipher;
            byte[][][][] sepTableA;
            byte[][][][] sepTableB;
            byte[][][][][] table8bitA;
            byte[][][][][] table8bitB;
            byte[][][][][][] table4bitA;
            byte[][][][][] table4bitB;
            byte[][][][][][] table4bitC;
            byte[][][][] table2bitA;
            byte[][][][][] table2bitB;
            CipherContext lastRoundCipher;
            byte[][][][] sepTableC;
            // Holding the class lock means table loads from concurrent callers never interleave.
            // The cipher itself runs after the lock is released.
            synchronized(AesCtrCipher.class) {
                firstCipher = TableProvider.loadTableSetA();
                sepTableA = TableProvider.loadTableC();
                sepTableB = TableProvider.loadTableD();
                table8bitA = TableProvider.loadTableE();
                table8bitB = TableProvider.loadTableF();
                table4bitA = TableProvider.loadTableG();
                table4bitB = TableProvider.loadTableH();
                table4bitC = TableProvider.loadTableI();
                table2bitA = TableProvider.loadTableJ();
                table2bitB = TableProvider.loadTableK();
                lastRoundCipher = TableProvider.loadTableSetB();
                sepTableC = TableProvider.loadTableL();
            }
            // The version bytes 3 and 4 are the pair that checkVersion accepts.
            return ctrCryptWithTables((byte) 3, (byte) 4, firstCipher, sepTableA, sepTableB, table8bitA, table8bitB, table4bitA, table4bitB, table4bitC, table2bitA, table2bitB, lastRoundCipher, sepTableC, iv, message);
        } catch (Exception e) {
            // Mainly catches failures while loading, because ctrCryptWithTables already turns its
            // own failures into codes.
            return new OperationResult(-4299);
        }
    }

    /**
     * A null IV gives -4232 and any length other than 16 gives -4207.
     */
    private static void checkKey(byte[] iv) throws UtilitiesSDKException {
        if (iv == null) {
            throw new UtilitiesSDKException(-4232);
        }
        if (iv.length != 16) {
            throw new UtilitiesSDKException(-4207);
        }
    }


    /**
     * Forwards directly to ctrCrypt.
     */
    public static OperationResult crypt(byte[] iv, byte[] message) {
        return ctrCrypt(iv, message);
    }

}
