package securestorage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.cyvevex.obneza.sdk.utils.securestorage.SecureStorageSDKException;

import crypto.OperationResult;
import crypto.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Encrypted key-value storage persisted in a private application file.
 */
public class SecureStorage2 {

  /** String entries, written with the flag "0". */
  public Map<String, CipherEntry> primaryEntries;

  /** Byte array entries, written with the flag "1". */
  public Map<String, CipherEntry> secondaryEntries;

  /**
   * Random 32-byte key made per instance in initialize. Entry values are held in memory encrypted
   * under it and are never written to the file, so nothing encrypted with it survives the
   * instance.
   */
  public byte[] sessionKey;

  /**
   * Set in initialize. It is the keystore alias for files with hardwareMarker, so it must be set
   * before loadFile runs.
   */
  public String packageName;

  /** The name of this storage. */
  public final String storeName;

  /*
   * Fixed key material for file encryption and integrity.
   */
  public static final byte[] seedA = new byte[16];

  public static final byte[] seedB = new byte[16];

  public static final byte[] seedC = new byte[16];

  public static final byte[] seedD = new byte[16];

  public static final byte[] keyPartA = new byte[16];

  public static final byte[] keyPartB = new byte[16];

  public static final byte[] keyPartC = new byte[16];

  public static final byte[] keyPartD = new byte[16];

  public static final byte[] wrapKeyA = new byte[16];

  public static final byte[] wrapKeyB = new byte[16];

  /** Separator between entries. */
  public static final String entrySeparator;

  /** Separator between the fields of an entry. */
  public static final String fieldSeparator;

  /** File header of the format decrypted with the seed-derived key, without an integrity check. */
  public static final String currentMarker;

  /** File header of the format checked with the fixed integrity key parts. */
  public static final String legacyMarker;

  /** File header of the format whose keystore key is stored under the package name. */
  public static final String hardwareMarker;

  /** File header of a format checked with the unwrapped integrity key. */
  public static final String otherMarker;

  /** Header used when writing files. */
  public static final String writeMarker;

  /** Header of files written by this class. */
  public static final String markerPrefix;

  /** Prefix for files written to disk. */
  public static final String filePrefix;

  /** Denotes whether the API level supports the Android keystore. */
  public static final boolean hardwareKeystore;

  /** The type of keystore provider. */
  public static final String keyStoreType;

  /** MAC algorithm used with the keystore key. */
  public static final String macAlgorithm;

  /**
   * One value encrypted under sessionKey with its own random 16-byte IV. Decrypting it needs the
   * same instance's sessionKey.
   */
  public static class CipherEntry {
    public final byte[] iv;
    public final byte[] ciphertext;

    public CipherEntry(byte[] iv, byte[] ciphertext) {
      this.iv = iv;
      this.ciphertext = ciphertext;
    }
  }

  static {
    // Record separators.
    byte[] entryBytes = new byte[2];
    int[] entryCodes = {126, 100};
    for (int idx = 0; idx < 2; idx++) {
      entryBytes[idx] = (byte) (entryCodes[idx] - 148 - 40);
    }
    // Every separator and header below is rebuilt from these codes on each start. Changing any
    // code makes existing files unreadable.
    entrySeparator = new String(entryBytes);

    byte[] fieldBytes = new byte[2];
    int[] fieldCodes = {2, 231};
    for (int idx = 0; idx < 2; idx++) {
      fieldBytes[idx] = (byte) (fieldCodes[idx] + 186 - 250);
    }
    fieldSeparator = new String(fieldBytes);

    // File headers
    byte[] currentBytes = new byte[4];
    // All file headers are four bytes long, because loadFile reads the header as the first four
    // characters of the file.
    int[] currentCodes = {74, 73, 72, 70};
    for (int idx = 0; idx < 4; idx++) {
      currentBytes[idx] = (byte) ((currentCodes[idx] + idx ^ 0x3f) - 245 - 80);
    }
    currentMarker = new String(currentBytes);

    byte[] legacyBytes = new byte[4];
    int[] legacyCodes = {59, 59, 59, 61};
    for (int idx = 0; idx < 4; idx++) {
      legacyBytes[idx] = (byte) (legacyCodes[idx] - 11 ^ idx ^ idx);
    }
    legacyMarker = new String(legacyBytes);

    byte[] hardwareBytes = new byte[4];
    int[] hardwareCodes = {23, 24, 25, 29};
    for (int idx = 0; idx < 4; idx++) {
      hardwareBytes[idx] = (byte) (hardwareCodes[idx] - idx + 67 - 42);
    }
    hardwareMarker = new String(hardwareBytes);

    byte[] otherBytes = new byte[4];
    int[] otherCodes = {80, 80, 80, 88};
    for (int idx = 0; idx < 4; idx++) {
      int code = otherCodes[idx];
      otherBytes[idx] = (byte) ((((code & 0xff) >> 1 | code << 7) & 0xff) + 8);
    }
    otherMarker = new String(otherBytes);

    byte[] prefixBytes = new byte[4];
    int[] prefixCodes = {101, 101, 101, 90};
    for (int idx = 0; idx < 4; idx++) {
      prefixBytes[idx] = (byte) ((prefixCodes[idx] ^ 0x44) + 157 ^ 0x8e);
    }
    markerPrefix = new String(prefixBytes);
    // Files are always written with this header. In loadFile it falls through to the branch that
    // checks the signature with signWithKey.
    writeMarker = markerPrefix;

    byte[] fileBytes = new byte[4];
    int[] fileCodes = {86, 68, 83, 95};
    for (int idx = 0; idx < 4; idx++) {
      fileBytes[idx] = (byte) fileCodes[idx];
    }
    filePrefix = new String(fileBytes);

    // The keystore key-generation APIs used here need API 23 or later.
    if (android.os.Build.VERSION.SDK_INT >= 23) {
      hardwareKeystore = true;
    } else {
      hardwareKeystore = false;
    }

    // The type of keystore.
    byte[] keyStoreBytes = new byte[15];
    int[] keyStoreCodes = {227, 204, 198, 208, 205, 203, 198, 233, 199, 219, 241, 214, 205, 208, 199};
    for (int idx = 0; idx < 15; idx++) {
      keyStoreBytes[idx] = (byte) ((keyStoreCodes[idx] ^ 0x85 ^ 0x27) - idx + idx);
    }
    keyStoreType = new String(keyStoreBytes);

    byte[] macBytes = new byte[10];
    int[] macCodes = {9, 205, 108, 204, 234, 169, 232, 39, 167, 231};
    for (int idx = 0; idx < 10; idx++) {
      int code = macCodes[idx];
      macBytes[idx] = (byte) ((((code & 0xff) >> 5 | code << 3) & 0xff) - idx);
    }
    macAlgorithm = new String(macBytes);
  }


