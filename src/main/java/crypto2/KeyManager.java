package crypto2;

import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.shaded.protobuf.ByteString;

import java.security.GeneralSecurityException;

/**
 * The key manager for a specific primitive constructs primitives based on keys.
 */
public interface KeyManager<P> {
  /** Returns whether the given key type is supported. */
  boolean isSupported(String keyType);

  /** Constructs an instance of {@code P} for the given serialized {@code key}. */
  P getPrimitive(ByteString key) throws GeneralSecurityException;

  /** Returns a {@link KeyData} for the given serialized data. */
  KeyData getKeyData(ByteString key) throws GeneralSecurityException;
}
