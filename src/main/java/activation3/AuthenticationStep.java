package activation3;

import app.auth.AbstractPinFallbackManager;
import app.auth.Keystore;
import app.auth.PasswordHelper;
import app.auth.ResponseParser;
import app.auth.SecureKeyCache;
import app.fad.FadDocument;
import app.fad.LengthBounds;
import app.fad.StringUtil;
import app.net.request.ServerRequest;
import app.response.PairedResponse;
import app.response.SyncResponse.ResponseInfo;
import app.rules.PopupFactory;
import app.rules.ScreenFactory;
import app.rules.TransactionRules;
import app.screens.ActionScreen;
import app.screens.DataFieldConfig;
import app.tasks.BackgroundTask;
import app.tasks.MessageDisplayTask;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.FlowStep;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import crypto.StringUtils;
import protocol.Session;

import java.util.Hashtable;
import java.util.Map.Entry;

/**
 * Controller for the authentication flow.
 */
public class AuthenticationStep extends ProfileSelectionController {

    private ActionScreen imageConfig;
    private int itemIndex;
    private boolean validationPending = false;
    private boolean fakeDetected = false; // Flag to track fake detection

    /**
     * Creates a new AuthenticationStep controller.
     *
     * @param newContext the session in which the controller operates
     * @param index      the index of the entry to authenticate
     */
    public AuthenticationStep(Session newContext, int index) {
        super(newContext);
        loadImageConfig(newContext, index);
    }

    /**
     * Validates the data fields, checking length and special expected fields.
     *
     * @param dataFields the data fields
     * @throws ControllerException if the data field check failed
     */
    private void validateDataFields(Hashtable<String, String> dataFields) throws ControllerException {
        // Data fields are collected into zero-based slots, so "DTF1" lands in slot 0 and "DTF8" in
        // slot 7.
        Hashtable<Integer, String> dtfData = new Hashtable<>();
        int dtfCount = 0;

        // A "CHALLENGE" entry takes precedence over all "DTF" keys and fills slot 0 alone; any
        // "DTF" keys are then ignored.
        if (dataFields.containsKey("CHALLENGE")) {
            dtfCount = 1;
            dtfData.put(0, dataFields.get("CHALLENGE"));
        } else {
            // The count is set by the highest key present rather than by how many are present:
            // with only "DTF1" and "DTF3", dtfCount is 3 and slot 1 stays empty.
            if (dataFields.containsKey("DTF1")) {
                dtfCount = 1;
                dtfData.put(0, dataFields.get("DTF1"));
            }
            if (dataFields.containsKey("DTF2")) {
                dtfCount = 2;
                dtfData.put(1, dataFields.get("DTF2"));
            }
            if (dataFields.containsKey("DTF3")) {
                dtfCount = 3;
                dtfData.put(2, dataFields.get("DTF3"));
            }
            if (dataFields.containsKey("DTF4")) {
                dtfCount = 4;
                dtfData.put(3, dataFields.get("DTF4"));
            }
            if (dataFields.containsKey("DTF5")) {
                dtfCount = 5;
                dtfData.put(4, dataFields.get("DTF5"));
            }
            if (dataFields.containsKey("DTF6")) {
                dtfCount = 6;
                dtfData.put(5, dataFields.get("DTF6"));
            }
            if (dataFields.containsKey("DTF7")) {
                dtfCount = 7;
                dtfData.put(6, dataFields.get("DTF7"));
            }
            if (dataFields.containsKey("DTF8")) {
                dtfCount = 8;
                dtfData.put(7, dataFields.get("DTF8"));
            }
        }

        FadDocument fad = StorageManager.getFadDocument();
        // The checksum of the selected response info serves as the number of data fields the
        // document expects for this entry.
        byte expectedFields = fad.getResponseInfo(imageConfig.getSelectedIndex()).getChecksum();

        // More fields than expected is rejected here, before the loop below indexes the data field
        // configuration by position.
        if (dtfCount > expectedFields) {
            throw new ControllerException("ImageInvalid", imageConfig.getError("ImageInvalid").getText());
        }

        DataFieldConfig[] dataFieldsConfig = imageConfig.getDataFields();

        // A field of type 1 must be present and any other type must be absent, so scanned input
        // covers exactly the type 1 slots.
        for (int i = 0; i < expectedFields; i++) {
            if (dataFieldsConfig[i].getValue() != 1 && dtfData.containsKey(i)
                    || dataFieldsConfig[i].getValue() == 1 && !dtfData.containsKey(i)) {
                throw new ControllerException("ImageInvalid", imageConfig.getError("ImageInvalid").getText());
            }

            if (dtfData.containsKey(i)) {
                String dtfValue = dtfData.get(i);

                // The length is only checked for slots that were actually supplied; slots that are
                // absent and not of type 1 are left to be filled later.
                if (LengthBounds.isInvalid(imageConfig, fad, i, dtfValue)) {
                    throw new ControllerException("ImageInvalid", imageConfig.getError("ImageInvalid").getText());
                }
            }
        }
    }

