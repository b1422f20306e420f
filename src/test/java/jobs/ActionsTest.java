package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.ProviderServer;
import testsupport.Activation;
import testsupport.App;

/**
 * The actions of the home list from the start: the one-time password, the challenge/response and
 * the signature with the profile's data fields, and the response screen with the copyable code
 * and its countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	/** The home list's actions, by their place in the test profile's list. */
	private static final int CHALLENGE = 101;
	private static final int SIGN = 102;

	private ProviderServer server;
	private MainActivity activity;

	@Before
	public void activated() throws Exception {
		server = ProviderServer.start(Activation.user());
		App.useProfile(App.standardProfile(server.port()));
		activity = PasswordTest.home(App.start());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String code() {
		// The screen id changes before the screen is drawn on the main thread.
		App.pump(() -> activity.findViewById(R.id.dynamic_ResultResponse) != null);
		return ((TextView) activity.findViewById(R.id.dynamic_ResultResponse)).getText().toString();
	}

	@Test
	public void aOneTimePasswordIsShownForItsTimeAndCanBeCopied() {
		Activation.choose(activity, PasswordTest.LOGIN);
		PasswordTest.password(activity, Activation.PASSWORD);
		assertEquals(18, activity.getState());
		// Shown in the profile's pattern "XXXX XXXX".
		assertTrue(code(), code().matches("[0-9]{4} [0-9]{4}"));

		activity.findViewById(R.id.dynamic_ResultResponse).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// The countdown runs over the profile's 30 seconds, then the home list comes back.
		ProgressBar countdown = activity.findViewById(R.id.progress_bar);
		assertEquals(30, countdown.getMax());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// About 20 seconds left (the last tick falls just before the tenth second).
		assertTrue(countdown.getProgress() >= 19 && countdown.getProgress() <= 20);
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		App.pump(() -> activity.getState() == 1);
	}

	@Test
	public void aChallengeIsAnsweredWithinTheProfilesLengths() {
		Activation.choose(activity, CHALLENGE);
		Activation.type(activity, R.id.field_password, Activation.PASSWORD);

		// An empty challenge is refused before any code is made; the field takes 8 characters.
		Activation.ok(activity);
		assertEquals("The minimal length for first data field is 4.", Activation.error());
		App.dialog().dismiss();
		EditText challenge = activity.findViewById(R.id.field_data_field_1);
		challenge.setText("123456789");
		assertEquals("12345678", challenge.getText().toString());

		challenge.setText("12345");
		Activation.ok(activity);
		assertEquals(18, activity.getState());
		assertTrue(code(), code().matches("[0-9]{4} [0-9]{4}"));
		assertEquals(Activation.SERIAL_NUMBER, ((TextView) activity.findViewById(R.id.dynamic_SerialNumber)).getText().toString());
	}

	@Test
	public void aSignatureOfTheDataFieldsIsValidatedWithTheServer() {
		Activation.choose(activity, SIGN);
		Activation.type(activity, R.id.field_password, Activation.PASSWORD);
		Activation.type(activity, R.id.field_data_field_1, "AC#1");
		Activation.type(activity, R.id.field_data_field_2, "100");
		Activation.ok(activity);
		assertEquals("One of the data fields contains invalid characters.", Activation.error());
		App.dialog().dismiss();
		Activation.type(activity, R.id.field_data_field_1, "ACC1");
		Activation.type(activity, R.id.field_data_field_2, "");
		Activation.ok(activity);
		assertEquals("The minimal length for second data field is 1.", Activation.error());
		App.dialog().dismiss();
		assertTrue(server.requests("/otp/validate").isEmpty());

		Activation.type(activity, R.id.field_data_field_2, "100");
		Activation.ok(activity);
		App.pump(() -> !server.requests("/otp/validate").isEmpty());
		ProviderServer.Request validation = server.requests("/otp/validate").get(0);
		assertEquals(Activation.SERIAL_NUMBER, validation.get("serialNumber"));
		assertEquals("ACC1", validation.get("account"));
		assertEquals("100", validation.get("amount"));
		assertTrue(validation.get("otp").matches("[0-9]{8}"));
		App.pump(() -> activity.getState() != 6);
		assertEquals(null, Activation.error());
	}
}
