package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.obneza.mobile.android.core.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testsupport.App;

/**
 * The licence agreement at the first start, when the profile enables it: its text comes from the
 * asset the profile names, accepting it is stored and not asked again, declining closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

	/**
	 * The standard profile has the agreement off; the replacement turns it on for every test here.
	 */
	@Before
	public void enableTheEula() throws Exception {
		App.useProfile(App.standardProfile(1, "<EULA enabled=\"false\"", "<EULA enabled=\"true\""));
	}

	@Test
	public void acceptedAtTheFirstStartAndNotShownAgain() {
		MainActivity activity = App.start();
		assertEquals(5, activity.getState());
		// The title and buttons of the profile, the text of its asset.
		App.pump(() -> App.texts(activity).containsAll(List.of("License agreement", "I accept", "I decline")));
		assertTrue(App.texts(activity).stream().anyMatch(text -> text.contains("keep your password secret")));

		// Accepting moves the app out of state 5 to 21, and the restart shows the choice was
		// stored.
		App.click(activity, 17);
		App.pump(() -> activity.getState() != 5);
		assertEquals(21, activity.getState());

		assertEquals(21, App.restart(activity).getState());
	}

	@Test
	public void declinedClosesTheApp() {
		MainActivity activity = App.start();
		App.click(activity, 0);
		App.pump(activity::isFinishing);

		// Declining stores nothing, so the next start shows the agreement again.
		assertEquals(5, App.restart(activity).getState());
	}
}
