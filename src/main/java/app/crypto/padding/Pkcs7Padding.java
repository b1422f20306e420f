package app.crypto.padding;

import org.bouncycastle.crypto.InvalidCipherTextException;

import java.security.SecureRandom;

/**
 * A padder that adds Pkcs7/Pkcs5 padding to a block.
 */
public class Pkcs7Padding
    implements BlockPadding
{
    @Override
    public void init(SecureRandom random)
    {
        // nothing to do.
    }

    /**
     * add the pad bytes to the passed in block, returning the
     * number of bytes added.
     */
    @Override
    public int addPadding(
        byte[]  in,
        int     inOff)
    {
        // Every byte from inOff to the end holds the pad length. For example, inOff 13 in a
        // 16-byte block gives three bytes of 3.
        byte code = (byte) (in.length - inOff);

        while (inOff < in.length)
        {
            in[inOff] = code;
            inOff++;
        }

        return code;
    }

    /**
     * return the number of pad bytes present in the block.
     */
    @Override
    public int padCount(byte[] in)
        throws InvalidCipherTextException
    {
        // Every byte is checked with non-short-circuit operators, so the work done does not depend
        // on where the padding is wrong.
        int count = in[in.length - 1] & 0xff;
        byte  countAsbyte = (byte)count;

        boolean failed = (count > in.length | count == 0);

        for (int i = 0; i < in.length; i++)
        {
            failed |= (in.length - i <= count) & (in[i] != countAsbyte);
        }

        if (failed)
        {
            throw new InvalidCipherTextException("pad block corrupted");
        }

        return count;
    }
}
