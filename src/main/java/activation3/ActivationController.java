/*
 * Drives activation on a device. render stores the selected session entry, then shows either a
 * main menu or the next screen. Menu choices, step codes and biometric prompt results all lead
 * back into continueActivation. That method either shows a biometric popup or completes
 * activation: online through a ConfirmationTask, or offline by showing a generated code pair. The
 * fields started, waitingForUser, onlineStarted and challengePending carry state between these
 * callbacks, and activeProfile picks the section whose templates and response configuration are
 * used, while subclasses supply the request, the next screen, UI updates and code dispatch.
 */
package activation3;

import activation.RequestEntry;
import activation2.ActivationSupport;
import app.activation2.ActivationProfile;
import app.activation2.ActivationSection;
import app.activation2.ActivityContext;
import app.activation2.MultiDeviceActivation;
import app.activation2.MultiDeviceLicenseActivation;
import app.activation2.ResponseConfig;
import app.activation2.StandardActivation;
import app.auth.Keystore;
import app.auth.PasswordHelper;
import app.fad.FadDocument;
import app.fad.Submitter;
import app.response.PairedResponse;
import app.rules.PopupFactory;
import app.rules.ScreenFactory;
import app.rules.TransactionRules;
import app.tasks.ConfirmationTask;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import crypto.StringUtils;
import app.net.request.ServerRequest;
import app.style.ActivationTemplate;
import protocol.Session;
import app.items.OnlineHelpItem;
import app.items.ServiceEntry;

import java.util.Map;

/** Processes the activation of the application on a mobile device. */
public abstract class ActivationController extends BaseController
{
    /**
     * Handed to the flow manager by chooseCard when menu option 0 is picked; starts as null.
     */
    public RequestEntry			currentSession	= null;
    public boolean				identifierRequired	= false;
    /**
     * Set true once continueActivation or startOnlineActivation has run.
     */
    protected boolean			started				= false;
    /**
     * True from showing the biometric popup in continueActivation until the next prompt result is
     * handled in onResult. While true, onResult treats a result as a prompt result and
     * continueActivation takes its completion branch instead of prompting again.
     */
    protected boolean			waitingForUser		= false;
    /**
     * Set when continueActivation finds the current transaction OK and goes on to online or
     * offline completion.
     */
    protected boolean			onlineStarted		= false;

    /**
     * When true, prepareSession keeps the selected card even if it is not active, and a pending
     * card no longer bypasses the biometric popup in continueActivation; cleared on the current
     * flow once the popup is shown.
     */
    public boolean				challengePending	= false;
    public boolean				unlocked			= false;
    /**
     * Defaults to the first activation section of the active profile; onMenuSelected replaces it
     * with the chosen section. Its concrete type decides which casts in validateCredentials and
     * onResult can succeed.
     */
    public ActivationSection	activeProfile		= (ActivationSection) AbstractCustomizationManager.getActiveProfile().getActivations().getActivationSections().get(0);

    public ActivationController (Session context)
    {
        super(context);
    }

