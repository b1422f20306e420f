package testsupport;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import server.ProviderServer;

/**
 * The test user and the activations run from the activation menu, as a new user does. With the
 * standard test profile:
 * <pre>
 * ProviderServer server = ProviderServer.start(Activation.user());
 * App.useProfile(App.standardProfile(server.port()));
 * MainActivity a = App.start();
 * Activation.online(a);      // or Activation.offline(a), which needs no server
 * a = App.restart(a);        // the start finds the stored instance (SERIAL_NUMBER, PASSWORD)
 * </pre>
 * The plain profile allows several instances, so the next start shows the instance list (25),
 * with the instance's serial number.
 */
public final class Activation {

	public static final String REGISTRATION_IDENTIFIER = "REG-0001";
	public static final String AUTHORIZATION_CODE = "AUTH-0001";
	public static final String ACTIVATION_PASSWORD = "ACT-PW-1";
	/**
	 * Must match what user() registers on the server and what the offline activation types.
	 */
	public static final String SERIAL_NUMBER = "ABC1234567";
	public static final String ACTIVATION_CODE = "12345678901234567890";
	/** The password the activations set. */
	public static final String PASSWORD = "1357";

	/** The tiles of the standard test profile's activation menu, and the OK command of a screen. */
	public static final int ONLINE = 1000;
	public static final int OFFLINE = 1001;
	public static final int OK = 17;

	private Activation() {
	}

	/** The user the provider registered, with an instance of the test static vector. */
	public static ProviderServer.User user() {
		return new ProviderServer.User(REGISTRATION_IDENTIFIER, AUTHORIZATION_CODE, ACTIVATION_PASSWORD, SERIAL_NUMBER, ACTIVATION_CODE,
				Vectors.staticVector(0));
	}

	/**
	 * Online activation, confirmed with the server; ends on the instance list (25), as the next
	 * start does.
	 */
	public static void online(MainActivity activity) {
		choose(activity, ONLINE);
		type(activity, R.id.field_identifier, REGISTRATION_IDENTIFIER);
		type(activity, R.id.field_authorization_code, AUTHORIZATION_CODE);
		type(activity, R.id.field_activation_password, ACTIVATION_PASSWORD);
		ok(activity);
		// The same password in both fields.
		setPassword(activity, PASSWORD, PASSWORD);
		ok(activity);
		expectNoError();
	}

	/**
	 * Multi-device activation from the licence activation (32) of the multi-device test profile:
	 * the licence, then the instance online, with the password.
	 */
	public static void multiDevice(MainActivity activity) {
		// No tile to choose: the flow starts on the licence activation screen.
		type(activity, R.id.field_identifier, REGISTRATION_IDENTIFIER);
		type(activity, R.id.field_authorization_code, AUTHORIZATION_CODE);
		ok(activity);
		setPassword(activity, PASSWORD, PASSWORD);
		ok(activity);
		expectNoError();
	}

	/** Offline activation with the serial number and activation code typed; ends on the instance list (25). */
	public static void offline(MainActivity activity) {
		choose(activity, OFFLINE);
		// The field takes the serial number without its first three characters.
		type(activity, R.id.field_sns, SERIAL_NUMBER.substring(3));
		type(activity, R.id.field_activation_code, ACTIVATION_CODE);
		setPassword(activity, PASSWORD, PASSWORD);
		ok(activity);
		expectNoError();
		// The response for the provider is shown; OK goes on.
		ok(activity);
	}

	/** Clicks a tile of the activation menu. */
	public static void choose(MainActivity activity, int tile) {
		int screen = activity.getState();
		click(activity, tile);
		// Also stops on an error, so a refused tile does not time out.
		App.pump(() -> activity.getState() != screen || error() != null);
	}

	/** The password, its confirmation and the user identifier of the activation screens. */
	public static void setPassword(MainActivity activity, String password, String confirmation) {
		type(activity, R.id.field_password, password);
		type(activity, R.id.field_confirmation_password, confirmation);
		type(activity, R.id.field_user_id, "alice");
	}

	/** Types in a field of the screen, once the screen shows it. */
	public static void type(MainActivity activity, int field, String text) {
		App.pump(() -> activity.findViewById(field) != null);
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Waits for the screen to show the texts (the screen id changes before the screen shows). */
	public static void shows(MainActivity activity, String... texts) {
		App.pump(() -> App.texts(activity).containsAll(java.util.Arrays.asList(texts)));
	}

	/** Clicks OK and waits for the next screen, or for an error. */
	public static void ok(MainActivity activity) {
		int screen = activity.getState();
		click(activity, OK);
		// A ProgressDialog means the request is still running even when the state has changed; an
		// error dialog ends the wait as well.
		App.pump(() -> activity.getState() != screen && !(App.dialog() instanceof ProgressDialog) || error() != null);
	}

	/** Clicks the command's button once the screen shows it (the screen id changes first). */
	public static void click(MainActivity activity, int command) {
		App.click(activity, command);
	}

	/** The message of the error dialog on top, or null. */
	public static String error() {
		// A progress dialog is not an error.
		if (App.dialog() == null || App.dialog() instanceof ProgressDialog) {
			return null;
		}
		TextView message = App.dialog().findViewById(android.R.id.message);
		// A dialog without a standard message view counts as no error.
		return message == null ? null : message.getText().toString();
	}

	private static void expectNoError() {
		if (error() != null) {
			throw new AssertionError("activation refused: " + error());
		}
	}
}
