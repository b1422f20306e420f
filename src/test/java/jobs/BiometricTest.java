package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.auth.Keystore;
import app.biometric.FingerprintAuthenticator;
import testsupport.Activation;
import testsupport.App;

/**
 * Biometric unlock from the start on Robolectric's fingerprint shadow: switched on from the
 * settings with the password, then used instead of the password for a one-time password, with the
 * PIN fallback dialog; a failed or cancelled prompt is refused; switched off from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

	private static final int SETTINGS = 9;
	private static final int BIOMETRIC = 800;
	private static final int LOGIN = 100;

	private ShadowFingerprintManager sensor;
	private MainActivity activity;

	/**
	 * An activated instance; a finger is then enrolled, the offer to use it at the start declined,
	 * and the fingerprint switched on from the settings.
	 */
	@Before
	public void switchedOnFromTheSettings() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Granted first, or the app never offers the sensor.
		shadowOf(application).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		sensor = Shadow.extract(application.getSystemService(FingerprintManager.class));
		App.useProfile(App.standardProfile(1));
		activity = App.start();
		Activation.offline(activity);
		// Hardware and finger are set only after activation, so the offer appears at the next
		// start.
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		// The offer to use the enrolled finger. Answer 0 declines it, so it is switched on from
		// the settings below.
		App.click(activity, 300);
		App.answer(0);

		App.click(activity, SETTINGS);
		App.click(activity, BIOMETRIC);
		App.answer(Activation.OK);
		// Switching on asks for the password first, then a fingerprint.
		Activation.type(activity, R.id.field_password, Activation.PASSWORD);
		App.click(activity, Activation.OK);
		prompt().authenticationSucceeds();
		App.pump(() -> AbstractFlowManager.getInstance().getSelectedCard().isBiometricEnabled());
		// Switching on stores the password in the Keystore under the serial number. Switching off
		// removes it.
		assertEquals(Activation.PASSWORD, Keystore.getInstance().get(Activation.SERIAL_NUMBER));
		Activation.shows(activity, "Settings");
	}

	/** Back, and waits for the screen given to show its title. */
	private void back(int screen, String title) {
		activity.onBackPressed();
		App.pump(() -> activity.getState() == screen);
		Activation.shows(activity, title);
	}

	/** Waits for the fingerprint dialog, the sensor listening. */
	private ShadowFingerprintManager prompt() {
		// Also waits for isAuthenticating, so the sensor call made on the returned shadow reaches
		// a listening callback.
		App.pump(() -> App.dialog() != null && FingerprintAuthenticator.getInstance().isAuthenticating());
		return sensor;
	}

	/** Clicks the button of the dialog on top that shows the text. */
	private static void press(String text) {
		Button button = find(App.dialog().getWindow().getDecorView(), Button.class, text);
		button.performClick();
	}

	private static <T extends View> T find(View view, Class<T> type, String text) {
		// A null text matches any view of the type. The cast is reached only with a text, and
		// Button and EditText are TextViews.
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// Depth-first: the first match wins. Null when nothing matches.
		return null;
	}

	/** The next start, to the home screen of the instance (the session's cached password dropped). */
	private void restart() {
		activity = App.restart(activity);
		// The same start screen as in the setup. It leads to the home list.
		App.click(activity, 300);
		App.pump(() -> activity.getState() == 1);
		Activation.shows(activity, "Home");
	}

	@Test
	public void theFingerprintReplacesThePasswordUntilSwitchedOff() {
		back(1, "Home");
		App.click(activity, LOGIN);
		// No password field: the fingerprint alone leads to the code.
		prompt().authenticationSucceeds();
		App.pump(() -> activity.getState() == 18);

		restart();
		App.click(activity, SETTINGS);
		App.click(activity, BIOMETRIC);
		App.answer(Activation.OK);
		// Switching off is confirmed by fingerprint, not by the password.
		prompt().authenticationSucceeds();
		App.pump(() -> !AbstractFlowManager.getInstance().getSelectedCard().isBiometricEnabled());
		assertNull(Keystore.getInstance().get(Activation.SERIAL_NUMBER));
		back(1, "Home");
		App.click(activity, LOGIN);
		// Once switched off, the login asks for the password again.
		App.pump(() -> activity.findViewById(R.id.field_password) != null);
	}

	@Test
	public void thePinFallbackDialogTakesThePassword() {
		back(1, "Home");
		App.click(activity, LOGIN);
		prompt();
		press("Fallback");
		// Waits for the fallback dialog's own input field, which is built after the press.
		App.pump(() -> App.dialog() != null && find(App.dialog().getWindow().getDecorView(), EditText.class, null) != null);
		find(App.dialog().getWindow().getDecorView(), EditText.class, null).setText(Activation.PASSWORD);
		press("OK");
		App.pump(() -> activity.getState() == 18);
	}

	/**
	 * A finger not recognized leaves the prompt open; the lockout the platform then reports, and a
	 * cancel, end it without a code. Robolectric's shadow delivers neither error to the prompt's
	 * callback, so the test does, as the platform does.
	 */
	@Test
	public void aFailedOrCancelledPromptIsRefused() {
		back(1, "Home");
		App.click(activity, LOGIN);
		prompt().authenticationFails();
		FingerprintAuthenticator.getInstance().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts.");
		App.pump(() -> Activation.error() != null);
		assertEquals("Too many attempts.", Activation.error());
		// State 1: still on the home list, with no code made.
		assertEquals(1, activity.getState());
		App.dialog().dismiss();

		App.click(activity, LOGIN);
		prompt();
		press("Cancel");
		// The cancel error is delivered only after the prompt stops listening, in the platform's
		// order.
		App.pump(() -> !FingerprintAuthenticator.getInstance().isAuthenticating());
		FingerprintAuthenticator.getInstance().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Fingerprint operation canceled.");
		// A cancel ends the flow without an error dialog.
		App.pump(() -> AbstractFlowManager.getInstance().getCurrentFlow() == null);
		assertEquals(1, activity.getState());
		assertNull(Activation.error());
	}

}