    /**
     * Validates the provided identifier, authorization code and password values.
     * 
     * @param identifier
     *        the identifier to be validated.
     * @param authorizationCode
     *        the authorization code to be validated.
     * @param password
     *        the activation password to be validated.
     * @throws ControllerException
     */
    public static void validateCredentials(String identifier, String authorizationCode, String password) throws ControllerException
    {
        // Requirements are read from the current flow's controller, so the cast needs an
        // ActivationController to be the current flow when this is called.
        ActivationProfile profile = AbstractCustomizationManager.getActiveProfile().getActivations();
        ActivationController controller = (ActivationController) AbstractFlowManager.getInstance().getCurrentFlow();
        
        boolean identifierRequired	= false;
        boolean codeRequired		= false;
        boolean codeSubmitRequired	= false;
        boolean isLocked            = false;
        boolean isCompleted         = false;
        
        // Create a definition to get messages (depending on the profile's mode)
        ActivationTemplate activationTemplate;
        
        // A profile with items takes its five flags from the StandardActivation parameters, any
        // other from the multi-device license activation; the chosen object is also the template
        // that supplies each error text for the key it throws.
        if (profile.hasItems()) {
            StandardActivation standard = ((StandardActivation) ((ActivityContext) controller.activeProfile).getParameters());
            activationTemplate = standard;
            identifierRequired	= standard.getOptions().isFingerprintEnabled();
            codeRequired		= standard.getOptions().isFaceEnabled();
            codeSubmitRequired	= standard.getOptions().isBiometricEnabled();
            isLocked            = standard.isLocked();
            isCompleted         = standard.isCompleted();
        } else {
            MultiDeviceLicenseActivation standard = (MultiDeviceLicenseActivation) ((MultiDeviceActivation) controller.activeProfile).getLicenseActivation();
            activationTemplate = standard;
            identifierRequired	= standard.getOptions().isSessionActive();
            codeRequired		= standard.getOptions().isReviewed();
            codeSubmitRequired	= standard.getOptions().isConfirmed();
            isLocked            = standard.isLocked();
            isCompleted         = standard.isCompleted();
        }
        

        // Checks run as identifier, then authorization code, then password, and the first failure
        // throws, so one call reports at most one error.
        if (identifierRequired) {
            if (StringUtils.isEmpty(identifier)) {
                throw new ControllerException("IdentifierEmpty",
                    activationTemplate.getError("IdentifierEmpty").getText());
            } else if (identifier.length() > 40) {
                throw new ControllerException("IdentifierInvalid",
                    activationTemplate.getError("IdentifierInvalid").getText());
            }
        }
        
        if (codeRequired) {
            if (StringUtils.isEmpty(authorizationCode)) {
                throw new ControllerException("AuthorizationCodeEmpty",
                    activationTemplate.getError("AuthorizationCodeEmpty").getText());
            } else if (!isPrintableAscii(authorizationCode)) {
                throw new ControllerException("AuthorizationCodeInvalid",
                    activationTemplate.getError("AuthorizationCodeInvalid").getText());
            } else if (authorizationCode.length() > 40) {
                throw new ControllerException("AuthorizationCodeInvalid",
                    activationTemplate.getError("AuthorizationCodeInvalid").getText());
            }
            
            // The Submitter check runs only after the local checks pass and only when
            // codeSubmitRequired is set; a false result throws AuthorizationCodeInvalid.
            if (codeSubmitRequired && !Submitter.submit(authorizationCode)) {
                throw new ControllerException("AuthorizationCodeInvalid",
                    activationTemplate.getError("AuthorizationCodeInvalid").getText());
            }
        }

        // The password is checked only when the template is locked, under the same empty,
        // printable and 40-character rules; the Submitter check also needs isCompleted.
        if (isLocked) {
            if (StringUtils.isEmpty(password))
                throw new ControllerException("ActivationPasswordEmpty",
                    activationTemplate.getError("ActivationPasswordEmpty").getText());
            else if (!isPrintableAscii(password))
                throw new ControllerException("ActivationPasswordInvalid",
                    activationTemplate.getError("ActivationPasswordInvalid").getText());
            else if (password.length() > 40)
                throw new ControllerException("ActivationPasswordInvalid",
                    activationTemplate.getError("ActivationPasswordInvalid").getText());
            
            if (isCompleted && !Submitter.submit(password)) {
                throw new ControllerException("ActivationPasswordInvalid",
                    activationTemplate.getError("ActivationPasswordInvalid").getText());
            }
        }
    }
    
    /**
     * An activation code given at launch is valid when it holds printable ASCII characters only.
     */
    public static boolean isValidActivationCode(final String value)
    {
        // Same test as isPrintableAscii, so an empty string counts as a valid code.
        return isPrintableAscii(value);
    }

    public static boolean isPrintableAscii(final String value)
    {
        // Accepts only characters 32 (space) through 126 ('~'). For example "ab c" passes and
        // "ab\tc" fails at the tab (9); an empty string passes because the loop never runs.
        for (int index = 0; index < value.length(); index++)
        {
            final char character = value.charAt(index);
            if (character < 32 || character > 126) return false;
        }
        
        return true;
    }
    
