package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.SecureRandom;

import server.ProviderServer;
import testsupport.Activation;
import testsupport.App;
import testsupport.Vectors;

/**
 * App-to-app launch: another app opens a deep link with a secure message and its return URLs (on
 * the profile's allowed list); the message is shown, signed with the password, and the one-time
 * password goes back to the caller's x-success URL; a cancel goes to x-cancel, a refused message
 * to x-error with its error code.
 */
@RunWith(RobolectricTestRunner.class)
public class AppToAppTest {

	private static final String RETURN_URLS = "x-success=testbank%3A%2F%2Fsigned%3Fotp%3D%25_OTP_%25&x-error=testbank%3A%2F%2Ffailed"
			+ "&x-cancel=testbank%3A%2F%2Fcancelled";


	private final byte[] messageKey = new byte[16];
	private ProviderServer server;

	@Before
	public void activate() throws Exception {
		// The secure channel needs an instance activated in two steps, with the provider's message key.
		new SecureRandom().nextBytes(messageKey);
		ProviderServer.User user = new ProviderServer.User(Activation.REGISTRATION_IDENTIFIER, Activation.AUTHORIZATION_CODE, null,
				Activation.SERIAL_NUMBER, null, Vectors.multiDeviceVector());
		user.messageKey = messageKey;
		server = ProviderServer.start(user);
		// Without the global password, whose lock would send the link to the start screen.
		App.useProfile(App.multiDeviceProfile(server.port(), "<GlobalPassword expiration=\"120\"/>", ""));
		MainActivity first = App.start();
		App.rootStatus(1);
		Activation.multiDevice(first);
		// The first activity is finished and the session reset, so each test's link opens a start
		// of its own.
		first.finish();
		AbstractFlowManager.getInstance().resetSession(true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theOtpGoesBackToTheCaller() throws Exception {
		MainActivity activity = launch(message(Activation.SERIAL_NUMBER, true));
		Activation.shows(activity, "TRANSFER", "ACME");
		Activation.type(activity, R.id.field_password, Activation.PASSWORD);
		Activation.click(activity, Activation.OK);

		String back = returned();
		// The placeholder became 8 digits.
		assertTrue(back, back.matches("testbank://signed\\?otp=[0-9]{8}"));
	}

	@Test
	public void aCancelGoesToTheCancelUrl() throws Exception {
		MainActivity activity = launch(message(Activation.SERIAL_NUMBER, true));
		Activation.shows(activity, "TRANSFER", "ACME");
		// Back on the message screen counts as a cancel.
		activity.onBackPressed();

		assertEquals("testbank://cancelled", returned());
	}

	@Test
	public void aRefusedMessageGoesToTheErrorUrlWithItsCode() throws Exception {
		// A message whose check value is wrong: altered (error code 7).
		launch(message(Activation.SERIAL_NUMBER, false));

		// The refusal's code is appended to x-error as ErrorCode.
		assertEquals("testbank://failed?ErrorCode=7", returned());
	}

	@Test
	public void returnUrlsOffTheAllowedListAreRefusedInTheApp() throws Exception {
		// Only x-error points off the allowed list. That one URL is enough to refuse the whole
		// launch.
		Uri link = Uri.parse("testapp://app2app_secure_channel?" + RETURN_URLS.replace("x-error=testbank", "x-error=other")
				+ "&secure_message=" + message(Activation.SERIAL_NUMBER, true));
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();

		App.pump(() -> Activation.error() != null);
		assertEquals("An error occurred during the auto-launch process.", Activation.error());
		// Nothing is started: the error stays in the app and goes to no return URL.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The deep link the other app opens: the secure channel request with the return URLs. */
	private static MainActivity launch(String message) {
		Uri link = Uri.parse("testapp://app2app_secure_channel?" + RETURN_URLS + "&secure_message=" + message);
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
	}

	/** The URL the app opened to return to the caller. */
	private static String returned() {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes each intent it returns, so non-VIEW starts are skipped
		// until the VIEW one. The array lets the lambda keep it.
		App.pump(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(started[0].getAction()));
		return started[0].getDataString();
	}

	private String message(String serialNumber, boolean checked) throws Exception {
		// %02X writes the number as two upper-case hex digits (10 gives "0A") ahead of the fixed
		// "00C0".
		return Vectors.secureMessage(messageKey, 3, serialNumber, String.format("%02X00C0", Vectors.SECURE_CHANNEL_APP - 1), "TRANSFER&TO=ACME", checked);
	}
}