  /**
   * This creates a new SecureStorage2 instance.
   *
   * @param storeName the name of the store
   * @param pin the pin used for key derivation
   * @param derivationCount the iteration count used for key derivation
   * @param context the context used to access application resources on disk
   */
  public SecureStorage2(String storeName, String pin, int derivationCount, Context context)
      throws SecureStorageSDKException {
    this.storeName = storeName;
    initialize(pin, derivationCount, context);
  }


  /**
   * Deletes the private store with this name.
   *
   * @param storeName
   *          the name of the storage to be deleted
   * @param context
   *          the context used to access application resources on disk
   * @throws SecureStorageSDKException
   *          if the file specified is not found
   */
  public static void deleteStorage(String storeName, Context context) throws SecureStorageSDKException {
    // Delete the encrypted storage
    try {
      // Name and context are checked first, so bad input fails with its own code and not with the
      // generic -4300.
      validateFileName(storeName);
      requireContext(context);

      String[] files = context.fileList();
      boolean fileFound = false;
      for (String file : files) {
        if (file.equals(getFileName(storeName)))
          fileFound = true;
      }
      // A store that is not listed is reported as -4304, separately from deletion failures.
      if(fileFound == false)
        throw new SecureStorageSDKException(-4304);
      context.deleteFile(getFileName(storeName));
    } catch (SecureStorageSDKException e) {
      throw e;
    } catch (Exception e) {
      throw new SecureStorageSDKException(-4300, e);
    }
  }

  /**
   * Returns whether or not a hardware keystore is available.
   *
   * @return true if a keystore is in hardware.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public boolean isHardwareBacked() {
    if (hardwareKeystore) {
      try {
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null);
        // getKey returns null for a missing alias, and the next line then throws. Any failure,
        // including a missing key, reports false.
        SecretKey storedKeyHardware = (SecretKey) keyStore.getKey(getKeyAlias(), null);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(storedKeyHardware.getAlgorithm(), keyStoreType);
        KeyInfo keyInfo = (KeyInfo) keyFactory.getKeySpec(storedKeyHardware, KeyInfo.class);

        return keyInfo.isInsideSecureHardware();
      } catch (Exception e) {}
    }

    return false;
  }


  /**
   * Ensures the given file name is valid for the platform.
   *
   * @param fileName the name to check.
   */
  public static void validateFileName(final String fileName) throws SecureStorageSDKException {
    if (fileName == null)
      throw new SecureStorageSDKException(-4301);

    // Ensure atom characters only
    String s = fileName.replace('-', 'x')
                       .replace('_', 'x')
                       .replace('.', 'x');

    if (!StringUtils.hasValidCharacters(s))
      throw new SecureStorageSDKException(-4303);

    // Names must be 1 to 100 characters. Null was rejected above, because replace would throw on
    // it.
    if (fileName.length() == 0 || fileName.length() > 100)
      throw new SecureStorageSDKException(-4302);
  }


  /**
   * Ensures a valid context instance was provided.
   *
   * @param context the context to validate.
   */
  public static void requireContext(Context context) throws SecureStorageSDKException {
    if (context == null) {
      throw new SecureStorageSDKException(-4306);
    }
  }