    /**
     * Ends the task and the flow.
     * 
     * @param result  the type of result code
     * @throws ControllerException 
     */
    private void finishTask(int result) throws ControllerException
    {
        // Clears this flow's state, then asks the flow manager to restart the flow.
        resetFlow();
        AbstractFlowManager.getInstance().restartFlow();
    }

    /**
     * Raises an exception in a dialog based on the entry data.
     * 
     * @param code  the default error code if the value is empty in the entry
     * @param entry the entry containing the exception data
     * @throws ControllerException
     */
    private void raiseDialogError(String code, Map.Entry<Integer, String> entry) throws ControllerException
    {
        // Prefers the message in the entry's value; a null or empty value falls back to the given
        // code. This method always throws, so a caller never continues past it.
        if (StringUtils.isEmpty(entry.getValue())) {
            throw new ControllerException(code);
        } else {
            throw new ControllerException(entry.getValue());
        }
    }

    /**
     * Resets the session when it is still in its initial state.
     */
    @Override
    public void finishFlow()
    {
        // Only state 0 resets the session; any other state leaves it as it is.
        if (context.getState() == 0) {
            context.reset();
        }
    }

    /**
     * Handles the result of the biometric prompt, then continues the activation.
     */
    @Override
    public void onResult(int flag)
    {
        try {

            // A result that arrives while the biometric popup is outstanding goes to the prompt
            // handling below; any other result just continues the activation.
            if (waitingForUser == true) {
                // Flag 17 runs the biometric prompt; any other flag hides the selected card and
                // goes straight to persisting and continuing.
                if (flag == 17) {
                    ActivationTemplate template;
                    
                    // The session state picks the template for the prompt texts: the standard
                    // parameters, the license activation or the instance activation. Any state not
                    // listed throws an internal error, which the catch below shows as a dialog.
                    switch (context.getState()) {
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 15:
                        case 16:
                        case 28:
                        case 29:
                        case 30:
                            template = ((StandardActivation) ((ActivityContext) activeProfile).getParameters());
                            break;
                            
                        case 32:
                        case 33:
                        case 34:
                            template = ((MultiDeviceLicenseActivation) ((MultiDeviceActivation) activeProfile).getLicenseActivation());
                            break;
                            
                        case 35:
                        case 36:
                        case 37:
                            template = ((MultiDeviceActivation) activeProfile).getInstanceActivation();
                            break;
                            
                        default:
                            throw new ControllerException("An internal error occured");
                    }
                    
                    
                    String message = null;
                    String errorMessage = null;
                    
                    // Any mode value other than 0 falls to the face texts, while the same raw mode
                    // is passed on to the prompt.
                    if (TransactionRules.getChannelMode() == 0) { // biometric mode is set to fingerprint
                        message = template.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText();
                        errorMessage = template.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                    } else { // biometric mode is set to face recognition
                        message = template.getLabel("BiometricFaceRecognitionDescriptionMessage").getText();
                        errorMessage = template.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
                    }
                    

                    // Prompt for faceID or fingerprint validation
                    Map.Entry<Integer, String> result = Keystore.getPasswordHelper()
                        .promptBiometric(
                            message,
                            TransactionRules.getChannelMode(),
                            template.getButton("Cancel").getText(),
                            errorMessage,
                            "",
                            false
                        );

                    // Key 1 throws with the prompt's own message, or with the failure text when
                    // that message is empty; key 2 hides the selected card; any other key reads
                    // application data for status text 2 and the active instance label, then shows
                    // the card.
                    if (result.getKey() == 1) {

                        // Face or fingerprint authentication failure has occured
                        raiseDialogError(errorMessage, result);
                        
                    } else if (result.getKey() == 2) {

                        AbstractFlowManager.getInstance().getSelectedCard().setVisible(false);
                    } else {

                        // Face or fingerprint authentication was successful

                        FadDocument instance = StorageManager.getActiveInstanceInfo();
                        Keystore.getPasswordHelper().readApplicationData(context.getStatusText(2), instance.getLabel());
                        AbstractFlowManager.getInstance().getSelectedCard().setVisible(true);
                    }
                } else {
                    AbstractFlowManager.getInstance().getSelectedCard().setVisible(false);
                }
                // Persisted, then continueActivation proceeds while waitingForUser is still set;
                // the flag is cleared afterwards.
                StorageManager.getInstance().getData().setDirty(true);
                StorageManager.getInstance().persist();
                try {
                    // Because waitingForUser is still true here, continueActivation takes its
                    // completion branch instead of showing another popup.
                    continueActivation();
                } finally {
                    waitingForUser = false;
                }
                return;
            }
            continueActivation();
            
        } catch (ControllerException e) {
            // A failure thrown before the inner try, such as a failed prompt, skips the finally,
            // so waitingForUser stays set and the next result is again handled as a prompt result.
            context.setHandler(PopupFactory.createExceptionDialog(e));
        }
    }

