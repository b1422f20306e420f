package activation3;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.NotificationManager2;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import app.auth.AbstractPinFallbackManager;
import app.auth.Keystore;
import app.auth.PasswordHelper;
import app.auth.RequestMessages;
import app.auth.SecureKeyCache;
import activation.RequestEntry;
import message.parse.DisplayOptions;
import app.fad.FadDocument;
import parser.MessageParser;
import app.response.PairedResponse;
import app.rules.PopupFactory;
import app.rules.ScreenFactory;
import app.rules.TransactionRules;
import app.screens.ScreenSettings;
import app.screens.TransactionSigningScreen;
import app.tasks.BackgroundTask;
import app.tasks.TransactionListTask;
import app.tasks.TransactionValidationTask;
import transaction.PendingTransaction;
import transaction.TransactionField;
import crypto.StringUtils;
import obneza.codec.ActivationData;
import protocol.Session;

import java.util.List;
import java.util.Map;

/**
 * TransactionFlowController: Flow controller for transaction signing and authorization.
 * <p>Pending transactions are fetched from the TDS server and displayed for selection.
 * The selected transaction is then signed, rejected or displayed in detail, and the
 * signed result is sent back for validation.</p>
 */
public class TransactionFlowController extends ProfileSelectionController
{
    /** When true, the transaction list is shown again when the flow finishes. */
    public static boolean refreshRequested;

    /** When true, finishing the flow in the list choice state goes back to the default home. */
    public static boolean cancelOnResume;

    /** Indicates that transaction processing is currently in progress. */
    public static boolean transactionInProgress;

    /** When true, finishing the flow in the list states neither shows the list nor leaves the flow. */
    public static boolean deferred;

    /** The signing options screen that provides access to flow state and settings */
    private final TransactionSigningScreen sessionContext;

    /**
     * Constructs a new TransactionFlowController in the given flow context.
     *
     * @param options the signing screen that holds the flow settings
     * @param dataSource the session managed by the controller
     */
    public TransactionFlowController(final TransactionSigningScreen options, final Session dataSource)
    {
        // The static flags are reset here because they are shared by every instance and would
        // otherwise carry over from a previous flow.
        super(dataSource);
        sessionContext = options;
        cancelOnResume = false;
        transactionInProgress = false;
        refreshRequested = false;
    }

    /**
     * Throws a ControllerException built from the given biometric fallback result entry.
     * If the result value is not empty, it is used as the message; otherwise, the flow
     * state 0 is switched to 31 and the originally intended message is used.
     *
     * @param originalMessage This is the message we would have displayed
     * @param result the fallback auth result entry (key = outcome, value = message/PIN)
     * @throws ControllerException always thrown with an appropriate user-facing message
     */
    private void failWithEntry(String originalMessage, Map.Entry<Integer, String> result) throws ControllerException
    {
        // If we got a specialized error message from the PIN fallback prompt, we show it.
        // Otherwise, we show the original message.
        if (!StringUtils.isEmpty(result.getValue()))
        {
            // A non-empty value from the fallback prompt takes precedence over the caller's
            // message, and the flow state is left unchanged.
            throw new ControllerException(result.getValue());
        }
        else
        {
            // Without a specialized message, the state is updated first
            if (context.getState() == 0)
            {
                // Only state 0 is moved to 31; any other state is kept as it is before the
                // exception leaves this method.
                context.setState(31);
            }
            throw new ControllerException(originalMessage);
        }
    }

    /**
     * Authenticates the parsed transaction request with the stored credential and
     * displays the resulting transaction screen with the settings of the signing screen.
     *
     * @param options the display options of the parsed request
     * @param request the parsed TDS message containing transaction details
     * @throws ControllerException if authentication or screen creation fails
     * @throws FakeException if the user cancels
     */
    private void sendTransactionRequest(final DisplayOptions options, final ActivationData request) throws ControllerException, FakeException
    {
        // Perform authentication of the request
        final PairedResponse result = SecureMessageUtils.authenticate(context.getStatusText(2), sessionContext, request, options.getKeyLength(), sessionContext.isAccepted());

        // Grab the settings of the signing screen, so we can apply them here
        final ScreenSettings settings = sessionContext.getSettings();

        // We generate the result screen
        context.setKeyStore(ScreenFactory.createResultScreen(sessionContext, options, result, false, settings.isCached(), settings.getTitle(), settings.getTimeoutSeconds()));
    }

