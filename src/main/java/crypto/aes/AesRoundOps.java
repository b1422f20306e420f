/*
 * Holds the per-step operations that cipherBlock chains over a 4x4 byte state: nibble and byte
 * lookups, row rotation, and paired expand and fold rounds. Each expand step (tableRound,
 * tableRoundColumns) replaces every state byte with several table bytes written into a lookup
 * buffer. The matching fold step (invTableRound, invTableRoundShort) then combines those bytes
 * back into one per cell through chained 4-bit lookups. addRoundKey and encryptLastRound come
 * before and after the rounds, passing the block through a CipherContext transform and per-cell
 * byte tables.
 */
package crypto.aes;

import cipher.CipherContext;

public class AesRoundOps {
    /**
     * Builds an index from 0 to 255 out of two nibbles. For example, nibbleIdx 9 and bitPos 3 give
     * q = 0x93 = 147, which reads the high nibble of table[19]; each table therefore needs 128
     * bytes.
     */
    public static byte lookupNibble(byte nibbleIdx, byte bitPos, byte[] table) {
        int q = toUnsigned((byte) ((nibbleIdx << 4) | (bitPos)));
        // Two 4-bit entries are packed per byte: low nibble for indices < 128, high nibble otherwise
        byte k = (q < 128) ? table[q] : ((byte) (table[q - 128] >>> 4));
        return (byte) (k & 0XF);
    }

    /**
     * Combines two bytes nibble by nibble. For hi 0x3C and lo 0x5A, the high nibbles (3, 5) look
     * up t[0] at 0x35, the low nibbles (C, A) look up t[1] at 0xCA, and the two 4-bit results are
     * packed as high and low halves.
     */
    public static byte lookupPair(byte hi, byte lo, byte[][] t) {
        byte hiPart = lookupNibble(
                (byte) ((((int) hi) & 0XFF) >>> 4 & 0XFF),
                (byte) ((((int) lo) & 0XFF) >>> 4 & 0XFF),
                t[0]
        );
        byte loPart = lookupNibble(
                (byte) ((int) hi & 0XF),
                (byte) ((int) lo & 0XF),
                t[1]
        );
        return (byte) (hiPart << 4 | loPart);
    }

    /**
     * Splits the input into nibbles. The low nibble indexes t[1] and the high nibble indexes t[0],
     * so input 0xB2 reads t[1][2] and t[0][11]. The result is the t[0] entry shifted left four
     * bits, ORed with the t[1] entry.
     */
    public static byte lookupByte(byte input, byte[][] t) {
        int index1 = toUnsigned((byte) (input & 0XF));
        int index2 = toUnsigned(input) >>> 4 & 0XFF;
        byte a = t[1][index1];
        byte b = t[0][index2];
        return (byte) (b << 4 | a);
    }

    public static int toUnsigned(byte b) {
        return (int) b & 0XFF;
    }

    /**
     * Rotates a 4-byte row left by amount; amount 3 is the same as a rotation right by one. Any
     * other amount leaves the row unchanged.
     */
    public static void shiftRow(byte[] row, int amount) {
        if (amount == 1) {
            byte tmp = row[0];
            row[0] = row[1];
            row[1] = row[2];
            row[2] = row[3];
            row[3] = tmp;
        } else if (amount == 2) {
            byte tmp = row[0];
            byte tmp2 = row[1];
            row[0] = row[2];
            row[1] = row[3];
            row[2] = tmp;
            row[3] = tmp2;
        } else if (amount == 3) {
            byte tmp = row[3];
            row[3] = row[2];
            row[2] = row[1];
            row[1] = row[0];
            row[0] = tmp;
        }
    }