    /**
     * Handles result code from the step being processed.
     * 
     * @param code  the result code for the step being processed
     */
    @Override
    public void handleStep(int code)
    {
        try {
            if ((context != null)) {
                // State 23 ends the task and restarts the flow; every other state goes to the
                // subclass's dispatchOperation. With a null context the code is ignored.
                if (context.getState() != 23) {
                    dispatchOperation(code);
                } else {
                    finishTask(code);
                }
            }
        } catch (ControllerException e) {
            context.setHandler(PopupFactory.createExceptionDialog(e));
        }
    }

    /**
     * Prepares the session and shows the first screen.
     */
    @Override
    protected void render()
    {
        try {

            // Runs before the context null check, so the session entry is stored and persisted
            // even when no screen can be shown.
            prepareSession();
            
            // Clears the stored context entries that generateCodes and startOnlineActivation later
            // search for a challenge.
            ContextDataManager.clearEntries();

            if (context == null)
                return;

            // If there is more than one item, then display the main menu
            if (TransactionRules.hasMultipleRemaining()) {
                context.setKeyStore(ScreenFactory.createMainMenuScreen());
            } else {
                showNextScreen();
            }

        } catch (ControllerException e) {

            context.setHandler(PopupFactory.createExceptionDialog(e));
            // The error dialog is set before the flow is reset.
            resetFlow();
        }
    }

    /**
     * The option value encodes the item kind and its index. 0 chooses a card; 1000–1999 selects
     * activation section option−1000; 2000–2999 sends that online help item's server request;
     * 3000–3999 shows a list screen for that text item. For example 2003 picks image item 3, and
     * values outside these ranges do nothing.
     */
    protected void onMenuSelected(int option) throws ControllerException
    {
        ActivationProfile document = AbstractCustomizationManager.getActiveProfile().getActivations();

        if (option == 0) {
            chooseCard();
        } else if ( (option >= 1000) && (option < 2000)) {
            this.activeProfile = (ActivationSection) document.getActivationSections().get(option - 1000);
            showNextScreen();
        } else if ( (option >= 2000) && (option < 3000)) {
            OnlineHelpItem item = (OnlineHelpItem) document.getImageItems().get(option - 2000);
            AbstractFlowManager.getInstance().processEvent(item.getServerRequest());
        } else if (option >= 3000 && option < 4000) {
            ServiceEntry entry = (ServiceEntry) document.getTextItems().get(option - 3000);

            context.setKeyStore(ScreenFactory.createListScreen(entry, 41));
        }
    }

