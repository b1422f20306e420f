package app.secure.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cyvevex.obneza.sdk.utils.securestorage.SecureStorageSDKException;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageWrapperTest {

	@Test
	public void storeIsWrittenReopenedAndReadBackOnlyWithItsPassword() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SecureStorageWrapper store = SecureStorageWrapper.create("dfms4142", "pass1234", 320, context);
		store.putString("serial", "SN-0042");
		store.putBytes("seed", new byte[] { 1, 2, 3, (byte) 0xFE });
		// The second create below reads the entries back from what this save wrote.
		store.save("pass1234", 320, context);

		SecureStorageWrapper reopened = SecureStorageWrapper.create("dfms4142", "pass1234", 320, context);
		assertEquals("SN-0042", reopened.getString("serial"));
		Map<String, Object> all = reopened.getAll();
		assertEquals(2, all.size());
		assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0xFE }, (byte[]) all.get("seed"));
		try {
			// Entries keep their type: a byte entry read as a string fails with -4315.
			reopened.getString("seed");
			fail("a byte entry read as a string");
		} catch (SecureStorageSDKException e) {
			assertEquals(-4315, e.getErrorCode());
		}

		try {
			// A wrong password is refused when the store is opened, with -4316, not at the first
			// read.
			SecureStorageWrapper.create("dfms4142", "wrong999", 320, context);
			fail("opened with the wrong password");
		} catch (SecureStorageSDKException e) {
			assertEquals(-4316, e.getErrorCode());
		}
	}
}
