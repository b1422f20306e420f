/*
 * Template with a challenge field and a local password field, result and serial-number entries,
 * fingerprint and face prompts with password fallback texts, and Cancel, OK and Fallback buttons.
 * It also owns one ScreenSettings instance, exposed through getDerivation.
 */
package screens;

import app.screens.ScreenSettings;
import app.style.ActivationTemplate;

public class TokenDerivationScreen extends ActivationTemplate {
    private ScreenSettings derivation;

    public TokenDerivationScreen() {
        super("Token derivation", "Re-generate derivation code");
        // Created once per screen, so getDerivation always returns the same object.
        this.derivation = new ScreenSettings();
        this.addLabel("ResultResponse", "Generated response:");
        this.addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        this.addLabel("SerialNumber", "Serial number: ");
        this.addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your OBNEZA");
        this.addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your OBNEZA");
        // Both fallback labels carry the same password text, one keyed for each biometric kind.
        this.addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage", "Please authenticate using your OBNEZA password.");
        this.addLabel("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your OBNEZA password.");
        this.addField("Challenge", "Challenge", "Enter the challenge.");
        this.addField("VerifyPassword", "Local password", "Enter your OBNEZA® local password.");
        // ResultResponse and SerialNumber appear both as labels and as dynamic entries under the
        // same keys.
        this.addDynamic("ResultResponse");
        this.addDynamic("SerialNumber");
        this.addButton("Cancel", "Cancel");
        this.addButton("OK", "OK");
        this.addButton("Fallback", "Fallback");
        this.addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
        this.addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
    }

    public ScreenSettings getDerivation() {
        return this.derivation;
    }
}
