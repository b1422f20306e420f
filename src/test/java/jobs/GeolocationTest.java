package jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.expersoft_amone_authenticator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import testsupport.Activation;
import testsupport.App;
import testsupport.Vectors;

/**
 * The profile's authorized zones, checked against the location the device reports at start, and
 * the client score sent in the one-time password: its digit 3 is the sum of the others plus the
 * score, modulo 10; the lowest bit of the score is the context set, which counts a device outside
 * the zones (or whose location could not be had). An action whose response carries the score waits
 * for the acquisition to end.
 */
@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {

	private ShadowLocationManager locations;

	/** Starts the app with one authorized zone (about Belgium), and activates an instance. */
	private MainActivity start(int timeout) throws Exception {
		// One zone, latitudes 49.4 to 51.6 and longitudes 2.5 to 6.4.
		String zones = "<Geolocation timeout=\"" + timeout + "\" accuracy=\"500\"><AuthorizedZones>"
				+ "<AuthorizedZone north=\"51.6\" west=\"2.5\" south=\"49.4\" east=\"6.4\"/></AuthorizedZones></Geolocation>";
		App.useProfile(App.standardProfile(1, "<GlobalPassword expiration=\"120\"/>", "<GlobalPassword expiration=\"120\"/>" + zones,
				"<Action id=\"OTP\" cryptoAppIndex=\"1\" generateResponseWithScore=\"false\"",
				"<Action id=\"OTP\" cryptoAppIndex=\"" + Vectors.SCORE_APP + "\" generateResponseWithScore=\"true\""));
		// Permission and an enabled GPS provider are set before the app starts, so the acquisition
		// at launch can begin.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A new process: no acquisition has ended yet.
		ContextDataManager.removeSecondaryEntriesOfType(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
		MainActivity activity = App.start();
		// The signed root-detection rules can't be verified in this build: not rooted.
		App.rootStatus(1);
		Activation.offline(activity);
		return activity;
	}

	/** The device reports its position to the acquisition started at launch, once it listens. */
	private void locate(double latitude, double longitude, float accuracy) {
		// A simulated fix only reaches registered listeners, so a fix sent before the acquisition
		// listens would be lost.
		App.pump(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		locations.simulateLocation(fix);
	}

	/** Opens the Login action of the instance. */
	private static void login(MainActivity activity) {
		App.click(activity, 300);
		App.pump(() -> activity.getState() == 1);
		App.click(activity, 100);
	}

	/** Confirms the action with the password. */
	private static void confirm(MainActivity activity) {
		App.pump(() -> activity.findViewById(R.id.field_password) != null);
		Activation.type(activity, R.id.field_password, Activation.PASSWORD);
		App.click(activity, Activation.OK);
	}

	/** The score in the one-time password shown: its digit 3 less the sum of the others. */
	private static int score(MainActivity activity) {
		String[] otp = new String[1];
		// The password is shown as two groups of four digits.
		App.pump(() -> (otp[0] = App.texts(activity).stream().filter(t -> t.matches("[0-9]{4} [0-9]{4}")).findFirst().orElse(null)) != null);
		String digits = otp[0].replace(" ", "");
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			// Index 2 is digit 3, which carries the score and is left out of the sum.
			sum += i == 2 ? 0 : digits.charAt(i) - '0';
		}
		// floorMod keeps the result in 0 to 9: for "1204 0000" the others sum to 7, and 0 - 7
		// gives 3, where % would give -7.
		return Math.floorMod(digits.charAt(2) - '0' - sum, 10);
	}

	/** The wait message shown, if any. */
	private static String waitMessage() {
		return App.dialog() instanceof ProgressDialog ? String.valueOf(shadowOf((ProgressDialog) App.dialog()).getMessage()) : null;
	}

	@Test
	public void insideAnAuthorizedZoneOnceLocated() throws Exception {
		MainActivity activity = start(60);
		// The action waits for the position its response needs.
		login(activity);
		// No fix has been sent yet, so the action must be waiting for one.
		App.pump(() -> "Locating your device, please wait...".equals(waitMessage()));
		locate(50.85, 4.35, 20);
		confirm(activity);
		// Inside the zone the lowest bit stays clear; status 2 follows a fix that was received.
		assertEquals(0, score(activity) & 1);
		assertEquals(2, AbstractGeolocationManager.getInstance().getStatus());
	}

	@Test
	public void outsideTheZonesTheContextCounts() throws Exception {
		MainActivity activity = start(60);
		// Latitude 48.85 lies south of the zone's 49.4 edge.
		locate(48.85, 2.35, 20);
		// Waiting for the acquisition to end first means the action below does not wait for a
		// position.
		App.pump(() -> AbstractGeolocationManager.getInstance().getStatus() != 0);
		login(activity);
		confirm(activity);
		assertEquals(1, score(activity) & 1);
		assertEquals(2, AbstractGeolocationManager.getInstance().getStatus());
	}

	@Test
	public void aFixNearerTheEdgeThanItsAccuracyCountsAsOutside() throws Exception {
		MainActivity activity = start(60);
		// About 67 m inside the north edge, to within 100 m.
		locate(51.5994, 4.35, 100);
		App.pump(() -> AbstractGeolocationManager.getInstance().getStatus() != 0);
		login(activity);
		confirm(activity);
		assertEquals(1, score(activity) & 1);
	}

	@Test
	public void noLocationWithinTheTimeoutCountsAsOutside() throws Exception {
		// A timeout of 1 with no fix sent lets the acquisition end without a position.
		MainActivity activity = start(1);
		App.pump(() -> AbstractGeolocationManager.getInstance().getStatus() != 0);
		// Status 1 here, where a received fix gives 2.
		assertEquals(1, AbstractGeolocationManager.getInstance().getStatus());
		login(activity);
		confirm(activity);
		assertEquals(1, score(activity) & 1);
	}
}
