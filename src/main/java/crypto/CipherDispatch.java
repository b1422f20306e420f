/*
 * Runs block-cipher and digest operations on the Bouncy Castle lightweight API, chosen by small
 * byte codes. cipherData builds an engine from the algorithm code and wraps it in a mode from the
 * mode code. It processes the whole input in one pass and then overwrites the key parameter's
 * bytes with zeros. digestData picks a digest and returns its output in an OperationResult;
 * CipherUtils calls both for the codes it does not send through the JCA.
 */
package crypto;

import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

final class CipherDispatch {
    static byte[] cipherData(boolean forEncryption, byte algorithm, byte algMode, byte[] key, byte[] iv, byte[] data) throws UtilitiesSDKException {
        KeyParameter zeroizableKey;
        BlockCipher cengine;
        // 1 selects DES and 2 triple DES; every other value, including 3, falls back to AES.
        switch (algorithm) {
            case (byte) 1:
                cengine = new DESEngine();
                break;
            case (byte) 2:
                cengine = new DESedeEngine();
                break;
            default:
                cengine = new AESEngine();
                break;
        }
        // 2 wraps the engine in CBC, 3 in CFB with an 8-bit feedback size, 4 in SIC counter mode;
        // any other code leaves the bare engine, which processes each block on its own.
        switch (algMode) {
            case (byte) 2:
                cengine = new CBCBlockCipher(cengine);
                break;
            case (byte) 3:
                cengine = new CFBBlockCipher(cengine, 8);
                break;
            case (byte) 4:
                cengine = new SICBlockCipher(cengine);
                break;
        }
        zeroizableKey = null;
        byte[] result;
        try {
            zeroizableKey = new KeyParameter(key);
            CipherParameters params;
            // Mode 1 or a null IV passes the key alone, so a supplied IV is ignored in mode 1.
            if (iv == null || algMode == (byte) 1) {
                params = zeroizableKey;
            } else {
                params = new ParametersWithIV(zeroizableKey, iv);
            }
            // The output is sized to the input because BufferedBlockCipher adds no padding;
            // processBytes returns how many bytes it wrote, and doFinal continues at that offset.
            result = new byte[data.length];
            BufferedBlockCipher mcipher = new BufferedBlockCipher(cengine);
            mcipher.init(forEncryption, params);
            int length = mcipher.processBytes(data, 0, data.length, result, 0);
            try {
                mcipher.doFinal(result, length);
            } catch (Exception e2) {
                throw new UtilitiesSDKException(-4299, e2);
            }
        } catch (Throwable th) {
            if (zeroizableKey != null) {
                Arrays.fill(zeroizableKey.getKey(), (byte) 0);
            }
            throw th;
        }
        Arrays.fill(zeroizableKey.getKey(), (byte) 0);
        return result;
    }

    static OperationResult digestData(byte algorithm, byte[] data) {
        Digest digest = null;
        if (data == null) {
            return new OperationResult(-4205);
        }
        // Only codes 1 to 4 pass, so the default branch below is reached only by 1 and yields MD5;
        // e.g. code 3 gives a 32-byte SHA-256 result with status 0.
        if (algorithm == 1 || algorithm == 2 || algorithm == 3 || algorithm == 4) {
            switch (algorithm) {
                case (byte) 2:
                    digest = new SHA1Digest();
                    break;
                case (byte) 3:
                    digest = new SHA256Digest();
                    break;
                case (byte) 4:
                    digest = new SHA512Digest();
                    break;
                default:
                    digest = new MD5Digest();
                    break;
            }
            byte[] b = new byte[digest.getDigestSize()];
            digest.update(data, 0, data.length);
            digest.doFinal(b, 0);
            return new OperationResult(0, b);
        }
        return new OperationResult(-4201);
    }
}
