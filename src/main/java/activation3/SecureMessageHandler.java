/*
 * Processes secure channel messages and the screen events that follow them. handleMessageResponse
 * parses a message from the status text, from embedded data or from server detail data, and
 * checkLicense selects the registered entry whose instance label matches the message serial
 * number. The message type then starts a verification, a deactivation check, or a signing or
 * transaction flow. handleStep routes later screen events by context state to handlers that
 * generate OTPs through SecureMessageUtils.authenticate, fill placeholder fields in server
 * requests and run MessageDisplayTask background tasks. Fields carry state between these calls,
 * and render reads the flags set by enableEmbedded and enableDetailRequest, so those setters run
 * before it.
 */
package activation3;

import activation.RequestEntry;
import app.auth.AutoLaunchManager;
import app.auth.PasswordHelper;
import obneza.codec.ActivationData;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.message.exception.SecureMessagingSDKException;
import crypto.StringUtils;
import message.parse.CredentialParser;
import message.parse.DisplayOptions;
import parser.MessageParser;
import protocol.Session;
import app.net.request.ServerRequest;
import app.response.ObjectResponse;
import app.response.PairedResponse;
import app.response.SyncResponse;
import app.rules.PopupFactory;
import app.rules.ScreenFactory;
import app.rules.TransactionRules;
import app.screens.SecureTransactionScreen;
import app.activation2.ActivationSection;
import app.activation2.MultiDeviceActivation;
import app.fad.FadDocument;
import app.fad.RandomBytes;
import app.fad.StringUtil;
import app.tasks.BackgroundTask;
import app.tasks.MessageDisplayTask;
import app.tasks.SecureChannelTask;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class SecureMessageHandler extends BaseController {

    // Session and state
    private SecureTransactionScreen session;
    /**
     * When true, results go to AutoLaunchManager (OTP redirect, cancel or exception redirect)
     * instead of screens, and handleMessageResponse reads embeddedData and accepts only message
     * type 3.
     */
    private boolean embedded;
    private String embeddedData;
    /**
     * Set through setChallenge or overwritten from SERVER-origin context data for message type 3.
     * A non-empty value routes to the action-id path, fills "%_Challenge_%" in validation requests
     * and is signed for rejection requests.
     */
    private String challenge;
    /**
     * render stores this value in context data with NOTIFICATION origin before fetching details,
     * and handleActionMessage reads it back from there into this field; "03" and "05" are the only
     * accepted values.
     */
    private String actionId;

    // Transaction / authentication metadata
    private String transactionId;
    /**
     * Sixth token of a "03" transaction message, used as the domain when the selected card's
     * address has no "@".
     */
    private String defaultDomain;
    /**
     * Comes from the fourth token of a "03" message or the key length of a "05" message, and is
     * passed by buildOtpView to authenticate.
     */
    private int cryptoApplicationIndex;

    // Flags
    private boolean internalValidation = false;
    /**
     * Switches render to fetching details with SecureChannelTask, and makes handleMessageResponse
     * read the message from SERVER-origin context data.
     */
    private boolean detailRequested = false;
    /**
     * Set once buildOtpView has built a validation task; in state 47 finishFlow resets and goes
     * home only while this is true, then clears it.
     */
    private boolean validationPending = false;
    /**
     * Marks that the last ControllerException came from a password check, so handleStep shows a
     * dialog even in embedded mode instead of redirecting; handleStep clears it.
     */
    private boolean passwordFailed;

    public SecureMessageHandler(Session context, SecureTransactionScreen session) {
        // The screen object passed in is the source of labels, errors, buttons and request
        // templates for every step below.
        super(context);
        this.session = session;
    }

    // -------------------------------------------------------------------------
    // Message processing
    // -------------------------------------------------------------------------

    /**
     * Stores the message and shows the message screen.
     */
    private void completeSecureMessage(ActivationData data, DisplayOptions options) {
        // The message is stored under this type so the state 39 handler, handlePasswordResult, can
        // find it with findEntryByType after the password is entered.
        ContextDataManager.addEntry(data, ContextDataManager.Type.SECURE_CHANNEL_MESSAGE);
        AbstractFlowManager.getInstance().prepareTransaction();
        context.setKeyStore(ScreenFactory.createMessageScreen(session, options));
    }

    /**
     * Generates the OTP for the message and either hands it to the embedding caller
     * or sends the response.
     */
    private void processSignedMessage(ActivationData data, DisplayOptions options)
            throws ControllerException {
        try {
            // Without a context there is no entered password to read, so no OTP is generated.
            if (context == null) {
                return;
            }
            // Status text 2 holds the entered password, and the options' key length is passed as
            // the crypto application index.
            PairedResponse response = SecureMessageUtils.authenticate(
                    context.getStatusText(2),
                    session, data, options.getKeyLength(), session.isConfirmed());
            if (!embedded) {
                sendResponse(data, options, response);
            } else {
                // In embedded mode the primary value of the response is handed back as the OTP
                // instead of showing a result screen.
                AutoLaunchManager.getInstance().redirectWithOtp(response.getPrimary());
            }
        } catch (FakeException e) {
            // authenticate throws FakeException when the biometric or PIN prompt returns key 2;
            // the flow is then ended through finishFlow.
            finishFlow();
        }
    }

    /**
     * Handles a deactivation request. Verifies the target instance.
     */
    private void handleDeactivation(ActivationData data) throws ControllerException {
        // Selects the entry whose instance label matches the serial number; kind 2 picks the
        // deactivation error text when none matches.
        checkLicense(data.serialNumber, (byte) 2);
        String deactivationMsg = SecureMessageUtils.getMessageText(data, session);
        // The deactivation text is parsed as a range, and its last value is the instance kind that
        // must match the active instance.
        int instanceKind = parseDeactivationCode(deactivationMsg);
        FadDocument activeInstance = StorageManager.getActiveInstanceInfo();
        if (instanceKind != activeInstance.getKind()) {
            throw new ControllerException("DeactivateMessageInstanceIncorrect",
                    session.getError("DeactivateMessageInstanceIncorrect").getText());
        }
    }

    /**
     * Handles a transaction message with action id 03.
     */
    private void handleTransactionMessage(ActivationData data) throws ControllerException {
        checkLicense(data.serialNumber, (byte) 3);
        String transactionMsg = SecureMessageUtils.getMessageText(data, session);
        // The message is decoded and split on ";" into exactly six tokens, of which tokens 2, 3
        // and 5 are used. For example "a;b;T1;4;x;corp" gives transaction id "T1", application
        // index 4 and default domain "corp"; Integer.parseInt throws NumberFormatException if the
        // fourth token is not numeric.
        byte[] decoded = StringUtils.decode(transactionMsg);
        String[] tokens = new String(decoded).split(";");
        if (tokens.length != 6) {
            throw new ControllerException("TransactionMessageNotValid",
                    session.getError("TransactionMessageNotValid").getText());
        }
        transactionId = tokens[2];
        cryptoApplicationIndex = Integer.parseInt(tokens[3]);
        defaultDomain = tokens[5];

        FadDocument instanceInfo = StorageManager.getActiveInstanceInfo();
        SyncResponse.ResponseInfo cryptoApplication = instanceInfo.findEntryById(cryptoApplicationIndex);
        // The application found by index must have a valid layout and, when the session is
        // confirmed, must also be locked.
        if (!RandomBytes.hasValidLayout(cryptoApplication)
                || (session.isConfirmed() && !cryptoApplication.isLocked())) {
            throw new ControllerException(
                    "Integration issue: crypto application is not a secure channel application");
        }
        session.setMessage(transactionId);
        // Stored with NOTIFICATION origin so buildOtpView can look it up by type and origin when
        // the user validates.
        ContextDataManager.addEntryWithOrigin(data, ContextDataManager.Type.SECURE_CHANNEL_MESSAGE,
                ContextDataManager.Origin.NOTIFICATION);
        context.setKeyStore(ScreenFactory.createTransactionScreen(session));
    }

    /**
     * Handles an action-id-based message, dispatching on the stored action id.
     */
    private void handleActionMessage(ActivationData data) throws ControllerException {
        Object stored = ContextDataManager.findEntryByTypeAndOrigin(
                ContextDataManager.Type.SECURE_CHANNEL_ACTION_ID, ContextDataManager.Origin.NOTIFICATION);
        // This replaces any actionId set through setActionId with the value render placed in
        // context data.
        actionId = (String) stored;
        if ("03".equals(actionId)) {
            handleTransactionMessage(data);
        } else if ("05".equals(actionId)) {
            handleTransactionAcknowledgement(data);
        } else {
            throw new ControllerException("TransactionMessageNotValid",
                    session.getError("TransactionMessageNotValid").getText());
        }
    }

    /**
     * Handles a signing request, either showing the message first or generating the OTP directly.
     */
    private void handleCryptoRequest(ActivationData data) throws ControllerException {
        // parseTransactionRequest also runs the license check and rejects an unusable crypto
        // application before any branch below.
        DisplayOptions options = parseTransactionRequest(data);
        // Unsigned requests go straight to sendResponse with a null response, which shows the
        // result screen. Signed requests show the message screen first when offline use is allowed
        // or the payload is both encrypted and compressed; otherwise the OTP is generated at once.
        // For example a signed, encrypted, uncompressed request without offline use reaches
        // processSignedMessage.
        if (options.isSigned()) {
            if (TransactionRules.canUseOffline()) {
                completeSecureMessage(data, options);
            } else if (options.isEncrypted()) {
                if (options.isCompressed()) {
                    completeSecureMessage(data, options);
                } else {
                    processSignedMessage(data, options);
                }
            } else {
                processSignedMessage(data, options);
            }
        } else {
            sendResponse(data, options, null);
        }
    }

    /**
     * Handles an action message with action id 05, showing the transaction content screen.
     */
    private void handleTransactionAcknowledgement(ActivationData data) throws ControllerException {
        checkLicense(data.serialNumber, (byte) 3);
        try {
            DisplayOptions options = parseTransactionRequest(data);
            // The key length is kept as the application index that buildOtpView later passes to
            // authenticate.
            cryptoApplicationIndex = options.getKeyLength();
            ContextDataManager.addEntryWithOrigin(data, ContextDataManager.Type.SECURE_CHANNEL_MESSAGE,
                    ContextDataManager.Origin.NOTIFICATION);
            context.setKeyStore(ScreenFactory.createTransactionContentScreen(session, options));
        } catch (ControllerException ex) {
            // A TransactionMessageNotValid error is rethrown with the same identifier and this
            // session's error text; any other ControllerException propagates unchanged.
            if (ex.getIdentifier().equals("TransactionMessageNotValid")) {
                throw new ControllerException("TransactionMessageNotValid",
                        session.getError("TransactionMessageNotValid").getText());
            }
            throw ex;
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /**
     * Generates the OTP and builds the task that sends the validation request.
     */
    private MessageDisplayTask buildOtpView() throws ControllerException, FakeException {
        // Reads the message stored with NOTIFICATION origin by the "03" or "05" handler; every
        // entry of this type is removed once the OTP exists.
        ContextDataManager.Type type = ContextDataManager.Type.SECURE_CHANNEL_MESSAGE;
        ActivationData data = (ActivationData) ContextDataManager
                .findEntryByTypeAndOrigin(type, ContextDataManager.Origin.NOTIFICATION);
        PairedResponse response = SecureMessageUtils.authenticate(
                context.getStatusText(2),
                session, data, cryptoApplicationIndex, session.isConfirmed());
        ContextDataManager.removeEntriesOfType(type);

        // The request comes from the session's message data template, and its placeholders are
        // filled with the OTP and the challenge.
        ServerRequest request = session.getMessageData().createRequest();
        StringUtil.replaceInFields(request, "%_OTP_%", response.getPrimary());
        StringUtil.replaceInFields(request, "%_Challenge_%", challenge);

        // The selected card's address supplies user and domain: "alice@corp" gives "alice" and
        // "corp", "alice" alone gives "alice" plus defaultDomain, and "a@b@c" gives "a" and "b". A
        // null address leaves both placeholders unfilled.
        String currentAddress = AbstractFlowManager.getInstance().getSelectedCard().getAddress();
        if (currentAddress != null) {
            String[] parts = currentAddress.split("@");
            if (parts.length > 1) {
                StringUtil.replaceInFields(request, "%_UserIdentifier_%", parts[0]);
                StringUtil.replaceInFields(request, "%_Domain_%", parts[1]);
            } else {
                StringUtil.replaceInFields(request, "%_UserIdentifier_%", parts[0]);
                StringUtil.replaceInFields(request, "%_Domain_%", defaultDomain);
            }
        }
        MessageDisplayTask task = new MessageDisplayTask(context, session, request);
        // Set before the caller executes the task, so finishFlow in state 47 knows a validation
        // was started.
        validationPending = true;
        return task;
    }

    /**
     * Builds the task that sends the rejection request.
     */
    private MessageDisplayTask buildRejectionView() throws ControllerException {
        ServerRequest request = session.getDetailData().copy();
        ActivationData cmsPayload;
        try {
            // The challenge is UTF-8 encoded, passed through StringUtils.encode and read with the
            // selected card; the result's signature replaces "%_Challenge_%" in the rejection
            // request.
            cmsPayload = PasswordHelper.readApplicationData(
                    AbstractFlowManager.getInstance().getSelectedCard(),
                    StringUtils.encode(challenge.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new ControllerException("TransactionMessageNotValid",
                    session.getError("TransactionMessageNotValid").getText());
        }
        StringUtil.replaceInFields(request, "%_Challenge_%", cmsPayload.signature);
        return new MessageDisplayTask(context, session, request);
    }

    // -------------------------------------------------------------------------
    // Event handlers
    // -------------------------------------------------------------------------

    private void handleValidationWait(int eventCode) throws ControllerException {
        try {
            // Only event 17 builds and runs the validation task; any other code resets the flow
            // and goes to the default home.
            if (eventCode != 17) {
                resetFlow();
                AbstractFlowManager.getInstance().tryDefaultHome();
            } else {
                BackgroundTask task = buildOtpView();
                String progress = session.getLabel("ValidationWaitMessage").getText();
                task.execute(MessageDisplayTask.class.getName(), progress,
                        "ValidationWaitMessage");
            }
        } catch (FakeException e) {
            finishFlow();
        }
    }

    private void handlePasswordResult(int eventCode) throws ControllerException {
        // Event 0 cancels: the flow is reset, then either the default home is shown or, in
        // embedded mode, AutoLaunchManager cancels.
        if (eventCode == 0) {
            resetFlow();
            if (!embedded) {
                AbstractFlowManager.getInstance().tryDefaultHome();
            } else {
                AutoLaunchManager.getInstance().cancel();
            }
            return;
        }
        try {
            // The message stored by completeSecureMessage is read back and parsed again to get the
            // key length for the OTP.
            ActivationData data = (ActivationData) ContextDataManager
                    .findEntryByType(ContextDataManager.Type.SECURE_CHANNEL_MESSAGE);
            DisplayOptions options = SecureMessageUtils.parseRequest(data, session);
            PairedResponse response = SecureMessageUtils.authenticate(
                    context.getStatusText(2),
                    session, data, options.getKeyLength(), session.isConfirmed());
            if (!embedded) {
                sendResponse(data, options, response);
            } else {
                resetFlow();
                String otp = response.getPrimary();
                AutoLaunchManager.getInstance().redirectWithOtp(otp);
            }
        } catch (ControllerException ex) {
            // These five password identifiers set passwordFailed so handleStep shows a dialog
            // instead of redirecting; the exception is always rethrown.
            if ("PasswordEmpty".equals(ex.getIdentifier())
                    || "PasswordCharactersNotAlphanumeric".equals(ex.getIdentifier())
                    || "PasswordCharactersNotNumeric".equals(ex.getIdentifier())
                    || "PasswordTooShort".equals(ex.getIdentifier())
                    || "PasswordWrong".equals(ex.getIdentifier())) {
                passwordFailed = true;
            }
            throw ex;
        } catch (FakeException e) {
            finishFlow();
        }
    }

    private void handleWaitMessage(int eventCode) throws ControllerException {
        try {
            BackgroundTask task;
            String message;
            String statusKey;
            // Event 30 validates and event 31 rejects; any other code resets the flow and goes
            // home.
            if (eventCode == 30) {
                // When offline use is allowed, validation shows the password accept screen instead
                // of building an OTP task.
                if (TransactionRules.canUseOffline()) {
                    AbstractFlowManager.getInstance().prepareTransaction();
                    context.setKeyStore(ScreenFactory.createPasswordAcceptScreen(session));
                    return;
                }
                task = buildOtpView();
                message = session.getLabel("ValidationWaitMessage").getText();
                statusKey = "ValidationWaitMessage";
            } else if (eventCode == 31) {
                task = buildRejectionView();
                message = session.getLabel("RejectionWaitMessage").getText();
                statusKey = "RejectionWaitMessage";
            } else {
                resetFlow();
                AbstractFlowManager.getInstance().tryDefaultHome();
                return;
            }
            // Both branches share one execute call with the task class name, the wait message and
            // its status key.
            task.execute(MessageDisplayTask.class.getName(), message, statusKey);
        } catch (FakeException e) {
            finishFlow();
        }
    }

    private void handleSecureChannelAbort(int eventCode) throws ControllerException {
        // Event 29 resets and returns home without the default-home attempt used by the other
        // branches.
        if (eventCode == 29) {
            resetFlow();
            AbstractFlowManager.getInstance().returnToHome(false);
            return;
        }
        // Embedded mode resets, then cancels on event 0 or redirects with an empty OTP on any
        // other code. Outside embedded mode, a single eligible and selected item only resets the
        // context, without resetFlow.
        if (embedded) {
            resetFlow();
            if (eventCode == 0) {
                AutoLaunchManager.getInstance().cancel();
            } else {
                AutoLaunchManager.getInstance().redirectWithOtp("");
            }
        } else if (TransactionRules.onlyOneEligible() && TransactionRules.hasSelectedItem()) {
            context.reset();
        } else {
            resetFlow();
            AbstractFlowManager.getInstance().tryDefaultHome();
        }
    }

    // -------------------------------------------------------------------------
    // Server response
    // -------------------------------------------------------------------------

    private ServerRequest buildSecureChannelParams(ActivationData data, PairedResponse response) {
        ServerRequest request = session.getMessageData().createRequest();
        // The message signature and the primary OTP fill the secure channel request template.
        StringUtil.replaceInFields(request, "%_SecureChannelMessage_%", data.signature);
        StringUtil.replaceInFields(request, "%_OTP_%", response.getPrimary());
        return request;
    }

    private void sendResponse(ActivationData data, DisplayOptions options,
                              PairedResponse response) throws ControllerException {
        // The result screen is shown when the request is unsigned or the session is not finished.
        // Otherwise the request is sent: in the background with internalValidation set when the
        // session is processing, or handed to the flow manager followed by a reset.
        if (!options.isSigned() || !session.isFinished()) {
            context.setKeyStore(ScreenFactory.createResultScreen(
                    session, options, response, embedded,
                    session.isEnabled(), session.getTitle(), session.getTimeout()));
        } else {
            ServerRequest request = buildSecureChannelParams(data, response);
            if (session.isProcessing()) {
                internalValidation = true;
                BackgroundTask task = new MessageDisplayTask(context, session, request);
                String progress = session.getLabel("InternalValidationWaitMessage").getText();
                task.execute(MessageDisplayTask.class.getName(), progress,
                        "InternalValidationWaitMessage");
            } else {
                AbstractFlowManager.getInstance().processEvent(request);
                resetFlow();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Parsing
    // -------------------------------------------------------------------------

    private int parseDeactivationCode(String encoded) throws ControllerException {
        try {
            if (false) {
                throw (SecureMessagingSDKException) null;
            }
            // The last value of the parsed range is the instance kind; an SDK parse failure
            // becomes DeactivateMessageNotValid.
            return CredentialParser.parseRange(encoded).getLast();
        } catch (SecureMessagingSDKException e) {
            throw new ControllerException("DeactivateMessageNotValid",
                    session.getError("DeactivateMessageNotValid").getText());
        }
    }

    private DisplayOptions parseTransactionRequest(ActivationData data)
            throws ControllerException {
        // Kind 3 makes a failed license match report the transaction error; the application is
        // then looked up by the parsed key length.
        checkLicense(data.serialNumber, (byte) 3);
        DisplayOptions options = SecureMessageUtils.parseRequest(data, session);
        FadDocument instanceInfo = StorageManager.getActiveInstanceInfo();
        SyncResponse.ResponseInfo cryptoApplication =
                instanceInfo.findEntryById(options.getKeyLength());
        // This is the same rule as in handleTransactionMessage, but it reports
        // TransactionMessageCryptoApplicationIndexIncorrect.
        if (!RandomBytes.hasValidLayout(cryptoApplication)
                || (session.isConfirmed() && !cryptoApplication.isLocked())) {
            throw new ControllerException("TransactionMessageCryptoApplicationIndexIncorrect",
                    session.getError("TransactionMessageCryptoApplicationIndexIncorrect").getText());
        }
        return options;
    }

    // -------------------------------------------------------------------------
    // License check
    // -------------------------------------------------------------------------

    private void checkLicense(String licenseId, byte expectedKind) throws ControllerException {
        List<RequestEntry> registrations = StorageManager.getInstance().getData().getEntries();
        RequestEntry matched = null;
        // The loop stops at the first entry whose instance label equals the license id ignoring
        // case, so "ABC123" matches "abc123"; entries without instance info are skipped.
        for (int idx = 0; idx < registrations.size() && matched == null; idx++) {
            RequestEntry entry = registrations.get(idx);
            FadDocument info = StorageManager.getInstanceInfo(entry);
            if (info != null && licenseId.compareToIgnoreCase(info.getLabel()) == 0) {
                matched = entry;
            }
        }
        if (matched == null) {
            // Kind 3 reports the transaction license error, and any other kind reports the
            // deactivation license error.
            if (expectedKind == 3) {
                throw new ControllerException(
                        "TransactionMessageLicenseIncorrect",
                        session.getError("TransactionMessageLicenseIncorrect").getText());
            }
            throw new ControllerException(
                    "DeactivateMessageLicenseIncorrect",
                    session.getError("DeactivateMessageLicenseIncorrect").getText());
        }
        // The matched entry becomes the selected card, which buildOtpView and buildRejectionView
        // read later.
        AbstractFlowManager.getInstance().setSelectedCard(matched);
    }

    // -------------------------------------------------------------------------
    // Public action triggers
    // -------------------------------------------------------------------------

    @Override
    public void reload() {
        // The geolocation check runs only when there is a positive limit and the session is
        // confirmed; otherwise rendering starts directly.
        if (TransactionRules.hasPositiveLimit()
                && session.isConfirmed()) {
            checkGeolocation();
        } else {
            this.render();
        }
    }

    @Override
    public void finishFlow() {
        try {
            // After an internal validation the flow always resets and goes home, whatever the
            // state.
            if (internalValidation) {
                resetFlow();
                AbstractFlowManager.getInstance().tryDefaultHome();
                return;
            }
            // While the flow manager is retained nothing happens here, and validationPending keeps
            // its value.
            if (!AbstractFlowManager.getInstance().retained) {
                // State 39 reads the first stored entry, so at least one entry must exist; if its
                // instance info is type two, all entries are cleared, persisted, and the context
                // is reset.
                if (context.getState() == 39) {
                    RequestEntry rd = (RequestEntry) StorageManager.getInstance()
                            .getData()
                            .getEntries()
                            .get(0);
                    FadDocument di = StorageManager.getInstanceInfo(
                            rd);
                    if (di.isTypeTwo()) {
                        StorageManager.getInstance().getData()
                                .getEntries()
                                .clear();
                        StorageManager.getInstance().persist();
                        context.reset();
                    }
                } else if (context.getState() == 38) {
                    context.setKeyStore(
                            ScreenFactory.createTransactionInfoScreen(session));
                } else if (context.getState() != 47
                        || validationPending) {
                    resetFlow();
                    AbstractFlowManager.getInstance().tryDefaultHome();
                }
                validationPending = false;
            }
        } catch (ControllerException ex) {
            context.setHandler(PopupFactory.createExceptionDialog(ex));
        }
    }

    @Override
    public void onResult(int eventCode) {
        try {
            // Acts only when the flow manager is not retained and the state is 38; any other case
            // is ignored.
            if (!AbstractFlowManager.getInstance().retained
                    && context.getState() == 38) {
                // Event 17 removes the selected entry, persists and clears the selection, then
                // restarts without a prompt if entries remain or starts registration if none do.
                // Any other code restarts without a prompt.
                if (eventCode == 17) {
                    StorageManager.getInstance().getData().removeEntry(
                            AbstractFlowManager.getInstance().getSelectedCard());
                    StorageManager.getInstance().persist();
                    AbstractFlowManager.getInstance().setSelectedCard(null);
                    if (StorageManager.getInstance().getData().getEntries().size() > 0) {
                        resetFlow();
                        AbstractFlowManager.getInstance().startFlowWithoutPrompt();
                    } else {
                        resetFlow();
                        AbstractFlowManager.getInstance().startRegistrationFlow(false);
                    }
                } else {
                    resetFlow();
                    AbstractFlowManager.getInstance().startFlowWithoutPrompt();
                }
            }
        } catch (ControllerException ex) {
            context.setHandler(PopupFactory.createExceptionDialog(ex));
        }
    }

    /**
     * Central dispatch for screen events.
     */
    @Override
    public void handleStep(int eventCode) {
        try {
            // States other than 46, 47, 38, 39 and 40 ignore the event.
            switch (context.getState()) {
                case 46:
                    handleWaitMessage(eventCode);
                    break;
                case 47:
                    handleValidationWait(eventCode);
                    break;
                case 38:
                    handleMessageResponse(eventCode);
                    break;
                case 39:
                    handlePasswordResult(eventCode);
                    break;
                case 40:
                    handleSecureChannelAbort(eventCode);
                    break;
                default:
                    break;
            }
        } catch (ControllerException ex) {
            // Embedded mode forwards errors to AutoLaunchManager unless a password check failed;
            // otherwise the flag is cleared and a dialog is shown on the active view when one
            // exists.
            if (embedded && !passwordFailed) {
                resetFlow();
                AutoLaunchManager.getInstance().redirectWithException(ex);
            } else {
                passwordFailed = false;
                if (AbstractFlowManager.getInstance() != null
                        && AbstractFlowManager.getInstance().getActiveView() != null) {
                    AbstractFlowManager.getInstance().getActiveView().setHandler(
                            PopupFactory.createExceptionDialog(ex));
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Render / activate
    // -------------------------------------------------------------------------

    @Override
    protected void render() {
        try {
            if (detailRequested) {
                // The action id goes into context data with NOTIFICATION origin, where
                // handleActionMessage reads it after SecureChannelTask fetches the details for the
                // active instance label and challenge.
                ContextDataManager.addEntryWithOrigin(actionId,
                        ContextDataManager.Type.SECURE_CHANNEL_ACTION_ID, ContextDataManager.Origin.NOTIFICATION);
                BackgroundTask task = new SecureChannelTask(context, session,
                        StorageManager.getActiveInstanceInfo().getLabel(), challenge);
                String progress = session.getLabel("DetailWaitMessage").getText();
                task.execute(SecureChannelTask.class.getName(), progress,
                        "DetailWaitMessage");
            } else {
                // The selection is cleared, and handleMessageResponse sets it again through
                // checkLicense.
                AbstractFlowManager.getInstance().setSelectedCard(null);
                if (embedded) {
                    // Embedded mode processes the stored data at once with code 17, which is
                    // non-zero and so never takes the cancel branch.
                    handleMessageResponse(17);
                } else {
                    context.setKeyStore(ScreenFactory.createTransactionInfoScreen(session));
                }
            }
        } catch (ControllerException ex) {
            if (embedded) {
                resetFlow();
                AutoLaunchManager.getInstance().redirectWithException(ex);
            } else if ("CameraPermissionRequired".equals(ex.getIdentifier())) {
                context.setHandler(PopupFactory.createExceptionDialog(ex, true));
            } else {
                context.setHandler(PopupFactory.createExceptionDialog(ex));
                resetFlow();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Message response
    // -------------------------------------------------------------------------

    /**
     * Parses and dispatches a secure channel message.
     */
    public void handleMessageResponse(int eventCode) throws ControllerException {
        if (eventCode == 0) {
            resetFlow();
            AbstractFlowManager.getInstance().tryDefaultHome();
            return;
        }
        String msg = null;
        // Source of the message: SERVER-origin context data after a detail request, embeddedData
        // in embedded mode, otherwise status text 12.
        if (detailRequested) {
            msg = (String) ContextDataManager.findEntryByTypeAndOrigin(
                    ContextDataManager.Type.SECURE_CHANNEL_MESSAGE, ContextDataManager.Origin.SERVER);
        } else {
            msg = embedded ? embeddedData : context.getStatusText(12);
        }
        ObjectResponse objectResponse = MessageParser.parse(msg);
        // A non-zero parser return code is mapped to an error text through PasswordHelper with
        // kind 3.
        if (objectResponse.getReturnCode() != 0) {
            throw new ControllerException(
                    PasswordHelper.getErrorMessageFor(session,
                            objectResponse.getReturnCode(), (byte) 3));
        }
        ActivationData data = objectResponse.getPayload();
        if (embedded && data.messageType != 3) {
            throw new ControllerException("TransactionMessageNotValid",
                    session.getError("TransactionMessageNotValid").getText());
        }
        switch (data.messageType) {
            case 0: {
                String profileName = AbstractCustomizationManager.getActiveProfile()
                        .getActivations().getMessage();
                if (profileName == null) {
                    throw new ControllerException("TransactionMessageNotValid",
                            session.getError("TransactionMessageNotValid").getText());
                }
                List<ActivationSection> sections2 = AbstractCustomizationManager.getActiveProfile()
                        .getActivations().getActivationSections();
                for (ActivationSection section : sections2) {
                    // Because of the && the cast to MultiDeviceActivation is evaluated only for
                    // the section whose identifier matches the profile message name, ignoring
                    // case; a pending license activation there rejects the message.
                    if (section.getIdentifier().toLowerCase()
                            .equals(profileName.toLowerCase()) && ((MultiDeviceActivation) section)
                            .getLicenseActivation().isPending()) {
                        throw new ControllerException("TransactionMessageImageNotValid",
                                session.getError("TransactionMessageImageNotValid").getText());
                    }
                }
                // The session's position in the profile's application items (-1 if absent) is
                // passed on to startVerification.
                int li = AbstractCustomizationManager.getActiveProfile().getApplications()
                        .getItems().indexOf(session);
                AbstractFlowManager.getInstance().startVerification(data, profileName,
                        context, li);
                break;
            }
            case 2: {
                handleDeactivation(data);
                context.process(PopupFactory.createDeactivationPopup(session));
                break;
            }
            case 3: {
                // The SERVER-origin challenge overwrites the field; a non-empty value takes the
                // action-id path, and a null or empty one takes the signing path.
                challenge = (String) ContextDataManager.findEntryByTypeAndOrigin(ContextDataManager.Type.CHALLENGE_KEY,
                        ContextDataManager.Origin.SERVER);
                if (!StringUtils.isEmpty(challenge)) {
                    handleActionMessage(data);
                } else {
                    handleCryptoRequest(data);
                }
                break;
            }
            default: {
                throw new ControllerException("TransactionMessageNotValid",
                        session.getError("TransactionMessageNotValid").getText());
            }
        }
    }

    // -------------------------------------------------------------------------
    // Setters / configuration
    // -------------------------------------------------------------------------

    public void enableEmbedded(String data) {
        // Embedded mode has no setter that turns it off again.
        embedded = true;
        embeddedData = data;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void enableDetailRequest() {
        detailRequested = true;
    }

    // The names the flow manager uses for a pushed secure channel action: its details are
    // requested from the server with the challenge of the notification.

    public void setFromNotification() {
        // Has the same effect as enableDetailRequest.
        enableDetailRequest();
    }

    public void setNotificationData(String challenge) {
        // Has the same effect as setChallenge.
        setChallenge(challenge);
    }
}
