package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.List;

import app.biometric.FingerprintAuthenticator;
import testsupport.Activation;
import testsupport.App;

/**
 * Offline activation from the start: the serial number and activation code typed or read from an
 * activation image, and the password set with it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineActivationTest {

	@Before
	public void useProfile() throws Exception {
		App.useProfile(App.standardProfile(1));
	}

	/** From the start, the serial number, activation code and password typed, and OK. */
	private static MainActivity typedActivation() {
		MainActivity activity = App.start();
		Activation.choose(activity, Activation.OFFLINE);
		// The field takes the serial number without its first three characters.
		Activation.type(activity, R.id.field_sns, Activation.SERIAL_NUMBER.substring(3));
		Activation.type(activity, R.id.field_activation_code, Activation.ACTIVATION_CODE);
		// The password is set on the same screen, before OK.
		Activation.setPassword(activity, Activation.PASSWORD, Activation.PASSWORD);
		Activation.ok(activity);
		return activity;
	}

	@Test
	public void typedSerialNumberAndActivationCodeActivateAnInstanceThatTheNextStartReadsBack() {
		MainActivity activity = typedActivation();

		// The response the new instance computed for the provider, with its serial number.
		assertEquals(23, activity.getState());
		// The response appears after the screen itself, so wait for both the serial number and a
		// run of at least 8 digits or spaces.
		App.pump(() -> App.texts(activity).contains(Activation.SERIAL_NUMBER) && App.texts(activity).stream().anyMatch(t -> t.matches("[0-9 ]{8,}")));
		Activation.ok(activity);

		MainActivity next = App.restart(activity);
		// 21 is the activation choice, where the app would return if no instance had been read
		// back.
		assertNotEquals(21, next.getState());
		Activation.shows(next, Activation.SERIAL_NUMBER);
	}

	@Test
	public void withAFingerEnrolledItsOfferComesOnceAndTheActivationGoesOn() {
		Application application = RuntimeEnvironment.getApplication();
		// The permission, detected hardware and one enrolled finger are all needed for the offer
		// to appear.
		shadowOf(application).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		ShadowFingerprintManager sensor = Shadow.extract(application.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		MainActivity activity = typedActivation();

		// Yes to the offer, and the finger is recognized.
		App.answer(Activation.OK);
		// The fingerprint prompt must be listening before the simulated success, or the success
		// reaches nobody.
		App.pump(() -> App.dialog() != null && !(App.dialog() instanceof AlertDialog) && FingerprintAuthenticator.getInstance().isAuthenticating());
		sensor.authenticationSucceeds();
		// After the finger is recognized the activation goes on to the response screen.
		App.pump(() -> activity.getState() == 23);
	}

	@Test
	public void anActivationImageArrivesAsAScannedResult() {
		// Without a camera feature the image screen would not start the scanner.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		MainActivity activity = App.start();
		Activation.choose(activity, Activation.OFFLINE);

		// The image screen has the scanner read the image; its content and format come back.
		App.pump(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent scan = shadowOf(activity).getNextStartedActivity();
		// The image content carries the serial number and the activation code as XML.
		Intent result = new Intent().putExtra("output_result", "<QRCode><SN>" + Activation.SERIAL_NUMBER + "</SN><AC>" + Activation.ACTIVATION_CODE + "</AC></QRCode>")
				.putExtra("output_code_type", 1);
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
		Activation.shows(activity, Activation.SERIAL_NUMBER, Activation.ACTIVATION_CODE);

		Activation.setPassword(activity, Activation.PASSWORD, Activation.PASSWORD);
		Activation.ok(activity);
		assertEquals(23, activity.getState());
		Activation.ok(activity);
		Activation.shows(App.restart(activity), Activation.SERIAL_NUMBER);
	}

	@Test
	public void thePasswordSetAtActivationFollowsTheInstancesRules() {
		MainActivity activity = App.start();
		Activation.choose(activity, Activation.OFFLINE);
		Activation.type(activity, R.id.field_sns, Activation.SERIAL_NUMBER.substring(3));
		Activation.type(activity, R.id.field_activation_code, Activation.ACTIVATION_CODE);

		// The static vector asks for 4 to 8 digits, weak ones refused; the profile for a
		// confirmation and a numeric password.
		String[][] refused = {{"12", "12", "The local password is too short. The minimal length is 4."}, {"1111", "1111", "The local password is weak."},
				{"9876", "9876", "The local password is weak."}, {"1357", "1358", "The confirmation password does not match to the password."},
				{"abcd", "abcd", "The password must be numerical."}};
		// Each row is a password, its confirmation and the message expected for it.
		for (String[] password : refused) {
			Activation.setPassword(activity, password[0], password[1]);
			Activation.ok(activity);
			// The password tried is the assertion message, naming the failing case.
			assertEquals(password[0], password[2], Activation.error());
			// The error is dismissed so the next attempt starts from the password screen, which
			// stays at 15.
			App.dialog().dismiss();
			assertEquals(15, activity.getState());
		}
		// After the refused attempts, a valid password still activates the instance.
		Activation.setPassword(activity, Activation.PASSWORD, Activation.PASSWORD);
		Activation.ok(activity);
		assertEquals(23, activity.getState());
	}

	@Test
	public void aSerialNumberAlreadyActivatedIsRefused() {
		MainActivity activity = App.start();
		Activation.offline(activity);

		// Another instance is added from the instance list, with the same serial number.
		Activation.click(activity, 25);
		App.pump(() -> activity.getState() == 21);
		Activation.choose(activity, Activation.OFFLINE);
		Activation.type(activity, R.id.field_sns, Activation.SERIAL_NUMBER.substring(3));
		Activation.type(activity, R.id.field_activation_code, Activation.ACTIVATION_CODE);
		Activation.setPassword(activity, Activation.PASSWORD, Activation.PASSWORD);
		Activation.ok(activity);

		// The same serial number is refused, with its own message.
		assertEquals("The Serial number is already activated.", Activation.error());
		MainActivity next = App.restart(activity);
		Activation.shows(next, Activation.SERIAL_NUMBER);
		// Exactly one occurrence after a restart shows the refused instance was not stored.
		assertEquals(1, App.texts(next).stream().filter(Activation.SERIAL_NUMBER::equals).count());
	}
}
