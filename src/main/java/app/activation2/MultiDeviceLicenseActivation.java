/*
 * Models the license step of the multi-device path. The constructor loads the inherited template
 * with three input fields, labels for biometric prompts, scanning and waiting, seven buttons, and
 * errors for empty, invalid or already used credentials. Alongside the template it keeps three
 * flags, locked, completed and pending, which no method here ties together. It also holds an
 * options object and a retry policy, each created once per instance.
 */
package app.activation2;

import app.style.ActivationTemplate;

public class MultiDeviceLicenseActivation extends ActivationTemplate {

	/**
	 * All three start false. Setting one does not clear the others, so callers decide which
	 * combinations are meaningful.
	 */
	private boolean locked = false;
	private boolean completed = false;
	private boolean pending = false;

	private ActivationState options = new ActivationState();

	/**
	 * Starts with a limit of two retries; nothing in this class counts retries against it.
	 */
	private RetryPolicy retryPolicy = new RetryPolicy();

	public MultiDeviceLicenseActivation() {
		// Unlike the single-name templates in this package, this one passes two names to the
		// superclass.
		super("License Activation", "Multi Device Activation");

		// These three field keys and hints are the same as the first three in StandardActivation.
		addField("Identifier", "Identifier", "Enter your identifier.");
		addField("AuthorizationCode", "Authorization code", "Enter your authorization code.");
		addField("ActivationPassword", "Activation password", "Enter your activation password.");

		addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your OBNEZA");
		addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your OBNEZA");

		// Both fallback keys share one text, as in InstanceActivation.
		addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage", "Please authenticate using your OBNEZA password.");
		addLabel("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your OBNEZA password.");

		addLabel("MultiDeviceLicenseActivationScanImageMessage", "Press the button below to scan your online image.");

		addLabel("GetLicenseActivationWaitMessage", "Activating license, please wait...");
		addLabel("ReplaceInstanceConfirmationMessage", "Do you want to overwrite your OBNEZA instance?");

		addButton("Next", "Scan online image");
		addButton("Back", "Back");
		addButton("Cancel", "Cancel");
		addButton("OK", "OK");
		addButton("Yes", "Yes");
		addButton("No", "No");
		addButton("Fallback", "Fallback");

		// Errors come in Empty and Invalid pairs per field, for example IdentifierEmpty and
		// IdentifierInvalid, so a caller can tell missing input apart from rejected input.
		addError("IdentifierEmpty", "You must enter an identifier.");
		addError("IdentifierInvalid", "The identifier is invalid.");
		addError("ActivationPasswordEmpty", "You must enter an activation password.");
		addError("ActivationPasswordInvalid", "The activation password is invalid.");
		addError("AuthorizationCodeEmpty", "You must enter an authorization code.");
		addError("AuthorizationCodeInvalid", "The authorization code is invalid.");
		addError("CameraMandatory", "A camera is mandatory to run this application.");
		addError("SerialNumberAlreadyActivated", "The Serial number is already activated.");
		addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
		addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");

		addError("CredentialMessageImageNotValid", "This image does not contain valid credentials.");
		addError("ReplaceInstanceNotPermitted", "You cannot replace the OBNEZA instance");
		addError("MultiInstanceNotPermitted", "You cannot load another OBNEZA instance.");
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	public void setPending(boolean pending) {
		this.pending = pending;
	}
	
	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	public ActivationState getOptions() {
		return options;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isPending() {
		return pending;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	

}
