package crypto2;

import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.Keyset;

import java.io.IOException;

/**
 * Destination of keysets; write failures surface as IOException.
 */
public interface KeysetWriter {
  /** Writes an encrypted keyset. */
  void writeEncrypted(EncryptedKeyset keyset) throws IOException;

  /** Writes a cleartext keyset. */
  void write(Keyset keyset) throws IOException;
}
