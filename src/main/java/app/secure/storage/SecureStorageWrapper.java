/*
 * Opens a named encrypted store and exposes reads, writes, removal and deletion on it. On API 23
 * and up an existing legacy store is opened and migrated into a SecureStorage2; otherwise a
 * SecureStorage2 is loaded directly. String entries sit in primaryEntries and byte entries in
 * secondaryEntries, and getString, remove and getAll work on these maps directly. Unexpected
 * exceptions are wrapped in a SecureStorageSDKException with code -4300.
 */
package app.secure.storage;

import android.content.Context;
import android.os.Build;

import com.cyvevex.obneza.sdk.utils.securestorage.SecureStorageSDKException;

import java.util.HashMap;
import java.util.Map;

import securestorage.SecureStorage;
import securestorage.SecureStorage2;

/**
 * 加解密存储兼容类.
 * <p/>
 * 6.0及以上且旧格式存储存在时，先迁移再使用；其余情况直接加载存储。
 */
public class SecureStorageWrapper {

	public final SecureStorage2 storage;

	public SecureStorageWrapper(String name, String password, int mode, Context context) throws SecureStorageSDKException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SecureStorage.exists2(name, context)) {
			// 6.0及以上版本且旧格式存储存在时进行迁移.
			SecureStorage oldStorage = new SecureStorage(name, password, context);
			storage = oldStorage.migrateLegacy(password, mode, context);
		} else {
			// 6.0以下的平台，或旧格式存储不存在时，直接加载
			storage = new SecureStorage2(name, password, mode, context);
		}
	}

	public static SecureStorageWrapper create(String name, String password, int mode, Context context)
			throws SecureStorageSDKException {
		return new SecureStorageWrapper(name, password, mode, context);
	}

	/**
	 * On API 23 and up the legacy delete is tried first. Only error code -4304 falls back to
	 * deleting the SecureStorage2 store; other errors propagate.
	 */
	public static void deleteStorage(String name, Context context) throws SecureStorageSDKException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				SecureStorage.delete2(name, context);
			} catch (SecureStorageSDKException e) {
				if (e.getErrorCode() == -4304) {
					SecureStorage2.deleteStorage(name, context);
				} else {
					throw e;
				}
			}
		} else {
			SecureStorage2.deleteStorage(name, context);
		}
	}

	public void putBytes(String key, byte[] value) throws SecureStorageSDKException {
		storage.putBytes(key, value);
	}

	public void putString(String key, String value) throws SecureStorageSDKException {
		storage.put(key, value);
	}

	public void save(String password, int mode, Context context) throws SecureStorageSDKException{
		storage.save(password,mode,context);
	}

	/**
	 * Looks in primaryEntries first, then secondaryEntries; a key in neither throws -4311.
	 */
	public void remove(String key) throws SecureStorageSDKException {
		try {
			SecureStorage2.validateKey(key);
			if (storage.primaryEntries.containsKey(key)) {
				storage.primaryEntries.remove(key);
			} else {
				if (!storage.secondaryEntries.containsKey(key)) {
					throw new SecureStorageSDKException(-4311);
				}
				storage.secondaryEntries.remove(key);
			}
		} catch (SecureStorageSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
	}

	/**
	 * Decodes the decrypted bytes with the platform default charset. SDK errors pass through
	 * unchanged, and anything else is wrapped with -4300.
	 */
	public String getString(String key) throws SecureStorageSDKException {
		try {
			SecureStorage2.validateKey(key);
			// 字节数组类型的键不能按字符串读取
			if (storage.secondaryEntries.containsKey(key)) {
				throw new SecureStorageSDKException(-4315);
			}
			if (!storage.primaryEntries.containsKey(key)) {
				throw new SecureStorageSDKException(-4311);
			}
			SecureStorage2.CipherEntry value = storage.primaryEntries.get(key);
			return new String(storage.decryptEntry(value));
		} catch (SecureStorageSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
	}

	/**
	 * String entries come back as String and byte entries as byte[]. A key present in both maps
	 * ends up with its byte value. Every exception, SDK ones included, is wrapped with -4300.
	 */
	public Map<String, Object> getAll() throws SecureStorageSDKException {
		try {
			HashMap<String, Object> map = new HashMap<>();
			for (Map.Entry<String, SecureStorage2.CipherEntry> entry : storage.primaryEntries.entrySet()) {
				map.put(entry.getKey(), new String(storage.decryptEntry(entry.getValue())));
			}
			for (Map.Entry<String, SecureStorage2.CipherEntry> entry : storage.secondaryEntries.entrySet()) {
				map.put(entry.getKey(), storage.decryptEntry(entry.getValue()));
			}
			return map;
		} catch (Exception e) {
			throw new SecureStorageSDKException(-4300, e);
		}
	}

	// The names BiometricAuthHandler uses for the methods above.
	public String read(String key) throws SecureStorageSDKException {
		return getString(key);
	}

	/**
	 * Takes the value before the key, the reverse of putString.
	 */
	public void write(String value, String key) throws SecureStorageSDKException {
		putString(key, value);
	}
}
