/*
 * Reads a Tink keyset from a source the implementer picks, either encrypted or as cleartext;
 * failures surface as protobuf parse, character conversion or missing-file exceptions.
 */
package crypto2;

import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import java.io.CharConversionException;
import java.io.FileNotFoundException;

public interface KeysetReader {
  /** Reads an encrypted keyset. */
  EncryptedKeyset readEncrypted() throws InvalidProtocolBufferException, CharConversionException, FileNotFoundException;

  /** Reads a cleartext keyset. */
  Keyset read() throws InvalidProtocolBufferException, CharConversionException, FileNotFoundException;
}
