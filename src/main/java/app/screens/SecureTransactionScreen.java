/*
 * Holds the state and default texts of a screen whose texts cover reading a transaction, accepting
 * or denying it, and confirming an instance deletion. The constructor gives every field a default,
 * including three separate ServerRequest holders for message, title and detail data and a serial
 * template. It then calls initTitles to pass each key constant, with its text, to the inherited
 * addLabel, addButton, addDynamic and addError calls. Callers then move through the flow with
 * plain getters and setters that store whatever they receive.
 */
package app.screens;

import app.config.ScreenTextKeys;
import app.net.request.ServerRequest;
import app.style.ActivationTemplate;

public class SecureTransactionScreen extends ActivationTemplate {
    /**
     * Passed as both arguments to the superclass constructor, as the other screens do with their
     * own names.
     */
    public static final String SCREEN_NAME = "Secure Transaction";
    public static final String WARNING_MESSAGE = "WarningMessage";
    public static final String DELETE_INSTANCE_CONFIRMATION_MESSAGE = "DeleteInstanceConfirmationMessage";
    public static final String PRESS_OK_MESSAGE = "PressOkMessage";
    /**
     * These key strings match ActionScreen and TransactionSigningScreen; this screen registers its
     * own copy of the text.
     */
    public static final String CLIPBOARD_COPY_RESPONSE = "ClipboardCopyResponse";
    public static final String RESULT_REMAINING_TIME = "ResultRemainingTime";
    public static final String BIOMETRIC_FINGERPRINT_RECOGNITION_DESCRIPTION_MESSAGE = "BiometricFingerprintRecognitionDescriptionMessage";
    public static final String BIOMETRIC_FACE_RECOGNITION_DESCRIPTION_MESSAGE = "BiometricFaceRecognitionDescriptionMessage";
    public static final String BIOMETRIC_FINGERPRINT_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE = "BiometricFingerprintRecognitionFallbackDescriptionMessage";
    public static final String BIOMETRIC_FACE_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE = "BiometricFaceRecognitionFallbackDescriptionMessage";
    public static final String INTERNAL_VALIDATION_WAIT_MESSAGE = "InternalValidationWaitMessage";
    public static final String TRANSACTION_ACCEPT_REJECT_MESSAGE = "TransactionAcceptRejectMessage";
    public static final String DETAIL_WAIT_MESSAGE = "DetailWaitMessage";
    public static final String REJECTION_WAIT_MESSAGE = "RejectionWaitMessage";
    public static final String VALIDATION_WAIT_MESSAGE = "ValidationWaitMessage";
    public static final String CONFIRMATION_MESSAGE = "ConfirmationMessage";

    /**
     * ACCEPT, DENY and FALLBACK match the button keys and texts of TransactionSigningScreen; YES
     * and NO exist only on this screen.
     */
    public static final String YES = "Yes";
    public static final String NO = "No";
    public static final String FALLBACK = "Fallback";
    public static final String ACCEPT = "Accept";
    public static final String DENY = "Deny";

    /**
     * Keys for dynamic entries; initTitles pairs each one with a ScreenTextKeys value, unlike
     * RESULT_RESPONSE, which is registered with its key alone.
     */
    public static final String TITLE = "Title";
    public static final String KEYS = "Keys";
    public static final String VALUES = "Values";
    public static final String FREE_TEXT = "FreeText";

    public static final String RESULT_RESPONSE = "ResultResponse";

