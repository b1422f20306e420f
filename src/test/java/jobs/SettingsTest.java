package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.ui.DateTimeView;
import server.ProviderServer;
import testsupport.Activation;
import testsupport.App;
import testsupport.Vectors;

/**
 * Settings from the start, with an activated instance: the language, the online and offline time
 * synchronisation, the application and provider information, the derivation code.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final int SETTINGS = 9;

	private ProviderServer server;

	@After
	public void stopServer() {
		// The server is null if a test failed before starting it.
		if (server != null) {
			server.stop();
		}
	}

	/** From the start to the settings of the offline activated instance, the profile edits applied. */
	private MainActivity settings(String... edits) throws Exception {
		// The caller starts the server first, since the profile takes its port.
		App.useProfile(App.standardProfile(server.port(), edits));
		MainActivity activity = App.start();
		Activation.offline(activity);
		// 300 chooses the instance list's first entry.
		App.click(activity, 300);
		App.click(activity, SETTINGS);
		return activity;
	}

	/** The value the application information screen shows under the label's key. */
	private static String information(MainActivity activity, int valueId) {
		App.click(activity, 12);
		// The screen is built asynchronously, so its value view is waited for before it is read.
		App.pump(() -> activity.findViewById(valueId) != null);
		String value = ((TextView) activity.findViewById(valueId)).getText().toString();
		activity.onBackPressed();
		// Back on the settings, so information can be called again in the same test.
		App.pump(() -> activity.getState() == 2);
		return value;
	}

	@Test
	public void theChosenLanguageIsStoredAndTheSettingsReloaded() throws Exception {
		server = ProviderServer.start();
		MainActivity activity = settings();
		// The languages are the profile index's entries (language, name, icon); this build reads
		// the plain test profile, which has none, so they are set as the index would.
		List<String[]> languages = new ArrayList<String[]>();
		languages.add(new String[] {"en", "English", "en.png"});
		languages.add(new String[] {"fr", "Français", "fr.png"});
		Field index = AbstractCustomizationManager.class.getDeclaredField("primaryLists");
		index.setAccessible(true);
		index.set(AbstractCustomizationManager.getInstance(), languages);

		App.click(activity, 400);
		Activation.shows(activity, "English", "Français");
		App.click(activity, 401);
		App.pump(() -> activity.getState() == 2);
		Activation.shows(activity, "Change language");
		App.restart(activity);
		// The language is read from storage after a restart, so it was stored and not only
		// applied.
		assertEquals("fr", StorageManager.getInstance().getData().getLanguage());
	}

	@Test
	public void timeIsSynchronisedOnlineAndOfflineAndTheInformationScreensShowIt() throws Exception {
		server = ProviderServer.start();
		server.clockAhead = 3600;
		MainActivity activity = settings();
		assertEquals("alice", information(activity, R.id.dynamic_UserIdentifier));

		App.click(activity, 16);
		App.pump(() -> server.requests("/time").size() == 1);
		App.pump(() -> activity.getState() == 2 && App.dialog() == null);
		// The server is 3600 seconds ahead; 2 seconds of slack cover the time the request takes.
		assertTrue(Math.abs(Long.parseLong(information(activity, R.id.dynamic_ClientServerTimeShift)) - 3600) <= 2);

		// The server time typed in the date picker (field 10), two hours behind the device's.
		App.click(activity, 15);
		Activation.shows(activity, "Please enter the server time.");
		// The picker is filled in GMT, so the time typed is two hours behind the device's in UTC.
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		time.add(Calendar.HOUR_OF_DAY, -2);
		DateTimeView.getDatePicker().updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DATE));
		DateTimeView.getTimePicker().setHour(time.get(Calendar.HOUR_OF_DAY));
		DateTimeView.getTimePicker().setMinute(time.get(Calendar.MINUTE));
		App.click(activity, Activation.OK);
		App.pump(() -> activity.getState() == 2);
		// Two hours behind is a shift of -7200; the picker has no seconds, so up to 60 seconds of
		// slack.
		assertTrue(Math.abs(Long.parseLong(information(activity, R.id.dynamic_ClientServerTimeShift)) + 7200) <= 60);

		App.click(activity, 11);
		App.pump(() -> activity.getState() == 14);
		App.pump(() -> App.texts(activity).stream().anyMatch(t -> t.contains("ACME OBNEZA® for Mobile")));
	}

	/** The time server's refusal is shown, and the time correction stays as it was. */
	@Test
	public void aRefusedTimeSynchronisationLeavesTheTime() throws Exception {
		server = ProviderServer.start();
		server.clockAhead = 3600;
		String url = "value=\"http://127.0.0.1:" + server.port() + "/time\"";
		MainActivity activity = settings("method=\"GET\" " + url, "method=\"POST\" " + url);
		String shift = information(activity, R.id.dynamic_ClientServerTimeShift);

		App.click(activity, 16);
		App.pump(() -> Activation.error() != null);
		assertEquals("The time is asked for with a GET.", Activation.error());
		App.dialog().dismiss();
		App.pump(() -> activity.getState() == 2);
		// The shift read before the refused synchronisation must be unchanged.
		assertEquals(shift, information(activity, R.id.dynamic_ClientServerTimeShift));
	}

	/**
	 * The derivation code is offered with several multi-device instances: the instance is chosen,
	 * its code shown.
	 */
	@Test
	public void derivationCode() throws Exception {
		// Two users on the server, so the second activation from the settings finds its own
		// registration.
		server = ProviderServer.start(
				new ProviderServer.User(Activation.REGISTRATION_IDENTIFIER, Activation.AUTHORIZATION_CODE, null, Activation.SERIAL_NUMBER, null,
						Vectors.multiDeviceVector()),
				new ProviderServer.User("REG-0002", "AUTH-0002", null, "ABC7654321", null, Vectors.multiDeviceVector()));
		App.useProfile(App.multiDeviceProfile(server.port(), "cryptoAppIndex=\"3\"", "cryptoAppIndex=\"2\""));
		MainActivity activity = App.start();
		App.rootStatus(1);
		Activation.multiDevice(activity);
		App.click(activity, SETTINGS);
		App.click(activity, 25);
		Activation.type(activity, R.id.field_identifier, "REG-0002");
		Activation.type(activity, R.id.field_authorization_code, "AUTH-0002");
		Activation.ok(activity);
		// The second instance's password is the first's, verified.
		Activation.type(activity, R.id.field_password, Activation.PASSWORD);
		Activation.type(activity, R.id.field_user_id, "alice");
		Activation.ok(activity);

		App.click(activity, SETTINGS);
		App.click(activity, 19);
		App.click(activity, 301);
		App.pump(() -> activity.getState() == 24);
		Activation.shows(activity, "Derivation code");
		// The code is four digits, a space and at least four more; the screen's texts are the
		// failure message.
		assertTrue(App.texts(activity).toString(), App.texts(activity).stream().anyMatch(t -> t.matches("[0-9]{4} [0-9]{4,}")));
	}
}
