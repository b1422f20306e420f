package app.geo;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Geolocation" settings of the profile: off unless the profile has the element; the time
 * allowed to get a position (seconds), the accuracy required (metres), and the zones where the
 * device may be used.
 */
public class GeolocationSettings {

	private boolean enabled = false;
	/**
	 * Timeout and accuracy are 0 when the profile leaves them out.
	 */
	private int timeout;
	private int accuracy;
	/**
	 * There is no setter. Zones are added through the list returned by getAuthorizedZones.
	 */
	private List<AuthorizedZone> authorizedZones = new ArrayList<AuthorizedZone>();

	public boolean isEnabled() {
		return enabled;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getAccuracy() {
		return accuracy;
	}

	/**
	 * Returns the live list.
	 */
	public List<AuthorizedZone> getAuthorizedZones() {
		return authorizedZones;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}
}
