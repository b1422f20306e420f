/*
 * Holds the server time key name, which stays "serverTime" unless setServerTimeKey replaces it.
 */
package app.session;

public class TimeKeys {

	private String serverTimeKey = "serverTime";

	public String getServerTimeKey() {
		return serverTimeKey;
	}

	public void setServerTimeKey(String name) {
		this.serverTimeKey = name;
	}

}