    /**
     * Error keys; the two biometric ones share the text "Authentication Failed." and differ only
     * by key.
     */
    public static final String TRANSACTION_MESSAGE_IMAGE_NOT_VALID = "TransactionMessageImageNotValid";
    public static final String TRANSACTION_MESSAGE_LICENSE_INCORRECT = "TransactionMessageLicenseIncorrect";
    public static final String TRANSACTION_MESSAGE_SIGNATURE_NOT_VALID = "TransactionMessageSignatureNotValid";
    public static final String TRANSACTION_MESSAGE_NOT_VALID = "TransactionMessageNotValid";
    public static final String TRANSACTION_MESSAGE_CRYPTO_APPLICATION_INDEX_INCORRECT = "TransactionMessageCryptoApplicationIndexIncorrect";
    public static final String DEACTIVATE_MESSAGE_LICENCE_INCORRECT = "DeactivateMessageLicenseIncorrect";
    public static final String DEACTIVATE_MESSAGE_SIGNATURE_NOT_VALID = "DeactivateMessageSignatureNotValid";
    public static final String DEACTIVATE_MESSAGE_INSTANCE_INCORRECT = "DeactivateMessageInstanceIncorrect";
    public static final String DEACTIVATE_MESSAGE_NOT_VALID = "DeactivateMessageNotValid";
    public static final String BIOMETRIC_FINGERPRINT_RECOGNITION_AUTHENTICATION_FAILED = "BiometricFingerprintRecognitionAuthenticationFailed";
    public static final String BIOMETRIC_FACE_RECOGNITION_AUTHENTICATION_FAILED = "BiometricFaceRecognitionAuthenticationFailed";
    /**
     * title and message start null; the three ServerRequest fields are non-null after construction
     * unless a setter is given null.
     */
    private String title;
    private ServerRequest titleData;
    private ServerRequest detailData;
    private boolean showHeader;
    private boolean secure;
    private boolean finished;
    private boolean confirmed;
    private String lastError;
    /**
     * retryLimit defaults to 2 and timeout to 60, the same numbers as ActionScreen's retryCount
     * and ScreenSettings' timeoutSeconds, but stored separately, so changing one does not change
     * the others.
     */
    private int retryLimit;
    private String message;
    private boolean enabled;
    private boolean processing;
    private int timeout;
    private ServerRequest messageData;
    private String serialTemplate;

    public SecureTransactionScreen() {
        super(SCREEN_NAME, SCREEN_NAME);
        confirmed = false;
        retryLimit = 2;
        enabled = false;
        timeout = 60;
        lastError = null;
        processing = false;
        // Each holder gets its own ServerRequest, so message, title and detail data never share
        // one object unless a caller sets the same instance twice.
        messageData = new ServerRequest();
        // Calling the setters here has the same effect as direct assignment, because each setter
        // only assigns.
        setTitleData(new ServerRequest());
        setDetailData(new ServerRequest());
        finished = false;
        setShowHeader(false);
        setSecure(false);
        // The template puts the serial number token, then one space, then the two action id tokens
        // back to back; TransactionSigningScreen assigns the same text separately, so a change
        // here does not reach it.
        setSerialTemplate("%_SerialNumber_% %_TDSActionID_%%_SecureChannelActionID_%");
        initTitles();
    }

    public ServerRequest getMessageData() {
        return messageData;
    }

