/*
 * Models the standard activation screen. The constructor fills the inherited template with six
 * input fields, three labels and a long list of errors. The errors cover each field's empty,
 * length, format and validity checks, plus activation-data and static-vector problems. Beside the
 * template it keeps locked, completed and pending flags, which nothing here keeps mutually
 * exclusive. It also owns one UiSettings and one ActivationOptions per instance, and their getters
 * return those same objects, so edits through them persist here.
 */
package app.activation2;

import app.style.ActivationTemplate;

public class StandardActivation extends ActivationTemplate {

	/**
	 * All three flags start false and change only through their setters.
	 */
	private boolean locked = false;
	private boolean completed = false;
	private boolean pending = false;

	private UiSettings uiSettings = new UiSettings();
	/**
	 * UiSettings and ActivationOptions each carry their own attempt counter with a default limit
	 * of two. The counters are separate, and nothing here keeps them in step.
	 */
	private ActivationOptions options = new ActivationOptions();

	public StandardActivation() {
		super("Standard Activation", "Standard Activation");

		addField("Identifier", "Identifier", "Enter your identifier.");
		addField("AuthorizationCode", "Authorization code", "Enter your authorization code.");
		addField("ActivationPassword", "Activation password", "Enter your activation password.");
		// The hint promises ten digits, matching the SerialNumberIncorrectLength text. This class
		// has no length check, so any enforcement lives with callers.
		addField("SerialNumber", "Serial number", "Enter your serial number (10 digits).");
		addField("ActivationCode", "Activation code", "Enter your activation code.");
		// The hint marks this field as optional, and it has no Empty error. Identifier,
		// authorization code, activation password, serial number and activation code each have
		// one.
		addField("EventReactivationCounter", "Reactivation password", "Required only if your application provider sent it to you.");

		addLabel("GetActivationDataWaitMessage", "Retrieving activation data, please wait...");
		addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your OBNEZA");
		addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your OBNEZA");

		// Error keys combine a field with a check such as Empty, IncorrectLength, IncorrectFormat
		// or Invalid, so a validator can build the key from the field name and the failed test.
		addError("IdentifierEmpty", "You must enter an identifier.");
		addError("IdentifierInvalid", "The identifier is invalid.");
		addError("AuthorizationCodeEmpty", "You must enter an authorization code.");
		addError("AuthorizationCodeInvalid", "The authorization code is invalid.");
		addError("ActivationDataMissing", "The network response does not include the activation data.");
		addError("ActivationDataInconsistent", "Inconsistent static vector in XFAD.");
		addError("ActivationDataIncorrectFormat", "The activation data format is incorrect.");
		addError("ActivationDataIncorrectLength", "The activation data length is incorrect.");
		// These three EventReactivationCounter keys are passed again further down with identical
		// text. How a repeated key is stored depends on the inherited addError.
		addError("EventReactivationCounterIncorrectLength", "The reactivation password length is incorrect.");
		addError("EventReactivationCounterIncorrectFormat", "The reactivation password format is incorrect.");
		addError("EventReactivationCounterInvalid", "The reactivation password is invalid.");
		addError("ActivationPasswordEmpty", "You must enter an activation password.");
		addError("ActivationPasswordInvalid", "The activation password is invalid.");
		addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
		addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
		addError("StaticVectorIncorrectLength", "The static vector length is incorrect.");
		addError("StaticVectorIncorrectFormat", "The static vector format is incorrect.");

		// SerialNumberAlreadyActivated and CredentialMessageImageNotValid below use the same keys
		// and texts as MultiDeviceLicenseActivation.
		addError("SerialNumberEmpty", "You must enter a serial number.");
		addError("SerialNumberIncorrectLength", "The serial number has an invalid length (it should be 10).");
		addError("ActivationCodeEmpty", "You must enter an activation code.");
		addError("ActivationCodeIncorrectLength", "The activation code has an invalid length.");
		addError("ActivationCodeIncorrectFormat", "The activation code format is incorrect.");
		addError("ActivationCodeInvalid", "The activation code is invalid.");
		addError("ImageInvalid", "The flashed image is invalid.");
		addError("EventReactivationCounterIncorrectLength", "The reactivation password length is incorrect.");
		addError("EventReactivationCounterIncorrectFormat", "The reactivation password format is incorrect.");
		addError("EventReactivationCounterInvalid", "The reactivation password is invalid.");
		addError("SerialNumberAlreadyActivated", "The Serial number is already activated.");
		addError("CredentialMessageImageNotValid", "This image does not contain valid credentials.");
	}
 
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	public void setPending(boolean pending) {
		this.pending = pending;
	}
	
	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public ActivationOptions getOptions() {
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