  /**
   * Derives a key from four 16-byte salt parts, without the keystore.
   *
   * @param pin the pin to use for key derivation.
   * @param derivationCount the iteration count to use for key derivation.
   * @param partA the first salt part.
   * @param partB the second salt part.
   * @param partC the third salt part.
   * @param partD the fourth salt part.
   * @param key where to store the computed derived key.
   * @return the result of deriveKey, always false since the keystore is not used.
   * @throws SecureStorageSDKException
   *          if the key derivation fails
   */
  public final boolean deriveKeyFromParts(String pin, int derivationCount, byte[] partA,
      byte[] partB, byte[] partC, byte[] partD, byte[] key) throws SecureStorageSDKException {
    // Four 16-byte parts fill the 64-byte salt. A part longer than 16 bytes would overwrite the
    // next slot or, for partD, throw.
    byte[] buf = new byte[64];
    System.arraycopy(partA, 0, buf, 0, partA.length);
    System.arraycopy(partB, 0, buf, 16, partB.length);
    System.arraycopy(partC, 0, buf, 32, partC.length);
    System.arraycopy(partD, 0, buf, 48, partD.length);
    return deriveKey(pin, derivationCount, buf, false, false, key);
  }


  /**
   * Computes the HMAC of the given data.
   *
   * @param buf the data to authenticate.
   * @param macKey the HMAC key.
   * @return the HMAC as a hex string.
   */
  public final String deriveDigest(byte[] buf, byte[] macKey) throws SecureStorageSDKException {
    OperationResult result = StringUtils.hmac((byte) 3, buf, macKey);
    if (result.getCode() != 0) {
      throwError(result.getCode());
    }
    return StringUtils.toHex(result.getData());
  }


