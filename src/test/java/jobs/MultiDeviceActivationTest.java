package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ProviderServer;
import testsupport.Activation;
import testsupport.App;
import testsupport.Vectors;

/**
 * Multi-device activation from the start: the licence step, then the instance step bound to the
 * device code the licence gave, online and by image; the home screen follows, at once and at the
 * next start.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiDeviceActivationTest {

	private ProviderServer.User user;
	private ProviderServer server;

	@Before
	public void startServer() throws Exception {
		user = new ProviderServer.User(Activation.REGISTRATION_IDENTIFIER, Activation.AUTHORIZATION_CODE, null, Activation.SERIAL_NUMBER, null,
				Vectors.multiDeviceVector());
		// Each test gets its own server, stopped after it, so no requests carry over between
		// tests.
		server = ProviderServer.start(user);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The test profile with the multi-device activation; its actions use the vector's applications. */
	private String profile() throws Exception {
		return App.multiDeviceProfile(server.port(), "cryptoAppIndex=\"3\"", "cryptoAppIndex=\"2\"");
	}

	@Test
	public void onlineLicenceThenInstanceActivation() throws Exception {
		App.useProfile(profile());
		MainActivity activity = App.start();
		App.rootStatus(1);
		// 32 is the licence step, reached before any instance exists.
		assertEquals(32, activity.getState());
		Activation.type(activity, R.id.field_identifier, Activation.REGISTRATION_IDENTIFIER);
		Activation.type(activity, R.id.field_authorization_code, Activation.AUTHORIZATION_CODE);
		Activation.ok(activity);

		// The licence came through the secure registration; the device code it gave went back with
		// the server nonce, and the instance message came for that device.
		assertTrue(server.requests("/registration/license").get(0).has("publicKey"));
		ProviderServer.Request instance = server.requests("/registration/instance").get(0);
		// The device code of 12 or more digits is sent back with the server nonce.
		assertTrue(instance.get("otp").matches("[0-9]{12,}") && instance.has("nonce"));
		// 37 is the password step that follows the instance message.
		assertEquals(37, activity.getState());

		Activation.setPassword(activity, Activation.PASSWORD, Activation.PASSWORD);
		Activation.ok(activity);
		assertTrue(server.user(Activation.REGISTRATION_IDENTIFIER).activated);
		assertEquals(1, activity.getState());
		// The home screen again after a restart shows the instance was stored.
		assertEquals(1, App.restart(activity).getState());
	}

	@Test
	public void licenceAndInstanceActivationByImage() throws Exception {
		// With both online sections removed, only activation by image is left. (?s) lets the match
		// span lines; the lazy .*? stops at the first closing tag.
		App.useProfile(profile().replaceAll("(?s)<OnlineLicenseActivation .*?</OnlineLicenseActivation>", "")
				.replaceAll("(?s)<OnlineInstanceActivation>.*?</OnlineInstanceActivation>", ""));
		MainActivity activity = App.start();
		App.rootStatus(1);

		// The licence image is scanned; the device code shown goes to the provider, whose instance
		// image is scanned in turn.
		scan(activity, server.licenseMessage(user));
		// The device code is the first text of 12 or more digits on screen.
		App.pump(() -> App.texts(activity).stream().anyMatch(t -> t.matches("[0-9]{12,}")));
		String deviceCode = App.texts(activity).stream().filter(t -> t.matches("[0-9]{12,}")).findFirst().get();
		Activation.ok(activity);
		scan(activity, server.instanceMessage(user, deviceCode));
		App.pump(() -> activity.getState() == 37);

		Activation.setPassword(activity, Activation.PASSWORD, Activation.PASSWORD);
		Activation.ok(activity);
		assertEquals(1, activity.getState());
		assertEquals(1, App.restart(activity).getState());
	}

	/** The scanner Activity the screen started returns the image's content. */
	private static void scan(MainActivity activity, String content) {
		// receiveResult needs the Intent of the scanner the screen started, so wait until one has
		// been started.
		App.pump(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent scan = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("output_result", content).putExtra("output_code_type", 2));
	}
}
