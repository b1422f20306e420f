package app.tasks;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

import activation3.LicenseActivationController;
import app.activation2.InstanceActivation;
import app.activation2.MultiDeviceActivation;
import app.auth.AbstractNetworkManager;
import app.auth.PasswordHelper;
import app.fad.StringUtil;
import app.net.request.ServerRequest;
import app.response.ObjectResponse;
import crypto.StringUtils;
import obneza.codec.ActivationData;
import parser.MessageParser;
import protocol.Session;

import java.util.Hashtable;

/**
 * Multi-device activation, instance step: sends the device code generated from the licence to
 * the server, which answers with the instance activation message; the controller then activates
 * the instance with it, as with a scanned instance activation image.
 */
public class InstanceActivationTask extends BackgroundTask {

	private final String serialNumber;
	private final String otp;
	private final String deviceName;
	private final String encryptedServerNonce;
	private final String clientInitialVector;

	public InstanceActivationTask(Session context, String serialNumber, String otp, String deviceName, String encryptedServerNonce, String clientInitialVector) {
		super(context);
		this.serialNumber = serialNumber;
		this.otp = otp;
		this.deviceName = deviceName;
		this.encryptedServerNonce = encryptedServerNonce;
		this.clientInitialVector = clientInitialVector;
	}

	@Override
	protected Object runInBackground() throws ControllerException {
		LicenseActivationController controller = (LicenseActivationController) AbstractFlowManager.getInstance().getCurrentFlow();
		// Throws ClassCastException unless the current flow is a LicenseActivationController with
		// a MultiDeviceActivation profile.
		InstanceActivation instance = ((MultiDeviceActivation) controller.activeProfile).getInstanceActivation();

		// Work on a copy: replaceInFields changes the request, and the profile's request must keep
		// its placeholders for the next activation.
		ServerRequest request = instance.getTexts().getTexts().copy();
		StringUtil.replaceInFields(request, "%_SerialNumber_%", serialNumber);
		StringUtil.replaceInFields(request, "%_OTP_%", otp);
		// A null value leaves its placeholder in the request as it is.
		if (deviceName != null) {
			StringUtil.replaceInFields(request, "%_InstanceName_%", deviceName);
		}
		// The nonce and the initial vector agreed during the licence step.
		if (encryptedServerNonce != null) {
			StringUtil.replaceInFields(request, "%_Nonce_%", encryptedServerNonce);
		}
		if (clientInitialVector != null) {
			StringUtil.replaceInFields(request, "%_InitialVector_%", clientInitialVector);
		}
		return AbstractNetworkManager.getInstance().sendRequest(request, instance);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onSuccess(Object result) throws ControllerException {
		LicenseActivationController controller = (LicenseActivationController) AbstractFlowManager.getInstance().getCurrentFlow();
		// Read again here, on the UI thread, rather than kept from runInBackground.
		InstanceActivation instance = ((MultiDeviceActivation) controller.activeProfile).getInstanceActivation();
		Hashtable<String, Object> response = (Hashtable<String, Object>) result;

		// Missing or empty values are skipped. The others are stored before the message is
		// checked, so they remain in the context data even when the message is rejected below.
		String userId = (String) response.get("USERID");
		if (!StringUtils.isEmpty(userId)) {
			ContextDataManager.addEntryWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
		}
		String challenge = (String) response.get("CHALLENGE");
		if (!StringUtils.isEmpty(challenge)) {
			ContextDataManager.addEntryWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SERVER);
		}

		ObjectResponse parsed = MessageParser.parseMessage((String) response.get("INSTANCE_ACTIVATION_MESSAGE"));
		// A non-zero return code ends here; the error text comes from the instance screen's texts.
		if (parsed.getReturnCode() != 0) {
			throw new ControllerException(PasswordHelper.getErrorMessageFor(instance, parsed.getReturnCode(), (byte) 1));
		}
		ActivationData message = parsed.getPayload();
		// Only an instance activation message (type 1) is accepted, as for a scanned one.
		if (message.messageType != 1) {
			// The key must resolve through the template or its fallbacks, as getText is called on
			// the result.
			throw new ControllerException("MultiDeviceInstanceActivationMessageImageNotValid", instance.getError("MultiDeviceInstanceActivationMessageImageNotValid").getText());
		}
		controller.activateLicense(message, null);
	}
}
