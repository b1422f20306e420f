/*
 * Backs StorageManager with a SecureStorageWrapper that writeSecureEntry opens and keeps in a
 * field. The read, write, remove and save methods then use that field, so writeSecureEntry has to
 * run first. Wrapper failures in those methods are rethrown as ControllerException carrying the
 * message PasswordHelper gives for the error code.
 */
package device;

import android.content.Context;

import app.auth.PasswordHelper;
import app.fad.CryptoHelper;
import app.secure.storage.SecureStorageWrapper;
import com.cyvevex.obneza.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.Hashtable;

public final class SecureStorageImpl extends StorageManager
{
	private final Context context;
	private SecureStorageWrapper storage;

	private SecureStorageImpl(Context context) {
		this.context = context;
	}

	@Override
	protected void writeSecureEntry(String name, String password)
		throws SecureStorageSDKException, ControllerException
	{
		try
		{
			// If opening fails, the named storage is deleted with its contents and created once
			// more. A second failure is rethrown as ControllerException.
			storage = SecureStorageWrapper.create(name, password, 320, context);
		}
		catch (SecureStorageSDKException e)
		{
			SecureStorageWrapper.deleteStorage(name, context);

			try
			{
				storage = SecureStorageWrapper.create(name, password, 320, context);
			}
			catch (SecureStorageSDKException e2)
			{
				throw new ControllerException(PasswordHelper.getErrorMessage(e2.getErrorCode()));
			}
		}
	}

	@Override
	protected void writeBytes(String key, byte[] value) throws ControllerException
	{
		try
		{
			storage.putBytes(key, value);
		}
		catch (SecureStorageSDKException e)
		{
			throw new ControllerException(PasswordHelper.getErrorMessage(e.getErrorCode()));
		}
	}

	@Override
	protected void removeValueOrIgnore(String name) throws ControllerException
	{
		try
		{
			// Deletes the whole storage with this name, not a single entry.
			SecureStorageWrapper.deleteStorage(name, context);
		}
		catch (SecureStorageSDKException e)
		{
			throw new ControllerException(PasswordHelper.getErrorMessage(e.getErrorCode()));
		}
	}

	@Override
	protected Hashtable readHashtable() throws ControllerException
	{
		try
		{
			// Returns a copy, so changes to the table do not reach the store.
			return new Hashtable<>(storage.getAll());
		}
		catch (SecureStorageSDKException e)
		{
			throw new ControllerException(PasswordHelper.getErrorMessage(e.getErrorCode()));
		}
	}

	@Override
	protected String getStorageSeed()
	{
		String array = "D6904EC533C25FD34D276C7EF17C8332";
		String magic = "5C8620132643D308EB11F562F604CEEF515CD0647E52E8D2852828C283BD9610621CA3ED0B66CD1751E6D6DE7F1C448B71225AFB0B3683F409517A0AC4F4B332";

		return CryptoHelper.decode(array, magic);
	}

	@Override
	protected void writeToStorage(String key, String value) throws ControllerException
	{
		try
		{
			storage.putString(key, value);
		}
		catch (SecureStorageSDKException e)
		{
			throw new ControllerException(PasswordHelper.getErrorMessage(e.getErrorCode()));
		}
	}

	@Override
	protected void removeValue(String key) throws ControllerException
	{
		try
		{
			storage.remove(key);
		}
		catch (SecureStorageSDKException e)
		{
			throw new ControllerException(PasswordHelper.getErrorMessage(e.getErrorCode()));
		}
	}

	@Override
	protected void writeToStorage(String password) throws ControllerException
	{
		try
		{
			// Persists the open storage under the given password.
			storage.save(password, 320, context);
		}
		catch (SecureStorageSDKException e)
		{
			throw new ControllerException(PasswordHelper.getErrorMessage(e.getErrorCode()));
		}
	}

	public static void install(Context context)
	{
		// Makes this the process-wide storage manager.
		StorageManager.instance = new SecureStorageImpl(context);
	}
}
