package app.tasks;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import app.auth.AbstractNetworkManager;
import app.net.request.ServerRequest;
import app.style.ActivationTemplate;
import protocol.Session;

/**
 * Sends a generated response (an OTP, a signature, a validation or a rejection) to the server
 * for internal validation, then finishes the current flow.
 */
public class MessageDisplayTask extends BackgroundTask {

	// The screen whose texts report the errors of the request.
	private final ActivationTemplate screen;
	private final ServerRequest request;

	public MessageDisplayTask(Session context, ActivationTemplate screen, ServerRequest request) {
		super(context);
		this.screen = screen;
		this.request = request;
	}

	@Override
	protected Object runInBackground() throws ControllerException {
		return AbstractNetworkManager.getInstance().sendRequest(request, screen);
	}

	@Override
	protected void onSuccess(Object result) {
		// The response content is not read; the flow finishes only once the request succeeded, and
		// a failure leaves it open behind the error dialog. Expects a current flow.
		AbstractFlowManager.getInstance().getCurrentFlow().finishFlow();
	}
}
