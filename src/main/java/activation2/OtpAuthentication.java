/*
 * Runs the OTP steps of a multi-device activation. It generates an OTP from instance data, fills
 * the authentication request template, and unlocks the stored instance with a password. That
 * password comes either from the caller or from a biometric or PIN keystore prompt. The OTP and
 * unlock paths send the parser's response through a PasswordHelper result handler before saving
 * the returned payload with saveActivationData. During unlocking, the license controller's
 * unlocked flag is cleared first and set again when validation throws or when the unlock returns
 * one of four specific codes.
 */
package activation2;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import app.style.ActivationTemplate;

import java.util.List;
import java.util.Map;

import app.auth.DeviceCrypto;
import app.auth.Keystore;
import app.auth.PasswordHelper;
import app.auth.AbstractPinFallbackManager;

import activation3.ActivationController;
import activation3.LicenseActivationController;

import obneza.codec.ActivationData;

import parser.MessageParser;

import activation.RequestEntry;

import app.fad.FadDocument;
import app.fad.StringUtil;

import app.activation2.ActivationSection;
import app.activation2.MultiDeviceLicenseActivation;
import app.activation2.MultiDeviceActivation;
import app.activation2.ResponseConfig;

import app.net.request.ServerRequest;

import app.response.NamedPayloadResponse;
import app.response.SecurePayloadResponse;

import app.rules.TransactionRules;

import crypto.StringUtils;

public class OtpAuthentication extends ActivationSupport {

    /**
     * Builds the OTP from the instance data, the profile title, device data, the application index
     * and the stored state. The response payload is saved with a null password, and the response's
     * name is returned.
     */
    public static String generateOtp(MultiDeviceLicenseActivation instanceActivationSettings, ActivationData instanceData) throws ControllerException {
        byte applicationIndex = AbstractFlowManager.getInstance().getApplicationIndex();
        NamedPayloadResponse response = MessageParser.generateOtp(instanceData,
                AbstractCustomizationManager.getActiveProfile().getActivations().getTitle(),
                DeviceCrypto.getInstance().getDeviceData(),
                applicationIndex,
                StorageManager.getInstance().getData().getState(false));
        // The result is handled before saving, so any exception raised here leaves the stored key
        // untouched.
        PasswordHelper.handleResultCode(instanceActivationSettings, response, true, 0, (byte)0);
        saveActivationData(response.getPayload(), null);
        return response.getName();
    }

    /**
     * Fills the key store request template of the given profile, working on the result of copy()
     * rather than the configured template itself.
     */
    public static ServerRequest fillAuthenticationRequest(ActivationSection instanceActivationSettings, String otp, String challenge) {
        ResponseConfig config = instanceActivationSettings.getProfile();
        ServerRequest request = config.getKeyHolder().getKeyStore().copy();
        StringUtil.fillPlaceholder(request, "%_RegistrationIdentifier_%", AbstractFlowManager.getInstance().getCurrentEntry().getTitle());
        StringUtil.fillPlaceholder(request, "%_SerialNumber_%", StorageManager.getActiveInstanceInfo().getLabel());
        String userId = AbstractFlowManager.getInstance().getCurrentEntry().getAddress();
        // The user identifier placeholder is filled only when the current entry has a non-empty
        // address.
        if (!StringUtils.isEmpty(userId)) {
            StringUtil.fillPlaceholder(request, "%_UserIdentifier_%", userId);
        }
        // OTP and application index are substituted only when the template actually contains their
        // placeholders.
        if (StringUtil.hasPlaceholder(request, "%_OTP_%")) {
            StringUtil.fillPlaceholder(request, "%_OTP_%", otp);
        }
        if (StringUtil.hasPlaceholder(request, "%_CryptoAppIndex_%")) {
            StringUtil.fillPlaceholder(request, "%_CryptoAppIndex_%", Integer.toString(config.getRetryCount()));
        }
        // The challenge placeholder is always replaced, with an empty string when no challenge is
        // given.
        if (StringUtils.isEmpty(challenge)) {
            StringUtil.fillPlaceholder(request, "%_Challenge_%", "");
        } else {
            StringUtil.fillPlaceholder(request, "%_Challenge_%", challenge);
        }
        StringUtil.fillPlaceholder(request, "%_SequenceNumber_%", Integer.toString(StorageManager.getActiveInstanceInfo().getSequenceNumber()));
        return request;
    }

