package securestorage;

import android.content.Context;

import com.cyvevex.obneza.sdk.utils.securestorage.SecureStorageSDKException;

import crypto.OperationResult;
import crypto.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * The storage format used before SecureStorage2: a private file named after the store itself,
 * holding the current marker and the hex ciphertext of the records, encrypted with the key derived
 * from the password and the seed parts, without an integrity check. It is only opened to be
 * migrated.
 */
public class SecureStorage {

  /** The name of this storage, which is also its file name. */
  public final String storeName;

  /** The file contents: the marker followed by the hex ciphertext. */
  private final String contents;

  /**
   * Opens an existing store of the old format.
   *
   * @param storeName the name of the store
   * @param pin the pin that protects the store; it is applied when the entries are migrated
   * @param context the context used to access application resources on disk
   * @throws SecureStorageSDKException if the store cannot be read or is not of the old format
   */
  public SecureStorage(String storeName, String pin, Context context) throws SecureStorageSDKException {
    // The name becomes a file name in the app's files directory, so it is checked before anything
    // touches the disk.
    SecureStorage2.validateFileName(storeName);
    SecureStorage2.requireContext(context);
    this.storeName = storeName;

    // Stays null if opening fails, so the finally block closes only a stream that was really
    // opened.
    FileInputStream in = null;
    try {
      in = context.openFileInput(storeName);
      ByteArrayOutputStream dest = new ByteArrayOutputStream();
      byte[] dataBuffer = new byte[1024];
      int nRead;
      // Reads in 1024-byte chunks until end of stream, so a file of any length is read whole.
      while ((nRead = in.read(dataBuffer)) != -1) {
        dest.write(dataBuffer, 0, nRead);
      }
      contents = new String(dest.toByteArray());
    } catch (Exception e) {
      // Any failure to open or read is reported with the same code as a file of the wrong format.
      throw new SecureStorageSDKException(-4305, e);
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (Exception e) {
        // The contents are already read.
      }
    }

    // A file that does not begin with the marker is refused, so another format is never parsed as
    // this one.
    if (!contents.startsWith(SecureStorage2.currentMarker))
      throw new SecureStorageSDKException(-4305);
  }


  /**
   * Checks if a store of the old format with the provided name exists.
   *
   * @param storeName the name of the store to look for.
   * @param context the context to access disk
   * @return true if the storage exists.
   */
  public static boolean exists2(String storeName, Context context) {
    if (storeName == null || context == null)
      return false;

    File f = new File(context.getFilesDir(), storeName);
    // A file shorter than the marker cannot hold it and counts as absent.
    return f.isFile() && f.length() >= SecureStorage2.currentMarker.length();
  }


  /**
   * Deletes the store of the old format with this name.
   *
   * @param storeName the name of the storage to be deleted
   * @param context the context used to access application resources on disk
   * @throws SecureStorageSDKException -4304 if there is no such store
   */
  public static void delete2(String storeName, Context context) throws SecureStorageSDKException {
    SecureStorage2.validateFileName(storeName);
    SecureStorage2.requireContext(context);

    // Deleting a store that does not exist is an error, not a silent no-op.
    if (!exists2(storeName, context))
      throw new SecureStorageSDKException(-4304);

    context.deleteFile(storeName);
  }


  /**
   * Moves the entries of this store into a SecureStorage2 store of the same name, writes that
   * store and deletes the old file.
   *
   * @param pin the pin that protects both stores
   * @param derivationCount the iteration count used for key derivation
   * @param context the context to access disk
   * @return the new store, holding the entries of this one
   * @throws SecureStorageSDKException if the old store cannot be decrypted or parsed, or the new
   *           one cannot be written
   */
  public SecureStorage2 migrateLegacy(String pin, int derivationCount, Context context) throws SecureStorageSDKException {
    SecureStorage2 storage = new SecureStorage2(storeName, pin, derivationCount, context);

    byte[] derivedKey = new byte[32];
    storage.deriveKeyFromParts(pin, derivationCount, SecureStorage2.seedA, SecureStorage2.seedB,
        SecureStorage2.seedC, SecureStorage2.seedD, derivedKey);

    OperationResult result;
    try {
      // The ciphertext is the hex text after the marker, decoded to bytes before decryption.
      result = StringUtils.decrypt((byte) 3, (byte) 3, derivedKey, null,
          StringUtils.fromHex(contents.substring(SecureStorage2.currentMarker.length())));
    } catch (Exception e) {
      throw new SecureStorageSDKException(-4305, e);
    } finally {
      // The derived key is wiped whether decryption returned or threw.
      StringUtils.wipe(derivedKey);
    }

    // A nonzero result becomes an exception before any entry is loaded.
    if (result.getCode() != 0) {
      SecureStorage2.throwError(result.getCode());
    }

    storage.loadEntries(result.getData());
    // The new store is saved before the old file is deleted; if saving throws, the old file
    // remains and the migration can run again.
    storage.save(pin, derivationCount, context);

    context.deleteFile(storeName);
    return storage;
  }
}
