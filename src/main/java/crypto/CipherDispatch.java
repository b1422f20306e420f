package crypto;

import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKException;

import o.BlockCipher;
import o.BufferedBlockCipher;
import o.CipherParameters;
import o.Digest;
import p.BlockDigest;
import p.ByteDigest;
import p.DigestEngine;
import p.WordDigest;
import q.AesEngine;
import q.DesEngine;
import q.TripleDesEngine;
import t.Cfb8ModeWrapper;
import t.CbcModeWrapper;
import t.CtrModeWrapper;
import v.IvKeyParameter;
import v.ZeroizableKey;

final class CipherDispatch {
    static byte[] cipherData(boolean forEncryption, byte algorithm, byte algMode, byte[] key, byte[] iv, byte[] data) throws UtilitiesSDKException {
        ZeroizableKey zeroizableKey;
        BlockCipher cengine;
        switch (algorithm) {
            case (byte) 1:
                cengine = new DesEngine();
                break;
            case (byte) 2:
                cengine = new TripleDesEngine();
                break;
            default:
                cengine = new AesEngine();
                break;
        }
        switch (algMode) {
            case (byte) 2:
                cengine = new CbcModeWrapper(cengine);
                break;
            case (byte) 3:
                cengine = new Cfb8ModeWrapper(cengine, 8);
                break;
            case (byte) 4:
                cengine = new CtrModeWrapper(cengine);
                break;
        }
        zeroizableKey = null;
        byte[] result;
        try {
            zeroizableKey = new ZeroizableKey(key);
            CipherParameters params;
            if (iv == null || algMode == (byte) 1) {
                params = zeroizableKey;
            } else {
                params = new IvKeyParameter(zeroizableKey, iv);
            }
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
                zeroizableKey.clear();
            }
            throw th;
        }
        zeroizableKey.clear();
        return result;
    }

    static OperationResult digestData(byte algorithm, byte[] data) {
        Digest digest = null;
        if (data == null) {
            return new OperationResult(-4205);
        }
        if (algorithm == 1 || algorithm == 2 || algorithm == 3 || algorithm == 4) {
            switch (algorithm) {
                case (byte) 2:
                    digest = new BlockDigest();
                    break;
                case (byte) 3:
                    digest = new DigestEngine();
                    break;
                case (byte) 4:
                    digest = new WordDigest();
                    break;
                default:
                    digest = new ByteDigest();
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
