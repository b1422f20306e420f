package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;

import activation.RequestEntry;
import app.fad.FadDocument;
import server.ProviderServer;
import testsupport.Activation;
import testsupport.App;
import testsupport.Vectors;

/**
 * Secure messages from the start, for an instance activated in two steps (the secure channel
 * needs a multi-device instance), whose instance activation carried the message key the test
 * made: a message scanned, checked, decrypted, shown and signed, the deactivation message, and
 * the messages refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureMessageTest {

	/** The home tile of the profile's secure channel action (500 plus its place in the list). */
	private static final int SCAN_MESSAGE = 505;
	private static final int TRANSACTION = 3;
	private static final int DEACTIVATION = 2;
	/**
	 * The header of a transaction's text: the secure channel application (its index minus one in
	 * the low bits of the first byte), the data shown and a signature asked for (bits 7 and 6 of
	 * the third), the plain character table (its low bits).
	 */
	private static final String TRANSACTION_HEADER = String.format("%02X00C0", Vectors.SECURE_CHANNEL_APP - 1);


	/**
	 * A fresh random 16 byte key each test: the server's user carries it into the activation, and
	 * the messages are built with it.
	 */
	private final byte[] messageKey = new byte[16];
	private ProviderServer server;
	private MainActivity activity;

	@Before
	public void activate() throws Exception {
		new SecureRandom().nextBytes(messageKey);
		ProviderServer.User user = new ProviderServer.User(Activation.REGISTRATION_IDENTIFIER, Activation.AUTHORIZATION_CODE, null,
				Activation.SERIAL_NUMBER, null, Vectors.multiDeviceVector());
		// Set before the server starts, so the activation the test runs carries this key.
		user.messageKey = messageKey;
		server = ProviderServer.start(user);
		App.useProfile(App.multiDeviceProfile(server.port()));
		MainActivity first = App.start();
		App.rootStatus(1);
		Activation.multiDevice(first);
		activity = App.restart(first);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aScannedTransactionMessageIsShownThenSigned() throws Exception {
		// Data shown and a signature asked for, by the secure channel application.
		scan(Vectors.secureMessage(messageKey, TRANSACTION, Activation.SERIAL_NUMBER, TRANSACTION_HEADER, "TRANSFER&AMOUNT=100 EUR&TO=ACME", true));
		Activation.shows(activity, "TRANSFER", "AMOUNT", "100 EUR", "TO", "ACME");

		Activation.type(activity, R.id.field_password, Activation.PASSWORD);
		Activation.ok(activity);
		// The profile's internal validation: the signature goes to the provider, then home.
		App.pump(() -> activity.getState() == 1);
		assertEquals(1, server.requests("/securechannel/validate").size());
		ProviderServer.Request validation = server.requests("/securechannel/validate").get(0);
		assertEquals(Activation.SERIAL_NUMBER, validation.get("serialNumber"));
		// The signature sent to the provider is eight digits.
		assertTrue(validation.get("signature"), validation.get("signature").matches("[0-9]{8}"));
	}

	@Test
	public void theDeactivationMessageRemovesTheInstance() throws Exception {
		// The number of the instance to deactivate, as the instance holds it.
		int number = StorageManager.getActiveInstanceInfo().getKind();
		assertTrue(holdsInstance());
		// The deactivation data is two characters: a zero, then the instance's number as a
		// character.
		scan(Vectors.secureMessage(messageKey, DEACTIVATION, Activation.SERIAL_NUMBER, "", String.format("\0%c", (char) number), true));
		App.pump(() -> App.dialog() != null);
		// Yes.
		App.answer(17);

		// The licence activation, as for a new user, now and at the next start (its blank entry is
		// stored before its screen shows), with the instance gone.
		App.pump(() -> activity.getState() == 32);
		assertFalse(holdsInstance());
		assertEquals(32, App.restart(activity).getState());
		assertFalse(holdsInstance());
	}

	/** Whether a stored entry holds the activated instance's serial number. */
	private static boolean holdsInstance() {
		for (RequestEntry entry : StorageManager.getInstance().getData().getEntries()) {
			if (entry.getStaticVector() != null && entry.getDynamicVector() != null
					&& Activation.SERIAL_NUMBER.equals(new FadDocument(entry).getSerialNumber())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void messagesWithABadSignatureOrForAnotherInstanceAreRefused() throws Exception {
		int number = StorageManager.getActiveInstanceInfo().getKind();
		String[][] refused = {
				{Vectors.secureMessage(messageKey, TRANSACTION, Activation.SERIAL_NUMBER, TRANSACTION_HEADER, "TRANSFER&TO=ACME", false), "The message you are scanning has been altered."},
				{Vectors.secureMessage(messageKey, TRANSACTION, "ABC7654321", TRANSACTION_HEADER, "TRANSFER&TO=ACME", true), "This transaction is not dedicated to your OBNEZA."},
				{Vectors.secureMessage(messageKey, DEACTIVATION, Activation.SERIAL_NUMBER, "", String.format("\0%c", (char) number), false), "The deactivation message signature has been altered."},
				{Vectors.secureMessage(messageKey, DEACTIVATION, "ABC7654321", "", "\0\1", true), "The OBNEZA instance to deactivate is not in this OBNEZA."},
				{Vectors.secureMessage(messageKey, DEACTIVATION, Activation.SERIAL_NUMBER, "", String.format("\0%c", (char) (number % 99 + 1)), true), "The OBNEZA instance you want to delete is not on this device."},
				// Not a secure channel application; characters that the message can't carry.
				{Vectors.secureMessage(messageKey, TRANSACTION, Activation.SERIAL_NUMBER, String.format("%02X00C0", Vectors.TIME_APP - 1), "TRANSFER", true), "The message you are scanning uses an incorrect crypto application."},
				{Vectors.secureMessage(messageKey, TRANSACTION, Activation.SERIAL_NUMBER, TRANSACTION_HEADER, "transfer", true), "The message you are scanning is not valid."}};
		for (String[] message : refused) {
			scan(message[0]);
			App.pump(() -> Activation.error() != null);
			assertEquals(message[1], Activation.error());
			// Back on the error: the scanner opens again.
			App.dialog().cancel();
		}
		// No refusal removed the instance or sent a signature to the provider.
		assertEquals(1, StorageManager.getInstance().getData().getEntries().size());
		assertTrue(server.requests("/securechannel/validate").isEmpty());
	}

	/**
	 * The message arrives as the scanner's result for the secure channel action, opened from its
	 * home tile (or open again after a refusal).
	 */
	private void scan(String message) {
		// After a refusal the scanner state is already open, and clicking the tile again is not
		// needed.
		if (activity.getState() != 38) {
			App.click(activity, SCAN_MESSAGE);
		}
		Intent[] scan = new Intent[1];
		// The one element array carries the started intent out of the lambda, which can only
		// assign through an effectively final reference.
		App.pump(() -> activity.getState() == 38 && (scan[0] = shadowOf(activity).getNextStartedActivity()) != null);
		// Code type 2 is what the scanner returns for the image the message is read from.
		shadowOf(activity).receiveResult(scan[0], Activity.RESULT_OK, new Intent().putExtra("output_result", message).putExtra("output_code_type", 2));
	}
}
