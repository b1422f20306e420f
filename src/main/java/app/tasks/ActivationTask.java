package app.tasks;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import activation2.ActivationFlow;
import activation2.RegistrationActivation;
import activation3.ActivationController2;
import app.activation2.ActivityContext;
import app.activation2.StandardActivation;
import app.auth.AbstractNetworkManager;
import app.model.SecureKey;
import app.net.request.ServerRequest;
import protocol.Session;

import java.util.Hashtable;

/**
 * Online standard activation, first step: gets the activation data (XFAD, XERC, user identifier,
 * challenge) from the activation server; back on the UI thread it is stored in the context data
 * and the controller asks for the password and the user identifier.
 */
public class ActivationTask extends BackgroundTask {

	private final String registrationIdentifier;
	private final String authorizationCode;
	private final String activationPassword;

	// Set for an advanced activation: the key agreed for it, and whether the server key is used.
	private SecureKey secureKey;
	/**
	 * Written on the background thread and read in onSuccess; AsyncTask makes such writes visible
	 * on the UI thread.
	 */
	private boolean serverKey;

	/**
	 * Values the profile does not ask for are null.
	 */
	public ActivationTask(Session context, String registrationIdentifier, String authorizationCode, String activationPassword) {
		super(context);
		this.registrationIdentifier = registrationIdentifier;
		this.authorizationCode = authorizationCode;
		this.activationPassword = activationPassword;
	}

	@Override
	protected Object runInBackground() throws ControllerException {
		StandardActivation standardActivation = getStandardActivation();
		ServerRequest request;
		if (standardActivation.getOptions().isEnabled()) {
			// Advanced activation: the data comes encrypted through the secure registration
			// protocol, under a key agreed with the server.
			serverKey = RegistrationActivation.usesServerKey();
			secureKey = RegistrationActivation.readActivationData(activationPassword);
			request = RegistrationActivation.buildRegistrationRequest(registrationIdentifier, authorizationCode, secureKey, serverKey);
		} else {
			request = ActivationFlow.buildNonceRequest(registrationIdentifier, authorizationCode, null);
		}
		// A ControllerException here reaches BackgroundTask, which shows it as an error dialog;
		// the response goes to onSuccess.
		return AbstractNetworkManager.getInstance().sendRequest(request, standardActivation);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onSuccess(Object result) throws ControllerException {
		// The network manager's result must be a Hashtable, or this cast fails on the UI thread.
		Hashtable<String, Object> response = (Hashtable<String, Object>) result;
		// A non-null key marks the advanced path taken in runInBackground; it stays null on the
		// standard one.
		if (secureKey != null) {
			RegistrationActivation.completeActivation(response, registrationIdentifier, secureKey, serverKey);
		} else {
			ActivationFlow.storeActivationData(response, registrationIdentifier);
		}
		((ActivationController2) AbstractFlowManager.getInstance().getCurrentFlow()).showActivationData();
	}

	private static StandardActivation getStandardActivation() {
		// Throws ClassCastException unless the current flow is an ActivationController2 and its
		// profile an ActivityContext.
		ActivationController2 controller = (ActivationController2) AbstractFlowManager.getInstance().getCurrentFlow();
		return ((ActivityContext) controller.activeProfile).getParameters();
	}
}
