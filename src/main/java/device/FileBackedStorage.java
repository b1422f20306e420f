/*
 * Reads the older file-based storage so the shared migration code can move it into the current
 * store. readLegacyPayload returns the raw text of one file. readLegacyData decrypts the other
 * file, splits it into an ActivationRecord and records which format version it found. Both readers
 * return null when their file is missing, and commitMigration and rollbackMigration each delete
 * one of the two files.
 */
package device;

import android.content.Context;
import android.text.TextUtils;

import activation.ActivationRecord;
import app.auth.DeviceCrypto;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.dp4mobile.common.managers.StorageMigrationManager;
import crypto.OperationResult;
import crypto.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Legacy storage support.
 */
public class FileBackedStorage extends StorageMigrationManager
{
	private final Context context;

	private FileBackedStorage(Context context)
	{
		this.context = context;
	}

	/**
	 * Matches the app's private file list by exact name, letting the readers return null instead
	 * of failing on an absent file.
	 */
	private boolean fileExists(String name)
	{
		for (String file : context.fileList())
		{
			if (file.equals(name))
				return true;
		}

		return false;
	}

	@Override
	protected int getSlotIndex()
	{
		return 0x140;
	}

	/**
	 * An empty segment yields null. Otherwise the hex text is converted to bytes and passed
	 * through the inherited cryptData with the given id.
	 */
	private byte[] decodeField(String[] segments, int offset, int id) throws ControllerException
	{
		return !TextUtils.isEmpty(segments[offset]) ?
			cryptData(StringUtils.fromHex(segments[offset]), id, true) : null;
	}

	private String readFile(String name) throws IOException
	{
		FileInputStream inputStream = null;

		try
		{
			inputStream = context.openFileInput(name);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;

			// Reads in 1 KB chunks until end of stream, so files of any size are collected whole.
			// Bytes become text in the platform default charset.
			while ((count = inputStream.read(buffer)) != -1)
				baos.write(buffer, 0, count);

			return new String(baos.toByteArray());
		}
		finally
		{
			if (inputStream != null)
				inputStream.close();
		}
	}

	@Override
	protected String readLegacyPayload() throws IOException
	{
		if (!fileExists("dms"))
			return null;

		return readFile("dms");
	}

	@Override
	protected ActivationRecord readLegacyData() throws ControllerException, IOException
	{
		if (!fileExists("ds"))
			return null;

		String data = readFile("ds");
		byte[] clearData;

		// Prefixed content is format 1, which strips the prefix and uses one key and the decrypt
		// call. Anything else is treated as format 0 and goes through decryptLegacy.
		if (data.startsWith("VERSION_001"))
		{
			StorageManager.getInstance().getData().setFormatVersion(1);

			data = data.substring("VERSION_001".length());

			byte[] fileData = StringUtils.fromHex(data);
			byte[] salt = StringUtils.fromHex("656CA61562696D2B3B637BE3F87B1FE5");
			String magic = "E55F059C254E0DC9393EF24B53C7BEBACA48C55B38C0E24F626887C1CDD0BF420A0B1EBA451486411F4CDB58690733DB7653E6917C00298DC729";

			OperationResult krip =
				StringUtils.descramble(salt, StringUtils.fromHex(magic));
			// A non-zero result code leaves the secret empty, and decryption is still attempted
			// with it.
			String secret = (krip.getCode() == 0)
				? new String(krip.getData())
				: "";

			clearData = DeviceCrypto.getInstance().decrypt(fileData, secret, (byte) 3);
		}
		else
		{
			StorageManager.getInstance().getData().setFormatVersion(0);

			byte[] fileData = StringUtils.fromHex(data);
			byte[] salt = StringUtils.fromHex("EECE5F55D557F69D7626DD17E9FD35D2");
			String magic = "7102BD74DBB290A328F5D309EB13F3CD5D93C368EAEF89916006E7A58DBCE3B4A0467F9883A6CA79E10EA2916D882EA2862A5B1229";

			OperationResult decoded =
				StringUtils.descramble(salt, StringUtils.fromHex(magic));
			String secret = (decoded.getCode() == 0)
				? new String(decoded.getData())
				: "";

			clearData = DeviceCrypto.getInstance().decryptLegacy(fileData, secret, (byte) 2, true);
		}

		// The clear text is pipe-separated. Segments 0 to 7 are always read, and segment 13, when
		// present, holds the attempt count. For example, 14 segments take attempts from segment
		// 13, while 8 segments give 0.
		String[] segments = new String(clearData).split("\\|");
		ActivationRecord record = new ActivationRecord();

		record.setAttempts(segments.length >= 14 ? Integer.parseInt(segments[13]) : 0);
		// Attempts is set first because both encrypted fields pass it to cryptData as the id.
		record.setPayload(decodeField(segments, 0, record.getAttempts()));
		record.setSignature(decodeField(segments, 1, record.getAttempts()));
		record.setTimestamp(Long.valueOf(segments[2]));
		record.setErrorMessage(segments[3]);
		record.setDeviceSerial(segments[4]);
		record.setState(segments[5]);
		record.setActivated(Boolean.valueOf(segments[6]));
		record.setCode(segments[7]);

		return record;
	}

	public static void install(Context context)
	{
		StorageMigrationManager.instance = new FileBackedStorage(context);
	}

	@Override
	public void commitMigration()
	{
		context.deleteFile("ds");
	}

	@Override
	public void rollbackMigration()
	{
		context.deleteFile("dms");
	}
}