    /**
     * Determines whether the request URL contains the user identifier placeholder variable.
     *
     * @param request the request.
     * @return Boolean: success of the containment check.
     */
    protected static boolean containsUserIdentifier(ServerRequest request) {
        String[] userIdentifier = new String[] { "%_UserIdentifier_%" };

        // The check is a plain substring search on the URL for the literal placeholder text, so
        // any URL containing it matches.
        return request.getUrl().indexOf(userIdentifier[0]) != -1;
    }

    /**
     * Handles a controller event occurring in the initial state.
     *
     * @param type the event
     * @throws ControllerException if there was a problem handling the event
     */
    private void handleInitialStep(int type) throws ControllerException {
        // Event 0 is the cancel button and event 9 is the back button; any other event submits the
        // response.
        if (type == 0) {
            // User has clicked the cancel button
            if (!TransactionRules.isVerificationRequired() && !TransactionRules.isSecondSlotUsed(imageConfig)
                    && TransactionRules.hasSelectedItem()) {
                // Skip
                context.reset();
            } else {
                resetFlow();
                AbstractFlowManager.getInstance().restartFlow();
            }
        } else if (type == 9) {
            // User has clicked the back button
            resetFlow();
            AbstractFlowManager.getInstance().showInstanceSelection();
        } else {
            if (TransactionRules.hasDisabledOption()) {
                // When biometrics are enabled, an empty string is passed because submitResponse
                // takes the PIN from the biometric prompt instead.
                submitResponse("");
            } else {
                String status1 = context.getStatusText(2);

                submitResponse(status1);
            }
        }
    }

    /**
     * Handles a controller event occurring in the scan interface.
     *
     * @param type the event
     * @throws ControllerException if there was a problem handling the event
     */
    private void handleDataFieldsInput(int type) throws ControllerException {
        if (type == 0) {
            // User has clicked the cancel button
            resetFlow();
            AbstractFlowManager.getInstance().restartFlow();
        } else {
            String status1 = context.getStatusText(12);
            // If status text 15 is missing, a PIN length of 2 is assumed; a value that is present
            // but not numeric makes parseInt throw NumberFormatException.
            int pinLength = context.getStatusText(15) != null
                    ? Integer.parseInt(context.getStatusText(15)) : 2;
            ResponseInfo cardConfig = StorageManager.getFadDocument()
                    .getResponseInfo(imageConfig.getSelectedIndex());
            // More than one expected field marks the scan as multi-factor, and this changes how
            // ResponseParser splits the scanned text.
            boolean isMultiFactor = cardConfig.getChecksum() > 1;
            Hashtable<String, String> dataFields = ResponseParser
                    .parse(status1, pinLength, imageConfig, isMultiFactor);

            // Validation must run before the array is filled, because it guarantees that each
            // expected slot is present or absent as its type requires.
            validateDataFields(dataFields);

            // The array is sized by the expected field count, so a challenge fills only slot 0 and
            // the other slots stay null.
            String[] dataFieldsArray = new String[cardConfig.getChecksum()];

            if (dataFields.containsKey("CHALLENGE")) {
                dataFieldsArray[0] = dataFields.get("CHALLENGE");
            } else {
                for (int i = 0; i < cardConfig.getChecksum(); i++) {
                    dataFieldsArray[i] = dataFields.get("DTF" + (i + 1));
                }
            }

            // The fields are stored with scanner origin, which is where submitResponse reads them
            // back when no auto-launch fields exist.
            ContextDataManager.addEntryWithOrigin(dataFieldsArray, Type.DATA_FIELDS,
                    Origin.SCANNER);

            // The data field screen is shown whenever it is enabled, the entry is waiting, or the
            // rules require it; only in all other cases is the response generated at once.
            if (TransactionRules.canUseOffline() || imageConfig.isWaiting()
                    || TransactionRules.isFirstSlotUsed(imageConfig)) {
                AbstractFlowManager.getInstance().prepareScreen();
                context.showScreen(ScreenFactory.createDataFieldsScreen(imageConfig, dataFieldsArray, false));
            } else {
                submitResponse(null);
            }
        }
    }

