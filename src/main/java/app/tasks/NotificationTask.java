package app.tasks;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import app.auth.AbstractNetworkManager;
import protocol.Session;
import screens.OnlineTimeSyncScreen;

/**
 * Online time synchronisation: asks the time server for its time. The network manager takes the
 * server time from the answer and stores the offset; the home screen is shown afterwards.
 */
public class NotificationTask extends BackgroundTask {

	public NotificationTask(Session context) {
		super(context);
	}

	@Override
	protected Object runInBackground() throws ControllerException {
		OnlineTimeSyncScreen screen = AbstractCustomizationManager.getActiveProfile().getSettings().getOnlineTimeScreen();
		// Sent as a copy, so the profile's request stays as configured.
		return AbstractNetworkManager.getInstance().sendRequest(screen.getTimeSync().copy(), screen);
	}

	@Override
	protected void onSuccess(Object result) {
		// The answer was already handled by the network manager; on failure the error dialog shows
		// instead of the home screen.
		AbstractFlowManager.getInstance().showHomeScreen();
	}
}
