package crypto2;

import java.io.InputStream;

/**
 * The same ad must be given here as was used when the stream was encrypted.
 */
public interface StreamDecryptor {
    /** Wraps the given {@code ciphertextStream} containing ciphertext to decrypt. */
    InputStream wrapStream(InputStream ciphertextStream, byte[] ad);
}
