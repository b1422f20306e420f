package app.tasks;

import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;

import activation3.BaseController;
import app.geo.GeolocationSettings;
import protocol.Session;

/**
 * Waits for the geolocation acquisition started at launch to end, then loads the screen of the
 * current flow.
 */
public class GeolocationTask extends BackgroundTask {

	// How often the acquisition status is looked at.
	private static final long POLL_MILLIS = 100;

	public GeolocationTask(Session context) {
		super(context);
	}

	@Override
	protected Object runInBackground() throws InterruptedException {
		GeolocationSettings settings = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getCryptoSettings();
		// The acquisition gives up after its own timeout, so the wait is bounded by the same time.
		long deadline = System.currentTimeMillis() + settings.getTimeout() * 1000L;
		// Stops as soon as any condition fails; the last poll can overrun the deadline by up to
		// POLL_MILLIS.
		while (settings.isEnabled()
				&& AbstractGeolocationManager.getInstance().getStatus() == 0
				&& AbstractFlowManager.getInstance().isGeolocationMissing()
				&& System.currentTimeMillis() < deadline
				&& !isCancelled()) {
			// cancel(true) interrupts this sleep.
			Thread.sleep(POLL_MILLIS);
		}
		return null;
	}

	@Override
	protected void onSuccess(Object result) {
		BaseController flow = AbstractFlowManager.getInstance().getCurrentFlow();
		if (flow != null) {
			flow.loadScreen();
		}
	}
}
