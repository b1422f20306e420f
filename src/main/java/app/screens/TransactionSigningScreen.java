/*
 * Holds the state and default texts of a screen whose texts cover listing pending transactions,
 * showing one in detail, and accepting or denying it. The constructor clears four outcome flags
 * and creates separate ServerRequest holders for list and detail data. It also creates its own
 * ScreenSettings with locked set to true, stores the serial template, and then calls initTitles to
 * register every key through the inherited add methods. Callers then track progress through plain
 * accessors for a transaction id, a list index, a pending count and the flags, none of which check
 * their input.
 */
package app.screens;

import app.net.request.ServerRequest;
import app.style.ActivationTemplate;

public class TransactionSigningScreen extends ActivationTemplate {
    /**
     * Keys for the launch-time check choice; all three choices are registered as labels, not
     * buttons.
     */
    public static final String TDS_CHOICE_MESSAGE = "TDSChoiceMessage";
    public static final String TDS_CHOICE_ALWAYS = "TDSChoiceAlways";
    public static final String TDS_CHOICE_NEVER = "TDSChoiceNever";
    public static final String TDS_CHOICE_LATER = "TDSChoiceLater";
    public static final String GET_TDS_LIST_WAIT_MESSAGE = "GetTDSListWaitMessage";

    /**
     * The result and clipboard keys share their strings with ActionScreen, and each screen keeps
     * its own registered text.
     */
    public static final String RESULT_RESPONSE = "ResultResponse";
    public static final String RESULT_HOST_CODE = "ResultHostCode";
    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String RESULT_REMAINING_TIME = "ResultRemainingTime";
    public static final String CLIPBOARD_COPY_RESPONSE = "ClipboardCopyResponse";
    public static final String CLIPBOARD_COPY_HOST_CODE = "ClipboardCopyHostCode";
    public static final String CLIPBOARD_COPY_SERIAL = "ClipboardCopySerial";
    public static final String TRANSACTION_REJECTION_WAIT_MESSAGE = "TransactionRejectionWaitMessage";
    public static final String TRANSACTION_VALIDATION_WAIT_MESSAGE = "TransactionValidationtWaitMessage";
    /**
     * RECEIVED_HOST_CODE and RESULT_HOST_CODE both label a server response; their texts differ
     * only by a trailing space.
     */
    public static final String RECEIVED_HOST_CODE = "ReceivedHostCode";
    public static final String BIOMETRIC_FINGERPRINT_RECOGNITION_DESCRIPTION_MESSAGE = "BiometricFingerprintRecognitionDescriptionMessage";
    public static final String BIOMETRIC_FACE_RECOGNITION_DESCRIPTION_MESSAGE = "BiometricFaceRecognitionDescriptionMessage";
    public static final String BIOMETRIC_FINGERPRINT_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE = "BiometricFingerprintRecognitionFallbackDescriptionMessage";
    public static final String BIOMETRIC_FACE_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE = "BiometricFaceRecognitionFallbackDescriptionMessage";
    public static final String WARNING_MESSAGE = "WarningMessage";
    public static final String PRESS_OK_MESSAGE = "PressOkMessage";

    /**
     * The same per-field error keys and texts as ActionScreen, with %_MinLength_% left in each
     * text.
     */
    public static final String DATA_FIELD_1_TOO_SHORT = "DataField1TooShort";
    public static final String DATA_FIELD_2_TOO_SHORT = "DataField2TooShort";
    public static final String DATA_FIELD_3_TOO_SHORT = "DataField3TooShort";
    public static final String DATA_FIELD_4_TOO_SHORT = "DataField4TooShort";
    public static final String DATA_FIELD_5_TOO_SHORT = "DataField5TooShort";
    public static final String DATA_FIELD_6_TOO_SHORT = "DataField6TooShort";
    public static final String DATA_FIELD_7_TOO_SHORT = "DataField7TooShort";
    public static final String DATA_FIELD_8_TOO_SHORT = "DataField8TooShort";
    public static final String DATA_FIELDS_NOT_CONTIGUOUS = "DataFieldsNotContiguous";
    public static final String DATA_FIELDS_CHARACTERS_INVALID = "DataFieldsCharactersInvalid";
    /**
     * Its text carries an %_ErrorCode_% token, the only error here with a token other than
     * %_MinLength_%.
     */
    public static final String INTERNAL_VALIDATION_ERROR = "InternalValidationError";
    public static final String BIOMETRIC_FINGERPRINT_RECOGNITION_AUTHENTICATION_FAILED = "BiometricFingerprintRecognitionAuthenticationFailed";
    public static final String BIOMETRIC_FACE_RECOGNITION_AUTHENTICATION_FAILED = "BiometricFaceRecognitionAuthenticationFailed";

