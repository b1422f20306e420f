/*
 * Models the instance activation screen. The constructor fills the inherited template with labels,
 * one dynamic entry, buttons and errors, and the object also carries instance settings, a text
 * holder and a confirmed flag. The settings and text holder are built once per instance, and their
 * getters return those same objects, so changes made through them stay on this activation.
 */
package app.activation2;

import app.style.ActivationTemplate;

public class InstanceActivation extends ActivationTemplate {

	private InstanceSettings instanceSettings = new InstanceSettings();

	private boolean confirmed = false;

	private TextHolder texts = new TextHolder();

	public InstanceActivation() {
		super("Instance Activation");

		// Fingerprint and face each have their own label key, and the two fallback keys below
		// share identical text, so callers pick the key by the biometric type in use.
		addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your OBNEZA");
		addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your OBNEZA");

		addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage", "Please authenticate using your OBNEZA password.");
		addLabel("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your OBNEZA password.");

		addLabel("MultiDeviceLicenseActivationSuccess", "You have preactivated your license. Please find below your device code.");
		addLabel("MultiDeviceLicenseActivationScanImageMessage", "Press the button below to scan your online image.");

		addLabel("ClipboardCopyResponse", "Response copied to clipboard");

		addLabel("GetInstanceActivationWaitMessage", "Activating instance, please wait...");

		// DeviceCode is registered with a key only, unlike every other entry in this constructor.
		addDynamic("DeviceCode");

		// The Next key carries scan text, as it does in MultiDeviceLicenseActivation.
		addButton("Next", "Scan online image");
		addButton("Yes", "Yes");
		addButton("No", "No");
		addButton("Fallback", "Fallback");

		addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
		addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
		// These two keys and texts match the last two errors registered by
		// MultiDeviceLicenseActivation.
		addError("ReplaceInstanceNotPermitted", "You cannot replace the OBNEZA instance");
		addError("MultiInstanceNotPermitted", "You cannot load another OBNEZA instance.");

	}

	public InstanceSettings getInstanceSettings() {
		return instanceSettings;
	}

	public TextHolder getTexts() {
		return texts;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
	
	
}
