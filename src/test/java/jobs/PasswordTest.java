package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Activation;
import testsupport.App;

/**
 * The password from the start: checked when an action is used, a wrong one counted and refused
 * until the instance locks, and changed in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/** Commands: the instance list's first entry, the home list's first action (OTP), the settings. */
	static final int FIRST = 300;
	/**
	 * The tries are counted from 3, so the first wrong password leaves 2: the message then ends in
	 * "Tries remaining: 2".
	 */
	static final int LOGIN = 100;
	private static final int SETTINGS = 9;
	private static final int CHANGE_PASSWORD = 13;

	private static final String WRONG = "The validation of the password failed. Tries remaining: ";

	private MainActivity activity;

	@Before
	public void activated() throws Exception {
		App.useProfile(App.standardProfile(1));
		// Each test starts on the home list, past activation and the password asked at the next
		// start.
		activity = home(App.start());
	}

	/**
	 * An offline activation, then the next start (which asks for the password again) with the
	 * instance chosen: the home list.
	 */
	static MainActivity home(MainActivity activity) {
		Activation.offline(activity);
		// The start right after activation is not the home list: the instance has to be chosen on
		// a fresh start.
		return restartHome(activity);
	}

	static MainActivity restartHome(MainActivity activity) {
		MainActivity next = App.restart(activity);
		Activation.choose(next, FIRST);
		assertEquals(1, next.getState());
		return next;
	}

	/** Types the password on an action's screen and clicks OK. */
	static void password(MainActivity activity, String password) {
		Activation.type(activity, R.id.field_password, password);
		Activation.ok(activity);
	}

	private static void dismiss() {
		App.dialog().dismiss();
		// Waits for the dialog to be gone, so the next typing reaches the action's screen and not
		// a closing dialog.
		App.pump(() -> App.dialog() == null);
	}

	@Test
	public void aWrongPasswordIsCountedAndRefusedAndTheRightOneGivesTheTriesBack() {
		Activation.choose(activity, LOGIN);
		password(activity, "9999");
		assertEquals(WRONG + 2, Activation.error());
		dismiss();
		password(activity, "8888");
		assertEquals(WRONG + 1, Activation.error());
		dismiss();
		password(activity, Activation.PASSWORD);
		assertEquals(18, activity.getState());

		// The count is stored with the instance: the next start counts from 3 again.
		activity = restartHome(activity);
		Activation.choose(activity, LOGIN);
		password(activity, "9999");
		assertEquals(WRONG + 2, Activation.error());
	}

	@Test
	public void theInstanceLocksOnceTheTriesAreUsedUp() {
		Activation.choose(activity, LOGIN);
		// Three wrong tries show 2, 1 and 0 remaining; only the fourth locks.
		for (int left = 2; left >= 0; left--) {
			password(activity, "9999");
			assertEquals(WRONG + left, Activation.error());
			dismiss();
		}
		password(activity, "9999");
		assertEquals("The application has been locked. It must be reactivated.", Activation.error());
		dismiss();
		// Locked, the right password gives no code either.
		password(activity, Activation.PASSWORD);
		// Once locked, even the right password gets an error, and the state is not the one a right
		// password gives in the first test.
		assertNotNull(Activation.error());
		assertEquals(6, activity.getState());
	}

	@Test
	public void thePasswordIsChangedInTheSettings() {
		Activation.choose(activity, SETTINGS);
		Activation.choose(activity, CHANGE_PASSWORD);
		// The old password is wrong here, so the first refusal is the old password's, before the
		// confirmation is checked.
		Activation.type(activity, R.id.field_old_password, "1111");
		Activation.type(activity, R.id.field_new_password, "2468");
		Activation.type(activity, R.id.field_confirmation_password, "2468");
		Activation.ok(activity);
		assertEquals("The validation of the old local password failed.", Activation.error());
		dismiss();
		// The new password field is not typed again: it keeps "2468" across the error dialog, and
		// the next OK relies on that.
		Activation.type(activity, R.id.field_old_password, Activation.PASSWORD);
		Activation.type(activity, R.id.field_confirmation_password, "2469");
		Activation.ok(activity);
		assertEquals("The confirmation password does not match to the password.", Activation.error());
		dismiss();
		// Only the confirmation is retyped; the old and new fields keep what was typed before the
		// dialog.
		Activation.type(activity, R.id.field_confirmation_password, "2468");
		Activation.ok(activity);
		assertEquals(2, activity.getState());

		// The old password is refused from now on (the failed try above was forgotten with the
		// change), the new one gives the code.
		activity = restartHome(activity);
		Activation.choose(activity, LOGIN);
		password(activity, Activation.PASSWORD);
		// The old password now counts as a wrong try and leaves 2, the same as the first wrong try
		// at a fresh start.
		assertEquals(WRONG + 2, Activation.error());
		dismiss();
		password(activity, "2468");
		assertEquals(18, activity.getState());
	}
}