    /**
     * ACCEPT, DENY and FALLBACK are registered last in initTitles, after the errors, while ACTION
     * is registered before them.
     */
    public static final String ACCEPT = "Accept";
    public static final String DENY = "Deny";
    public static final String FALLBACK = "Fallback";

    /**
     * Passed as both arguments to the superclass constructor.
     */
    public static final String SCREEN_NAME = "Transaction Data Signing";

    public static final String ACTION = "Action";

    /**
     * transactionId stays null and listIndex and pendingCount stay 0 until their setters run; the
     * four outcome flags start false.
     */
    private String transactionId;
    private String serialTemplate;
    private int pendingCount;
    private int listIndex;
    private boolean confirmed;
    private boolean accepted;
    private boolean rejected;
    private boolean validated;
    private boolean listLoaded;
    /**
     * Each holder is created once in the constructor and has no setter, so the same objects serve
     * the screen for its whole life.
     */
    private ServerRequest listData;
    private ServerRequest detailData;
    private ScreenSettings settings;

    public TransactionSigningScreen() {

        super(SCREEN_NAME, SCREEN_NAME);
        confirmed = false;
        accepted = false;
        rejected = false;
        validated = false;
        listData = new ServerRequest();
        listLoaded = false;
        detailData = new ServerRequest();
        // A fresh ScreenSettings for each screen, so setLocked(true) below changes only this
        // screen's copy.
        settings = new ScreenSettings();
        // Assigned directly with the same template text SecureTransactionScreen uses; the two
        // strings are kept separately, so an edit must be made in both to keep them equal.
        serialTemplate = "%_SerialNumber_% %_TDSActionID_%%_SecureChannelActionID_%";
        // This is the only default that differs from ScreenSettings: locked starts true here, and
        // every other setting keeps its constructor value.
        settings.setLocked(true);
        initTitles();
    }