  /**
   * Creates a new key in the secure key store.
   *
   * @throws SecureStorageSDKException
   *          if the key generation fails
   */
  @SuppressLint("TrulyRandom")
  @TargetApi(Build.VERSION_CODES.M)
  public final void createKeystoreKey() throws SecureStorageSDKException {
    try {
      // HMAC key for signing with a 512-bit size and no user authentication, so it can be used
      // without any prompt.
      KeyGenParameterSpec mySpec = new KeyGenParameterSpec.Builder(getKeyAlias(),
          KeyProperties.PURPOSE_SIGN).setKeySize(512).setUserAuthenticationRequired(false).build();

      final KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
          keyStoreType);
      keyGen.init(mySpec);
      keyGen.generateKey();

    } catch (Exception e) {
      // The cause is dropped, and save relies on catching this failure to fall back to a store
      // without the keystore.
      throw new SecureStorageSDKException(-4300);
    }
  }


  /**
   * Get the alias to represent keys for this class in hardware.
   *
   * @return the alias under which to store keys for this class in a hardware keystore.
   */
  public final String getKeyAlias() throws SecureStorageSDKException {
    // The alias depends only on storeName, so stores with the same name share one keystore key.
    // Changing the suffix orphans existing keys.
    OperationResult result = StringUtils.hash((byte) 3, (storeName + "329D2D6C").getBytes());
    if (result.getCode() != 0) {
      throwError(result.getCode());
    }
    return StringUtils.toHex(result.getData());
  }

  /**
   * Loads the store from disk if it exists, otherwise starts with an empty store.
   *
   * @param pin the pin used for key derivation
   * @param derivationCount the iteration count used for key derivation
   * @param context provided context for SS internals
   * @exception SecureStorageSDKException whenever SS can not guarantee the integrity of the private
   *              storage.
   */
  public final void initialize(String pin, int derivationCount, Context context) throws SecureStorageSDKException {
    try {
      requireContext(context);

      validateFileName(this.storeName);

      if (derivationCount <= 0)
        throw new SecureStorageSDKException(-4307);

      // packageName and sessionKey must be set before loadFile. loadEntries re-encrypts every
      // value with createEntry under sessionKey, and the package alias is looked up by name.
      packageName = context.getPackageName();

      this.sessionKey = randomBytes(32);

    if (storageExists(storeName, context)) {
      boolean migrate = loadFile(pin, derivationCount, storeName, context);

      // True when the keystore key exists but its KeyInfo could not be read. The key is dropped
      // and the store is rewritten, and save then creates a fresh key.
      if (migrate) {
        deleteKeystoreKey();
        save(pin, derivationCount, context);
      }
    } else {
      primaryEntries = new HashMap<String, SecureStorage2.CipherEntry>();
      secondaryEntries = new HashMap<String, SecureStorage2.CipherEntry>();
    }
    } catch (SecureStorageSDKException e) {
      throw e;
    } catch (Exception e) {
      throw new SecureStorageSDKException(-4300, e);
    }

  }

  /**
   * Stores a string value for the given key.
   *
   * @param key the key to associate the value with
   * @param valToStore the value to store
   * @exception SecureStorageSDKException if the key or value is invalid or encryption fails
   */
  public void put(String key, String valToStore) throws SecureStorageSDKException {

    try {
      validateKey(key);
      validateValue(valToStore);

      // A key lives in only one map, so putting a string replaces any byte value stored under the
      // same key.
      secondaryEntries.remove(key);
      CipherEntry primaryCiphertext = createEntry(valToStore.getBytes());
      primaryEntries.put(key, primaryCiphertext);
    } catch (SecureStorageSDKException e) {
      throw e;
    } catch (Exception e) {
      throw new SecureStorageSDKException(-4300, e);
    }
  }


  /**
   * Validates a key for storage.
   *
   * @param key the key string to be validated
   */
  public static void validateKey(String key) throws SecureStorageSDKException {
    if (key == null)
      throw new SecureStorageSDKException(-4308);

    // Keys must be 1 to 100 characters long.
    if (key.length() > 100)
      throw new SecureStorageSDKException(-4309);

    if (key.length() == 0)
      throw new SecureStorageSDKException(-4309);

    if (!StringUtils.hasValidCharacters(key))
      throw new SecureStorageSDKException(-4310);
  }


  /**
   * @param key the key to associate the data with
   * @param val the value to store
   * @throws SecureStorageSDKException if an error occurs while storing the data
   */
  public void putBytes(String key, byte[] val) throws SecureStorageSDKException {

    try {
      validateKey(key);

      if (val == null)
        throw new SecureStorageSDKException(-4312);

      // Putting bytes replaces any string value stored under the same key.
      primaryEntries.remove(key);
      CipherEntry record = createEntry(val);
      secondaryEntries.put(key, record);
    } catch (SecureStorageSDKException e) {
      throw e;
    } catch (Exception e) {
      throw new SecureStorageSDKException(-4300, e);
    }
  }

  /**
   * Validates a value for storage.
   *
   * @param val the value string to be validated
   */
  public static void validateValue(String val) throws SecureStorageSDKException {
    if (val == null)
      throw new SecureStorageSDKException(-4312);

    // String values are written raw between separators, so a separator inside a value would split
    // the record when it is read back.
    if (val.contains(entrySeparator) || val.contains(fieldSeparator)) {
      throw new SecureStorageSDKException(-4314);
    }
  }


  public final boolean shouldUseKeystore() throws SecureStorageSDKException {
    return hardwareKeystore && hasKeystoreAlias(false);
  }

  @SuppressLint("TrulyRandom")
  @TargetApi(Build.VERSION_CODES.M)
  public final void deleteKeystoreKey() throws SecureStorageSDKException {
    try {
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      keyStore.load(null);
      if (keyStore.containsAlias(getKeyAlias()))
        keyStore.deleteEntry(getKeyAlias());
    } catch (Exception e) {
      throw new SecureStorageSDKException(-4300, e);
    }
  }

  /**
   * Write the store to disk.
   *
   * @param pin the pin used for key derivation
   * @param derivationCount the iteration count used for key derivation
   * @param context the context to access disk.
   */
  public void save(String pin, int derivationCount, Context context) throws SecureStorageSDKException{

    byte[] derivedKey = null;
    byte[] keyB = null;
    try {
      requireContext(context);

      if (derivationCount <= 0)
        throw new SecureStorageSDKException(-4307);

      // Where no keystore key can be made, the store is written without the keystore.
      if (hardwareKeystore && !hasKeystoreAlias(false)) {
        try {
          createKeystoreKey();
        } catch (SecureStorageSDKException e) {}
      }

      keyB = decryptWithKey(wrapKeyA, "D60847D9882AF9C526DD62895C7CB230845B73C0B25821EE472ADEC263F78DFDCA2A0F43CFAE941FC56F986ED000FD619A3F3D485FC1B9354F83FA600051D985");

      derivedKey = new byte[32];

      // Try to derive the global key using the keystore; recreate the keystore key when requested
      try {
        // A true result means the key's KeyInfo was unreadable. The key is replaced and the global
        // key is derived again with the new key.
        if (deriveKey(pin, derivationCount, keyB, shouldUseKeystore(), false, derivedKey)) {
          deleteKeystoreKey();
          createKeystoreKey();

          deriveKey(pin, derivationCount, keyB, shouldUseKeystore(), false, derivedKey);
        }
      } catch (Exception e) {
        // Fall back to a key derived without the keystore
        deleteKeystoreKey();
        // Any keystore failure ends with the keystore key deleted and a file whose key depends
        // only on the PIN, so a later load must not require the keystore.
        deriveKey(pin, derivationCount, keyB, false, false, derivedKey);
      }

      saveEntries(derivedKey, context);

    } catch (SecureStorageSDKException e) {
      throw e;
    } catch (Exception e) {
      throw new SecureStorageSDKException(-4300, e);
    } finally {
      // Both keys are wiped on every path, including failures.
      StringUtils.wipe(derivedKey);
      StringUtils.wipe(keyB);
    }
  }


  /**
   * Decrypt a single cipher entry with the global session key.
   *
   * @param primaryCiphertext the ciphertext to decrypt
   * @return the plaintext bytes for this ciphertext
   * @throws SecureStorageSDKException
   *              if the private storage has been tampered with, and we
   *              cannot guarantee the integrity
   */
  public final byte[] decryptEntry(CipherEntry primaryCiphertext) throws SecureStorageSDKException {
    OperationResult result = StringUtils.decrypt((byte) 3, (byte) 4, sessionKey, primaryCiphertext.iv, primaryCiphertext.ciphertext);

    if (result.getCode() != 0) {
      throwError(result.getCode());
    }

    return result.getData();
  }


  /**
   * Signs records leveraging the underlying storage key.
   *
   * @param buf the data to sign.
   * @param macKey the key combined with the unwrapped integrity key
   * @return the signature of the data
   */
  public final String signWithKey(byte[] buf, byte[] macKey) throws SecureStorageSDKException, IOException {
    // HMAC over the data, keyed with the hash of the unwrapped key and macKey
    byte[] keyB = null;
    byte[] unwrapKey = null;
    byte[] keyMaterial = null;
    try {
      unwrapKey = decryptWithKey(wrapKeyB, "8FEA624303F97DBC03ACF3C9680C9BE93B36954226569A2FDEA2381C30E904444E03723CAE2A6AC034B40891CDF204AF306F374526A4766629D127AA7D4F9A7A");
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // The HMAC key is the hash of the unwrapped key followed by macKey. The order matters for
      // verification in loadFile.
      stream.write(unwrapKey);
      stream.write(macKey);
      keyMaterial = stream.toByteArray();
      OperationResult r1 = StringUtils.hash((byte) 3, keyMaterial);
      if (r1.getCode() != 0) {
        throwError(r1.getCode());
      }
      keyB = r1.getData();

      return deriveDigest(buf, keyB);

    } finally {
      StringUtils.wipe(unwrapKey);
      StringUtils.wipe(keyB);
      StringUtils.wipe(keyMaterial);
    }
  }


  /**
   * Decrypt a byte array with the provided key.
   *
   * @param key the key for decryption.
   * @param cb the ciphertext in hex string format.
   * @return the plaintext bytes for this ciphertext
   * @throws SecureStorageSDKException
   *              if the private storage has been tampered with, and we
   *              cannot guarantee the integrity
   */
  public static byte[] decryptWithKey(byte[] key, String cb) throws SecureStorageSDKException {

    byte[] ctb = StringUtils.fromHex(cb);

    OperationResult result = StringUtils.decryptKey(key, ctb);

    if (result.getCode() != 0) {
      throwError(result.getCode());
    }

    return result.getData();
  }


  /**
   * Generate a random byte array.
   *
   * @param length the number of bytes generated
   * @return a randomly generated byte array with length bytes
   * @throws SecureStorageSDKException
   *              if the random generation fails
   */
  public static byte[] randomBytes(int length) throws SecureStorageSDKException {

    OperationResult result = StringUtils.random(length);

    if (result.getCode() != 0) {
      throwError(result.getCode());
    }

    return result.getData();
  }


  /**
   * Derives a global key from the PIN. Caller responsible for zeroing the
   * returned key and the keyMaterial.
   *
   * @param pin
   *          the pin to use for key derivation
   * @param derivationCount
   *          the iteration count to use for key derivation
   * @param keyMaterial
   *          value to be derived into a key
   * @param useKeystore
   *          whether to apply a keystore value to the material
   * @param usePackageName
   *          whether the keystore value used was the base key alias or the package-specific key
   *          alias
   * @return true if the keystore key was found but its key info could not be read
   * @throws SecureStorageSDKException
   *           if the key derivation fails
   */
  public final boolean deriveKey(String pin, int derivationCount, byte[] keyMaterial, boolean useKeystore,
      boolean usePackageName, byte[] globalKey) throws SecureStorageSDKException {
    // A null PIN derives the same key as an empty PIN.
    byte[] p = (pin == null ? new byte[0] : pin.getBytes());

    // Derive the global key from the PIN
    OperationResult result = StringUtils.deriveKey((byte) 3, p, keyMaterial, derivationCount, 32);

    // The PIN bytes are wiped before the result is checked, so they are cleared even when
    // derivation fails.
    StringUtils.wipe(p);

    if (result.getCode() != 0) {
      throwError(result.getCode());
    }

    System.arraycopy(result.getData(), 0, globalKey, 0, 32);

    // Replace the global key by its MAC under the keystore key;
    // it becomes all zeroes when the alias is missing.
    boolean didUseKeystore = false;
    if (useKeystore) {
      byte[] kb = new byte[32];
      try {

        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null);

        // Files with hardwareMarker used the package name as the alias, and all other files use
        // getKeyAlias.
        String keyAlias = usePackageName ? packageName : getKeyAlias();

        if(keyStore.containsAlias(keyAlias)) {
          SecretKey storedKey = (SecretKey) keyStore.getKey(keyAlias, null);

          Mac mac = Mac.getInstance(macAlgorithm);
          mac.init(storedKey);
          byte[] buf = mac.doFinal(globalKey);
          // Only the first 32 bytes of the MAC are kept, matching the 32-byte global key.
          System.arraycopy(buf, 0, kb, 0, 32);

          // Report a key whose key info cannot be read
          try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(storedKey.getAlgorithm(), keyStoreType);
            KeyInfo keyInfo = (KeyInfo) keyFactory.getKeySpec(storedKey, KeyInfo.class);
            keyInfo.isInsideSecureHardware();
          } catch (Exception e) {
            didUseKeystore = true;
          }
        }
      } catch (UnrecoverableKeyException e) {
        // A key that exists but cannot be recovered gets its own code, -4317, separate from other
        // keystore failures.
        throw new SecureStorageSDKException(-4317);
      } catch (Exception e) {
        throw new SecureStorageSDKException(-4300, e);
      }

      System.arraycopy(kb, 0, globalKey, 0, 32);
    }

    return didUseKeystore;
  }


  /**
   * Encrypts all entries with the global key and writes them to the store file.
   *
   * @param globalKey the key used to encrypt and sign the file contents
   * @param context the context to access disk
   * @throws SecureStorageSDKException if encryption fails
   */
  public final void saveEntries(byte[] globalKey, Context context) throws SecureStorageSDKException, IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] plaintext;

    boolean firstRecord = true;
    try {
      byte[] entryCipherText = null;
      // Write all primary entries first.
      for (Map.Entry<String, CipherEntry> entry : primaryEntries.entrySet()) {
        String key = entry.getKey();
        // Values are decrypted from sessionKey here. The whole file plaintext is encrypted under
        // globalKey below and wiped after that.
        entryCipherText = decryptEntry(entry.getValue());

        // firstRecord is shared by both loops, so a separator goes only between records, and an
        // empty store writes an empty plaintext.
        if (!firstRecord) {
          buf.write(entrySeparator.getBytes());
        }
        firstRecord = false;

        buf.write(key.getBytes());

        buf.write(fieldSeparator.getBytes());

        buf.write(entryCipherText);

        buf.write(fieldSeparator.getBytes());

        // Record layout: key, field separator, value, field separator, flag. "0" means the value
        // is the raw string bytes.
        buf.write("0".getBytes());
      }

      // Write all secondary entries.
      for (Map.Entry<String, CipherEntry> entry : secondaryEntries.entrySet()) {
        String key = entry.getKey();

        CipherEntry value = entry.getValue();
        entryCipherText = decryptEntry(value);

        if (!firstRecord) {
          buf.write(entrySeparator.getBytes());
        }
        firstRecord = false;

        buf.write(key.getBytes());

        buf.write(fieldSeparator.getBytes());

        // Byte values are written as hex text and flagged "1". loadEntries hex-decodes them once
        // more.
        buf.write(StringUtils.toHex(entryCipherText).getBytes());

        buf.write(fieldSeparator.getBytes());

        buf.write("1".getBytes());
      }

      plaintext = buf.toByteArray();
      buf.flush();
    } catch (IOException e) {
      throw new SecureStorageSDKException(-4300);
    }

    // Encrypt the data
    byte[] iv = randomBytes(16);

    // Encrypt the contents
    OperationResult result = StringUtils.encrypt((byte) 3, (byte) 3, globalKey, iv, plaintext);

    StringUtils.wipe(plaintext);

    if (result.getCode() != 0) {
      throwError(result.getCode());
    }

    String storageCipherText = StringUtils.toHex(result.getData());
    String ivString = StringUtils.toHex(iv);
    // File layout: header (4 chars), IV hex (32 chars), ciphertext hex, then signature hex (64
    // chars). For example, 48 bytes of ciphertext give 4+32+96+64 = 196 characters.
    String msg = writeMarker + ivString + storageCipherText;
    // The signature covers the hex-decoded header, IV and ciphertext, just as loadFile decodes
    // everything except the last 64 characters.
    byte[] msgBytes = StringUtils.fromHex(msg);
    String signature = signWithKey(msgBytes, globalKey);

    // Write file contents
    FileOutputStream os = null;
    try {
      // MODE_PRIVATE replaces any existing file.
      os = context.openFileOutput(getFileName(storeName), Context.MODE_PRIVATE);
      os.write((msg + signature).getBytes());
    } finally {
      if (os != null) {
        os.flush();

        // Ensure disk is synced
        os.getFD().sync();
        os.close();
      }
    }
  }

  /**
   * Utility to throw a generic SS exception based on the provided error code.
   *
   * @param code the error code from an underlying operation.
   */
  public static void throwError(int code) throws SecureStorageSDKException {
    StringBuilder sb = new StringBuilder();
    byte[] buf = new byte[19];
    int[] codes = { (byte) 68, (byte) 106, (byte) 113, (byte) 97, (byte) 113, (byte) 102, (byte) 98,
        (byte) 102, (byte) 35, (byte) 85, (byte) 73, (byte) 59, (byte) 39, (byte) 99, (byte) 119,
        (byte) 120, (byte) 122, (byte) 94, (byte) 35 };
    for (int i = 0; i < 19; i++) {
      buf[i] = (byte) (codes[i] + 5 ^ i);
    }
    sb.append(new String(buf));
    sb.append(code);
    String s = sb.toString();

    // Every underlying failure surfaces as -4300, with the operation's code kept only in the cause
    // message.
    throw new SecureStorageSDKException(-4300, new Throwable(s));

  }


  public static String getFileName(String storeName) {
    return filePrefix + storeName;
  }

  /**
   * Encrypts a single cipher entry with the global session key.
   *
   * @param ptb the plaintext to encrypt
   * @return a CipherEntry for the provided plaintext
   * @exception SecureStorageSDKException
   *              if the encryption fails
   */
  public final CipherEntry createEntry(byte[] ptb) throws SecureStorageSDKException {
    byte[] iv = randomBytes(16);

    // Encrypt the contents
    OperationResult result = StringUtils.encrypt((byte) 3, (byte) 4, sessionKey, iv, ptb);

    if (result.getCode() != 0) {
      throwError(result.getCode());
    }

    // The IV is kept beside the ciphertext because decryptEntry needs it.
    return new CipherEntry(iv, result.getData());
  }

  /**
   * Decrypt a decoded record from storage. The derived key is wiped afterwards.
   *
   * @param cipherRecord the record to decrypt.
   * @param derivedKey the key to use for decryption.
   * @return the record plaintext.
   */
  public static OperationResult decodeRecord(String cipherRecord, byte[] derivedKey) {
    // Skips the 4-character header. The next 32 hex characters are the 16-byte IV.
    String ivString = cipherRecord.substring(4, 4+32);
    // The ciphertext runs up to the 64-character signature at the end.
    String cipherText = cipherRecord.substring(32+4, cipherRecord.length() - 64);

    OperationResult result = StringUtils.decrypt((byte) 3, (byte) 3, derivedKey, StringUtils.fromHex(ivString), StringUtils.fromHex(cipherText));
    // The caller's key array is zeroed here, so callers must not reuse it afterwards.
    StringUtils.wipe(derivedKey);
    return result;
  }


  /**
   * Checks if a store file with the provided name exists.
   * The file must also be at least as long as a file header.
   *
   * @param storeName the name of the store to look for.
   * @param context the context to access disk
   * @return true if the storage exists.
   */
  public static boolean storageExists(String storeName, Context context) {
    String[] files = context.fileList();
    for (String file : files) {
      if (file.equals(getFileName(storeName))) {
        String fullFileName = context.getFilesDir().getAbsolutePath() + "/"+getFileName(storeName);
        File f = new File(fullFileName);
        // A file shorter than a header is treated as absent. initialize then starts an empty
        // store, and the next save overwrites the file.
        if (!f.exists() || f.length() < currentMarker.length())
          continue;

        return true;
      }
    }

    return false;
  }


  /**
   * Reads, verifies and decrypts the store file by its header. Returns true when the keystore
   * key's KeyInfo was unreadable, so the caller can rewrite the store.
   */
  public final boolean loadFile(String pin, int derivationCount, String name, Context context)
      throws SecureStorageSDKException, IOException {
    FileInputStream buf = null;
    boolean didUseKeystore = false;

    ByteArrayOutputStream dest = new ByteArrayOutputStream();
    byte[] dataBuffer = new byte[1024];
    String friendian;
    try {
      buf = context.openFileInput(getFileName(name));

      int nRead;
      while ((nRead = buf.read(dataBuffer)) != -1) {
        dest.write(dataBuffer, 0, nRead);
      }

      friendian = new String(dest.toByteArray());
    } catch (Exception e) {
      throw new SecureStorageSDKException(-4305, e);
    } finally {
      if (buf != null) {
        buf.close();
      }
    }

    // storageExists guarantees at least four characters here.
    String header = friendian.substring(0, 4);

    byte[] derivedKey = null;

    OperationResult result = null;
    if (header.equals(currentMarker)) {
      derivedKey = new byte[32];
      didUseKeystore = deriveKeyFromParts(pin, derivationCount, seedA, seedB,
          seedC, seedD, derivedKey);

      // This format has no IV and no signature. Everything after the header is ciphertext hex.
      result = StringUtils.decrypt((byte) 3, (byte) 3, derivedKey, null, StringUtils.fromHex(friendian.substring(4)));
      StringUtils.wipe(derivedKey);
    } else {
      // Get integrity signature and cipher entry
      String primaryData = friendian.substring(0, friendian.length() - 64);
      byte[] primaryDataBytes = StringUtils.fromHex(primaryData);

      String globalKeyIntegrity;
      if (header.equals(legacyMarker)) {
        // Generate a set of keys from the seed
        derivedKey = new byte[32];
        didUseKeystore = deriveKeyFromParts(pin, derivationCount, seedA, seedB,
            seedC, seedD, derivedKey);

        byte[] parts = new byte[4 * 16];
        System.arraycopy(keyPartA, 0, parts, 0, keyPartA.length);
        System.arraycopy(keyPartB, 0, parts, 16, keyPartB.length);
        System.arraycopy(keyPartC, 0, parts, 32, keyPartC.length);
        System.arraycopy(keyPartD, 0, parts, 48, keyPartD.length);
        globalKeyIntegrity = deriveDigest(primaryDataBytes, parts);
        StringUtils.wipe(parts);
      } else {
        byte[] buf1 = decryptWithKey(wrapKeyA, "D60847D9882AF9C526DD62895C7CB230845B73C0B25821EE472ADEC263F78DFDCA2A0F43CFAE941FC56F986ED000FD619A3F3D485FC1B9354F83FA600051D985");

        derivedKey = new byte[32];

        // The keystore takes part only when it is available and the alias for this format exists.
        // hardwareMarker uses the package-name alias.
        didUseKeystore = deriveKey(pin, derivationCount, buf1,
            hardwareKeystore && hasKeystoreAlias(header.equals(hardwareMarker)), header.equals(hardwareMarker), derivedKey);
        StringUtils.wipe(buf1);

        // These two formats use the unwrapped key directly as the HMAC key, independent of the
        // PIN.
        if (header.equals(hardwareMarker) || header.equals(otherMarker)) {
          byte[] kb = decryptWithKey(wrapKeyB, "8FEA624303F97DBC03ACF3C9680C9BE93B36954226569A2FDEA2381C30E904444E03723CAE2A6AC034B40891CDF204AF306F374526A4766629D127AA7D4F9A7A");
          try {
            globalKeyIntegrity = deriveDigest(primaryDataBytes, kb);
          } finally {
            StringUtils.wipe(kb);
          }

        } else {

          // Try loading as most recent version of SS.
          globalKeyIntegrity = signWithKey(primaryDataBytes, derivedKey);
        }
      }

      String entryIntegrity = friendian.substring(friendian.length() - 64);

      // The signature is checked before decrypting, and a mismatch is reported as -4316.
      if (!globalKeyIntegrity.equals(entryIntegrity))
        throw new SecureStorageSDKException(-4316);

      result = decodeRecord(friendian, derivedKey);
    }

    if (result.getCode() != 0) {
      throwError(result.getCode());
    }

    try {
      // loadEntries reports -4305 for any malformed plaintext, which is how a wrong
      // keystore-derived key shows up.
      loadEntries(result.getData());
    } catch (SecureStorageSDKException e) {
      // Retry without the keystore key
      if (e.getErrorCode() == -4305
          && header.equals(hardwareMarker)) {
        byte[] buf1 = decryptWithKey(wrapKeyA, "D60847D9882AF9C526DD62895C7CB230845B73C0B25821EE472ADEC263F78DFDCA2A0F43CFAE941FC56F986ED000FD619A3F3D485FC1B9354F83FA600051D985");

        // A new array is needed because decodeRecord wiped the previous key.
        derivedKey = new byte[32];
        // Retries the same file with a key derived without the keystore. The result is returned as
        // the migrate flag.
        didUseKeystore = deriveKey(pin, derivationCount, buf1, false, false, derivedKey);
        StringUtils.wipe(buf1);
        result = decodeRecord(friendian, derivedKey);

        if (result.getCode() != 0) {
          throwError(result.getCode());
        }

        loadEntries(result.getData());

      } else {
        throw e;
      }
    }

    return didUseKeystore;
  }


  /**
   * Parses the given plaintext into the store.
   *
   * @param plaintext the plaintext to parse
   * @throws SecureStorageSDKException
   *              if the private storage has been tampered with, and we
   *              cannot guarantee the integrity
   */
  public final void loadEntries(byte[] plaintext) throws SecureStorageSDKException {

    try {
      // Start with empty stores.
      primaryEntries = new HashMap<String, SecureStorage2.CipherEntry>();
      secondaryEntries = new HashMap<String, SecureStorage2.CipherEntry>();

      // Parse records
      String[] records = StringUtils.toHex(plaintext).split(StringUtils.toHex(entrySeparator.getBytes()));

      // An empty store yields a single empty record.
      if (records.length == 1 && records[0].length() == 0) {
        // An empty plaintext gives one empty string after the split, which means a store with no
        // entries.
        return;
      }

      // Parse each individual entry
      for (String entry : records) {
        String[] record = entry.split(StringUtils.toHex(fieldSeparator.getBytes()));
        // Each record needs key, value and flag. A missing flag leaves fewer fields and fails the
        // whole load.
        if (record.length != 3)
          throw new SecureStorageSDKException(-4305);

        byte[] kb = StringUtils.fromHex(record[0]);
        byte[] cb = StringUtils.fromHex(record[1]);
        String ds = new String(StringUtils.fromHex(record[2]));

        if ("0".equals(ds)) {

          CipherEntry entryCipherText = createEntry(cb);
          primaryEntries.put(new String(kb), entryCipherText);
        } else {
          CipherEntry entryCipherText = createEntry(StringUtils.fromHex(new String(cb)));
          secondaryEntries.put(new String(kb), entryCipherText);
        }

        StringUtils.wipe(kb);
        StringUtils.wipe(cb);
      }

    } catch (Exception e) {
      throw new SecureStorageSDKException(-4305);
    } finally {
      // The decrypted file plaintext is wiped whether or not parsing succeeds.
      StringUtils.wipe(plaintext);
    }
  }


  /**
   * Determines whether the provided alias exists in a key store.
   *
   * @param packageName whether to check for the package name alias or the base alias.
   * @return true if this alias exists in the keystore, false otherwise.
   */
  public final boolean hasKeystoreAlias(boolean packageName) throws SecureStorageSDKException {
    // The boolean selects the package-name alias over the per-store alias.
    String alias = packageName ? this.packageName : getKeyAlias();

    try {
      final KeyStore ks = KeyStore.getInstance(keyStoreType);
      ks.load(null);

      return ks.containsAlias(alias);
    } catch (Exception e) {
      // Any keystore failure counts as a missing alias, so callers fall back to deriving without
      // the keystore.
      return false;
    }
  }
}
