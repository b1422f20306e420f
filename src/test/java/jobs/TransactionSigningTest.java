package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import server.ProviderServer;
import testsupport.Activation;
import testsupport.App;

/**
 * Transaction signing from the home list of an activated instance: the pending transactions of
 * the transaction server listed for a one-time password, a transaction's data fields shown,
 * signed or rejected on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionSigningTest {

	/** The home tile of the transaction signing action, its list (transactions from 200), details and buttons. */
	private static final int PENDING_TRANSACTIONS = 8;
	private static final int PASSWORD_SCREEN = 7;
	private static final int LIST = 13;
	private static final int DETAILS = 8;
	/**
	 * Screen ids as activity.getState() reports them; LIST, DETAILS and HOME are what go() and
	 * back() wait for.
	 */
	private static final int HOME = 1;
	private static final int ACCEPT = 30;
	private static final int DENY = 31;
	/** The answers to the question whether to look for pending transactions at each start. */
	private static final int ALWAYS = 6;
	private static final int NEVER = 7;

	private ProviderServer server;
	private MainActivity activity;

	@Before
	public void activate() throws Exception {
		// The server knows the test user, so its one-time passwords and transactions match the
		// instance activated below.
		server = ProviderServer.start(Activation.user());
		App.useProfile(App.standardProfile(server.port()));
		activity = App.start();
		Activation.offline(activity);
		// Offline activation ends on the instance list; the restart gives the start of a stored
		// instance, as the next launch of the app would.
		activity = App.restart(activity);
		Activation.click(activity, 300);
		// Every test begins on the home screen, in a fresh session where the password has not been
		// given yet.
		App.pump(() -> activity.getState() == HOME);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void pendingTransactionsAreListedShownThenSignedOrRejectedOnTheServer() {
		// Transactions must be on the server before the password is given, since the list is
		// fetched then.
		ProviderServer.Transaction transfer = pending("T1", "Transfer to ACME", "123456789", "250");
		ProviderServer.Transaction other = pending("T2", "Transfer to Bob", "987654321", "5");
		openList("Transfer to ACME", "Transfer to Bob");
		// The list went out for a one-time password of the instance.
		ProviderServer.Request list = server.requests("/transactions/list").get(0);
		assertEquals(Activation.SERIAL_NUMBER, list.get("serialNumber"));
		// The one-time password of the list request is 8 digits.
		assertTrue(list.get("otp"), list.get("otp").matches("[0-9]{8}"));

		go(200, DETAILS);
		Activation.shows(activity, "123456789", "250");
		go(ACCEPT, LIST);
		// The server keeps the 8-digit signature it received.
		assertTrue(String.valueOf(transfer.signature), transfer.signature.matches("[0-9]{8}"));
		assertEquals("T1", server.requests("/transactions/validate").get(0).get("transactionId"));
		// The server's answer is the list still pending.
		Activation.shows(activity, "Transfer to Bob");
		// The signed transaction is no longer listed.
		assertFalse(App.texts(activity).contains("Transfer to ACME"));

		go(200, DETAILS);
		Activation.shows(activity, "987654321", "5");
		// Denying the last pending transaction ends on the home screen, not on the list.
		go(DENY, HOME);
		assertTrue(other.rejected);
		// A rejected transaction gets no signature.
		assertNull(other.signature);
	}

	@Test
	public void theListNeedsThePasswordAndTransactionsWhoseDataFieldsTheSignatureTakes() {
		passwordScreen();
		// A wrong password is refused on the device with the tries left, and no list request goes
		// out.
		refused("2468", "The validation of the password failed. Tries remaining: 2");
		assertTrue(server.requests("/transactions/list").isEmpty());
		// With the right password and nothing pending, the app stays on the password screen with
		// this message.
		refused(Activation.PASSWORD, "No transaction pending.");
		// The signature application takes 3 data fields of at most 16 characters.
		ProviderServer.Transaction tooMany = pending("T1", "Four fields", "1", "2", "3", "4");
		refused(Activation.PASSWORD, "The number of data fields in the transaction is invalid.");
		// Marked rejected so that the next list holds only T2 and its over-long field gives the
		// second message.
		tooMany.rejected = true;
		pending("T2", "Long field", "12345678901234567");
		refused(Activation.PASSWORD, "The data fields contained in the transaction are invalid.");
	}

	@Test
	public void backFromTheDetailsGoesBackToTheListOrHomeAndTheServerMayRefuseTheSignature() {
		ProviderServer.Transaction transfer = pending("T1", "Transfer to ACME", "123456789", "250");
		openList("Transfer to ACME");
		go(200, DETAILS);
		// Back from the details of a list opened with the password goes home.
		back(HOME);

		// Within the session the password is not asked again: the list comes at once.
		pending("T2", "Transfer to Bob", "987654321", "5");
		go(PENDING_TRANSACTIONS, LIST);
		Activation.shows(activity, "Transfer to ACME", "Transfer to Bob");
		// Each opening of the list asks the server anew.
		assertEquals(2, server.requests("/transactions/list").size());
		go(201, DETAILS);
		back(LIST);

		// Meanwhile the transaction was withdrawn on the server: its signature is refused.
		transfer.rejected = true;
		go(200, DETAILS);
		Activation.click(activity, ACCEPT);
		// Waits for the error itself, since go() would fail on it.
		App.pump(() -> Activation.error() != null);
		assertEquals("Unknown transaction.", Activation.error());
		assertNull(transfer.signature);
	}

	@Test
	public void answeredAlwaysEachStartLooksForPendingTransactions() {
		Activation.click(activity, PENDING_TRANSACTIONS);
		App.answer(ALWAYS);
		App.pump(() -> activity.getState() == PASSWORD_SCREEN);
		// The answer is stored: a restart no longer asks it.
		back(HOME);

		activity = App.restart(activity);
		Activation.click(activity, 300);
		App.pump(() -> activity.getState() == PASSWORD_SCREEN);
		// Added before OK, which fetches the list.
		pending("T1", "Transfer to ACME", "123456789", "250");
		Activation.type(activity, R.id.field_password, Activation.PASSWORD);
		go(Activation.OK, LIST);
		Activation.shows(activity, "Transfer to ACME");
	}

	private ProviderServer.Transaction pending(String identifier, String name, String... fields) {
		ProviderServer.Transaction transaction = new ProviderServer.Transaction(Activation.SERIAL_NUMBER, identifier, name, fields);
		server.transactions.add(transaction);
		return transaction;
	}

	/** The pending transactions from the home list, for the password; the first time, never looked for at start. */
	private void openList(String... names) {
		passwordScreen();
		Activation.type(activity, R.id.field_password, Activation.PASSWORD);
		go(Activation.OK, LIST);
		Activation.shows(activity, names);
		// Each name is shown exactly once: duplicates would make the count exceed names.length.
		assertEquals(App.texts(activity).toString(), names.length, App.texts(activity).stream().filter(Arrays.asList(names)::contains).count());
	}

	/** The password screen of the pending transactions from the home list. */
	private void passwordScreen() {
		Activation.click(activity, PENDING_TRANSACTIONS);
		// The first click of a session may ask first whether to look for transactions at each
		// start.
		App.pump(() -> activity.getState() == PASSWORD_SCREEN || App.dialog() != null);
		if (App.dialog() != null) {
			App.answer(NEVER);
			App.pump(() -> activity.getState() == PASSWORD_SCREEN);
		}
	}

	/** OK on the password screen with the password, refused with the message. */
	private void refused(String password, String message) {
		Activation.type(activity, R.id.field_password, password);
		Activation.click(activity, Activation.OK);
		App.pump(() -> Activation.error() != null);
		assertEquals(message, Activation.error());
		App.dialog().dismiss();
		assertEquals(PASSWORD_SCREEN, activity.getState());
	}

	/** Clicks the command and waits for the screen. */
	private void go(int command, int screen) {
		Activation.click(activity, command);
		// Also stops on an error, so a refusal fails at once with its message instead of timing
		// out.
		App.pump(() -> activity.getState() == screen || Activation.error() != null);
		assertNull(Activation.error(), Activation.error());
	}

	private void back(int screen) {
		activity.onBackPressed();
		App.pump(() -> activity.getState() == screen);
	}
}