    /**
     * Displays the TDS transaction list screen from previously fetched transaction data.
     * If no transactions are found, resets the flow and navigates to the default home.
     */
    private void showTransactionList()
    {
        // We get the list from the context data
        final List<PendingTransaction> pendingTransactions = (List<PendingTransaction>) ContextDataManager.findEntryByType(ContextDataManager.Type.TRANSACTION_LIST);

        // Only a non-empty list is shown
        if ((pendingTransactions != null) && !pendingTransactions.isEmpty())
        {
            // Now we simply show the list to the user so he can choose
            context.setKeyStore(ScreenFactory.createTdsListScreen(sessionContext, pendingTransactions));
        }
        else
        {
            // If there are no transactions to display
            resetFlow();
            // An empty or missing list is treated like a finished flow, so the user is not left on
            // an empty list screen.
            try
            {
                AbstractFlowManager.getInstance().tryDefaultHome();
            }
            catch (final ControllerException e)
            {
                // A navigation failure is shown as a dialog rather than rethrown, because this
                // method is called from finishFlow, which must not throw.
                context.setHandler(PopupFactory.createExceptionDialog(e));
            }
        }
    }

    /**
     * Handles a result from the TDS transaction list screen.
     * If cancel (0) is selected, navigates back to the default home. Otherwise, extracts
     * the selected transaction from the 200-offset coded value and starts processing it.
     *
     * @param result the result code from the TDS list (0 for cancel)
     * @throws ControllerException if processing fails
     */
    private void selectTransaction(final int result) throws ControllerException
    {
        // 0 is the cancel code; selections are encoded as 200 plus the list index, so a result of
        // 200 picks the first transaction and 203 picks the fourth.
        if (result == 0)
        {
            resetFlow();
            AbstractFlowManager.getInstance().tryDefaultHome();
        }
        else
        {
            // Get the pending transactions
            final List<PendingTransaction> pendingTransactions = (List<PendingTransaction>) ContextDataManager.findEntryByType(ContextDataManager.Type.TRANSACTION_LIST);

            // We substract 200 from the result to get the index of the transaction
            final PendingTransaction pendingTransaction = pendingTransactions.get(result - 200);
            // Only one selected transaction is kept at a time; later steps read it back through
            // findEntryByType, so an earlier selection must be removed first.
            ContextDataManager.removeEntriesOfType(ContextDataManager.Type.SELECTED_TRANSACTION);
            ContextDataManager.addEntry(pendingTransaction, ContextDataManager.Type.SELECTED_TRANSACTION);
            // The selection is stored before startTransaction so that processTransaction and
            // handleResponse can find it later.
            startTransaction(pendingTransaction);
        }
    }