    public String getMessage() {
        return message;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isProcessing() {
        return processing;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setConfirmed(boolean confirmed1) {
        confirmed = confirmed1;
    }

    /**
     * lastError starts null; passing null again clears any earlier error text.
     */
    public void setLastError(String lastError1) {
        lastError = lastError1;
    }

    public void setRetryLimit(int retryLimit1) {
        retryLimit = retryLimit1;
    }

    public void setProcessing(boolean processing1) {
        processing = processing1;
    }

    public void setSerialTemplate(String serialTemplate1) {
        serialTemplate = serialTemplate1;
    }

    public void setShowHeader(boolean showHeader1) {
        showHeader = showHeader1;
    }

    public void setTitle(String title1) {
        title = title1;
    }

    public void setEnabled(boolean enabled1) {
        enabled = enabled1;
    }

    public void setTitleData(ServerRequest titleData1) {
        titleData = titleData1;
    }

    public void setSecure(boolean secure1) {
        secure = secure1;
    }

    public void setDetailData(ServerRequest detailData1) {
        detailData = detailData1;
    }

    public void setFinished(boolean finished1) {
        finished = finished1;
    }

    /**
     * Replaces the holder created in the constructor; null is stored as given.
     */
    public void setMessageData(ServerRequest messageData1) {
        messageData = messageData1;
    }

    public void setMessage(String message1) {
        message = message1;
    }

    public void setTimeout(int timeout1) {
        timeout = timeout1;
    }

    public String getLastError() {
        return lastError;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public String getSerialTemplate() {
        return serialTemplate;
    }

    public String getTitle() {
        return title;
    }

    public ServerRequest getTitleData() {
        return titleData;
    }

    public ServerRequest getDetailData() {
        return detailData;
    }

    /**
     * Registers labels, then buttons, then dynamic entries, then errors, each key with its default
     * text.
     */
    private void initTitles() {
        addLabel(WARNING_MESSAGE, "Please read carefully the transaction before validating");
        addLabel(DELETE_INSTANCE_CONFIRMATION_MESSAGE, "You are about to definitely destroy your OBNEZA ‘%_InstanceName_%’. Do you confirm?");
        addLabel(PRESS_OK_MESSAGE, "Press Ok to confirm");
        addLabel(CLIPBOARD_COPY_RESPONSE, "Response copied to clipboard");
        addLabel(RESULT_REMAINING_TIME, "Remaining time");
        addLabel(BIOMETRIC_FINGERPRINT_RECOGNITION_DESCRIPTION_MESSAGE,
                "Please authenticate using fingerprint recognition to protect your OBNEZA");
        addLabel(BIOMETRIC_FACE_RECOGNITION_DESCRIPTION_MESSAGE,
                "Please authenticate using face recognition to protect your OBNEZA");
        addLabel(BIOMETRIC_FINGERPRINT_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE,
                "Please authenticate using your OBNEZA password.");
        addLabel(BIOMETRIC_FACE_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE, "Please authenticate using your OBNEZA password.");
        addLabel(INTERNAL_VALIDATION_WAIT_MESSAGE, "Validating the OTP, please wait...");
        addLabel(TRANSACTION_ACCEPT_REJECT_MESSAGE,
                "Do you want to validate action to ‘%_ServiceName_%’ as %_UserIdentifier_%?");
        addLabel(DETAIL_WAIT_MESSAGE, "Retrieving information details, please wait...");
        addLabel(REJECTION_WAIT_MESSAGE, "Rejecting request, please wait...");
        addLabel(VALIDATION_WAIT_MESSAGE, "Accepting request, please wait...");
        addLabel(CONFIRMATION_MESSAGE, "You are about to definitely destroy your OBNEZA '%_InstanceName_%'. Do you confirm?");

        // Each button's text is the same as its key.
        addButton(YES, "Yes");
        addButton(NO, "No");
        addButton(FALLBACK, "Fallback");
        addButton(ACCEPT, "Accept");
        addButton(DENY, "Deny");

        // The two-argument form pairs each key with a value from ScreenTextKeys instead of a
        // literal text.
        addDynamic(TITLE, ScreenTextKeys.title);
        addDynamic(KEYS, ScreenTextKeys.keys);
        addDynamic(VALUES, ScreenTextKeys.values);
        addDynamic(FREE_TEXT, ScreenTextKeys.freeText);

        // RESULT_RESPONSE is registered with its key only and gets no label here, unlike in
        // ActionScreen and TransactionSigningScreen.
        addDynamic(RESULT_RESPONSE);
        // DEACTIVATE_MESSAGE_NOT_VALID and TRANSACTION_MESSAGE_SIGNATURE_NOT_VALID show the same
        // sentence under different keys.
        addError(TRANSACTION_MESSAGE_IMAGE_NOT_VALID, "This image is not a relevant transaction message image.");
        addError(TRANSACTION_MESSAGE_LICENSE_INCORRECT, "This transaction is not dedicated to your OBNEZA.");
        addError(TRANSACTION_MESSAGE_SIGNATURE_NOT_VALID, "The message you are scanning has been altered.");
        addError(TRANSACTION_MESSAGE_NOT_VALID, "The message you are scanning is not valid.");
        addError(TRANSACTION_MESSAGE_CRYPTO_APPLICATION_INDEX_INCORRECT,
                "The message you are scanning uses an incorrect crypto application.");
        addError(DEACTIVATE_MESSAGE_LICENCE_INCORRECT, "The OBNEZA instance to deactivate is not in this OBNEZA.");
        addError(DEACTIVATE_MESSAGE_SIGNATURE_NOT_VALID, "The deactivation message signature has been altered.");
        addError(DEACTIVATE_MESSAGE_INSTANCE_INCORRECT, "The OBNEZA instance you want to delete is not on this device.");
        addError(DEACTIVATE_MESSAGE_NOT_VALID, "The message you are scanning has been altered.");
        addError(BIOMETRIC_FINGERPRINT_RECOGNITION_AUTHENTICATION_FAILED, "Authentication Failed.");
        addError(BIOMETRIC_FACE_RECOGNITION_AUTHENTICATION_FAILED, "Authentication Failed.");
    }
}
