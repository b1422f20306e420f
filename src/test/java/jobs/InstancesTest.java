package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Activation;
import testsupport.App;

/**
 * Instances from the start: a second one added from the settings, the choice between them on the
 * instance list, the rename (empty and duplicate names refused), the deletion after confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class InstancesTest {

	/** The serial number of the second instance, offline activated with the same activation code. */
	private static final String SECOND = "ABC7654321";

	/** Commands: settings, add, rename, delete; the instance list's first entry. */
	private static final int SETTINGS = 9;
	private static final int ADD = 25;
	private static final int RENAME = 26;
	private static final int DELETE = 27;
	private static final int FIRST = 300;

	private MainActivity activity;

	@Before
	public void twoInstances() throws Exception {
		App.useProfile(App.standardProfile(1));
		activity = App.start();
		Activation.offline(activity);
		App.click(activity, FIRST);
		App.click(activity, SETTINGS);
		App.click(activity, ADD);
		Activation.choose(activity, Activation.OFFLINE);
		// The field takes the serial number without its first three characters, "7654321" for
		// SECOND.
		Activation.type(activity, R.id.field_sns, SECOND.substring(3));
		Activation.type(activity, R.id.field_activation_code, Activation.ACTIVATION_CODE);
		// The second instance gets its own password, 2468.
		Activation.setPassword(activity, "2468", "2468");
		Activation.ok(activity);
		Activation.ok(activity);
		assertEquals(25, activity.getState());
		// Both instances are listed: the one activated first and SECOND.
		Activation.shows(activity, Activation.SERIAL_NUMBER, SECOND);
	}

	@Test
	public void theChosenInstanceIsDeletedOnlyAfterConfirmation() {
		// The second instance is chosen; its deletion is asked about, cancelled (had it gone, the
		// second request would take the first), then confirmed.
		App.click(activity, FIRST + 1);
		App.click(activity, SETTINGS);
		App.click(activity, DELETE);
		App.answer(0);
		App.click(activity, DELETE);
		App.answer(Activation.OK);

		App.pump(() -> activity.getState() == 25);
		Activation.shows(activity, Activation.SERIAL_NUMBER);
		assertFalse(App.texts(activity).contains(SECOND));
		MainActivity next = App.restart(activity);
		Activation.shows(next, Activation.SERIAL_NUMBER);
		assertFalse(App.texts(next).contains(SECOND));
	}

	@Test
	public void renameRefusesEmptyAndDuplicateNames() {
		App.click(activity, FIRST + 1);
		App.click(activity, SETTINGS);
		App.click(activity, RENAME);
		// A single space is refused as empty.
		Activation.type(activity, R.id.field_instance_name, " ");
		App.click(activity, Activation.OK);
		App.pump(() -> Activation.error() != null);
		assertEquals("You must enter a OBNEZA name.", Activation.error());
		// Dismissed, so the next wait sees a new error rather than this one.
		App.dialog().dismiss();
		// The first instance is listed under its serial number, so that name is already taken.
		Activation.type(activity, R.id.field_instance_name, Activation.SERIAL_NUMBER);
		App.click(activity, Activation.OK);
		App.pump(() -> Activation.error() != null);
		assertEquals("The OBNEZA name you entered is already used.", Activation.error());
		App.dialog().dismiss();

		// The screen stays for a correction; a new name is kept for the next start.
		assertEquals(26, activity.getState());
		Activation.type(activity, R.id.field_instance_name, "Savings");
		App.click(activity, Activation.OK);
		App.pump(() -> activity.getState() == 2);
		MainActivity next = App.restart(activity);
		// The list after the restart shows the first instance unchanged and the second under its
		// new name.
		Activation.shows(next, Activation.SERIAL_NUMBER, "Savings");
	}
}