    /**
     * Chooses the PIN, validates it, unlocks the current entry's key with it, then saves the new
     * payload and caches the PIN. Under the keystore rule, the caller's password is replaced by a
     * PIN from biometric authentication, the PIN fallback or the stored keystore password.
     */
    public static void performAuthentication(MultiDeviceActivation settings, ActivationData data, String password, String confirmPassword, final String userID) throws ControllerException, FakeException {

        ActivationTemplate template = settings.getInstanceActivation();
        FadDocument activeInstanceInfo = StorageManager.getActiveInstanceInfo();
        
        String actualPin = password;
        // keystore flow
        if (TransactionRules.hasDisabledOption()) {
            String biometricAuthentication, biometricAuthenticationFallback, biometricReason;

            // Channel mode 0 selects the fingerprint texts; any other value selects the face
            // texts.
            if (TransactionRules.getChannelMode() == 0) {
                biometricAuthentication = template.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText();
                biometricAuthenticationFallback = template.getLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                biometricReason = template.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
            } else {
                biometricAuthentication = template.getLabel("BiometricFaceRecognitionDescriptionMessage").getText();
                biometricAuthenticationFallback = template.getLabel("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                biometricReason = template.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
            }

            String fallbackButtonText = template.getButton("Fallback").getText();

            // The PIN fallback is offered only when biometrics are enabled in the profile and a
            // non-empty password is stored for the active label.
            final boolean isBiometricFallbackSupported = AbstractCustomizationManager.getActiveProfile().getActivationSettings().isBiometricEnabled()&&
                    Keystore.getInstance().getPassword(activeInstanceInfo.getLabel()) != null &&
                    !Keystore.getInstance().getPassword(activeInstanceInfo.getLabel()).isEmpty();

            // The key of the returned entry drives the branches below. Values 1 and 2 end the
            // flow, 3 switches to the PIN prompt, and any other value keeps the biometric path
            // with no PIN yet.
            Map.Entry<Integer, String> result = Keystore.getInstance().authenticate(biometricAuthentication,
                    TransactionRules.getChannelMode(),
                    template.getButton("Cancel").getText(), biometricReason,
                    fallbackButtonText, isBiometricFallbackSupported);


            /**
             * Ends the authentication if biometric authentication fails, or because of error
             */
            if (result.getKey() == 1) {
                throwMessage(biometricReason, result);
                return;
            }


            /**
             * Result of the key operation comes with status code equal to 2,in this case
             * we want to exit completely this modal !
             */
            if (result.getKey() == 2) { 
                throw new FakeException();
            }


            /**
             * Case where PIN modal fallback is used instead of biometric recognition
             */
            if (result.getKey() == 3) {
                // The PIN prompt reports cancellation and failure with the same codes 1 and 2;
                // otherwise its value is the entered PIN.
                result = AbstractPinFallbackManager.getInstance().resolvePinFallback(biometricAuthenticationFallback,
                        template.getButton("Cancel").getText(),
                        template.getButton("OK").getText(),
                        activeInstanceInfo.getCount());

                if (result.getKey() == 1) { 
                    throwMessage(biometricReason, result);
                } else if (result.getKey() == 2) {
                    throw new FakeException();
                }
                actualPin = result.getValue();
            } else {
                // A null PIN at this point means it is read from the keystore further down.
                actualPin = null;
            }

            // When every entry is valid, the password is looked up under the label of the first
            // stored entry whose document is type one or three. It falls back to the active label
            // when none is found. It is then saved under the active label, and the entry is marked
            // pending and visible before persisting.
            if (TransactionRules.allEntriesValid()) {
                List<RequestEntry> rqList = StorageManager.getInstance().getData().getEntries();
                String mClientKey = activeInstanceInfo.getLabel();

                for (RequestEntry rq : rqList) {
                    FadDocument instance = StorageManager.getInstanceInfo(rq);
                    if (instance != null && instance.isTypeOneOrThree()) {
                        mClientKey = instance.getLabel();
                        break;
                    }
                }

                if (actualPin == null) {
                    actualPin = Keystore.getInstance().getPassword(mClientKey);
                }

                Keystore.getInstance().savePassword(actualPin, activeInstanceInfo.getLabel());

                AbstractFlowManager.getInstance().getCurrentEntry().setPending(true);

                AbstractFlowManager.getInstance().getCurrentEntry().setVisible(true);
                StorageManager.getInstance().persist();
            } else if (actualPin == null) {
                actualPin = Keystore.getInstance().getPassword(activeInstanceInfo.getLabel());
            }


            // The confirmation is set equal to the PIN, so the confirmation check in
            // validatePassword passes on the keystore path.
            confirmPassword = actualPin;
        }

        ActivationController controller = ((LicenseActivationController) AbstractFlowManager.getInstance().getController());
        // The flag is cleared for the attempt and set again if any validation below throws, before
        // the exception is rethrown.
        controller.unlocked = false;
        try {
            validatePassword(activeInstanceInfo, actualPin, confirmPassword, settings.getExtraData());
            // An additional check against the other applications runs only when the
            // distinct-entries rule holds.
            if (TransactionRules.hasDistinctEntries()) {
                PasswordHelper.verifyPasswordForApps(actualPin, template, false);
            }
        } catch (ControllerException e) {
            controller.unlocked = true;
            throw e;
        }

        // Unlocks using the current entry's stored key and hash together with the chosen PIN and
        // device data.
        SecurePayloadResponse response = MessageParser.unlockInstance(AbstractFlowManager.getInstance().getCurrentEntry().getKey(),
                AbstractFlowManager.getInstance().getCurrentEntry().getHash(),
                data,
                actualPin,
                DeviceCrypto.getInstance().getDeviceData());

        // These four return codes set the unlocked flag before the result handler runs; other
        // failures leave it cleared.
        if (response.getReturnCode() == -4027
                || response.getReturnCode() == -4026
                || response.getReturnCode() == -4025
                || response.getReturnCode() == -4028) {
            controller.unlocked = true;
        }
        PasswordHelper.handleResultCode(template, response, true, 0, (byte)1);

        // The user ID is stored on the entry only when given, and the payload is saved with the
        // PIN so that it reaches the key cache.
        if (!StringUtils.isEmpty(userID)) {
            AbstractFlowManager.getInstance().getCurrentEntry().setAddress(userID);
        }
        saveActivationData(response.getPayload(), actualPin);
    }

    /**
     * Always throws: it uses the prompt's own message when present and otherwise the supplied
     * reason text.
     */
    private static void throwMessage(String reason, Map.Entry<Integer, String> modalResult) throws ControllerException {
        if (StringUtils.isEmpty(modalResult.getValue())) {
            throw new ControllerException(reason);
        } else {
            throw new ControllerException(modalResult.getValue());
        }
    }
}