    public ServerRequest getListData() {
        return listData;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isRejected() {
        return rejected;
    }

    public boolean isValidated() {
        return validated;
    }

    public boolean isListLoaded() {
        return listLoaded;
    }

    /**
     * Stored as given; nothing here ties pendingCount to the list data or to listIndex, so the
     * caller keeps them consistent.
     */
    public void setPendingCount(int pendingCount1) {
        pendingCount = pendingCount1;
    }

    public void setConfirmed(boolean confirmed1) {
        confirmed = confirmed1;
    }

    public void setAccepted(boolean accepted1) {
        accepted = accepted1;
    }

    public void setTransactionId(String transactionId1) {
        transactionId = transactionId1;
    }

    public void setSerialTemplate(String serialTemplate1) {
        serialTemplate = serialTemplate1;
    }

    public void setRejected(boolean rejected1) {
        rejected = rejected1;
    }

    public void setValidated(boolean validated1) {
        validated = validated1;
    }

    /**
     * No bounds check against pendingCount or the list; any int, including a negative one, is
     * stored.
     */
    public void setListIndex(int listIndex1) {
        listIndex = listIndex1;
    }

    public void setListLoaded(boolean listLoaded1) {
        listLoaded = listLoaded1;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getSerialTemplate() {
        return serialTemplate;
    }

    public ScreenSettings getSettings() {
        return settings;
    }

    public int getListIndex() {
        return listIndex;
    }

    public ServerRequest getDetailData() {
        return detailData;
    }

    /**
     * Registers labels, then dynamic entries, the ACTION button, errors, and finally the three
     * choice buttons.
     */
    private void initTitles() {
        // TDS_CHOICE_ALWAYS, TDS_CHOICE_NEVER and TDS_CHOICE_LATER get short labels, while
        // TDS_CHOICE_MESSAGE holds the question they answer.
        addLabel(TDS_CHOICE_MESSAGE, "Do you want to check your pending transactions at launch?");
        addLabel(TDS_CHOICE_ALWAYS, "Always");
        addLabel(TDS_CHOICE_NEVER, "Never");
        addLabel(TDS_CHOICE_LATER, "Choose later");
        addLabel(GET_TDS_LIST_WAIT_MESSAGE, "Retrieving pending transactions, please wait...");
        addLabel(RESULT_RESPONSE, "Generated response:");
        addLabel(RESULT_HOST_CODE, "Server response:");
        addLabel(SERIAL_NUMBER, "Serial number: ");
        addLabel(RESULT_REMAINING_TIME, "Remaining time");
        addLabel(CLIPBOARD_COPY_RESPONSE, "Response copied to clipboard");
        addLabel(CLIPBOARD_COPY_HOST_CODE, "Server response copied to clipboard");
        addLabel(CLIPBOARD_COPY_SERIAL, "Serial copied to clipboard");
        addLabel(TRANSACTION_REJECTION_WAIT_MESSAGE, "Rejecting the transaction, please wait...");
        addLabel(TRANSACTION_VALIDATION_WAIT_MESSAGE, "Validating the transaction, please wait...");
        addLabel(RECEIVED_HOST_CODE, "Server response: ");
        addLabel(BIOMETRIC_FINGERPRINT_RECOGNITION_DESCRIPTION_MESSAGE,
                "Please authenticate using fingerprint recognition to protect your OBNEZA");
        addLabel(BIOMETRIC_FACE_RECOGNITION_DESCRIPTION_MESSAGE,
                "Please authenticate using face recognition to protect your OBNEZA");
        addLabel(BIOMETRIC_FINGERPRINT_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE,
                "Please authenticate using your OBNEZA password.");
        addLabel(BIOMETRIC_FACE_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE, "Please authenticate using your OBNEZA password.");
        addLabel(WARNING_MESSAGE, "Please read carefully the transaction before validating");
        addLabel(PRESS_OK_MESSAGE, "Press Ok to confirm");

        // Title, Keys, Values and FreeText are literals equal to SecureTransactionScreen's TITLE,
        // KEYS, VALUES and FREE_TEXT, but here they are registered with the key alone instead of
        // being paired with a ScreenTextKeys value.
        addDynamic("TDSList");
        addDynamic("TDSDetails");
        addDynamic(RESULT_RESPONSE);
        addDynamic(RESULT_HOST_CODE);
        addDynamic(SERIAL_NUMBER);
        addDynamic("Title");
        addDynamic("Keys");
        addDynamic("Values");
        addDynamic("FreeText");

        addButton(ACTION, "Go Online!");

        // These three error keys have no constants, so any lookup must use the literal strings
        // exactly as written here.
        addError("TDSListEmpty", "No transaction pending.");
        addError("TDSInvalidDataFields", "The data fields contained in the transaction are invalid.");
        addError("TDSInvalidDataFieldsNumber", "The number of data fields in the transaction is invalid.");
        addError(DATA_FIELD_1_TOO_SHORT, "The minimal length for first data field is %_MinLength_%.");
        addError(DATA_FIELD_2_TOO_SHORT, "The minimal length for second data field is %_MinLength_%.");
        addError(DATA_FIELD_3_TOO_SHORT, "The minimal length for third data field is %_MinLength_%.");
        addError(DATA_FIELD_4_TOO_SHORT, "The minimal length for fourth data field is %_MinLength_%.");
        addError(DATA_FIELD_5_TOO_SHORT, "The minimal length for fifth data field is %_MinLength_%.");
        addError(DATA_FIELD_6_TOO_SHORT, "The minimal length for sixth data field is %_MinLength_%.");
        addError(DATA_FIELD_7_TOO_SHORT, "The minimal length for seventh data field is %_MinLength_%.");
        addError(DATA_FIELD_8_TOO_SHORT, "The minimal length for eighth data field is %_MinLength_%.");
        addError(DATA_FIELDS_NOT_CONTIGUOUS, "One of the data fields is empty between two non empty data fields.");
        addError(DATA_FIELDS_CHARACTERS_INVALID, "One of the data fields contains invalid characters.");
        addError(INTERNAL_VALIDATION_ERROR, "Server validation failed : %_ErrorCode_%.");
        addError(BIOMETRIC_FINGERPRINT_RECOGNITION_AUTHENTICATION_FAILED, "Authentication Failed.");
        addError(BIOMETRIC_FACE_RECOGNITION_AUTHENTICATION_FAILED, "Authentication Failed.");

        addButton(ACCEPT, "Accept");
        addButton(DENY, "Deny");
        addButton(FALLBACK, "Fallback");
    }
}
