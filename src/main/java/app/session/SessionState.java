package app.session;

import java.util.ArrayList;
import java.util.List;

/**
 * SessionState keeps a user's status.
 */
public class SessionState {
	
	/** 
	 * Indicates if the user is authenticated.
	 */
	private boolean authenticated;

	/**
	 * Indicates if the user is connected.
	 */
	private boolean connected;
	
	/**
	 * Created in the constructor, so it is not null after construction.
	 */
	private ResponseKeys keys;
 
	/**
	 *  Store user's current range selection.
	 */
	private Range range = new Range();

	/**
	 * Filled in the constructor with eight entries, so index 0 through 7 are present from the
	 * start.
	 */
	private List<Range> ranges = new ArrayList<Range>();
	
	/** 
	 * Store the time keys definitions for the session.
	 */
	private TimeKeys timeKeys;
	
	/**
	 * Instantiates a new session state.
	 */
	public SessionState() {
		// The first entry spans 1 to 16, while the other seven use the default range of 0 to 16.
		ranges.add(new Range(1, 16));
		for(int i = 1; i < 8; i++) {
			ranges.add(new Range());
		}
		this.keys = new ResponseKeys();
		// This is separate from keys, which is also a TimeKeys. The two server time key settings
		// do not affect each other.
		this.timeKeys = new TimeKeys();
		// Both flags start false; calling these setters repeats the field defaults.
		this.setConnected(false);
		this.setAuthenticated(false);
	}
	
	public ResponseKeys getKeys() {
		return keys;
	}

	/**
	 * Returns the current user selection.
	 *
	 * @return the range
	 * 			the range
	 */
	public Range getRange() {
		return range;
	}
	
	public List<Range> getRanges() {
		// Returns the list itself, so callers' changes to it change the session state.
		return ranges;
	}

	public TimeKeys getTimeKeys() {
		return timeKeys;
	}

	/**
	 * Indicates if the user is connected.
	 *
	 * @return true, if is connected
	 * 			true, if is connected
	 */
	public boolean isConnected() {
		return this.connected;
	}
	
	/**
	 * Indicates if the user is authenticated.
	 *
	 * @return true, if is authenticated
	 * 			true, if is authenticated
	 */
	public boolean isAuthenticated() {
		return this.authenticated;
	}

	/**
	 * Sets the authenticated status.
	 *
	 * @param authenticated
	 * 			the new authenticated status
	 */
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	
	/**
	 * Sets the connection status.
	 *
	 * @param connected the new connection status
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	/**
	 * The advanced activation (AdvancedActivationV1) flag: the activation uses the server's PCP key.
	 */
	public boolean isPcpKeyEnabled() {
		return isConnected();
	}

}
