package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * Standard online activation and registration through the secure registration protocol, from the
 * start, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineActivationTest {

	private ProviderServer server;

	@Before
	public void startServer() throws Exception {
		server = ProviderServer.start(Activation.user());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void onlineActivationStoresAnInstanceThatTheNextStartReadsBack() throws Exception {
		// The profile points at the port the test server listens on.
		App.useProfile(App.standardProfile(server.port()));
		MainActivity activity = App.start();
		Activation.online(activity);
		assertEquals(25, activity.getState());

		// The activation data went out for the client nonce, and the new instance's code confirmed it.
		ProviderServer.Request data = server.requests("/activation/data").get(0);
		assertEquals(Activation.AUTHORIZATION_CODE, data.get("authorizationCode"));
		// The client nonce must be 64 characters long.
		assertEquals(64, data.get("nonce").length());
		ProviderServer.Request confirmation = server.requests("/activation/confirm").get(0);
		assertEquals(Activation.SERIAL_NUMBER, confirmation.get("serialNumber"));
		// The new instance's code confirming the activation is exactly 8 digits.
		assertTrue(confirmation.get("otp").matches("[0-9]{8}"));
		assertTrue(server.user(Activation.REGISTRATION_IDENTIFIER).activated);

		activity = App.restart(activity);
		// A start without an instance would stop at state 21.
		assertNotEquals(21, activity.getState());
		Activation.shows(activity, Activation.SERIAL_NUMBER);
	}

	@Test
	public void registrationThroughTheSecureRegistrationProtocol() throws Exception {
		// Turning "advanced" on switches to the secure registration protocol.
		App.useProfile(App.standardProfile(server.port(), "advanced=\"false\"", "advanced=\"true\""));
		MainActivity activity = App.start();
		Activation.online(activity);

		// The sealed key went out instead of a nonce; the confirmation carried the server nonce
		// encrypted under the agreed key, which the server checked.
		assertTrue(server.requests("/activation/data").get(0).has("publicKey"));
		assertTrue(server.requests("/activation/confirm").get(0).has("nonce"));
		assertTrue(server.user(Activation.REGISTRATION_IDENTIFIER).activated);
		Activation.shows(App.restart(activity), Activation.SERIAL_NUMBER);
	}

	@Test
	public void aWrongActivationPasswordBreaksTheSecureRegistration() throws Exception {
		App.useProfile(App.standardProfile(server.port(), "advanced=\"false\"", "advanced=\"true\""));
		MainActivity activity = App.start();
		Activation.choose(activity, Activation.ONLINE);
		Activation.type(activity, R.id.field_identifier, Activation.REGISTRATION_IDENTIFIER);
		Activation.type(activity, R.id.field_authorization_code, Activation.AUTHORIZATION_CODE);
		// Identifier and authorization code are right, so only the activation password breaks the
		// exchange.
		Activation.type(activity, R.id.field_activation_password, "WRONG-PW");
		Activation.ok(activity);

		assertEquals("The activation password is invalid.", Activation.error());
		// The screen stays at state 10 for a correction.
		assertEquals(10, activity.getState());
	}

	@Test
	public void anEmptyIdentifierIsRefusedBeforeAnyRequest() throws Exception {
		App.useProfile(App.standardProfile(server.port()));
		MainActivity activity = App.start();
		Activation.choose(activity, Activation.ONLINE);
		Activation.type(activity, R.id.field_authorization_code, Activation.AUTHORIZATION_CODE);
		Activation.type(activity, R.id.field_activation_password, Activation.ACTIVATION_PASSWORD);
		Activation.ok(activity);

		assertEquals("You must enter an identifier.", Activation.error());
		// The identifier is checked before anything is sent: the server received nothing.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void anUnreachableServerIsReported() throws Exception {
		App.useProfile(App.standardProfile(server.port()));
		// Stopped before the start, so the port refuses the connection rather than failing to
		// resolve.
		server.stop();
		MainActivity activity = App.start();
		Activation.choose(activity, Activation.ONLINE);
		Activation.type(activity, R.id.field_identifier, Activation.REGISTRATION_IDENTIFIER);
		Activation.type(activity, R.id.field_authorization_code, Activation.AUTHORIZATION_CODE);
		Activation.type(activity, R.id.field_activation_password, Activation.ACTIVATION_PASSWORD);
		Activation.ok(activity);

		// A refused connection is not an unknown host: the app reports an internal error 102.
		assertEquals("An internal error occurred with code: 102.", Activation.error());
		assertEquals(10, activity.getState());
	}
}
