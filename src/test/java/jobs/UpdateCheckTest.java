package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevex.obneza.mobile.android.core.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ProviderServer;
import testsupport.App;

/**
 * The update check at start, when the profile asks for it: the app sends its version to the update
 * server; an update offered is proposed in a popup whose Yes opens the download; a mandatory update
 * can't be left with Back.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	private ProviderServer server;

	@Before
	public void startServer() throws Exception {
		server = ProviderServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app with the update check of the profile, optional or mandatory. */
	private MainActivity start(boolean mandatory) throws Exception {
		String url = "http://127.0.0.1:" + server.port();
		String update = "<CheckUpdate mandatory=\"" + mandatory + "\"><CheckUpdateRequest><URL method=\"GET\" value=\"" + url + "/update/check?version=%_Version_%\"/>"
				+ "</CheckUpdateRequest><UpdateRequest><URL method=\"GET\" value=\"" + url + "/update/download\"/></UpdateRequest></CheckUpdate>";
		// Inserts the update check as the first child of the profile's General element.
		App.useProfile(App.standardProfile(server.port(), "<General>", "<General>" + update));
		MainActivity activity = App.start();
		// For 45 the state alone is not enough: the popup has to be showing before a test can
		// answer or dismiss it.
		App.pump(() -> activity.getState() == 21 || activity.getState() == 45 && App.dialog() != null);
		return activity;
	}

	/** Whether the view or a view in it shows the text. */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		// Views that are not groups skip the loop and fall through to false.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** The address of the Activity the app started last, if any. */
	private static String opened() {
		// getNextStartedActivity takes the intent off Robolectric's queue, so a second call
		// returns the next one or null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void anUpdateOfferedIsProposedAndYesOpensTheDownload() throws Exception {
		server.latestVersion = "5.0";
		MainActivity activity = start(false);
		// The app put its version in place of %_Version_% in the check URL.
		assertEquals("4.30.9", server.requests("/update/check").get(0).get("version"));
		assertEquals(45, activity.getState());
		assertTrue(shows(App.dialog().getWindow().getDecorView(), "An update is available. Do you want to install it?"));

		App.answer(17);
		// Peeks so that opened() still finds the intent.
		App.pump(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals("http://127.0.0.1:" + server.port() + "/update/download", opened());
	}

	@Test
	public void noUpdateGoesOnAndAnOptionalOneCanBeLeft() throws Exception {
		// The server offers the app's own version: no popup.
		server.latestVersion = "4.30.9";
		MainActivity first = start(false);
		assertEquals(21, first.getState());

		server.latestVersion = "4.31";
		// A higher version is now offered; the restart checks again.
		MainActivity activity = App.restart(first);
		App.pump(() -> activity.getState() == 45);
		App.dialog().dismiss();
		activity.onBackPressed();
		// An optional update left with Back goes on to the next screen without opening the
		// download.
		App.pump(() -> activity.getState() == 21);
		assertNull(opened());
	}

	@Test
	public void aMandatoryUpdateCantBeLeftWithBack() throws Exception {
		server.latestVersion = "5.0";
		MainActivity activity = start(true);
		App.dialog().dismiss();
		activity.onBackPressed();
		// With a mandatory update, Back opens the download instead of leaving.
		App.pump(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertTrue(opened().endsWith("/update/download"));
	}
}