    /**
     * Processes the user's choice for the selected transaction.
     * Cancel goes back to the list or home, 31 sends a rejection request, and any other
     * result signs the transaction, either from the parsed message or from the
     * transaction fields with the entered or biometric-protected credential.
     *
     * @param result the result code (0 for cancel, 31 for rejection, other for signing)
     * @throws ControllerException if processing fails
     * @throws FakeException if the user cancels during fallback authentication
     */
    private void handleSelection(final int result) throws ControllerException, FakeException
    {
        // Get selected message
        final PendingTransaction pendingTransaction = (PendingTransaction) ContextDataManager.findEntryByType(ContextDataManager.Type.SELECTED_TRANSACTION);

        // Cancel
        if (result == 0)
        {
            // We check how many transactions are pending
            final List<PendingTransaction> transactionList = (List<PendingTransaction>) ContextDataManager.findEntryByType(ContextDataManager.Type.TRANSACTION_LIST);

            // If there was only one pending transaction, we reset the flow and go to default home
            if (transactionList.size() == 1)
            {
                // With a single pending transaction, going back to the list would show the same
                // one entry again, so the flow leaves for the default home.
                resetFlow();
                AbstractFlowManager.getInstance().tryDefaultHome();
            }
            else
            {
                // If there are multiple transactions, we go back to the list
                context.setKeyStore(ScreenFactory.createTdsListScreen(sessionContext, transactionList));
            }
        }
        // Rejection
        else if (result == 31)
        {
            // 31 is the rejection code on the details and message screens; the rejection needs
            // only the message id.
            rejectTransaction(pendingTransaction.getIdentifier());
        }
        // Signing action
        else
        {
            final boolean validated = sessionContext.isValidated();
            if (!validated)
            {
                final FadDocument instance = StorageManager.getActiveInstanceInfo();
                // The array size comes from the field count of the list entry, and each field is
                // placed at its 1-based index minus one; fields with index 0 or less are skipped.
                // A field index larger than the field count throws ArrayIndexOutOfBoundsException.
                final String[] requestFlags = new String[instance.findEntryById(sessionContext.getListIndex()).getChecksum()];

                for (final TransactionField message : pendingTransaction.getFields())
                {
                    if (message.getDtfIndex() > 0)
                    {
                        requestFlags[message.getDtfIndex() - 1] = message.getValue();
                    }
                }

                // finishFlow checks this flag to decide whether a FakeException raised during
                // signing ends with a normal exit.
                transactionInProgress = true;

                final String credential;
                // Biometrics are used only when the rule allows it and no secret is cached yet;
                // after one successful biometric read, the cached secret lets later calls take the
                // entered credential path.
                if (TransactionRules.hasDisabledOption() && !SecureKeyCache.hasSecret())
                {
                    // We select biometric based on the preference
                    final FadDocument activeInstance = StorageManager.getActiveInstanceInfo();
                    final String authFailureMessage;
                    // Channel mode 0 selects the fingerprint texts; any other value selects the
                    // face texts.
                    if (TransactionRules.getChannelMode() == 0)
                    {
                        authFailureMessage = sessionContext.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                    }
                    else
                    {
                        authFailureMessage = sessionContext.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
                    }

                    // We prompt for the authentication that corresponds to the channel mode
                    final Map.Entry<Integer, String> authResult = promptFallbackChoice(activeInstance, authFailureMessage);
                    // Depending on the result of the authentication, we behave differently
                    if (authResult.getKey() == 1)
                    {
                        // failAuthentication always throws, so the return only satisfies the
                        // compiler's definite assignment of credential.
                        failAuthentication(authFailureMessage, authResult);
                        return;
                    }
                    else if (authResult.getKey() == 2)
                    {
                        // Key 2 means the user cancelled; FakeException is caught by
                        // handleOtherEvent, which finishes the flow.
                        throw new FakeException();
                    }
                    // Fallback method (PIN)
                    else if (authResult.getKey() == 3)
                    {
                        final String fallbackMessage;
                        if (TransactionRules.getChannelMode() == 0)
                        {
                            fallbackMessage = sessionContext.getLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                        }
                        else
                        {
                            fallbackMessage = sessionContext.getLabel("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                        }
                        // And now we do a UI prompt for the fallback
                        final Map.Entry<Integer, String> fallbackAuthResult = AbstractPinFallbackManager.getInstance().resolvePinFallback(fallbackMessage, sessionContext.getButton("Cancel").getText(), sessionContext.getButton("OK").getText(), activeInstance.getPinPolicy());
                        // The PIN fallback uses the same result keys as the biometric prompt: 1
                        // for failure and 2 for cancel; any other key carries the PIN in the
                        // value.
                        if(fallbackAuthResult.getKey() == 1)
                        {
                            // failAuthentication throws here, so credential is assigned only on
                            // success.
                            failAuthentication(authFailureMessage, fallbackAuthResult);
                        }
                        else if (fallbackAuthResult.getKey() == 2)
                        {
                            throw new FakeException();
                        }
                        credential = fallbackAuthResult.getValue();
                    }
                    else
                    {
                        // After a successful biometric read, the stored password is used and
                        // cached, so later steps skip the prompt.
                        credential = Keystore.getInstance().getPassword(activeInstance.getId());
                        SecureKeyCache.store(credential);
                    }
                }
                else
                {
                    // Without biometrics, the credential comes from status text 2, which is the
                    // value entered on the password screen.
                    credential = context.getStatusText(2);
                }

                final PairedResponse response = PasswordHelper.generateChallengeResponse(sessionContext, sessionContext.getListIndex(), credential, requestFlags, sessionContext.isAccepted());
                // The flag is cleared only after a successful response; if an exception is thrown,
                // it stays set until the next constructor call.
                transactionInProgress = false;

                // Through the policy we know if result screen is necessary
                if (sessionContext.getSettings().isRequired())
                {
                    // We need to store this response so it appears correctly in the confirm screen
                    ContextDataManager.removeEntriesOfType(ContextDataManager.Type.RESPONSE);
                    // handleResponse reads this entry when the user confirms on the action screen,
                    // so any older response is replaced.
                    ContextDataManager.addEntry(response, ContextDataManager.Type.RESPONSE);

                    context.setKeyStore(ScreenFactory.createActionScreen(sessionContext, response));
                }
                // We move directly and create the request ourselves
                else
                {
                    // Without a confirmation screen, the response goes straight to validation.
                    validateTransaction(response.getPrimary(), pendingTransaction.getIdentifier());
                }
            }
            else
            {
                transactionInProgress = true;

                // Parse the request of the transaction
                final ActivationData signedRequest = MessageParser.parse(pendingTransaction.getSecureChannelMessage()).getPayload();
                // The display options choose between showing the result screen and authenticating
                // and validating directly.
                final DisplayOptions options = SecureMessageUtils.parseRequest(signedRequest, sessionContext);

                if (sessionContext.getSettings().isRequired())
                {
                    sendTransactionRequest(options, signedRequest);
                }
                else
                {
                    processTransaction(signedRequest, options.getKeyLength());
                }
                // This line is reached only when no exception is thrown; a FakeException from
                // processTransaction is handled there, so the flag is still cleared in that case.
                transactionInProgress = false;
            }
        }
    }

    /**
     * Processes the user's choice on the credential entry screen.
     * Cancel (0) goes back to the default home; any other choice fetches the TDS list
     * with the entered credential, except for choice 18 without a credential.
     *
     * @param result the result code from the screen (0 = cancel)
     * @throws ControllerException if processing fails
     */
    private void handleChoice(final int result) throws ControllerException
    {
        // Cancel
        if (result == 0)
        {
            resetFlow();
            AbstractFlowManager.getInstance().tryDefaultHome();
        }
        else
        {
            try
            {
                // Choice 18 fetches the list only when a credential was entered; any other
                // non-zero choice fetches it even when status text 2 is null.
                if (result != 18 || context.getStatusText(2) != null)
                {
                    fetchTdsList(context.getStatusText(2));
                }
            }
            catch (final FakeException e)
            {
                // A user cancel during the biometric prompt ends the flow instead of showing an
                // error.
                finishFlow();
            }
        }
    }

    /**
     * Handles user response from the confirmation screen after a transaction is signed.
     * A result of 10 indicates approval/confirmation; proceed with sending a signing validation request.
     * Any other result resets the flow and navigates home.
     *
     * @param result the result code from the result screen (10 = approve/confirm)
     * @throws ControllerException if validation or navigation fails
     */
    private void handleResponse(final int result) throws ControllerException
    {
        // Only 10 confirms. Any other code, including 0, leaves the flow for the default home and
        // does not send the stored response.
        if (result == 10) // Approve/confirm
        {
            final PairedResponse transactionResponse = (PairedResponse) ContextDataManager.findEntryByType(ContextDataManager.Type.RESPONSE);
            final PendingTransaction message = (PendingTransaction) ContextDataManager.findEntryByType(ContextDataManager.Type.SELECTED_TRANSACTION);
            validateTransaction(transactionResponse.getPrimary(), message.getIdentifier());
        }
        else // Cancel
        {
            resetFlow();
            AbstractFlowManager.getInstance().tryDefaultHome();
        }
    }

    /**
     * Signs the selected transaction with the entered credential and sends it for validation; a
     * cancel during signing finishes the flow.
     */
    private void processTransaction(ActivationData signedRequest, int mode) throws ControllerException
    {
        try
        {
            final PendingTransaction pendingMessage = (PendingTransaction) ContextDataManager.findEntryByType(ContextDataManager.Type.SELECTED_TRANSACTION);

            // Sign and authorize the transaction
            final PairedResponse result = SecureMessageUtils.authenticate(context.getStatusText(2), sessionContext, signedRequest, mode, sessionContext.isAccepted());

            // Now we validate/send it to the Back-End
            validateTransaction(result.getPrimary(), pendingMessage.getIdentifier());

        }
        catch (final FakeException allowed)
        {
            // A cancel is expected here and is not reported as an error.
            finishFlow();
        }
    }

    /**
     * Shows the biometric prompt for the current channel mode and returns its result entry: key 1
     * for failure, 2 for cancel, 3 for a fallback request, any other key for success.
     */
    private Map.Entry<Integer, String> promptFallbackChoice(FadDocument activeInstance, String authFailureMessage)
    {
        // We select biometric based on the preference
        final String authFallbackPrompt;
        if (TransactionRules.getChannelMode() == 0)
        {
            authFallbackPrompt = sessionContext.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText();
        }
        else
        {
            authFallbackPrompt = sessionContext.getLabel("BiometricFaceRecognitionDescriptionMessage").getText();
        }
        // The fallback button is offered only when fallback is enabled in the profile and the
        // keystore holds a non-empty password for the instance.
        final String fallbackActivate = sessionContext.getButton("Fallback").getText();
        // The fallback is only offered when enabled and a stored password exists
        final boolean allowedFallback = AbstractCustomizationManager.getActiveProfile().getActivationSettings().isBiometricEnabled() && Keystore.getInstance().getPassword(activeInstance.getId()) != null && !Keystore.getInstance().getPassword(activeInstance.getId()).isEmpty();
        // We prompt for the authentication that corresponds to the channel mode
        final Map.Entry<Integer, String> authResult = Keystore.getInstance().promptBiometric(authFallbackPrompt, TransactionRules.getChannelMode(), sessionContext.getButton("Cancel").getText(), authFailureMessage, fallbackActivate, allowedFallback);
        return authResult;
    }

    /**
     * <p>Retrieves the list of current pending transactions from the TDS server.</p>
     *
     * <p>This is done by generating a response without transaction fields
     * and sending it with the list request.</p>
     *
     * @param password the password from the entry screen, or null
     * @throws ControllerException
     * @throws FakeException
     */
    private void fetchTdsList(final String password) throws ControllerException, FakeException
    {
        final String passwordToUse;
        if (TransactionRules.hasDisabledOption() && !SecureKeyCache.hasSecret())
        {
            // We select biometric based on the preference
            final FadDocument activeInstance = StorageManager.getActiveInstanceInfo();
            final String authFailureMessage;
            if (TransactionRules.getChannelMode() == 0)
            {
                authFailureMessage = sessionContext.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
            }
            else
            {
                authFailureMessage = sessionContext.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
            }

            // We prompt for the authentication that corresponds to the channel mode
            final Map.Entry<Integer, String> authResult = promptFallbackChoice(activeInstance, authFailureMessage);

            // Depending on the result of the authentication, we behave differently
            if (authResult.getKey() == 1)
            {
                // failWithEntry always throws; the return is never reached and only satisfies the
                // compiler.
                failWithEntry(authFailureMessage, authResult);
                return;
            }
            else if (authResult.getKey() == 2)
            {
                throw new FakeException();
            }
            // Fallback method (PIN)
            else if (authResult.getKey() == 3)
            {
                final String fallbackMessage;
                if (TransactionRules.getChannelMode() == 0)
                {
                    fallbackMessage = sessionContext.getLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                }
                else
                {
                    fallbackMessage = sessionContext.getLabel("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                }

                // And now we do a UI prompt for the fallback
                final Map.Entry<Integer, String> fallbackAuthResult = AbstractPinFallbackManager.getInstance().resolvePinFallback(fallbackMessage, sessionContext.getButton("Cancel").getText(), sessionContext.getButton("OK").getText(), activeInstance.getPinPolicy());

                if(fallbackAuthResult.getKey() == 1)
                {
                    // Unlike the signing path, this uses failWithEntry, which can also move state
                    // 0 to 31 when the prompt gives no message.
                    failWithEntry(authFailureMessage, fallbackAuthResult);
                }
                else if (fallbackAuthResult.getKey() == 2)
                {
                    throw new FakeException();
                }
                passwordToUse = fallbackAuthResult.getValue();
            }
            else
            {
                passwordToUse = Keystore.getInstance().getPassword(activeInstance.getId());

                //SET CACHE:
                SecureKeyCache.store(passwordToUse);
            }
        }
        else
        {
            // The password may be null when it comes from proceed, because that path has no entry
            // screen.
            passwordToUse = password;
        }


        // The list request carries a response with no transaction fields, generated from the
        // pending count, and uses isConfirmed instead of isAccepted.
        final PairedResponse tdsListResponse = PasswordHelper.generateChallengeResponse(sessionContext, sessionContext.getPendingCount(), passwordToUse, null, sessionContext.isConfirmed());

        // Prepare a listener for the data retrieval operation
        final BackgroundTask tdsListTask = new TransactionListTask(sessionContext, context, tdsListResponse.getPrimary());
        final String tdsRetrievalMsg = sessionContext.getLabel("GetTDSListWaitMessage").getText();
        // The task runs in the background with a wait message, and its result comes back through
        // the flow's events, so this method returns before the list is known.
        tdsListTask.execute(TransactionListTask.class.getName(), tdsRetrievalMsg, "GetTDSListWaitMessage");
    }

    /**
     * Initiates a transaction rejection.
     *
     * @param messageId the Id of the message to reject
     */
    private void rejectTransaction(final String messageId)
    {
        // Cleanup of all old entries
        ContextDataManager.removeEntriesOfType(ContextDataManager.Type.TRANSACTION_LIST);

        // Prepare a listener for the data retrieval operation
        final BackgroundTask s100TdsResetTask = new TransactionValidationTask(sessionContext, context, messageId);
        final String validationMsg = sessionContext.getLabel("TransactionRejectionWaitMessage").getText();
        // The rejection constructor takes only the message id, with no signed response.
        s100TdsResetTask.execute(TransactionValidationTask.class.getName(), validationMsg, "TransactionRejectionWaitMessage");
    }

    /**
     * <p>Validates a signed transaction.</p>
     *
     * <p>Depending on the screen settings, the request is sent to the TDS server in a
     * background task, or the flow is reset and a transaction request event is processed.</p>
     *
     * @param request the signed response of the transaction
     * @param messageId TDS message identifier
     * @throws ControllerException If the generated request can't be processed
     */
    private void validateTransaction(final String request, final String messageId) throws ControllerException
    {
        // Cleanup of all old entries
        ContextDataManager.removeEntriesOfType(ContextDataManager.Type.TRANSACTION_LIST);

        // When the settings are locked, the request goes to the server in a background task;
        // otherwise it is passed to the flow manager as an OTP transaction request event after the
        // reset.
        if (sessionContext.getSettings().isLocked())
        {
            // Prepare a listener for the data retrieval operation
            final BackgroundTask s100TdsSelectionTask = new TransactionValidationTask(sessionContext, context, request, messageId);
            final String tdsValidationMsg = sessionContext.getLabel("TransactionValidationtWaitMessage").getText();
            s100TdsSelectionTask.execute(TransactionValidationTask.class.getName(), tdsValidationMsg, "TransactionValidationtWaitMessage");
        }
        else
        {
            // The flow is reset before the event is processed, because processing the event may
            // start another flow.
            resetFlow();
            AbstractFlowManager.getInstance().processEvent(RequestMessages.buildOtpTransactionRequest(sessionContext, request, messageId));
        }
    }

    /**
     * Throws a ControllerException built from the given PIN authentication result entry.
     * If the result value is not empty, it is used as the message; otherwise the default message is used.
     * @param defaultMessage The generic message we would use if we don't want to refine
     * @param authResult the PIN auth result entry
     * @throws ControllerException always thrown with an appropriate user-facing message
     */
    private void failAuthentication(String defaultMessage, Map.Entry<Integer, String> authResult) throws ControllerException
    {
        if (StringUtils.isEmpty(authResult.getValue()))
        {
            throw new ControllerException(defaultMessage);
        }
        else
        {
            throw new ControllerException(authResult.getValue());
        }
    }


    /**
     * Reloads the flow.
     * If the positive limit rule applies and the user accepted or confirmed,
     * restarts the flow; otherwise renders the current state.
     */
    @Override
    public void reload()
    {
        // Without the positive limit rule, reload always just renders again.
        if (TransactionRules.hasPositiveLimit())
        {
            final boolean didUserAccept = sessionContext.isAccepted();

            if (didUserAccept || sessionContext.isConfirmed())
            {
                restartFlow();
            }
            else
            {
                render();
            }
        }
        else
        {
            render();
        }
    }

    /**
     * Starts the flow again once the geolocation sent with the response is known.
     */
    private void restartFlow()
    {
        checkGeolocation();
    }

    /**
     * Finishes the current flow and navigates to the next screen based on context state.
     * Handles various cleanup, state resets, and navigation based on the current state.
     */
    @Override
    public void finishFlow()
    {
        // Go back to the home screen or the transaction list
        try
        {
            // When the flow manager retains the flow, nothing is done here apart from clearing
            // refreshRequested in finally.
            if (!AbstractFlowManager.getInstance().retained)
            {
                final int currentState = context.getState();
                switch (currentState)
                {
                    case 0:
                        resetFlow();
                        AbstractFlowManager.getInstance().tryDefaultHome();
                        break;

                    case 1:
                    case 2:
                        // This check repeats the outer condition, so it is always true here.
                        if (!AbstractFlowManager.getInstance().retained)
                        {
                            resetFlow();
                        }
                        break;

                    case 8:
                    case 13:
                    case 39:
                        // A requested refresh shows the list again, even when the settings require
                        // a result screen.
                        if (refreshRequested)
                        {
                            showTransactionList();
                        }
                        else if (sessionContext.getSettings().isRequired() || transactionInProgress)
                        {
                            // Normal exit
                            super.finishFlow();
                        }
                        else
                        {
                            // While deferred is set, the flow stays on its current screen.
                            if (!deferred)
                            {
                                if (TransactionRules.hasCurrentCardActive())
                                {
                                    showTransactionList();
                                }
                                else
                                {
                                    resetFlow();
                                    AbstractFlowManager.getInstance().restoreFlow();
                                }
                            }
                        }
                        break;

                    case 20:
                        if (!deferred)
                        {
                            showTransactionList();
                        }
                        break;

                    case 7:
                        // cancelOnResume is reset only by the constructor, so once set it stays in
                        // effect for later finishes.
                        if (TransactionFlowController.cancelOnResume)
                        {
                            resetFlow();
                            AbstractFlowManager.getInstance().tryDefaultHome();
                        }
                        else
                        {
                            // Normal exit
                            super.finishFlow();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        catch (final ControllerException e)
        {
            context.setHandler(PopupFactory.createExceptionDialog(e));
        }
        finally
        {
            // The refresh is a one-shot request and is cleared however this method exits.
            refreshRequested = false;
        }
    }

    /**
     * Renders the current state of the transaction flow to the user interface.
     * <ul>
     *     <li>If a valid notification exists, proceed immediately</li>
     *     <li>If multiple instance cards are configured and the transaction rules allow,
     *         present the user with a choice of instance cards to use</li>
     *     <li>Otherwise, selects the first card when entries are valid and proceeds.</li>
     * </ul>
     */
    @Override
    protected void render()
    {
        try
        {
            if (NotificationManager2.hasValidNotification()) {
                // A valid notification skips card selection.
                proceed();
            } else {
                // The card list is shown only when there is more than one entry and all entries
                // are valid; otherwise the first stored card is selected only if the entries are
                // valid.
                if (TransactionRules.allEntriesValid() && TransactionRules.hasFlag() && TransactionRules.countEntries() > 1) {
                    context.setKeyStore(ScreenFactory.createInstanceListScreen());
                } else {
                    if (TransactionRules.allEntriesValid()) {
                        // This assumes at least one stored card; an empty list would throw
                        // IndexOutOfBoundsException.
                        AbstractFlowManager.getInstance().setSelectedCard((RequestEntry) StorageManager.getInstance().getData().getCards().get(0));
                    }
                    proceed();
                }
            }
        } catch (ControllerException e) {
            context.setHandler(PopupFactory.createExceptionDialog(e));
            // The reset happens after the dialog is queued, so the dialog still shows the error
            // from this flow.
            resetFlow();
        }
    }

    /**
     * Handles the skip action by resetting the flow and going to the default home screen.
     *
     * @throws ControllerException if navigation fails
     */
    @Override
    protected void onSkip() throws ControllerException {
        resetFlow();
        AbstractFlowManager.getInstance().tryDefaultHome();
    }

    /**
     * Dispatches non-standard events (choices, selections) to the appropriate handler
     * based on the current flow state.
     *
     * @param result the result code or event type
     */
    @Override
    public void handleOtherEvent(int result)
    {
        try {
            // States 8 and 39 are the details and message screens, 13 and 46 are the list screens,
            // and 20 and 40 are the confirmation screens; other states ignore the event.
            switch (context.getState()) {
                case 7:
                    handleChoice(result);
                    break;
                case 8:
                case 39:
                    try {
                        handleSelection(result);
                    } catch (FakeException e) {
                        // A user cancel during signing finishes the flow according to the state it
                        // has reached.
                        finishFlow();
                    }
                    break;
                case 13:
                case 46:
                    selectTransaction(result);
                    break;
                case 20:
                case 40:
                    handleResponse(result);
                    break;
            }
        } catch (ControllerException e) {
            context.setHandler(PopupFactory.createExceptionDialog(e));
        }
    }

    @Override
    public void onResult(int result) {

    }

    /**
     * Proceeds with the flow: shows the password entry screen when offline use applies,
     * otherwise fetches the TDS transaction list.
     *
     * @throws ControllerException if processing fails
     */
    @Override
    protected void proceed() throws ControllerException
    {
        // In offline mode the password is entered first, and handleChoice then fetches the list
        // with it.
        if(TransactionRules.canUseOffline())
        {
            context.setKeyStore(ScreenFactory.createPasswordEntryScreen(sessionContext));
        }
        // This is a regular result that should be sent through the normal TDS process
        else
        {
            try
            {
                // The online path passes no password; the credential comes from biometrics, the
                // cache or null.
                fetchTdsList(null);
            }
            catch (final FakeException allowed)
            {
                finishFlow();
            }
        }
    }

    /**
     * Starts processing a specific transaction.
     * Without validation, the transaction details are displayed. Otherwise the message
     * is parsed and, depending on the rules, display options and screen settings, the
     * message screen is shown, the result screen is shown, or the transaction is signed directly.
     *
     * @param pendingTransaction the transaction message to sign or authorize
     * @throws ControllerException if processing fails
     */
    public void startTransaction(final PendingTransaction pendingTransaction) throws ControllerException
    {
        try
        {
            final boolean validated = sessionContext.isValidated();
            if (validated)
            {
                // Parse the request to display
                final ActivationData signedRequest = MessageParser.parse(pendingTransaction.getSecureChannelMessage()).getPayload();
                final DisplayOptions options = SecureMessageUtils.parseRequest(signedRequest, sessionContext);

                // For offline or display-only requests, the message screen is shown unless the
                // settings require a result screen and neither condition holds, which cannot
                // happen here. The result is that this branch always shows the message screen.
                if (TransactionRules.canUseOffline() || options.isCompressed())
                {
                    AbstractFlowManager.getInstance().prepareTransactionDisplay();
                    if (!sessionContext.getSettings().isRequired() || TransactionRules.canUseOffline() || options.isCompressed())
                    {
                        context.setKeyStore(ScreenFactory.createMessageScreen(sessionContext, options));
                    }
                    else
                    {
                        sendTransactionRequest(options, signedRequest);
                    }
                }
                else
                {
                    if (sessionContext.getSettings().isRequired())
                    {
                        sendTransactionRequest(options, signedRequest);
                    }
                    else if (sessionContext.isListLoaded())
                    {
                        context.setKeyStore(ScreenFactory.createMessageScreen(sessionContext, options));
                    }
                    else
                    {
                        processTransaction(signedRequest, options.getKeyLength());
                    }
                }
            }
            else
            {
                AbstractFlowManager.getInstance().prepareTransactionDisplay();
                // Without validation, the details screen is shown, and signing starts later from
                // handleSelection.
                context.setKeyStore(ScreenFactory.createTdsDetailsScreen(sessionContext, pendingTransaction));
            }
        }
        catch (final FakeException allowed)
        {
            // A user cancel during authentication finishes the flow instead of raising an error.
            finishFlow();
        }
    }
}
