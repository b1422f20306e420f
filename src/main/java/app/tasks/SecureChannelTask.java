package app.tasks;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

import activation3.SecureMessageHandler;
import app.auth.AbstractNetworkManager;
import app.fad.StringUtil;
import app.net.request.ServerRequest;
import app.screens.SecureTransactionScreen;
import protocol.Session;

import java.util.Hashtable;

/**
 * Gets the details of a pushed secure channel action from the server: the secure channel message
 * to show and sign. The message and the challenge of the action are stored, then the handler
 * processes the message as if the user had confirmed it.
 */
public class SecureChannelTask extends BackgroundTask {

	private final SecureTransactionScreen screen;
	private final String serialNumber;
	private final String challenge;

	public SecureChannelTask(Session context, SecureTransactionScreen screen, String serialNumber, String challenge) {
		super(context);
		this.screen = screen;
		this.serialNumber = serialNumber;
		this.challenge = challenge;
	}

	@Override
	protected Object runInBackground() throws ControllerException {
		// Placeholders are filled in on what copy() returns, not on the screen's title data
		// itself.
		ServerRequest request = screen.getTitleData().copy();
		StringUtil.replaceInFields(request, "%_SerialNumber_%", serialNumber);
		// Without a challenge, the %_Challenge_% placeholder is sent as written.
		if (challenge != null) {
			StringUtil.replaceInFields(request, "%_Challenge_%", challenge);
		}
		return AbstractNetworkManager.getInstance().sendRequest(request, screen);
	}

	@Override
	protected void onSuccess(Object result) throws ControllerException {
		// A response without SECURE_CHANNEL_MESSAGE gives a null message here.
		Object message = ((Hashtable<?, ?>) result).get("SECURE_CHANNEL_MESSAGE");
		// Each type is cleared before its new entry is added, so no message or challenge of an
		// earlier action is left beside this one's.
		ContextDataManager.removeEntriesOfType(ContextDataManager.Type.SECURE_CHANNEL_MESSAGE);
		ContextDataManager.addEntryWithOrigin(message, ContextDataManager.Type.SECURE_CHANNEL_MESSAGE, ContextDataManager.Origin.SERVER);
		ContextDataManager.removeEntriesOfType(ContextDataManager.Type.CHALLENGE_KEY);
		// The challenge stored is the one the task was given, which may be null, not one read from
		// the response.
		ContextDataManager.addEntryWithOrigin(challenge, ContextDataManager.Type.CHALLENGE_KEY, ContextDataManager.Origin.SERVER);
		// 17 is the confirmation event of the message screen.
		((SecureMessageHandler) AbstractFlowManager.getInstance().getCurrentFlow()).handleMessageResponse(17);
	}
}
