package app.tasks;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

import activation2.RegistrationActivation;
import activation3.LicenseActivationController;
import app.activation2.MultiDeviceActivation;
import app.activation2.MultiDeviceLicenseActivation;
import app.auth.AbstractNetworkManager;
import app.auth.PasswordHelper;
import app.model.SecureKey;
import app.net.request.ServerRequest;
import app.response.ObjectResponse;
import crypto.StringUtils;
import parser.MessageParser;
import protocol.Session;

import java.util.Hashtable;

/**
 * Multi-device activation, licence step: registers with the server through the secure
 * registration protocol, decrypts the licence activation message it sends back and hands the
 * message to the controller, which activates the licence.
 */
public class ServerActivationTask extends BackgroundTask {

	private final String registrationIdentifier;
	private final String authorizationCode;
	private final String activationPassword;

	// The key agreed with the server for this registration.
	private SecureKey secureKey;

	/**
	 * Values the profile does not ask for are null.
	 */
	public ServerActivationTask(Session context, String registrationIdentifier, String authorizationCode, String activationPassword) {
		super(context);
		this.registrationIdentifier = registrationIdentifier;
		this.authorizationCode = authorizationCode;
		this.activationPassword = activationPassword;
	}

	@Override
	protected Object runInBackground() throws ControllerException {
		// The key is read first because it goes into the registration request and stays in
		// secureKey, which onSuccess needs to decrypt the answer.
		secureKey = RegistrationActivation.readActivationData(activationPassword);
		ServerRequest request = RegistrationActivation.fillRegistrationRequest(registrationIdentifier, authorizationCode, secureKey);
		return AbstractNetworkManager.getInstance().sendRequest(request, getTemplate());
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onSuccess(Object result) throws ControllerException {
		Hashtable<String, Object> response = (Hashtable<String, Object>) result;
		// A user identifier sent by the server takes precedence over one typed or scanned.
		String userId = (String) response.get("USERID");
		// Only a non-empty USERID is stored; otherwise the user id already held stays as it is.
		if (!StringUtils.isEmpty(userId)) {
			ContextDataManager.addEntryWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
		}

		// Decryption takes the same registration identifier and key the request was built with.
		String message = RegistrationActivation.decryptActivationMessage(response, registrationIdentifier, secureKey);
		ObjectResponse parsed = MessageParser.parseMessage(message);
		// The same error mapping as for a scanned licence activation message.
		if (parsed.getReturnCode() != 0) {
			// A non-zero return code ends the task with the mapped error; the activation message
			// is only handed on with code 0.
			throw new ControllerException(PasswordHelper.getErrorMessageFor(getTemplate(), parsed.getReturnCode(), (byte) 0));
		}
		((LicenseActivationController) AbstractFlowManager.getInstance().getCurrentFlow()).handleActivationMessage(parsed.getPayload());
	}

	/**
	 * Reads the current flow on every call, also during the background request. The flow must be a
	 * LicenseActivationController with a MultiDeviceActivation profile, or the casts throw
	 * ClassCastException.
	 */
	private static MultiDeviceLicenseActivation getTemplate() {
		LicenseActivationController controller = (LicenseActivationController) AbstractFlowManager.getInstance().getCurrentFlow();
		return ((MultiDeviceActivation) controller.activeProfile).getLicenseActivation();
	}
}