    /**
     * Handles a control event occurring in the response interface.
     *
     * @param type the event
     * @throws ControllerException if there was a problem handling the event
     */
    private void handleResponseStep(int type) throws ControllerException {
        // Event 10 resends a response already computed, using the response and data fields stored
        // earlier with ContextDataManager.addEntry.
        if (type == 10) {
            PairedResponse response = (PairedResponse) ContextDataManager
                    .findEntryByType(Type.RESPONSE);
            String[] dataFields = (String[]) ContextDataManager
                    .findEntryByType(Type.DATA_FIELDS);

            handleServerResponse(response.getPrimary(), dataFields);
        } else if (type == 9) {
            // User has clicked the back button
            resetFlow();
            AbstractFlowManager.getInstance().showInstanceSelection();
        } else if (type == 29) {
            resetFlow();
            AbstractFlowManager.getInstance().returnToMenu(false);
        } else if (TransactionRules.isModeTwo() && TransactionRules.hasSelectedItem()
                && !TransactionRules.hasFlag() && !TransactionRules.hasSecondaryCard()) {
            context.reset();
        } else {
            resetFlow();
            AbstractFlowManager.getInstance().restartFlow();
        }
    }

    /**
     * Actions to do when optional session result are set to optional response.
     *
     * @param optionalResponse the OR
     * @throws ControllerException if an error occurred
     */
    private void submitResponse(String optionalResponse) throws ControllerException {
        try {
            FadDocument fad = StorageManager.getFadDocument();
            int numDtf = fad.getResponseInfo(imageConfig.getSelectedIndex()).getChecksum();
            // Auto-launch data fields, when present, replace every per-field source below and are
            // used as they stand.
            String[] autoLaunchDa = (String[]) ContextDataManager.findEntryByTypeAndOrigin(Type.DATA_FIELDS, Origin.AUTOLAUNCH);

            if (numDtf > 0) {
                String[] dataFields = new String[numDtf];

                if (autoLaunchDa == null) {
                    String[] scannerDa = (String[]) ContextDataManager.findEntryByTypeAndOrigin(Type.DATA_FIELDS, Origin.SCANNER);

                    // for each field
                    DataFieldConfig[] dataFieldsConfig = imageConfig.getDataFields();
                    for (int i = 0; i < numDtf; i++) {
                        // Type 1 takes the scanned value, type 0 takes what was typed (status text
                        // 100 plus the index), and other types are derived from the subtype.
                        if (dataFieldsConfig[i].getValue() == 1) { // if it's a scanned field
                            dataFields[i] = scannerDa[i];
                        } else if (dataFieldsConfig[i].getValue() == 0) {
                            dataFields[i] = context.getStatusText(i + 100);
                        } else { // if it's a more specific field
                            if (dataFieldsConfig[i].getPosition() == 0) {
                                // Subtype 0 is the service location with every "." removed, so
                                // "1.2.3" becomes "123".
                                dataFields[i] = StringUtil.replaceAll(
                                        AbstractFlowManager.getInstance().getServiceLocation(),
                                        ".", "");
                            } else if (dataFieldsConfig[i].getPosition() == 2) {
                                // Subtype 2 drops the first three characters of the label; a label
                                // shorter than three characters makes substring throw.
                                dataFields[i] = fad.getLabel().substring(3);
                            } else if (dataFieldsConfig[i].getPosition() == 3) {
                                dataFields[i] = "" + (int) fad.getKind();
                            } else if (dataFieldsConfig[i].getPosition() == 1) {
                                // Subtype 1 is "1" when the service type is 2 and "0" for any
                                // other service type.
                                dataFields[i] = AbstractFlowManager.getInstance().getServiceType() == 2 ? "1" : "0";
                            }
                        }
                    }
                } else {
                    dataFields = autoLaunchDa;
                }

                // Every field is checked against its bounds, including auto-launch fields; a null
                // field counts as length 0.
                for (int i = 0; i < numDtf; i++) {
                    int minLength = LengthBounds.getMinLength(imageConfig, fad, i);
                    int maxLength = LengthBounds.getMaxLength(imageConfig, fad, i);
                    int currLength = dataFields[i] == null? 0 : dataFields[i].length();

                    // A short field produces a field-specific message with a one-based number, for
                    // example "DataField2TooShort"; a long field only produces a generic internal
                    // error.
                    if (currLength < minLength) {
                        String id = "DataField{X}TooShort".replace("{X}", "" + (i + 1));
                        String message = imageConfig.getError(id).getText()
                            .replace("%_MinLength_%", "" + minLength);

                        throw new ControllerException(id, message);
                    } else if (currLength > maxLength) {
                        String id = "InternalError";
                        String message = imageConfig.getError(id).getText();

                        throw new ControllerException(id, message);
                    }
                }

                // From this point autoLaunchDa holds the final field array, and it is null when no
                // fields are expected.
                autoLaunchDa = dataFields;
            } else {
                autoLaunchDa = null;
            }

            String pinValue = optionalResponse;

            // Biometric recognition code
            if (TransactionRules.hasDisabledOption() && !SecureKeyCache.hasSecret()) {
                String promptMessage;
                String promptMessageFallback;
                String errorMessage;

                if (TransactionRules.getChannelMode() == 0) {
                    promptMessage = imageConfig.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText();
                    promptMessageFallback = imageConfig.getLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                    errorMessage = imageConfig.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                } else {
                    promptMessage = imageConfig.getLabel("BiometricFaceRecognitionDescriptionMessage").getText();
                    promptMessageFallback = imageConfig.getLabel("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                    errorMessage = imageConfig.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
                }

                String fallbackText = imageConfig.getButton("Fallback").getText();
                // The PIN cache counts as enabled only when the customisation flag is set and a
                // non-empty PIN is stored under this document's label.
                boolean isPinCacheEnabled = AbstractCustomizationManager.getActiveProfile().getActivationSettings().isBiometricEnabled()
                    && Keystore.getInstance().getStoredPin(fad.getLabel()) != null && !Keystore.getInstance().getStoredPin(fad.getLabel()).isEmpty();

                Entry<Integer, String> result = Keystore.getInstance().showPinPrompt(promptMessage, TransactionRules.getChannelMode(),
                        imageConfig.getButton("Cancel").getText(), errorMessage, fallbackText, isPinCacheEnabled);

                // Result codes: 1 means failure, 2 means the user cancelled, 3 means the user
                // chose fallback, and any other code means success.
                if (result.getKey() == 1) {
                    // authentication failed
                    throwBiometricError(errorMessage, result);

                    // throwBiometricError always throws, so this return is never reached.
                    return;
                }

                // Handle user actions based on the returned result
                if (result.getKey() == 2) {
                    // User canceled the biometric authentication
                    throw new FakeException();
                }

                if (result.getKey() == 3) {
                    // User chose fallback option
                    result = AbstractPinFallbackManager.getInstance().resolvePinFallback(promptMessageFallback,
                            imageConfig.getButton("Cancel").getText(), imageConfig.getButton("OK").getText(), fad.getCount());

                    if (result.getKey() == 1) {
                        throwBiometricError(errorMessage, result);
                    } else if (result.getKey() == 2) {
                        throw new FakeException();
                    }

                    pinValue = result.getValue();
                } else {
                    // On biometric success the stored PIN is used and cached, so a later call in
                    // this session does not prompt again.
                    pinValue = Keystore.getInstance().getStoredPin(fad.getLabel());
                    SecureKeyCache.store(pinValue);
                }
            }

            PairedResponse response = PasswordHelper.generateChallengeResponse(
                imageConfig, imageConfig.getSelectedIndex(), pinValue, autoLaunchDa,
                imageConfig.isVisible());

            if (imageConfig.getSettings().isRequired()) {
                // With auto-submit, the response and fields are stored so that event 10 on the
                // response screen can send them without recomputing.
                if (imageConfig.getSettings().isShowProgress()) {
                    // Skip the OK screen
                    ContextDataManager.addEntry(response, Type.RESPONSE);

                    if (autoLaunchDa != null && autoLaunchDa.length > 0) {
                        ContextDataManager.addEntry(autoLaunchDa, Type.DATA_FIELDS);
                    }
                }

                // Show the OK screen
                if (context != null) {
                    context.setKeyStore(ScreenFactory.createResponseScreen(imageConfig, response));
                }
            } else {
                handleServerResponse(response.getPrimary(), autoLaunchDa);
            }
        } catch (FakeException e) {
            fakeDetected = true;
            finishFlow();
        }
    }

    /**
     * Builds the request from the primary response and the data fields and sends it.
     *
     * @param primaryResponse the Primary Response
     * @param dataFields      the data fields entered by the user, if any
     * @throws ControllerException if there was an abnormal problem handling the event
     */
    private void handleServerResponse(String primaryResponse, String[] dataFields) throws ControllerException {
        ServerRequest request = PasswordHelper.fillTemplate(imageConfig, primaryResponse, dataFields);

        // With internal validation the request goes to a background task and validationPending is
        // set, so finishFlow later restarts the flow instead of returning to the menu.
        if (imageConfig.getSettings().isLocked()) {
            validationPending = true;

            BackgroundTask task = new MessageDisplayTask(context, imageConfig,
                request);
            String waitMessage = imageConfig.getLabel("InternalValidationWaitMessage").getText();
            String msgId = "InternalValidationWaitMessage";

            task.execute(MessageDisplayTask.class.getName(), waitMessage, msgId);
        } else {
            AbstractFlowManager.getInstance().processEvent(request);
            resetFlow();
        }
    }

    /**
     * Retrieves the selected image configuration.
     *
     * @param newContext the session in which the controller operates
     * @param index      the index of the image configuration to retrieve
     */
    private void loadImageConfig(Session newContext, int index) {
        itemIndex = index;
        imageConfig = (ActionScreen) AbstractCustomizationManager.getActiveProfile()
                .getApplications().getItems().get(index);
    }

    /**
     * Throw ControllerException based on the result code sent by the Keystore.
     *
     * @param errorMessage the error message to throw
     * @param result the error code sent by the Keystore
     */
    private void throwBiometricError(String errorMessage, Entry<Integer, String> result) throws ControllerException {
        // When the keystore supplies no message, the error is reported under the fingerprint
        // identifier even if face recognition was in use.
        if (StringUtils.isBlank(result.getValue())) {
            throw new ControllerException("BiometricFingerprintRecognitionAuthenticationFailed", errorMessage);
        }

        throw new ControllerException(result.getValue());
    }

    @Override
    public void reload() {
        if (TransactionRules.hasPositiveLimit() && imageConfig.isVisible()) {
            checkGeolocation();
        } else {
            render();
        }
    }

    @Override
    public void finishFlow() {
        // While the flow manager is retained, finishing does nothing at all.
        if (AbstractFlowManager.getInstance().retained) {
            return;
        }

        // State 17 is the data field input state, which handleOtherEvent also routes by, and a
        // pending validation leads to a restart as well.
        if (context.getState() == 17
                || validationPending) {
            resetFlow();

            try {
                AbstractFlowManager.getInstance().restartFlow();
            } catch (ControllerException e) {
                context.setHandler(PopupFactory.createExceptionDialog(e));
            }
        } else if (context.getState() == 0) {
            resetFlow();

            try {
                AbstractFlowManager.getInstance().returnToMenu(
                        fakeDetected ? false : true);
            } catch (ControllerException e) {
                context.setHandler(PopupFactory.createExceptionDialog(e));
            }
        } else if (context.getState() == 1) {
            resetFlow();
        } else {
            super.finishFlow();
        }
    }

    @Override
    protected void render() {
        try {
            // A template without the user identifier can be sent straight away, so for an entry
            // that is not ready no screens are shown.
            if (!imageConfig.isReady() && !containsUserIdentifier(PasswordHelper.getTemplate(imageConfig))) {
                // This request doesn't contain the user identifier.
                resetFlow();
                AbstractFlowManager.getInstance().processEvent(PasswordHelper.getTemplate(imageConfig));
            } else {
                // Data fields kept from the signature backup step reopen the data field screen
                // before the default rendering is used.
                String[] scannerDataField = (String[]) ContextDataManager.findEntry(Type.DATA_FIELDS,
                        Origin.UNDEFINED,
                        FlowStep.SIGNATURE_BACKUP);

                if (scannerDataField != null) {
                    context.showScreen(ScreenFactory.createDataFieldsScreen(imageConfig, scannerDataField, false));
                } else {
                    super.render();
                }
            }
        } catch (ControllerException e) {
            context.setHandler(PopupFactory.createExceptionDialog(e));
            resetFlow();
        }
    }

    @Override
    protected void onSkip() throws ControllerException {
        resetFlow();
        AbstractFlowManager.getInstance().restartFlow();
    }

    @Override
    public void handleOtherEvent(int type) {
        try {
            switch (context.getState()) {
            case 6:
                handleInitialStep(type);
                break;
            case 17:
                handleDataFieldsInput(type);
                break;
            case 18:
                handleResponseStep(type);
                break;
            }
        } catch (ControllerException ex) {
            // The identifier is compared with == as a reference, so the camera permission dialog
            // variant is chosen only when the very same string instance is passed.
            if ("CameraPermissionRequired".equals(ex.getIdentifier())) {
                context.setHandler(PopupFactory.createExceptionDialog(ex, true));
            } else {
                context.setHandler(PopupFactory.createExceptionDialog(ex));
            }
        }
    }

    @Override
    protected void proceed() throws ControllerException {
        if (!imageConfig.isReady()) {
            resetFlow();
            AbstractFlowManager.getInstance().processEvent(PasswordHelper.getTemplate(imageConfig));
        } else {
            if (TransactionRules.isSecondSlotUsed(imageConfig)) {
                // Skip the default data field screen if proceed-less
                context.showScreen(ScreenFactory.createRequestScreen(imageConfig));
            } else if (!TransactionRules.canUseOffline()
                    && !TransactionRules.isFirstSlotUsed(imageConfig)) {
                // If no data field on the authentication screens, directly go to PIN input
                submitResponse(null);
            } else {
                // Data field on the authentication screens
                AbstractFlowManager.getInstance().prepareScreen();
                String[] autoLaunchDa = (String[]) ContextDataManager
                        .findEntryByTypeAndOrigin(Type.DATA_FIELDS, Origin.AUTOLAUNCH);
                // Auto-launch fields are prefilled, and the last argument reports whether any were
                // found.
                context.showScreen(ScreenFactory.createDataFieldsScreen(imageConfig, autoLaunchDa, autoLaunchDa != null));
            }
        }
    }

    /**
     * Wrapper method to get the messages for the text fields label that must be displayed.
     *
     * @return an array of text field names
     */
    public String[] getFieldNames() {
        ResponseInfo responseInfo = StorageManager.getFadDocument()
                .getResponseInfo(imageConfig.getSelectedIndex());
        // Labels come from status text 100 plus the index, which is the same source submitResponse
        // reads for type 0 fields.
        String[] returnValue = new String[responseInfo.getChecksum()];

        for (int i = 0; i < responseInfo.getChecksum(); i++) {
            returnValue[i] = context.getStatusText(i + 100);
        }

        return returnValue;
    }

    /**
     * Retrieves the data field status for the image configuration.
     *
     * @return true if the image configuration contains data fields.
     */
    public boolean requiresDataInput() {
        // Data input is needed only when fields are expected and the entry is neither proceed-less
        // nor set to skip data input.
        return StorageManager.getFadDocument()
                .getResponseInfo(imageConfig.getSelectedIndex())
                        .getChecksum() > 0 && !TransactionRules.isSecondSlotUsed(imageConfig)
                        && !TransactionRules.isThirdSlotUsed(imageConfig);
    }

    /**
     * Retrieves the index of the image configuration.
     *
     * @return the index of the image configuration
     */
    public int getIndex() {
        return itemIndex;
    }

    // The names the flow manager uses when it backs up a signature in progress (data fields
    // expected, the values typed in them and the action index).

    public boolean isBackupNeeded() {
        return requiresDataInput();
    }

    public String[] getDataFields() {
        return getFieldNames();
    }

    public int getActionIndex() {
        return getIndex();
    }
}
