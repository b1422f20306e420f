/*
 * Registers in its constructor the challenge field, labels, a Fallback button, dynamic entries and
 * error texts for the template titled "Post Activation". It then carries per-instance state for
 * that step: a retry counter, completion and challenge-required flags, an ActivationFlags result
 * store and a KeyHolder.
 */
package app.activation2;

import app.style.ActivationTemplate;

public class ResponseConfig extends ActivationTemplate {

    public ResponseConfig() {
        super("Post Activation");

        //Resources
        addField("Challenge","Challenge","Enter the challenge.");
        addLabel("OnlineServerActivationWaitMessage", "Activation confirmation, please wait...");
        addLabel("ResultResponse", "Generated response:");
        addLabel("ResultHostCode", "Server response:");
        addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        addLabel("ClipboardCopyHostCode", "Server response copied to clipboard");
        addLabel("SerialNumber", "Serial number: ");

        //Biometric messages
        addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your OBNEZA");
        addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your OBNEZA");
        // Both fallback labels carry the same text and differ only by key, so the fingerprint and
        // face paths can be changed independently.
        addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage", "Please authenticate using your OBNEZA password.");
        addLabel("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your OBNEZA password.");

        addButton("Fallback","Fallback");
        // Each dynamic entry reuses a key registered above with addLabel, so these names must stay
        // in step with those labels.
        addDynamic("ResultResponse");
        addDynamic("ResultHostCode");
        addDynamic("SerialNumber");

        addError("ChallengeEmpty", "The activation response does not include a challenge.");
        // %_MinLength_% and %_MaxLength_% are registered as literal tokens; nothing here
        // substitutes them.
        addError("ChallengeTooShort", "The minimal length for the challenge is %_MinLength_%.");
        addError("ChallengeTooLong", "The maximal length for the challenge is %_MaxLength_%.");
        addError("TokenDerivationNotSupported", "Token derivation is not supported.");

        //Biometric error messages
        addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
        addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
    }

    /**
     * Although declared after the constructor, these initializers run once super returns and
     * before the rest of the constructor body, so all five fields hold their defaults before any
     * add call.
     */
    private int retryCount = 0;
    private ActivationFlags resultStore = new ActivationFlags();
    private KeyHolder keyHolder = new KeyHolder();
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean challengeRequired = false;
    private boolean completed = false;

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public ActivationFlags getResultStore() {
        return resultStore;
    }

    public KeyHolder getKeyHolder() {
        return keyHolder;
    }

    public boolean isChallengeRequired() {
        return challengeRequired;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setChallengeRequired(boolean challengeRequired) {
        this.challengeRequired = challengeRequired;
    }
}
