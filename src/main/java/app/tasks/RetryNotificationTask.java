package app.tasks;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import activation.RequestEntry;
import app.auth.AbstractNetworkManager;
import app.fad.StringUtil;
import app.net.request.ServerRequest;
import app.notify.NotificationsConfig;

/**
 * Registers the push notification token of the device for one activated instance with the
 * server. A failed registration is tried again after a delay that doubles each time; once the
 * server has taken the token, it is stored as the instance's notification id. Runs without a
 * screen.
 */
public class RetryNotificationTask extends BackgroundTask {

	// Registrations tried before giving up until the next token refresh.
	private static final int MAX_ATTEMPTS = 5;

	private final RequestEntry instance;
	private final String token;
	private long retryDelayMillis;

	public RetryNotificationTask(RequestEntry instance, String token, int retryDelayMillis) {
		// No screen: a final failure is not shown to the user.
		super(null);
		this.instance = instance;
		this.token = token;
		this.retryDelayMillis = retryDelayMillis;
	}

	@Override
	protected Object runInBackground() throws ControllerException, InterruptedException {
		NotificationsConfig notifications = AbstractCustomizationManager.getActiveProfile().getNotifications();
		String serialNumber = StorageManager.getInstanceInfo(instance).getLabel();
		// Attempts 1 to MAX_ATTEMPTS. With a first delay of 1000 ms the waits are 1000, 2000, 4000
		// and 8000 ms; the fifth failure is thrown.
		for (int attempt = 1; ; attempt++) {
			// A fresh copy each attempt, since the placeholders of the last one were already
			// replaced.
			ServerRequest request = notifications.getRegistrationRequest().copy();
			StringUtil.replaceInFields(request, "%_SerialNumber_%", serialNumber);
			StringUtil.replaceInFields(request, "%_NotificationId_%", token);
			try {
				return AbstractNetworkManager.getInstance().sendRequest(request, notifications);
			} catch (ControllerException e) {
				// After cancelAll the loop stops at the next failure instead of waiting again.
				if (attempt == MAX_ATTEMPTS || isCancelled()) {
					throw e;
				}
				Thread.sleep(retryDelayMillis);
				retryDelayMillis *= 2;
			}
		}
	}

	@Override
	protected void onSuccess(Object result) throws ControllerException {
		instance.setSubtitle(token);
		// Persisted only after the server accepted the token.
		StorageManager.getInstance().persist();
	}
}