    /**
     * Continues the activation, asking for a biometric check first when needed.
     */
    protected void continueActivation() throws ControllerException
    {
        started = true;

        // Marks the selected card's signature mode NEVER and persists it before the biometric
        // decision.
        if (TransactionRules.hasSecondaryItem()) {
            AbstractFlowManager.getInstance().getSelectedCard().setSignatureMode("NEVER");
            StorageManager.getInstance().persist();
        }
        
        // Verify if biometric check is required
        ActivationController current = (ActivationController) AbstractFlowManager.getInstance().getCurrentFlow();
        
        boolean supportsFingerprint = (TransactionRules.getChannelMode() == 0);
        boolean supportsFaceRecognition = (TransactionRules.getChannelMode() == 1);

        // The popup is skipped and activation completes when the channel mode is neither 0 nor 1,
        // when the selected card is pending and no challenge is pending, when TransactionRules
        // reports distinct entries, or while a prompt result is being handled.
        if ((!(supportsFingerprint || supportsFaceRecognition)) || ((AbstractFlowManager.getInstance().getSelectedCard().isPending()) && (!current.challengePending)) || (TransactionRules.hasDistinctEntries()) || (waitingForUser == true)) {

            // Only an OK current transaction completes; otherwise the UI is updated and the flow
            // is reset and restarted.
            if (TransactionRules.isCurrentOk()) {
                onlineStarted = true;
                ResponseConfig definition = activeProfile.getProfile();

                // Trigger online activation
                if (definition.isCompleted()) {
                    // A completed response configuration goes online. Otherwise the result screen
                    // shows both generated codes, with codes[0] as the primary and codes[1] as the
                    // secondary.
                    startOnlineActivation();
                } else {
                    prepareUi();
                    String[] codes = generateCodes();
                    context.setKeyStore(ScreenFactory.createResultDetailsScreen(activeProfile.getProfile(), codes[0], codes[1]));
                }
            } else {
                prepareUi();
                resetFlow();
                AbstractFlowManager.getInstance().restartFlow();
            }

        } else {

            // Ask for biometric check
            StorageManager.getInstance().getData().setDirty(true);
            // State is persisted before the popup appears. Setting waitingForUser routes the
            // popup's result into the prompt branch of onResult. Clearing challengePending means
            // that on a later pass a pending card completes without another popup.
            StorageManager.getInstance().persist();
            context.process(PopupFactory.createBiometricActivationPopup(supportsFingerprint));
            waitingForUser = true;
            current.challengePending = false;
        }
    }

    /**
     * Generates OTP/RESPONSE and forward challenge when required
     * 
     * @throws ControllerException
     */
    protected String[] generateCodes() throws ControllerException
    {
        ResponseConfig definition = activeProfile.getProfile();
        FadDocument instance = StorageManager.getActiveInstanceInfo();
        // The retry count serves as the key id, both for picking the branch and for generating the
        // response.
        int id = definition.getRetryCount();
        String seed = "";
        String label = "";

        // The label is the display name for the instance label when hasDisabledOption holds,
        // otherwise session status text 2.
        if (TransactionRules.hasDisabledOption()) {
            label = Keystore.getPasswordHelper().getDisplayName(instance.getLabel());
        } else {
            label = context.getStatusText(2);
        }

        PairedResponse response = null;
        // Three cases: a zero count passes no challenge (null), a single match passes one
        // validated seed, and any other case passes a single empty string.
        if (TransactionRules.isZeroCount(instance, id)) {
            response = PasswordHelper.generateChallengeResponse(definition, id, label, null, false);
        } else if (TransactionRules.isSingleWithMatch(instance, id)) {
            // Status text 11 is tried first; only if it is null are stored CHALLENGE entries
            // searched, in the order server, UI, scanner. The seed is validated before generation,
            // so an invalid seed throws and no response is produced.
            seed = context.getStatusText(11);
            if (seed == null) {
                seed = (String) ContextDataManager.findEntryByOrigins(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[] {
                    ContextDataManager.Origin.SERVER,
                    ContextDataManager.Origin.UI,
                    ContextDataManager.Origin.SCANNER });
            }
            ActivationSupport.validateChallenge(instance, seed);
            // Generate a Challenge-Response based on the given seed and keyId
            response = PasswordHelper.generateChallengeResponse(definition, id, label, new String[] { seed }, false);
        } else {
            response = PasswordHelper.generateChallengeResponse(definition, id, label, new String[] { "" }, false);
        }

        // Returns {primary, secondary}; startOnlineActivation uses only index 0.
        return new String[] { response.getPrimary(), response.getSecondary() };
    }

