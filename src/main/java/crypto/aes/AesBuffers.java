package crypto.aes;

/**
 * Allocates the working buffers of one block operation and the lookup tables of the
 * table-driven cipher, in the shapes that AesRoundOps indexes them by. Each table holds the
 * number of entries that AesCtrCipher's table check expects; new tables are all zero.
 */
public final class AesBuffers {

    /** The 4x4 state, indexed [row][column]. */
    public static byte[][] newStateMatrix() {
        // One 16-byte AES block as four rows of four.
        return new byte[4][4];
    }

    /** The column stage output, 4x4 cells of 4 partial values. */
    public static byte[][][] newShortLookupBuffer() {
        return new byte[4][4][4];
    }

    /** The spread stage output, 4x4 cells of 16 partial values. */
    public static byte[][][] newLongLookupBuffer() {
        return new byte[4][4][16];
    }

    /** Entry nibble tables: 4x4 cells, two 16-entry tables each (512 entries). */
    public static byte[][][][] allocateTableC() {
        // Every call allocates anew: tables C to L together hold 771072 entries in about 85000
        // small arrays.
        return new byte[4][4][2][16];
    }

    /** First spread tables: 4x4 cells, 256 inputs of 16 outputs (65536 entries). */
    public static byte[][][][] allocateTableD() {
        return new byte[4][4][256][16];
    }

    /** First fold tables: 4x4 cells, 15 steps of two packed 128-byte tables (61440 entries). */
    public static byte[][][][][] allocateTableE() {
        // The 15 steps are one fewer than the 16 partial values of the long buffer, as table G's 3
        // steps are one fewer than the short buffer's 4.
        return new byte[4][4][15][2][128];
    }

    /** Column tables of the nine middle rounds: 256 inputs of 4 outputs (147456 entries). */
    public static byte[][][][][] allocateTableF() {
        return new byte[9][4][4][256][4];
    }

    /** Short fold tables of the nine middle rounds: 3 steps per cell (110592 entries). */
    public static byte[][][][][][] allocateTableG() {
        return new byte[9][4][4][3][2][128];
    }

    /** Second column tables of the nine middle rounds (147456 entries). */
    public static byte[][][][][] allocateTableH() {
        return new byte[9][4][4][256][4];
    }

    /** Second short fold tables of the nine middle rounds (110592 entries). */
    public static byte[][][][][][] allocateTableI() {
        return new byte[9][4][4][3][2][128];
    }

    /** Last spread tables, shaped like table D (65536 entries). */
    public static byte[][][][] allocateTableJ() {
        return new byte[4][4][256][16];
    }

    /** Last fold tables, shaped like table E (61440 entries). */
    public static byte[][][][][] allocateTableK() {
        return new byte[4][4][15][2][128];
    }

    /** Exit nibble tables, shaped like table C (512 entries). */
    public static byte[][][][] allocateTableL() {
        return new byte[4][4][2][16];
    }
}
