package app.crypto.padding;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.OutputLengthException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * A wrapper class that allows block ciphers to be used to process data in
 * a piecemeal fashion with padding. The BufferedBlockCipher outputs a block only when the
 * buffer is full and more data is being added, or on a dofinal.
 */
public class PaddedBufferedCipher
    extends DefaultBufferedBlockCipher
{
    BlockPadding padding;

    /**
     * base constructor.
     *
     * @param cipher the cipher this buffering object wraps.
     * @param padding the padding type.
     */
    public PaddedBufferedCipher(BlockCipher cipher, BlockPadding padding)
    {
        // The buffer holds exactly one block. The final block always stays here until doFinal.
        this.cipher = cipher;
        this.padding = padding;

        buf = new byte[cipher.getBlockSize()];
        bufOff = 0;
    }

    /**
     * Initialise the cipher and, possibly, the SecureRandom start
     * of the plaintext for padding.
     *
     * @param forEncryption if true the cipher is initialised for
     *  encryption, if false for decryption.
     * @param params the key and other data required by the cipher.
     */
    @Override
    public void init(boolean forEncryption, CipherParameters params)
    {

        this.forEncryption = forEncryption;

        // Reset comes first, so bytes buffered before a re-init are dropped.
        reset();

        if (params instanceof ParametersWithRandom)
        {
            ParametersWithRandom  p = (ParametersWithRandom)params;

            padding.init(p.getRandom());
            cipher.init(forEncryption, p.getParameters());
        }
        else
        {
            padding.init(null);
            cipher.init(forEncryption, params);
        }
    }

    /**
     * return the size of the output buffer required for an update
     * an input of n bytes.
     *
     * @param len the length of the input.
     * @return space for an update from this chunk.
     */
    @Override
    public int getUpdateOutputSize(
        int len)
    {
        int total = len + bufOff;
        int leftOver = total % buf.length;

        // A full final block is held back rather than output. For example, with 16-byte blocks a
        // total of 32 yields 16 bytes now.
        if (leftOver == 0)
        {
            return Math.max(0, total - buf.length);
        }

        return total - leftOver;
    }

    /**
     * return the size of the output buffer required for an update 
     * plus a dofinal with an input of len bytes.
     *
     * @param len the length of the input.
     * @return space for an update plus a dofinal.
     */
    @Override
    public int getOutputSize(
        int len)
    {
        int total = len + bufOff;
        int leftOver = total % buf.length;
             
        if (leftOver == 0)
        {
            // Aligned input still gets a whole pad block when encrypting, so 32 needs 48.
            // Unaligned input rounds up, so 20 needs 32.
            if (forEncryption)
            {
                return total + buf.length;
            }
            
            return total;
        }
        return total - leftOver + buf.length;
    }

    /**
     * process a single byte, producing an output block if necessary.
     *
     * @param in the input byte.
     * @param out the space for any output that might be produced.
     * @param outOff the offset from which the output will be copied.
     * @return the number of output bytes copied to out.
     */
    @Override
    public int processByte(
        byte    in,
        byte[]  out,
        int     outOff)
    {
        int       resultLen = 0;

        // A full buffer is only processed once another byte arrives, so doFinal always has a block
        // to pad or strip.
        if (bufOff == buf.length)
        {
            resultLen = cipher.processBlock(buf, 0, out, outOff);
            bufOff = 0;
        }

        buf[bufOff++] = in;

        return resultLen;
    }

    /**
     * process an array of bytes, producing output if necessary.
     *
     * @param in the input byte array.
     * @param inOff the offset at which the input data starts.
     * @param len the number of bytes to be copied out of the input array.
     * @param out the space for any output that might be produced.
     * @param outOff the offset from which the output will be copied.
     * @return the number of output bytes copied to out.
     * @exception OutputLengthException if there isn't enough space in out.
     */
    @Override
    public int processBytes(
        byte[]  in,
        int     inOff,
        int     len,
        byte[]  out,
        int     outOff)
    {
        if (len < 0)
        {
            throw new IllegalArgumentException("Can't have a negative input length!");
        }

        int       blockSize = getBlockSize();
        int       outLen = getUpdateOutputSize(len);

        // The length check runs before any state changes, so a short output buffer leaves buf
        // untouched.
        if (outLen > 0)
        {
            if ((outOff + outLen) > out.length)
            {
                throw new OutputLengthException("output buffer too short");
            }
        }

        int       resultLen = 0;
        int       gapLen = buf.length - bufOff;

        // The comparison is strictly greater, so input that exactly fills the gap stays buffered.
        // For example, bufOff 0 and len 32 output 16 bytes and keep 16.
        if (len > gapLen)
        {
            System.arraycopy(in, inOff, buf, bufOff, gapLen);

            resultLen += cipher.processBlock(buf, 0, out, outOff);

            bufOff = 0;
            len -= gapLen;
            inOff += gapLen;

            while (len > buf.length)
            {
                resultLen += cipher.processBlock(in, inOff, out, outOff + resultLen);

                len -= blockSize;
                inOff += blockSize;
            }
        }

        System.arraycopy(in, inOff, buf, bufOff, len);

        bufOff += len;

        return resultLen;
    }

    /**
     * Process the last block in the buffer. If the buffer is currently
     * full and padding needs to be added a call to doFinal will produce
     * 2 * block size bytes worth of output.
     *
     * @param out the array the block currently being held is copied into.
     * @param outOff the offset at which the copying starts.
     * @return the number of output bytes copied to out.
     * @exception DataLengthException if there is insufficient space in out for
     * the output, or the input is not block size aligned and should be.
     * @exception InvalidCipherTextException if padding is expected and not found.
     */
    @Override
    public int doFinal(
        byte[]  out,
        int     outOff)
        throws InvalidCipherTextException
    {
        int       blockSize = cipher.getBlockSize();
        int       resultLen = 0;

        if (forEncryption)
        {
            // A full buffer is output first and padding then fills a whole new block. That is why
            // this case needs 2 * blockSize of room.
            if (bufOff == blockSize)
            {
                if ((outOff + 2 * blockSize) > out.length)
                {
                    reset();
                    throw new OutputLengthException("output buffer too short");
                }

                resultLen = cipher.processBlock(buf, 0, out, outOff);
                bufOff = 0;
            }

            padding.addPadding(buf, bufOff);

            resultLen += cipher.processBlock(buf, 0, out, outOff + resultLen);
            reset();
        }
        else
        {
            if (bufOff == blockSize)
            {
                // Decryption is done in place into buf so padCount reads plaintext. Only the bytes
                // before the padding are copied to out.
                resultLen = cipher.processBlock(buf, 0, buf, 0);
                bufOff = 0;
            }
            else
            {
                // Decryption needs a full buffered block. Empty input also ends up here.
                reset();
                throw new DataLengthException("last block incomplete in decryption");
            }

            try
            {
                resultLen -= padding.padCount(buf);

                System.arraycopy(buf, 0, out, outOff, resultLen);
            }
            finally
            {
                // Runs even when padCount throws, so the next use does not see this block's state.
                reset();
            }
        }

        return resultLen;
    }

    /**
     * Create a buffered block cipher with PKCS7 padding.
     *
     * @param cipher the underlying block cipher this buffering object wraps.
     */
    public PaddedBufferedCipher(BlockCipher cipher)
    {
        // Defaults to PKCS7 padding.
        this(cipher, new Pkcs7Padding());
    }
}
