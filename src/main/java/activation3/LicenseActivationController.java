/*
 * Drives the multi-device license activation flow. The screen state in the session picks one
 * handler in dispatchOperation; each handler reads entered or scanned values, falls back to values
 * saved earlier in ContextDataManager, and then shows a further screen, starts a background server
 * task, or authenticates directly. Scanned messages pass through handleActivationMessage, which
 * either asks through a popup before replacing an activated serial number or goes on to instance
 * activation. The flow manager's selected card, the persisted StorageManager queue and the
 * inherited flags (waitingForUser, identifierRequired, unlocked, currentSession) are shared state.
 * finishFlow and onResult read them to decide where Back or a popup answer leads.
 */
package activation3;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.message.exception.SecureMessagingSDKException;

import app.net.request.ServerRequest;
import app.style.ActivationTemplate;
import crypto.StringUtils;
import activation.ActionQueue;
import activation.RequestEntry;
import app.rules.PopupFactory;
import app.rules.ScreenFactory;
import app.rules.TransactionRules;
import app.fad.FadDocument;
import app.fad.RandomBytes;
import app.auth.Keystore;
import app.auth.PasswordHelper;
import activation2.ActivationSupport;
import activation2.OtpAuthentication;
import protocol.Session;
import app.tasks.BackgroundTask;
import app.tasks.InstanceActivationTask;
import app.tasks.ServerActivationTask;
import app.activation2.ActivationProfile;
import app.activation2.ExtraActivationData;
import app.activation2.InstanceActivation;
import app.activation2.MultiDeviceActivation;
import app.activation2.MultiDeviceLicenseActivation;
import app.activation2.ResponseConfig;
import parser.MessageParser;
import app.screens.SecureTransactionScreen;
import message.parse.ActivationCredentials;
import message.parse.CredentialParser;
import obneza.codec.ActivationData;
import app.response.ObjectResponse;
import app.response.PairedResponse;

import java.util.List;

/**
 * Controller for the license activation flow.
 */
public class LicenseActivationController extends ActivationController {

    /**
     * Position in the active profile's application list, stored by activateInstance and read by
     * finishFlow in state 38 to choose the transaction page to open next.
     */
    private int activationIndex;

    public LicenseActivationController(Session context) {
        super(context);
        // The inherited unlocked flag starts false, so finishFlow in state 37 runs its card
        // cleanup until something sets it.
        unlocked = false;
        activationIndex = 0;
    }

    /**
     * Handle step for license activation with multi-device.
     *
     * @param operationId The operation identifier.
     * @throws ControllerException
     */
    private void handleLicenseActivation(int operationId) throws ControllerException {
        // Operation 0 abandons the activation on this screen; every other id continues it.
        if (operationId == 0) {
            resetActivation();
        } else {
            // Status slots 2, 11 and 4 hold the values entered on the verification screen; any of
            // them may be null when that field was not shown.
            String psn = context.getStatusText(2);
            String challenge = context.getStatusText(11);
            String userId = context.getStatusText(4);
            String pin = null;

            // The pin is filled only when fallback is enabled. With distinct entries it reuses the
            // value in psn, otherwise it comes from status slot 14; with fallback off it stays
            // null.
            if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isFallbackEnabled()) {
                if (!TransactionRules.hasDistinctEntries()) {
                    pin = context.getStatusText(14);
                } else {
                    pin = psn;
                }
            }

            // Falls back to the challenge saved earlier, for example by the unlock branch below
            // before it showed the verification screen.
            if (challenge == null) {
                challenge = (String) ContextDataManager.findEntryByType(ContextDataManager.Type.CHALLENGE);
            }

            // A user identifier that came from the server takes precedence over one from any other
            // origin.
            if (userId == null) {
                if (ContextDataManager.findEntryByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER) != null) {
                    userId = (String) ContextDataManager.findEntryByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
                } else {
                    userId = (String) ContextDataManager.findEntryByType(ContextDataManager.Type.USER_ID);
                }
            }

            ExtraActivationData extraData = ((MultiDeviceActivation) activeProfile).getExtraData();
            ResponseConfig config = ((MultiDeviceActivation) activeProfile).getProfile();
            // In locked mode a user identifier is required. Both null and empty count as missing
            // and stop the step with a localized error.
            if (TransactionRules.isLocked() && StringUtils.isEmpty(userId)) {
                throw new ControllerException("UserIdentifierEmpty", extraData.getError("UserIdentifierEmpty").getText());
            }

            ActivationProfile profile = AbstractCustomizationManager.getActiveProfile().getActivations();
            // Unlocking is needed only when the active instance requires a password check, no psn
            // was entered and the disabled option is off. So once a psn arrives, the same step
            // goes on to authentication.
            final boolean unlock = ActivationSupport.requiresPasswordCheck(StorageManager.getActiveInstanceInfo()) && psn == null && !TransactionRules.hasDisabledOption();