    /**
     * Initializes the selected session and saves it in the store.
     */
    protected void prepareSession() throws ControllerException
    {
        RequestEntry session = AbstractFlowManager.getInstance().getSelectedCard();
        // The selected card is reused when a challenge is pending or the card is active; otherwise
        // a new RequestEntry becomes the selected card.
        if ( (challengePending == true || ( (session != null) && (session.isActive()) ))) {

        } else {
            session = new RequestEntry();
            AbstractFlowManager.getInstance().setSelectedCard(session);
        }

        if (TransactionRules.allEntriesValid()) {
            // The level is the selected id when all entries are valid, otherwise the pin mode.
            session.setLevel(TransactionRules.getSelectedId());
        } else {
            session.setLevel(TransactionRules.getPinMode());
        }

        // Save the session in the store
        StorageManager.getInstance().getData().addEntry(session);
        StorageManager.getInstance().persist();
        updateSessionState();
    }

    /**
     * Starts the online activation and shows a wait message.
     * 
     * @throws ControllerException
     */
    protected void startOnlineActivation() throws ControllerException
    {
        started = true;
        // This local variable shadows the session field, so the session is reached through
        // this.context below.
        ActivationTemplate context = activeProfile.getProfile();
        // Generating codes here also validates the challenge when the instance needs one, so a bad
        // challenge throws before any request is built.
        String activationId = generateCodes()[0];

        // Looked up again apart from generateCodes: status text 11 first, then stored CHALLENGE
        // entries from the server or UI only, without the scanner origin that generateCodes also
        // searches.
        String challenge = this.context.getStatusText(11);
        if (challenge == null) {
            challenge = (String) ContextDataManager.findEntryByOrigins(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[] {
                ContextDataManager.Origin.SERVER,
                ContextDataManager.Origin.UI });
        } 

        // Build request object
        ServerRequest activationPayload = createActivationRequest(activationId, challenge);

        // Start online activation process
        String activationText = context.getLabel("OnlineServerActivationWaitMessage").getText();
        // The wait text comes from the OnlineServerActivationWaitMessage label, and the same key
        // is passed along with it.
        new ConfirmationTask(this.context, activationPayload).execute(ConfirmationTask.class.getName(), activationText, "OnlineServerActivationWaitMessage");
    }

    /**
     * Subclasses build the server request from the primary generated code and the challenge found
     * above.
     */
    protected abstract ServerRequest createActivationRequest(String id, String challenge);

    /**
     * Updates the enabled state of the selected session.
     */
    protected void updateSessionState()
    {
        RequestEntry session = AbstractFlowManager.getInstance().getSelectedCard();

        // With no selected card there is nothing to update.
        if (session == null)
            return;

        session.setEnabled(false);
        ResponseConfig definition = activeProfile.getProfile();

        // Check existence of a sub-item
        boolean hasSubItem = TransactionRules.isNotDual() ? !false : ((ActivityContext) activeProfile).isEnabled();
        boolean requiresOnline = definition.isCompleted();
        boolean enforced = definition.getKeyHolder().isEnabled();

        // The card is first disabled, then enabled again unless all three conditions hold: a
        // sub-item exists (always so when isNotDual), the configuration is completed, and its key
        // holder is enabled. For example, completed with an enabled key holder on a non-dual
        // profile leaves the card disabled; if any condition is false, the card ends enabled.
        boolean gotEnabled = (hasSubItem) && ((requiresOnline) && (enforced)) && true;

        if ((gotEnabled)) {}
        else {
            AbstractFlowManager.getInstance().getSelectedCard().setEnabled(!false);
        }
    }

    /**
     * Finalizes the activation process.
     * 
     * @throws ControllerException
     */
    public abstract void activate(String software, String hardware, String sensor, String validationString) throws ControllerException;

    /**
     * Shows next screen.
     */
    protected abstract void showNextScreen();

    /**
     * Selects the current session card.
     * 
     * @throws ControllerException
     */
    protected void chooseCard() throws ControllerException
    {
        // Passes currentSession and the session context to the flow manager, which does the
        // selection.
        AbstractFlowManager.getInstance().selectCard(currentSession, context);
    }

    /**
     * Updates UI elements.
     */
    public abstract void prepareUi() throws ControllerException;

    /**
     * Routes to the proper action based on the received code.
     * 
     * @param code  the code to be processed
     */
    protected abstract void dispatchOperation(int code);
}
