package activation3;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import app.auth.AbstractPinFallbackManager;
import app.auth.Keystore;
import app.auth.PasswordHelper;
import app.auth.SecureKeyCache;
import app.fad.FadDocument;
import app.rules.PopupFactory;
import app.rules.ScreenFactory;
import app.rules.TransactionRules;
import app.style.ActivationTemplate;
import crypto.StringUtils;
import protocol.Session;

import java.util.Map;

/**
 * <p>AuthenticationFlowController: generates an OTP and shows it on a result page.</p>
 *
 * <p>When offline use applies or the first card is valid, a challenge
 * entry screen is shown instead.</p>
 */
public class AuthenticationFlowController extends ProfileSelectionController
{
    /**
     * Creates a new AuthenticationFlowController with the given session.
     * @param dataSource the session
     */
    public AuthenticationFlowController(final Session dataSource)
    {
        super(dataSource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResult(final int result) {

    }

    /**
     * <p>Responds to the user's choice on the current screen.</p>
     *
     * @param result the user's selection as an int
     */
    @Override
    public void handleOtherEvent(final int result)
    {
        // State 19 is the challenge entry screen and state 24 is the result page; other states
        // ignore the event.
        switch (context.getState())
        {
            case 19:
                sendSelection(result);
                break;
            case 24:
                closeSession();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the user's selection (cancel or generate result page).
     * Cancellation finishes the session; otherwise, an OTP is generated from the entered values and displayed.
     *
     * @param result the user's selection as an int
     */
    private void sendSelection(final int result)
    {
        // If we cancel, we finish the session
        if (result == 0)
        {
            finishSession();
        }
        // Otherwise, we generate the OTP
        else
        {
            // The OTP is generated from status text 2 and status text 11 as entered on the
            // challenge screen.
            final String otp = PasswordHelper.generateOtp(context.getStatusText(2), context.getStatusText(11));
            context.setKeyStore(ScreenFactory.createResultPageScreen(otp));
        }
    }

    /**
     * <p>Closes the current session after the result page.</p>
     */
    private void closeSession()
    {
        finishSession();
    }

    /**
     * Resets the flow and shows the idle screen.
     */
    private void finishSession()
    {
        resetFlow();
        AbstractFlowManager.getInstance().showIdle();
    }

    /**
     * Prepares and displays the OTP result page, after biometric or fallback authentication
     * when required, or the challenge screen when offline use applies or the first card is valid.
     * Authentication failures are shown in a dialog; a cancellation resets the flow.
     *
     * @throws ControllerException if screen creation fails
     */
    @Override
    protected void proceed() throws ControllerException
    {
        try
        {
            // An OTP is generated right away only when offline use does not apply and the first
            // card is not valid; otherwise the challenge is asked for.
            if (!TransactionRules.canUseOffline() && !TransactionRules.isFirstCardValid())
            {
                final ActivationTemplate activationDialog = AbstractCustomizationManager.getActiveProfile().getActivationSettings();
                final String credential;

                final FadDocument instance = StorageManager.getActiveInstanceInfo();

                // Based on if we are using fallback or fingerprint
                if (TransactionRules.hasDisabledOption() && !SecureKeyCache.hasSecret())
                {
                    // We select biometric based on the preference
                    final String authFailureMessage;
                    final String authFallbackPrompt;
                    final String fallbackActivate;
                    final String fallbackMessage;

                    if (TransactionRules.getChannelMode() == 0)
                    {
                        authFallbackPrompt = activationDialog.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText();
                        fallbackMessage = activationDialog.getLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                        authFailureMessage = activationDialog.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                        fallbackActivate = activationDialog.getButton("Fallback").getText();
                    }
                    else
                    {
                        authFallbackPrompt = activationDialog.getLabel("BiometricFaceRecognitionDescriptionMessage").getText();
                        fallbackMessage = activationDialog.getLabel("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                        authFailureMessage = activationDialog.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
                        fallbackActivate = activationDialog.getButton("Fallback").getText();
                    }

                    // The fallback is only offered when enabled and a stored password exists
                    final boolean allowedFallback = AbstractCustomizationManager.getActiveProfile().getActivationSettings().isBiometricEnabled() && Keystore.getInstance().getPassword(instance.getId()) != null && !Keystore.getInstance().getPassword(instance.getId()).isEmpty();
                    // We prompt for the authentication that corresponds to the channel mode
                    final Map.Entry<Integer, String> authResult = Keystore.getInstance().promptBiometric(authFallbackPrompt, TransactionRules.getChannelMode(), activationDialog.getButton("Cancel").getText(), authFailureMessage, fallbackActivate, allowedFallback);

                    // Depending on the result of the authentication, we behave differently
                    if (authResult.getKey() == 1)
                    {
                        failBiometricAuth(authFailureMessage, authResult);
                        // failBiometricAuth always throws; this assignment only satisfies the
                        // compiler's definite assignment of credential.
                        credential = null;
                    }
                    else if (authResult.getKey() == 2)
                    {
                        throw new FakeException();
                    }
                    // Fallback method (PIN)
                    else if (authResult.getKey() == 3)
                    {
                        // And now we do a UI prompt for the fallback
                        final Map.Entry<Integer, String> fallbackAuthResult = AbstractPinFallbackManager.getInstance().resolvePinFallback(fallbackMessage, activationDialog.getButton("Cancel").getText(), activationDialog.getButton("OK").getText(), instance.getPinPolicy());

                        if(fallbackAuthResult.getKey() == 1)
                        {
                            failBiometricAuth(authFailureMessage, fallbackAuthResult);
                        }
                        else if (fallbackAuthResult.getKey() == 2)
                        {
                            throw new FakeException();
                        }
                        credential = fallbackAuthResult.getValue();
                    }
                    else
                    {
                        // Unlike the transaction flow, the password is not stored in
                        // SecureKeyCache here, so the next OTP prompts again.
                        credential = Keystore.getInstance().getPassword(instance.getId());
                    }
                }
                else
                {
                    // Without biometrics, the OTP is generated with a null credential and no
                    // challenge.
                    credential = null;
                }
                final String model = PasswordHelper.generateOtp(credential, null);
                context.setKeyStore(ScreenFactory.createResultPageScreen(model));
            }
            else
            {
                // And we simply ask for the challenge
                context.setKeyStore(ScreenFactory.createChallengeScreen());
            }
        }
        catch (ControllerException e) {
            // Identifiers are compared with ==, which matches only identical string references;
            // the literal set by failBiometricAuth is interned, so its exceptions match. The face
            // identifier is never produced in this class.
            if ("BiometricFingerprintRecognitionAuthenticationFailed".equals(e.getIdentifier()) || "BiometricFaceRecognitionAuthenticationFailed".equals(e.getIdentifier()))
            {
                context.setHandler(PopupFactory.createExceptionDialog(e));

                // After a biometric failure, we reset the controller state
                resetFlow();
            }
            else
            {
                // Other controller errors are passed to the caller unchanged, and the flow is not
                // reset.
                throw e;
            }
        } catch (FakeException e) {
            // A user cancel resets the flow without a dialog.
            resetFlow();
        }
    }

    /**
     * Handles user cancellation by finishing the session.
     */
    @Override
    protected void onSkip() {
        finishSession();
    }

    /**
     * Always throws, tagged with the fingerprint identifier for both channels so that proceed
     * recognises it; a non-empty value from the prompt replaces the default message.
     */
    private void failBiometricAuth(String defaultMessage, Map.Entry<Integer, String> authResult) throws ControllerException
    {
        if (StringUtils.isEmpty(authResult.getValue()))
        {
            throw new ControllerException("BiometricFingerprintRecognitionAuthenticationFailed", defaultMessage);
        }
        else
        {
            throw new ControllerException("BiometricFingerprintRecognitionAuthenticationFailed", authResult.getValue());
        }
    }
}