            // If unlocking is required, keep the entered data and show the verification screen.
            if (unlock && profile.isLoading()) {
                // The challenge and user identifier are saved only when non-empty, so the next
                // pass through this method can recover them from ContextDataManager.
                if (!StringUtils.isEmpty(challenge)) {
                    ContextDataManager.addEntry(challenge, ContextDataManager.Type.CHALLENGE);
                }
                if (!StringUtils.isEmpty(userId)) {
                    ContextDataManager.addEntry(userId, ContextDataManager.Type.USER_ID);
                }
                context.setKeyStore(ScreenFactory.createVerificationScreen(extraData, config, true, false, false));
            } else { // Otherwise, perform authentication.
                try {
                    // Authenticates against the message that activateLicense stored earlier under
                    // INSTANCE_ACTIVATION_MESSAGE.
                    ActivationData message = (ActivationData) ContextDataManager.findEntryByType(ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE);
                    OtpAuthentication.performAuthentication((MultiDeviceActivation) activeProfile, message, psn, pin, userId);
                    continueActivation();
                } catch (FakeException e) {
                    // A FakeException ends the activation through this class's finishFlow override
                    // instead of surfacing as an error dialog.
                    finishFlow();
                }
            }
        }
    }

    /**
     * Parses the multi-device activation message and activates the license.
     *
     * @param operationId The operation identifier.
     * @throws ControllerException
     */
    private void handleMultiDeviceActivation(int operationId) throws ControllerException {
        if (operationId == 0) {
            resetActivation();
        } else {
            // Status slot 12 carries the scanned message text, which MessageParser turns into a
            // return code and a payload.
            String status = context.getStatusText(12);
            ObjectResponse response = MessageParser.parseMessage(status);
            // A non-zero return code becomes an error message from PasswordHelper; the byte
            // argument 1 here differs from the 0 passed in handleInstanceActivationCode.
            if (response.getReturnCode() != 0) {
                InstanceActivation instance = ((MultiDeviceActivation) activeProfile).getInstanceActivation();
                throw new ControllerException(PasswordHelper.getErrorMessageFor(instance, response.getReturnCode(), (byte) 1));
            }

            ActivationData message = response.getPayload();

            // Only message type 1 is accepted on this screen; any other type is rejected with the
            // image-not-valid error.
            if (message.messageType != 1) {
                InstanceActivation instance = ((MultiDeviceActivation) activeProfile).getInstanceActivation();
                throw new ControllerException("MultiDeviceInstanceActivationMessageImageNotValid", instance.getError("MultiDeviceInstanceActivationMessageImageNotValid").getText());
            }

            // A null password means activateLicense asks for one whenever the first card is valid.
            activateLicense(message, null);
        }
    }

    /**
     * Shows the warning screen.
     *
     * @param operationId The operation identifier.
     * @throws ControllerException
     */
    private void showDeviceInfo(int operationId) throws ControllerException {
        if (operationId == 0) {
            resetActivation();
        } else {
            // The warning screen is built from the instance activation settings of the active
            // multi-device profile.
            InstanceActivation instance = ((MultiDeviceActivation) activeProfile).getInstanceActivation();
            context.setKeyStore(ScreenFactory.createWarningScreen(instance));
        }
    }

    /**
     * Handle the activation with credentials.
     *
     * @param operationId The operation identifier.
     * @throws ControllerException
     */
    private void handleCredentialActivation(int operationId) throws ControllerException {
        if (operationId == 0) {
            resetActivation();
        } else {
            // The template is taken from the current flow of the flow manager, cast to
            // ActivationController, rather than from this controller's own profile.
            MultiDeviceLicenseActivation template = ((MultiDeviceActivation) ((ActivationController) AbstractFlowManager.getInstance().getCurrentFlow()).activeProfile).getLicenseActivation();

            ActivationCredentials credentials;
            try {
                String message = context.getStatusText(12);
                // A scanned envelope that cannot be parsed ends up as a ControllerException with
                // the credential-image error, which dispatchOperation shows as a dialog.
                credentials = CredentialParser.parseEnvelope(message);
            } catch (SecureMessagingSDKException e) {
                throw new ControllerException("CredentialMessageImageNotValid", template.getError("CredentialMessageImageNotValid").getText());
            }

            // Each credential is read from the envelope only when the template enables it; a
            // disabled field stays null.
            boolean hasReg = template.getOptions().isSessionActive();
            boolean hasAuth = template.getOptions().isReviewed();
            boolean isLocked = template.isLocked();
            boolean hasUser = AbstractCustomizationManager.getActiveProfile().getActivations().isReady();

            String registration = null;
            String authorization = null;
            String password = null;
            String userId = null;

            if (hasReg) {
                registration = credentials.getRegistrationId();
            }
            if (hasAuth) {
                authorization = credentials.getAuthorizationCode();
            }
            if (isLocked) {
                password = credentials.getActivationPassword();
            }
            if (hasUser) {
                userId = credentials.getUserId();
            }

            // A field is shown for input only when its option is enabled and the scanned value is
            // empty. For example, with registration enabled and an empty registration id, showReg
            // is true and the fields screen opens.
            boolean hasReg_ = StringUtils.isEmpty(registration);
            boolean hasAuth_ = StringUtils.isEmpty(authorization);
            boolean isLocked_ = StringUtils.isEmpty(password);

            boolean showReg = hasReg_ && hasReg;
            boolean showAuth = hasAuth_ && hasAuth;
            boolean showPit = isLocked_ && isLocked;

            // The three credentials are stored with scanner origin even when null, so
            // handleManualActivation can fall back to them after the fields screen.
            ContextDataManager.addEntryWithOrigin(registration, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.SCANNER);
            ContextDataManager.addEntryWithOrigin(authorization, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.SCANNER);
            ContextDataManager.addEntryWithOrigin(password, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);

            // The user identifier is stored only when non-empty, so an empty scan leaves any
            // earlier identifier in place.
            if (!StringUtils.isEmpty(userId)) {
                ContextDataManager.addEntryWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
            }

            if (showReg || showAuth || showPit) {
                context.setKeyStore(ScreenFactory.createFieldsScreen(template, showReg, showAuth, showPit));
            } else {
                // With every enabled field present, the credentials are validated before the
                // server activation task starts in the background.
                validateCredentials(registration, authorization, password);

                BackgroundTask task = new ServerActivationTask(context, registration, authorization, password);
                String waitMessage = template.getLabel("GetLicenseActivationWaitMessage").getText();
                task.execute(ServerActivationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
            }
        }
    }

    /**
     * Handle the activation with on-screen entry.
     *
     * @param operationId The operation identifier.
     * @throws ControllerException
     */
    private void handleManualActivation(int operationId) throws ControllerException {
        if (operationId == 0) {
            resetActivation();
        } else {
            ActivationTemplate template = ((MultiDeviceActivation) activeProfile).getLicenseActivation();

            // Slots 7, 6 and 5 hold what the fields screen collected; fields it did not show
            // arrive empty.
            String registration = context.getStatusText(7);
            String authorization = context.getStatusText(6);
            String password = context.getStatusText(5);

            // Empty entries fall back to values stored earlier, for example scanner or autolaunch
            // values saved by handleCredentialActivation or activate.
            if (StringUtils.isEmpty(registration)) {
                registration = (String) ContextDataManager.findEntryByType(ContextDataManager.Type.REGISTRATION_ID);
            }
            if (StringUtils.isEmpty(authorization)) {
                authorization = (String) ContextDataManager.findEntryByType(ContextDataManager.Type.AUTHORIZATION_CODE);
            }
            if (StringUtils.isEmpty(password)) {
                password = (String) ContextDataManager.findEntryByType(ContextDataManager.Type.ACTIVATION_PASSWORD);
            }

            validateCredentials(registration, authorization, password);

            BackgroundTask task = new ServerActivationTask(context, registration, authorization, password);
            String waitMessage = template.getLabel("GetLicenseActivationWaitMessage").getText();
            task.execute(ServerActivationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
        }
    }

    /**
     * Parses the scanned activation message and handles it.
     *
     * @param operationId The operation identifier.
     * @throws ControllerException
     */
    private void handleInstanceActivationCode(int operationId) throws ControllerException {
        if (operationId == 0) {
            resetActivation();
        } else {
            // Status slot 12 is parsed as a scanned activation message; on success its payload
            // goes to handleActivationMessage.
            String status = context.getStatusText(12);
            ObjectResponse response = MessageParser.parseMessage(status);

            // If the return code is an error, throw an exception with the corresponding error message
            if (response.getReturnCode() != 0) {
                MultiDeviceLicenseActivation template = ((MultiDeviceActivation) activeProfile).getLicenseActivation();
                throw new ControllerException(PasswordHelper.getErrorMessageFor(template, response.getReturnCode(), (byte) 0));
            }

            handleActivationMessage(response.getPayload());
        }
    }

    /**
     * Generates the one-time password, then either starts the instance activation task
     * or shows the success screen.
     *
     * @param data The activation data.
     * @throws ControllerException
     */
    private void handleInstanceActivation(ActivationData data) throws ControllerException {
        MultiDeviceLicenseActivation pltf = ((MultiDeviceActivation) activeProfile).getLicenseActivation();
        // The one-time password is generated before the branch because both paths need it: it is
        // sent to the server or shown on the success screen.
        String otp = OtpAuthentication.generateOtp(pltf, data);

        InstanceActivation instance = ((MultiDeviceActivation) activeProfile).getInstanceActivation();
        // A confirmed instance activation sends the serial number, OTP and the selected card's
        // title as device name, together with the nonce and initial vector saved earlier in
        // ContextDataManager.
        if (instance.isConfirmed()) {
            String deviceName = AbstractFlowManager.getInstance().getSelectedCard().getTitle();

            String clientInitialVector = (String) ContextDataManager.findEntryByType(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR);
            String encryptedServerNonce = (String) ContextDataManager.findEntryByType(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE);

            BackgroundTask task = new InstanceActivationTask(context, data.serialNumber, otp, deviceName, encryptedServerNonce, clientInitialVector);
            String waitMessage = instance.getLabel("GetInstanceActivationWaitMessage").getText();
            task.execute(InstanceActivationTask.class.getName(), waitMessage, "GetInstanceActivationWaitMessage");
        } else {
            // Without confirmation the success screen is shown with the OTP, and no server call is
            // made.
            context.setKeyStore(ScreenFactory.createMultiDeviceSuccessScreen(instance, otp));
        }
    }

    /**
     * Stores the activation message, then asks for missing data or authenticates directly.
     *
     * @param data     The activation data.
     * @param password The activation password.
     * @throws ControllerException
     */
    public void activateLicense(ActivationData data, String password) throws ControllerException {
        // A password is needed only when the first card is valid and none was passed.
        // handleMultiDeviceActivation always passes null, so there it depends only on the first
        // card.
        final boolean firstCardExists = TransactionRules.isFirstCardValid();
        final boolean needPassword = firstCardExists && StringUtils.isEmpty(password);
        // A password check is required when the active instance demands one and the disabled
        // option is off.
        final boolean requirePassword = ActivationSupport.requiresPasswordCheck(StorageManager.getActiveInstanceInfo()) && !TransactionRules.hasDisabledOption();

        // Prefer the user identifier received from the server.
        String userId = null;
        if (ContextDataManager.findEntryByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER) != null) {
            userId = (String) ContextDataManager.findEntryByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
        } else {
            userId = (String) ContextDataManager.findEntryByType(ContextDataManager.Type.USER_ID);
        }

        // A user name is needed only when no identifier is stored and the activation settings
        // report ready.
        boolean needUsername = StringUtils.isEmpty(userId) && AbstractCustomizationManager.getActiveProfile().getActivations().isReady() ? true : false;
        boolean needLoading = AbstractCustomizationManager.getActiveProfile().getActivations().isLoading() ? true : false;

        // Save the activation message.
        ContextDataManager.addEntry(data, ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE);
        // The message is stored before any screen is shown so that handleLicenseActivation can
        // read it back when the user confirms.
        ExtraActivationData extraData = ((MultiDeviceActivation) activeProfile).getExtraData();
        ResponseConfig config = ((MultiDeviceActivation) activeProfile).getProfile();

        // Example: needPassword true, requirePassword true and loading on gives a verification
        // screen with its first flag false. The same inputs with loading off reach the next
        // branch, which passes requirePassword, so the flag is true.
        if ((needPassword || needUsername) && requirePassword && needLoading) {
            context.setKeyStore(ScreenFactory.createVerificationScreen(extraData, config, false, needPassword, needUsername));
        } else if (needPassword || needUsername || requirePassword) {
            context.setKeyStore(ScreenFactory.createVerificationScreen(extraData, config, requirePassword, needPassword, needUsername));
        } else { // Direct activation because no action is required.
            try {
                // Direct authentication passes no psn or pin, only the user identifier found
                // above.
                OtpAuthentication.performAuthentication((MultiDeviceActivation) activeProfile, data, null, null, userId);
                continueActivation();
            } catch (FakeException e) {
                // As in handleLicenseActivation, a FakeException closes the flow through
                // finishFlow.
                finishFlow();
            }
        }
    }

    /**
     * Handle the activation message.
     *
     * @param data The activation data.
     * @throws ControllerException
     */
    public void handleActivationMessage(ActivationData data) throws ControllerException {
        MultiDeviceLicenseActivation template = ((MultiDeviceActivation) activeProfile).getLicenseActivation();
        String serialNumber = data.serialNumber;

        // An already activated serial number may be replaced only while the activation settings
        // report expired; otherwise the step fails.
        if (ActivationSupport.isSerialNumberActivated(serialNumber)) {
            if (!AbstractCustomizationManager.getActiveProfile().getActivations().isExpired()) {
                throw new ControllerException("ReplaceInstanceNotPermitted", template.getError("ReplaceInstanceNotPermitted").getText());
            }

            // The message is kept under LICENSE_ACTIVATION_MESSAGE because the popup answer
            // arrives later in onResult, which reads it back when the result is 17.
            ContextDataManager.addEntry(data, ContextDataManager.Type.LICENSE_ACTIVATION_MESSAGE);
            context.showPopup(PopupFactory.createReplaceInstancePopup(template));
        } else {
            // A new serial number is refused when the flag is off and more than one entry is
            // queued. For example, two entries with the flag off throw MultiInstanceNotPermitted.
            if (!TransactionRules.hasFlag() && TransactionRules.countEntries() > 1) {
                throw new ControllerException("MultiInstanceNotPermitted", template.getError("MultiInstanceNotPermitted").getText());
            }

            handleInstanceActivation(data);
        }
    }

    /**
     * Reset the current activation.
     *
     * @throws ControllerException
     */
    protected void resetActivation() throws ControllerException {
        // The selected card is removed and persisted, and the selection is cleared, before the
        // code decides where the flow continues.
        StorageManager.getInstance().getData().removeItem(AbstractFlowManager.getInstance().getSelectedCard());
        StorageManager.getInstance().persist();
        AbstractFlowManager.getInstance().setSelectedCard(null);

        // A fresh card and the main menu follow when multiple entries remain and either the queue
        // is empty or a session is open.
        final boolean isFirstCardFound = TransactionRules.hasMultipleRemaining();
        final boolean isQueueEmpty = TransactionRules.countEntries() == 0;

        if (isFirstCardFound && (isQueueEmpty || currentSession != null)) {
            // Clearing currentSession here keeps the next branch, which tests it, from running on
            // a later reset.
            currentSession = null;
            RequestEntry entry = new RequestEntry();
            entry.setEnabled(true);
            // A new card takes the selected id as its level when all entries are valid, otherwise
            // the pin mode. The same rule is repeated wherever this class creates a card.
            if (TransactionRules.allEntriesValid()) {
                entry.setLevel(TransactionRules.getSelectedId());
            } else {
                entry.setLevel(TransactionRules.getPinMode());
            }
            AbstractFlowManager.getInstance().setSelectedCard(entry);
            StorageManager.getInstance().getData().addItem(entry);
            StorageManager.getInstance().persist();
            // Context data is cleared after the new card is persisted, so values from the
            // abandoned activation do not leak into the next one.
            ContextDataManager.clearEntries();
            context.setKeyStore(ScreenFactory.createMainMenuScreen());
        } else if (currentSession != null) {
            resetFlow();
            AbstractFlowManager.getInstance().showIdle();
        } else {
            // With entries left, valid ones restart the flow without a prompt and invalid ones
            // show the default screen; with none left the session is reset.
            if (TransactionRules.allEntriesValid() && TransactionRules.countEntries() > 0) {
                resetFlow();
                AbstractFlowManager.getInstance().startFlowWithoutPrompt();
            } else if (!TransactionRules.allEntriesValid() && TransactionRules.countEntries() > 0) {
                resetFlow();
                AbstractFlowManager.getInstance().showDefaultScreen();
            } else {
                context.reset();
            }
        }
    }

    /**
     * Show the start screen.
     *
     * @throws ControllerException
     */
    public void showStartScreen() throws ControllerException {
        // The inherited session preparation runs before the notice screen for the license template
        // is shown.
        prepareSession();
        context.setKeyStore(ScreenFactory.createNoticeScreen(((MultiDeviceActivation) activeProfile).getLicenseActivation()));
    }

    /**
     * Activates the instance of a scanned licence activation message (the flow manager's name for
     * activateInstance).
     */
    public void verify(int index, ActivationData data) {
        // Delegates unchanged, so both names follow the same path.
        activateInstance(index, data);
    }

    public void activateInstance(int index, ActivationData data) {
        // The index is saved first, so finishFlow in state 38 can open the matching application
        // page later.
        activationIndex = index;
        try {
            // A new card is created, selected and persisted before the message is handled, so
            // handleActivationMessage and the tasks it starts work on that card.
            RequestEntry entry = new RequestEntry();
            entry.setEnabled(true);
            if (TransactionRules.allEntriesValid()) {
                entry.setLevel(TransactionRules.getSelectedId());
            } else {
                entry.setLevel(TransactionRules.getPinMode());
            }
            AbstractFlowManager.getInstance().setSelectedCard(entry);
            StorageManager.getInstance().getData().addItem(entry);
            StorageManager.getInstance().persist();
            handleActivationMessage(data);
        } catch (ControllerException e) {
            // Failures are shown as an exception dialog here rather than passed to the caller.
            context.setHandler(PopupFactory.createExceptionDialog(e));
        }
    }

    @Override
    public void finishFlow() {
        try {
            StorageManager storage = StorageManager.getInstance();
            AbstractFlowManager flow = AbstractFlowManager.getInstance();
            RequestEntry entry = flow.getSelectedCard();
            ActionQueue queue = storage.getData();

            // A pending user-identifier request restarts the flow and takes precedence over every
            // state-based branch; the flag is then cleared.
            if (identifierRequired) {
                flow.setViewAndClearFlow(context);
                flow.restartFlow();
                identifierRequired = false;
            } else if (waitingForUser) {
                // When waiting for the user, the selected card is hidden and marked pending,
                // persisted, and the activation goes on.
                waitingForUser = false;
                entry.setVisible(false);
                entry.setPending(true);
                storage.persist();

                continueActivation();
            } else {
                // Without either flag, the current screen state decides where Back leads; states
                // not listed fall through to the inherited handling.
                switch (context.getState()) {
                    case 33:
                        context.setKeyStore(ScreenFactory.createStatusScreen(((MultiDeviceActivation) activeProfile).getLicenseActivation()));
                        break;
                    case 34:
                        context.setKeyStore(ScreenFactory.createNoticeScreen(((MultiDeviceActivation) activeProfile).getLicenseActivation()));
                        break;
                    case 36:
                        // State 36 drops the selected card. All-valid entries restart the flow;
                        // otherwise a new card is queued and the menu or notice screen is shown.
                        queue.removeItem(entry);
                        storage.persist();

                        flow.setSelectedCard(null);

                        if (TransactionRules.allEntriesValid()) {
                            resetFlow();
                            flow.startFlowWithoutPrompt();
                        } else {
                            RequestEntry newEntry = new RequestEntry();
                            // This test repeats the one at 655 inside its else branch, so the new
                            // card takes the pin mode.
                            if (TransactionRules.allEntriesValid()) {
                                newEntry.setLevel(TransactionRules.getSelectedId());
                            } else {
                                newEntry.setLevel(TransactionRules.getPinMode());
                            }
                            newEntry.setEnabled(true);

                            queue.addItem(newEntry);
                            storage.persist();

                            flow.setSelectedCard(newEntry);

                            ContextDataManager.clearEntries();
                            // With multiple entries remaining the main menu opens; otherwise the
                            // notice screen for the license template does.
                            if (TransactionRules.hasMultipleRemaining()) {
                                context.setKeyStore(ScreenFactory.createMainMenuScreen());
                            } else {
                                context.setKeyStore(ScreenFactory.createNoticeScreen(((MultiDeviceActivation) activeProfile).getLicenseActivation()));
                            }
                        }
                        break;
                    case 37:
                        // The instance info of the first queued entry decides the path: type two
                        // empties the queue and resets the session.
                        if (StorageManager.getInstanceInfo((RequestEntry) queue.getItems().get(0)).isTypeTwo()) {
                            queue.getItems().clear();
                            storage.persist();
                            context.reset();
                        } else if (!unlocked) {
                            ResponseConfig config = ((MultiDeviceActivation) activeProfile).getProfile();
                            final boolean selected = flow.getSelectedCard().isEnabled();
                            final boolean autoConfirmed = config.getKeyHolder().isEnabled();
                            final LicenseActivationController currentController = (LicenseActivationController) flow.getCurrentFlow();

                            // An auto-confirmed profile with a disabled selected card drops that
                            // card. Otherwise the current controller's prepareUi removes other
                            // entries that share the instance label.
                            if (autoConfirmed && !selected) {
                                queue.removeItem(flow.getSelectedCard());
                                storage.persist();

                                flow.setSelectedCard(null);
                            } else {
                                currentController.prepareUi();
                            }

                            // A new card is queued only when entries are not all valid and the
                            // current controller has no open session; otherwise the flow restarts
                            // without a prompt.
                            if (!TransactionRules.allEntriesValid() && currentController.currentSession == null) {
                                RequestEntry newEntry = new RequestEntry();
                                newEntry.setEnabled(true);
                                if (TransactionRules.allEntriesValid()) {
                                    newEntry.setLevel(TransactionRules.getSelectedId());
                                } else {
                                    newEntry.setLevel(TransactionRules.getPinMode());
                                }
                                queue.addItem(newEntry);
                                storage.persist();

                                flow.setSelectedCard(newEntry);
                                ContextDataManager.clearEntries();
                                if (TransactionRules.hasMultipleRemaining()) {
                                    context.setKeyStore(ScreenFactory.createMainMenuScreen());
                                } else {
                                    context.setKeyStore(ScreenFactory.createNoticeScreen(((MultiDeviceActivation) activeProfile).getLicenseActivation()));
                                }
                            } else {
                                resetFlow();
                                flow.startFlowWithoutPrompt();
                            }
                        }
                        break;
                    case 38:
                        // State 38 drops the card and hands control to a SecureMessageHandler for
                        // the application page picked by activationIndex.
                        queue.removeItem(entry);
                        storage.persist();

                        flow.setSelectedCard(null);
                        resetFlow();

                        SecureTransactionScreen page = (SecureTransactionScreen) AbstractCustomizationManager.getActiveProfile().getApplications().getItems().get(activationIndex);
                        flow.setCurrentFlow(new SecureMessageHandler(context, page));
                        context.setKeyStore(ScreenFactory.createTransactionInfoScreen(page));
                        break;
                    default:
                        super.finishFlow();
                        break;
                }
            }
        } catch (ControllerException e) {
            context.setHandler(PopupFactory.createExceptionDialog(e));
        }
    }

    @Override
    public void onResult(int result) {
        try {
            // While waiting for the user, the result goes to the inherited handler. Otherwise only
            // states 38, 34, 32 and 33 react, and results in any other state are ignored.
            if (waitingForUser) {
                super.onResult(result);
            } else if (context.getState() == 38 || context.getState() == 34 || context.getState() == 32 || context.getState() == 33) {
                // Result 17 resumes with the message that handleActivationMessage saved before
                // showing the replace popup.
                if (result == 17) {
                    ActivationData data = (ActivationData) ContextDataManager.findEntryByType(ContextDataManager.Type.LICENSE_ACTIVATION_MESSAGE);
                    handleInstanceActivation(data);
                } else {
                    // Any other result abandons the activation: with all entries valid the card is
                    // dropped and the flow restarts, otherwise resetActivation decides.
                    if (TransactionRules.allEntriesValid()) {
                        StorageManager.getInstance().getData().removeItem(AbstractFlowManager.getInstance().getSelectedCard());
                        StorageManager.getInstance().persist();

                        AbstractFlowManager.getInstance().setSelectedCard(null);
                        resetFlow();
                        AbstractFlowManager.getInstance().startFlowWithoutPrompt();
                    } else {
                        resetActivation();
                    }
                }
            }
        } catch (ControllerException e) {
            context.setHandler(PopupFactory.createExceptionDialog(e));
        }
    }

    @Override
    protected void dispatchOperation(int operationId) {
        try {
            // The session state selects the handler for the chosen operation; a state not listed
            // here ignores the operation.
            switch (context.getState()) {
                case 21:
                    onMenuSelected(operationId);
                    break;
                case 41:
                    resetActivation();
                    break;
                case 32:
                    handleManualActivation(operationId);
                    break;
                case 33:
                    handleCredentialActivation(operationId);
                    break;
                case 34:
                    handleInstanceActivationCode(operationId);
                    break;
                case 35:
                    showDeviceInfo(operationId);
                    break;
                case 36:
                    handleMultiDeviceActivation(operationId);
                    break;
                case 37:
                    handleLicenseActivation(operationId);
                    break;
            }
        } catch (ControllerException e) {
            // The CameraPermissionRequired error gets the dialog with the extra flag set
            if ("CameraPermissionRequired".equals(e.getIdentifier())) {
                // Only CameraPermissionRequired uses the two-argument dialog with true; every
                // other error gets the plain dialog.
                context.setHandler(PopupFactory.createExceptionDialog(e, true));
            } else {
                context.setHandler(PopupFactory.createExceptionDialog(e));
            }
        }
    }

    @Override
    protected String[] generateCodes() throws ControllerException {
        // The retry count from the profile is used as the id of the entry that is looked up in the
        // active instance info.
        ResponseConfig profile = activeProfile.getProfile();
        FadDocument info = StorageManager.getActiveInstanceInfo();
        int discriminator = profile.getRetryCount();

        // When that entry has a valid layout, the codes come from PasswordHelper; otherwise the
        // inherited codes are returned.
        if (RandomBytes.hasValidLayout(info.findEntryById(discriminator))) {
            String key;

            // With the disabled option set, the key comes from the keystore under the instance
            // label; otherwise it is the value entered in status slot 2.
            boolean hasLock = TransactionRules.hasDisabledOption();
            if (hasLock) {
                key = Keystore.getInstance().getKeyByLabel(info.getLabel());
            } else {
                key = context.getStatusText(2);
            }

            ActivationData message = (ActivationData) ContextDataManager.findEntryByType(ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE);
            PairedResponse codes = PasswordHelper.generateResponse(key, message, discriminator, profile, false);
            // The returned array always holds two codes, primary first and secondary second.
            return new String[]{codes.getPrimary(), codes.getSecondary()};
        }

        // Otherwise, use the default codes.
        return super.generateCodes();
    }

    @Override
    public void prepareUi() throws ControllerException {
        String instanceName = StorageManager.getActiveInstanceInfo().getLabel();
        List<RequestEntry> entries = StorageManager.getInstance().getData().getItems();

        // The current card's position is skipped in the search; if the selected card is not in the
        // list, indexOf gives -1 and every entry is compared.
        int currentId = entries.indexOf(AbstractFlowManager.getInstance().getSelectedCard());
        RequestEntry conflict = null;
        // Find another instance with the same name.
        for (int i = 0; i < entries.size() && conflict == null; i++) {
            // Labels are compared ignoring case, so a queued instance labelled with different
            // capitals of the same name counts as a conflict.
            if (i != currentId && StorageManager.getInstanceInfo(entries.get(i)).getLabel().compareToIgnoreCase(instanceName) == 0) {
                conflict = entries.get(i);
            }
            // The loop condition stops after the first conflict, so at most one duplicate is
            // removed and persisted per call.
            if (conflict != null) {
                // Remove it from the queue, then persist.
                StorageManager.getInstance().getData().removeItem(conflict);
                StorageManager.getInstance().persist();
            }
        }
    }

    @Override
    public void activate(String registration, String authorization, String password, String userId) throws ControllerException {
        // Follows the same field rules as handleCredentialActivation, but values are stored with
        // autolaunch origin and the user identifier is stored even when null.
        prepareSession();
        MultiDeviceLicenseActivation template = ((MultiDeviceActivation) activeProfile).getLicenseActivation();

        boolean hasReg = template.getOptions().isSessionActive();
        boolean hasAuth = template.getOptions().isReviewed();
        boolean isLocked = template.isLocked();

        boolean hasReg_ = StringUtils.isEmpty(registration);
        boolean hasAuth_ = StringUtils.isEmpty(authorization);
        boolean isLocked_ = StringUtils.isEmpty(password);

        // Example: password required by the template but passed empty gives showPit true and opens
        // the fields screen instead of contacting the server.
        boolean showReg = hasReg_ && hasReg;
        boolean showAuth = hasAuth_ && hasAuth;
        boolean showPit = isLocked_ && isLocked;

        ContextDataManager.addEntryWithOrigin(registration, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.AUTOLAUNCH);
        ContextDataManager.addEntryWithOrigin(authorization, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.AUTOLAUNCH);
        ContextDataManager.addEntryWithOrigin(password, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.AUTOLAUNCH);
        ContextDataManager.addEntryWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.AUTOLAUNCH);

        if (showReg || showAuth || showPit) {
            context.setKeyStore(ScreenFactory.createFieldsScreen(template, showReg, showAuth, showPit));
        } else {
            validateCredentials(registration, authorization, password);

            BackgroundTask task = new ServerActivationTask(context, registration, authorization, password);
            String waitMessage = template.getLabel("GetLicenseActivationWaitMessage").getText();
            task.execute(ServerActivationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
        }
    }

    @Override
    protected void showNextScreen() {
        // The inherited session state is updated first, because the branches below read the
        // template's pending state and options.
        updateSessionState();

        MultiDeviceLicenseActivation template = ((MultiDeviceActivation) activeProfile).getLicenseActivation();
        if (template.isPending()) {
            // A pending template with exactly one attempt shows the status screen.
            if (template.getOptions().getAttempts() == 1) {
                context.setKeyStore(ScreenFactory.createStatusScreen(template));
            } else {
                // When allowed, the fields screen shows every field the template enables, whether
                // or not values were stored.
                if (TransactionRules.isAllowed(false)) {
                    boolean hasReg = template.getOptions().isSessionActive();
                    boolean hasAuth = template.getOptions().isReviewed();
                    boolean isLocked = template.isLocked();

                    context.setKeyStore(ScreenFactory.createFieldsScreen(template, hasReg, hasAuth, isLocked));
                } else {
                    // Otherwise the server activation starts in the background with no
                    // registration, authorization or password.
                    BackgroundTask task = new ServerActivationTask(context, null, null, null);
                    String waitMessage = template.getLabel("GetLicenseActivationWaitMessage").getText();
                    task.execute(ServerActivationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
                }
            }
        } else {
            // A template that is not pending shows the notice screen.
            context.setKeyStore(ScreenFactory.createNoticeScreen(template));
        }
    }

    @Override
    protected ServerRequest createActivationRequest(String registration, String authorization) {
        // The request is built entirely by OtpAuthentication from the active profile and the two
        // credentials.
        return OtpAuthentication.fillAuthenticationRequest(activeProfile, registration, authorization);
    }
}
