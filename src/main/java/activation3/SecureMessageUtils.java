/*
 * Helpers used by the secure message handler. getMessageText returns the plain payload, or for
 * encrypted payloads a token from PasswordHelper. parseRequest turns that text into
 * DisplayOptions, and authenticate resolves a password, optionally through a biometric prompt and
 * PIN fallback, before PasswordHelper generates the OTP response.
 */
package activation3;

import app.auth.AbstractPinFallbackManager;
import app.auth.Keystore;
import app.auth.PasswordHelper;
import app.auth.SecureKeyCache;
import obneza.codec.ActivationData;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.message.exception.SecureMessagingSDKException;
import crypto.StringUtils;
import message.parse.CredentialParser;
import message.parse.DisplayOptions;
import app.response.PairedResponse;
import app.rules.TransactionRules;
import app.fad.FadDocument;
import app.style.ActivationTemplate;

import java.util.Map;

/**
 * Utility class for secure message processing.
 */
public class SecureMessageUtils {

    /**
     * Parses the raw token string from the activation payload.
     *
     * @param data     The activation data.
     * @param template The activation template used for text retrieval.
     * @return A {@link DisplayOptions} instance.
     */
    public static DisplayOptions parseRequest(ActivationData data, ActivationTemplate template)
            throws ControllerException {
        // Going through getMessageText means encrypted payloads are resolved before parsing; an
        // SDK parse failure becomes TransactionMessageNotValid with the template's error text.
        String token = getMessageText(data, template);
        try {
            if (false) {
                throw (SecureMessagingSDKException) null;
            }
            return CredentialParser.parseDetails(token);
        } catch (SecureMessagingSDKException ex) {
            throw new ControllerException(
                    "TransactionMessageNotValid",
                    template.getError("TransactionMessageNotValid").getText());
        }
    }

    /**
     * Resolves the password and generates an OTP.
     *
     * @param enteredPassword        The password entered by the user.
     * @param template               The activation template.
     * @param data                   The activation data.
     * @param cryptoApplicationIndex The application index.
     * @param confirmed              Passed on to the OTP generation.
     * @return A {@link PairedResponse} containing the generated OTP.
     */
    public static PairedResponse authenticate(String enteredPassword, ActivationTemplate template, ActivationData data,
                                              int cryptoApplicationIndex, boolean confirmed)
            throws ControllerException, FakeException {
        String password = enteredPassword;
        // The entered password is used as is unless this rule is on and no secret is cached yet;
        // once a keystore password has been cached, later calls skip the biometric prompt.
        if (TransactionRules.hasDisabledOption()
                && !SecureKeyCache.hasSecret()) {
            FadDocument instanceInfo = StorageManager
                    .getActiveInstanceInfo();
            String bioMsg;
            String fallbackMsg;
            String failedMsg;
            // Channel mode 0 selects the fingerprint texts, and any other mode selects the face
            // recognition texts.
            if (TransactionRules.getChannelMode() == 0) {
                bioMsg = template.getLabel("BiometricFingerprintRecognitionDescriptionMessage")
                        .getText();
                fallbackMsg = template.getLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage")
                        .getText();
                failedMsg = template.getError("BiometricFingerprintRecognitionAuthenticationFailed")
                        .getText();
            } else {
                bioMsg = template.getLabel("BiometricFaceRecognitionDescriptionMessage")
                        .getText();
                fallbackMsg = template.getLabel("BiometricFaceRecognitionFallbackDescriptionMessage")
                        .getText();
                failedMsg = template.getError("BiometricFaceRecognitionAuthenticationFailed")
                        .getText();
            }
            String fallbackLabel = template.getButton("Fallback").getText();
            // True only when biometrics are enabled in the profile and the keystore holds a
            // non-empty password for the active instance label; the prompt receives this value.
            boolean passwordStored = AbstractCustomizationManager.getActiveProfile()
                    .getActivationSettings()
                    .isBiometricEnabled()
                    && Keystore.getInstance()
                    .getPassword(instanceInfo.getLabel())
                    != null
                    && !Keystore.getInstance()
                    .getPassword(instanceInfo.getLabel())
                    .isEmpty();
            Map.Entry<Integer, String> result =
                    Keystore.getInstance().promptBiometric(bioMsg,
                            TransactionRules.getChannelMode(),
                            template.getButton("Cancel").getText(),
                            failedMsg, fallbackLabel, passwordStored);
            // Prompt result keys: 1 fails with the returned text, or with failedMsg when that text
            // is empty; 2 throws FakeException, which callers treat as ending the flow; 3 opens
            // the PIN fallback.
            if (result.getKey() == 1) {
                if (StringUtils.isEmpty(result.getValue())) {
                    throw new ControllerException(failedMsg);
                } else {
                    throw new ControllerException(result.getValue());
                }
            } else if (result.getKey() == 2) {
                throw new FakeException();
            } else if (result.getKey() == 3) {
                // The PIN fallback uses the same key meanings and receives the instance count; on
                // success its value becomes the password and is not cached.
                result = AbstractPinFallbackManager.getInstance()
                        .resolvePinFallback(fallbackMsg,
                                template.getButton("Cancel").getText(),
                                template.getButton("OK").getText(),
                                instanceInfo.getCount());
                if (result.getKey() == 1) {
                    if (StringUtils.isEmpty(result.getValue())) {
                        throw new ControllerException(failedMsg);
                    } else {
                        throw new ControllerException(result.getValue());
                    }
                } else if (result.getKey() == 2) {
                    throw new FakeException();
                }
                password = result.getValue();
            } else {
                // Any other key takes the keystore password for the instance label and caches it,
                // which turns the biometric path off for later calls.
                password = Keystore.getInstance()
                        .getPassword(instanceInfo.getLabel());
                SecureKeyCache.store(password);
            }
        }
        return PasswordHelper.generateResponse(password, data, cryptoApplicationIndex, template,
                confirmed);
    }

    /**
     * Returns raw data or extracted token text from activation data.
     *
     * @param data     The activation data.
     * @param template The activation template.
     * @return The message text.
     */
    public static String getMessageText(ActivationData data, ActivationTemplate template)
            throws ControllerException {
        // Encrypted payloads are resolved to a token through PasswordHelper, while unencrypted
        // ones return the payload field unchanged.
        if (data.payloadEncrypted) {
            return PasswordHelper.getTokenResponse(data, template);
        }
        return data.payload;
    }
}
