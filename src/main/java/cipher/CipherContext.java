package cipher;

/**
 * The encoding applied to a 16-byte state at the entry and the exit of the table-driven cipher.
 * The encoding tables are hidden data that is not carried here, so the state passes through
 * unchanged.
 */
public class CipherContext {

    /**
     * Returns the block as it is.
     */
    public byte[] transform(byte[] block) {
        // The same array comes back, not a copy.
        return block;
    }
}
