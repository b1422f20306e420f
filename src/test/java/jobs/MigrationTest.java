package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.obneza.mobile.android.core.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import activation.ActionQueue;
import app.auth.DeviceCrypto;
import app.response.SecurePayloadResponse;
import crypto.StringUtils;
import parser.MessageParser;
import securestorage.SecureStorage2;
import testsupport.App;
import testsupport.Vectors;

/**
 * The stores the old app left on the device are read into the current store at the first start
 * and deleted: the payload store "dms", the record store "ds" and a secure store of the old format.
 * Each is written in the format its reader reads, with the keys of this device.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

	private Application app;

	@Before
	public void deviceOfTheOldApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The stores' keys come from the device's identifiers, read through the Activity in front.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Robolectric.buildActivity(Activity.class).create();
		// Both the device identification migration and the agreement are on, so a skipped
		// agreement can only come from the migrated acceptance.
		App.useProfile(App.standardProfile(1, "deviceIdentificationMigrationEnabled=\"false\"", "deviceIdentificationMigrationEnabled=\"true\"",
				"<EULA enabled=\"false\"", "<EULA enabled=\"true\""));
	}

	@Test
	public void payloadStoreInstanceMovesToTheCurrentStore() throws Exception {
		// An instance the token engine activated (its static vector and the dynamic vector the
		// activation gave), kept by the old app in its encrypted payload.
		String staticVector = StringUtils.toHex(Vectors.staticVector(0));
		SecurePayloadResponse instance = MessageParser.createInstance(staticVector + "1234567" + "12345678901234567890",
				null, null, null, "1357", DeviceCrypto.getInstance().getDeviceCode(), null);
		String payload = "lg\u00a8en\u00a7eula\u00a8true\u00a7instance\u00a8name\u00afABC1234567\u00a6sv\u00af" + staticVector
				+ "\u00a6dv\u00af" + StringUtils.toHex(instance.getDecryptedData()) + "\u00a6uId\u00afUSER1\u00a6rId\u00afREG1\u00a6postAct\u00aftrue";
		// Version 4, then the payload under the key derived from the device serial and the storage seed.
		byte[] key = StringUtils.deriveKey((byte) 3, DeviceCrypto.getInstance().getStorageKey(2).getBytes(), storageSeed().getBytes(), 320, 32).getData();
		// The version "0004" stays in clear; the ciphertext follows it as hex.
		write("dms", "0004" + StringUtils.toHex(StringUtils.encrypt((byte) 3, (byte) 3, key, null, payload.getBytes(StandardCharsets.UTF_8)).getData()));

		MainActivity activity = App.start();
		// The old store is gone after a single start.
		assertFalse(List.of(app.fileList()).contains("dms"));
		// The licence was accepted in the old app: the instance list shows the migrated instance.
		assertEquals(25, activity.getState());
		App.pump(() -> App.texts(activity).contains("ABC1234567"));

		// The next start reads it from the current store.
		MainActivity next = App.restart(activity);
		// With "dms" deleted, this start can only find the instance in the current store.
		assertEquals(25, next.getState());
		App.pump(() -> App.texts(next).contains("ABC1234567"));
	}

	@Test
	public void recordStoreIsReadAndDeleted() throws Exception {
		// Format 1: "VERSION_001", then the record under the secret the reader unwraps (its blob as
		// given). Fields: vectors (none), timestamp, IVR, registration id, signature mode, licence
		// accepted, user id.
		String secret = new String(StringUtils.fromHex("E55F0B2BACC922E3580ADC6A53E0007A478CEBE98CC078EAFDF0A706EB7315A0AFBF4953879C37EAF2F543F296A202A76648823E0EEF4449D76D"));
		// The empty leading fields leave the record without vectors.
		String record = "||1700000000|IVR1|REG1|NEVER|true|USER1";
		write("ds", "VERSION_001" + StringUtils.toHex(DeviceCrypto.getInstance().encrypt(record.getBytes(StandardCharsets.UTF_8), secret, (byte) 3)));

		MainActivity activity = App.start();
		assertFalse(List.of(app.fileList()).contains("ds"));
		// The accepted licence in the record skips the agreement.
		assertEquals(21, activity.getState());

		// Read after a restart, so the values come from the current store, not from the
		// migration's memory.
		App.restart(activity);
		ActionQueue data = StorageManager.getInstance().getData();
		assertEquals("IVR1", data.getIvr());
		assertEquals(1700000000, data.getTimestamp(false));
		assertEquals(1, data.getCryptoVersion());
	}

	@Test
	public void secureStoreOfTheOldFormatBecomesTheCurrentOne() throws Exception {
		// The old format: its marker, then the entries under the key derived from the store's
		// password (the device binding and the storage seed), without integrity check.
		String password = DeviceCrypto.getInstance().getStorageKey(5) + storageSeed();
		// Filled in place by deriveKeyFromParts: 32 bytes.
		byte[] key = new byte[32];
		new SecureStorage2("key", password, 320, app).deriveKeyFromParts(password, 320, SecureStorage2.seedA, SecureStorage2.seedB, SecureStorage2.seedC, SecureStorage2.seedD, key);
		String field = SecureStorage2.fieldSeparator;
		// Each entry is a name, a value and a third field of "0": version 5, language "de",
		// licence accepted, no instances.
		String entries = String.join(SecureStorage2.entrySeparator, "v" + field + "5" + field + "0", "lg" + field + "de" + field + "0",
				"eula" + field + "true" + field + "0", "instCnt" + field + "0" + field + "0");
		write("dfms4142", SecureStorage2.currentMarker + StringUtils.toHex(StringUtils.encrypt((byte) 3, (byte) 3, key, null, entries.getBytes(StandardCharsets.UTF_8)).getData()));

		MainActivity activity = App.start();
		assertFalse(List.of(app.fileList()).contains("dfms4142"));
		// The entries move to the file name the current format gives the same store.
		assertTrue(List.of(app.fileList()).contains(SecureStorage2.getFileName("dfms4142")));
		assertEquals(21, activity.getState());
		// "de" can only come from the old store's entries.
		assertEquals("de", StorageManager.getInstance().getData().getLanguage());
	}

	private static String storageSeed() throws Exception {
		// getStorageSeed is private; reflection gives the seed the app itself mixes into the keys.
		Method seed = StorageManager.class.getDeclaredMethod("getStorageSeed");
		seed.setAccessible(true);
		return (String) seed.invoke(StorageManager.getInstance());
	}

	private void write(String name, String content) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of that name.
		FileOutputStream out = app.openFileOutput(name, 0);
		out.write(content.getBytes(StandardCharsets.UTF_8));
		out.close();
	}
}
