package app.tasks;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import app.activation.UpdateMessages;
import app.auth.AbstractNetworkManager;
import app.rules.PopupFactory;
import protocol.Session;

import java.util.Hashtable;

/**
 * The update check at start: asks the update server whether a new version of the application is
 * available. If one is, the update popup is shown over the update screen (45), whose answer the
 * flow manager handles; otherwise the main flow starts.
 */
public class UpdateCheckTask extends BackgroundTask {

	public UpdateCheckTask(Session context) {
		super(context);
	}

	@Override
	protected Object runInBackground() throws ControllerException {
		UpdateMessages update = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getUpdateMessages();
		try {
			// The update messages serve both as the request, sent as a copy, and as the source of
			// the error texts.
			return AbstractNetworkManager.getInstance().sendRequest(update.getMessages().copy(), update);
		} catch (ControllerException e) {
			// Any failure of the send becomes the profile's CheckUpdateUnreachable error, with the
			// original as cause.
			throw new ControllerException("CheckUpdateUnreachable", update.getError("CheckUpdateUnreachable").getText(), e);
		}
	}

	@Override
	protected void onSuccess(Object result) throws ControllerException {
		// Only "true", in any case, means an update; a missing or other value starts the main
		// flow.
		if ("true".equalsIgnoreCase((String) ((Hashtable<?, ?>) result).get("UPDATE_APPLICATION"))) {
			// The screen id is set before the popup, so its answer is handled as the update
			// screen's.
			context.setScreenId(45);
			context.showPopup(PopupFactory.createUpdatePopup());
		} else {
			AbstractFlowManager.getInstance().startMainFlow();
		}
	}
}
