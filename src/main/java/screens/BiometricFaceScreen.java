/*
 * Template for switching face-based biometric protection on or off. It holds prompts for
 * activation and deactivation, a face prompt, a local password field, four buttons and an
 * authentication-failure error.
 */
package screens;

import app.style.ActivationTemplate;

public class BiometricFaceScreen extends ActivationTemplate {
    public BiometricFaceScreen() {
        super("Manage biometric protection", "Manage biometric protection");

        this.addLabel("ActivationMessage", "Do you want to activate biometric protection?");
        this.addLabel("DeactivationMessage", "Do you want to deactivate biometric protection?");
        this.addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your OBNEZA");
        this.addField("Password", "Local password", "Enter your OBNEZA® local password.");
        this.addButton("Yes", "Yes");
        this.addButton("No", "No");
        this.addButton("OK", "OK");
        this.addButton("Cancel", "Cancel");
        this.addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
    }
}
