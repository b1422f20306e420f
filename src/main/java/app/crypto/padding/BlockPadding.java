package app.crypto.padding;

import org.bouncycastle.crypto.InvalidCipherTextException;

import java.security.SecureRandom;

/**
 * A padding scheme for PaddedBufferedCipher. addPadding fills the last block from inOff to its
 * end. padCount reads the pad length back from the decrypted final block.
 */
public interface BlockPadding
{
    /**
     * Initialise the padder.
     *
     * @param random a source of randomness, if appropriate.
     */
    void init(SecureRandom random);

    /**
     * Add padding to the passed in block.
     *
     * @param in the block to pad.
     * @param inOff the offset in the block to add padding from.
     * @return the number of bytes added.
     */
    int addPadding(byte[] in, int inOff);

    /**
     * Return the number of pad bytes present in the block.
     *
     * @param in the block of bytes with padding.
     * @return the number of pad bytes present in the block.
     * @exception InvalidCipherTextException if the padding is badly formed
     * or incorrect.
     */
    int padCount(byte[] in)
        throws InvalidCipherTextException;
}