    /**
     * Maps each cell through its own sepTableC table in row-major order, then transforms the
     * block. The last loop transposes the result, so output byte j*4+i comes from row i, column j.
     */
    public static void encryptLastRound(byte[] p3mid, byte[][] matrix, CipherContext lastRoundCipher, byte[][][][] sepTableC) {
        byte[] secretDiff;
        byte[] tempTransposedArr = new byte[16];
        for (int line = 0; line < 4; line++) {
            for (int col = 0; col < 4; col++) {
                tempTransposedArr[line * 4 + col] = lookupByte(matrix[line][col], sepTableC[line][col]);
            }
        }
        secretDiff = lastRoundCipher.transform(tempTransposedArr);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                p3mid[j * 4 + i] = secretDiff[i * 4 + j];
            }
        }

    }

    public static void shiftRows(byte[][] matrix) {
        shiftRow(matrix[1], 1);
        shiftRow(matrix[2], 2);
        shiftRow(matrix[3], 3);
    }

    /**
     * The input block is read column-major and transposed to row-major before the transform. Each
     * transformed byte then goes through the sepTableA table for its cell.
     */
    public static void addRoundKey(byte[][] matrix, byte[] inputBlock, CipherContext firstCipher, byte[][][][] sepTableA) {
        byte[] secretDiff;
        byte[] tempTransposedArr = new byte[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                tempTransposedArr[i * 4 + j] = inputBlock[j * 4 + i];
            }
        }
        secretDiff = firstCipher.transform(tempTransposedArr);
        for (int line = 0; line < 4; line++) {
            for (int col = 0; col < 4; col++) {
                matrix[line][col] = lookupByte(secretDiff[line * 4 + col], sepTableA[line][col]);
            }
        }
    }

    /**
     * Folds the 16 buffer bytes of each cell, starting from entry 15 and combining entries 14 down
     * to 0 through one lookupPair table each, which makes 15 lookups per cell.
     */
    public static void invTableRound(byte[][] matrix, byte[][][] looupTableResult, byte[][][][][] table) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                matrix[i][j] = looupTableResult[i][j][15];
                for (int k = 14; k != -1; k--) {
                    matrix[i][j] = lookupPair(looupTableResult[i][j][k], matrix[i][j], table[i][j][k]);
                }
            }
        }
    }

    /**
     * Cell (i, j) has index a = i*4+j and writes byte k into output[k/4][k%4][a]. Each later fold
     * of a cell therefore draws on all 16 previous cells.
     */
    public static void tableRound(byte[][][] output, byte[][] matrix, byte[][][][] table) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                int a = i * 4 + j;
                for (int k = 0; k < 16; k++) {
                    int ndx = toUnsigned(matrix[i][j]);
                    output[k / 4][k % 4][a] = table[i][j][ndx][k];
                }
            }
        }
    }

    /**
     * Works like invTableRound with 4 buffer entries per cell, starting at entry 3 and folding 2,
     * 1 and 0.
     */
    public static void invTableRoundShort(byte[][] matrix, byte[][][] looupTableResult, byte[][][][][] table) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                matrix[i][j] = looupTableResult[i][j][3];
                for (int k = 2; k != -1; k--) {
                    matrix[i][j] = lookupPair(looupTableResult[i][j][k], matrix[i][j], table[i][j][k]);
                }
            }
        }
    }

    /**
     * Writes output[k][j][i], so a later fold of cell (r, j) reads output[r][j][0..3], which
     * combines the four rows of column j.
     */
    public static void tableRoundColumns(byte[][][] output, byte[][] matrix, byte[][][][] table) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    int ndx = toUnsigned(matrix[i][j]);
                    output[k][j][i] = table[i][j][ndx][k];
                }
            }
        }
    }

    /**
     * These wrappers only forward to the shared helpers, which gives each round position its own
     * named entry point.
     */
    public static void tableRoundFirst(byte[][][] output, byte[][] matrix, byte[][][][] table) {
        tableRound(output, matrix, table);
    }

    public static void invRoundFirst(byte[][] matrix, byte[][][] lookup, byte[][][][][] table) {
        invTableRound(matrix, lookup, table);
    }

    public static void tableRoundLast(byte[][][] output, byte[][] matrix, byte[][][][] table) {
        tableRound(output, matrix, table);
    }

    public static void invRoundLast(byte[][] matrix, byte[][][] lookup, byte[][][][][] table) {
        invTableRound(matrix, lookup, table);
    }

    public static void invRoundShort(byte[][] matrix, byte[][][] lookup, byte[][][][][] table) {
        invTableRoundShort(matrix, lookup, table);
    }

    public static void tableRoundWrapped(byte[][][] output, byte[][] matrix, byte[][][][] table) {
        tableRoundColumns(output, matrix, table);
    }

    public static void invRoundShortLast(byte[][] matrix, byte[][][] lookup, byte[][][][][] table) {
        invTableRoundShort(matrix, lookup, table);
    }
}
