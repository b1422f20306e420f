package app.notify;

import app.net.request.ServerRequest;
import app.style.ActivationTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Notifications" section: off unless the profile has it; whether the pending notification is
 * opened at start; the request registering the device for notifications; the actions a
 * notification can open (transaction signing and secure channel screens).
 */
public class NotificationsConfig extends ActivationTemplate {

	/**
	 * Both flags stay off until the profile sets them.
	 */
	private boolean enabled = false;
	private boolean openAtStartup = false;
	/**
	 * The request has no setter and is filled in place, so it is never null.
	 */
	private ServerRequest registrationRequest = new ServerRequest();
	/**
	 * There is no setter. Actions are added to the list returned by getItems and keep its order.
	 */
	private List<ActivationTemplate> items = new ArrayList<ActivationTemplate>();

	public NotificationsConfig() {
		super("Notifications");
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isOpenAtStartup() {
		return openAtStartup;
	}

	public ServerRequest getRegistrationRequest() {
		return registrationRequest;
	}

	/**
	 * Returns the live list.
	 */
	public List<ActivationTemplate> getItems() {
		return items;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setOpenAtStartup(boolean openAtStartup) {
		this.openAtStartup = openAtStartup;
	}
}
