/*
 * Holds the state and default texts of a screen that takes up to eight data fields and shows a
 * generated response. The constructor sets plain defaults and builds eight DataFieldConfig
 * entries. It then calls initTitles, which passes every key constant below, with its default text,
 * to the inherited add methods. After that, callers read and change the flags, counters and the
 * shared data field array through accessors that store whatever they are given.
 */
package app.screens;

import app.style.ActivationTemplate;

public class ActionScreen extends ActivationTemplate {
    public static final String SCREEN_NAME = "Action";

    /**
     * Keys for the eight input fields, one for each DataFieldConfig slot in dataFields; initTitles
     * gives each one a title and a hint text.
     */
    public static final String DATA_FIELD_1 = "DataField1";
    public static final String DATA_FIELD_2 = "DataField2";
    public static final String DATA_FIELD_3 = "DataField3";
    public static final String DATA_FIELD_4 = "DataField4";
    public static final String DATA_FIELD_5 = "DataField5";
    public static final String DATA_FIELD_6 = "DataField6";
    public static final String DATA_FIELD_7 = "DataField7";
    public static final String DATA_FIELD_8 = "DataField8";

    /**
     * These key strings match those in TransactionSigningScreen, and some match
     * SecureTransactionScreen, but each screen registers its own copy with its own text, so
     * editing one screen's text leaves the others unchanged.
     */
    public static final String RESULT_RESPONSE = "ResultResponse";
    public static final String RESULT_HOST_CODE = "ResultHostCode";
    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String RESULT_REMAINING_TIME = "ResultRemainingTime";
    public static final String CLIPBOARD_COPY_RESPONSE = "ClipboardCopyResponse";
    public static final String CLIPBOARD_COPY_HOST_CODE = "ClipboardCopyHostCode";
    public static final String CLIPBOARD_COPY_SERIAL = "ClipboardCopySerial";
    public static final String INTERNAL_VALIDATION_WAIT_MESSAGE = "InternalValidationWaitMessage";
    public static final String BIOMETRIC_FINGERPRINT_RECOGNITION_DESCRIPTION_MESSAGE = "BiometricFingerprintRecognitionDescriptionMessage";
    public static final String BIOMETRIC_FACE_RECOGNITION_DESCRIPTION_MESSAGE = "BiometricFaceRecognitionDescriptionMessage";
    public static final String BIOMETRIC_FINGERPRINT_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE = "BiometricFingerprintRecognitionFallbackDescriptionMessage";
    public static final String BIOMETRIC_FACE_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE = "BiometricFaceRecognitionFallbackDescriptionMessage";

    public static final String ACTION = "Action";

    /**
     * Error keys for the per-field length checks; their texts in initTitles carry a %_MinLength_%
     * token instead of a fixed number.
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
    public static final String IMAGE_INVALID = "ImageInvalid";
    public static final String BIOMETRIC_FINGERPRINT_RECOGNITION_AUTHENTICATION_FAILED = "BiometricFingerprintRecognitionAuthenticationFailed";
    public static final String BIOMETRIC_FACE_RECOGNITION_AUTHENTICATION_FAILED = "BiometricFaceRecognitionAuthenticationFailed";

    /**
     * The flags start false and selectedIndex starts at the Java default 0; resultText stays null
     * until setResultText is called.
     */
    private boolean ready;
    private boolean visible;
    private boolean waiting;
    private int selectedIndex;
    private String resultText;
    /**
     * Always eight entries, none null, built once in the constructor and never replaced, so the
     * reference returned by getDataFields stays valid for the life of the screen.
     */
    private DataFieldConfig[] dataFields;
    private ScreenSettings settings;
    private int minimumLength;
    private int retryCount;

    public ActionScreen() {
        super(SCREEN_NAME, SCREEN_NAME);
        // Defaults are two retries and a minimum length of two characters; their setters accept
        // any int later.
        retryCount = 2;
        ready=false;
        visible=false;
        dataFields = new DataFieldConfig[8];
        // Every slot is filled so that setAllDataFieldValues and users of getDataFields never meet
        // a null entry; each entry starts with value 0, disabled, and -1 for its lengths and
        // position.
        for (int i = 0; i < dataFields.length; i++) {
            dataFields[i] = new DataFieldConfig();
        }
        minimumLength = 2;
        waiting = false;
        settings = new ScreenSettings();
        initTitles();
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isWaiting() {
        return this.waiting;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    /**
     * Stored as given; a value of 0 or below is accepted like any other.
     */
    public void setMinimumLength(int minimumLength) {
        this.minimumLength = minimumLength;
    }

    /**
     * Overwrites only the value of each of the eight configs and leaves their lengths, position
     * and enabled flag untouched; for example, setAllDataFieldValues(0) puts every value back to
     * its constructor default.
     */
    public void setAllDataFieldValues(int value) {
        for (DataFieldConfig dataField : this.dataFields) {
            dataField.setValue(value);
        }
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public String getResultText() {
        return this.resultText;
    }

    public int getMinimumLength() {
        return minimumLength;
    }

    /**
     * Returns the internal array itself, not a copy, so changes made through it show up in this
     * screen.
     */
    public DataFieldConfig[] getDataFields() {
        return dataFields;
    }

    public ScreenSettings getSettings() {
        return settings;
    }

    /**
     * Registers fields first, then labels, the button, errors and dynamic entries, each key with
     * its default text.
     */
    private void initTitles() {
        addField(DATA_FIELD_1, "Data Field 1", "Enter the first data field value.");
        addField(DATA_FIELD_2, "Data Field 2", "Enter the second data field value.");
        addField(DATA_FIELD_3, "Data Field 3", "Enter the third data field value.");
        addField(DATA_FIELD_4, "Data Field 4", "Enter the fourth data field value.");
        addField(DATA_FIELD_5, "Data Field 5", "Enter the fifth data field value.");
        addField(DATA_FIELD_6, "Data Field 6", "Enter the sixth data field value.");
        addField(DATA_FIELD_7, "Data Field 7", "Enter the seventh data field value.");
        addField(DATA_FIELD_8, "Data Field 8", "Enter the eighth data field value.");

        // Labels shown around the result; the serial number label keeps a trailing space in its
        // text.
        addLabel(RESULT_RESPONSE, "Generated response:");
        addLabel(RESULT_HOST_CODE, "Server response:");
        addLabel(SERIAL_NUMBER, "Serial number: ");
        addLabel(RESULT_REMAINING_TIME, "Remaining time");
        addLabel(CLIPBOARD_COPY_RESPONSE, "Response copied to clipboard");
        addLabel(CLIPBOARD_COPY_HOST_CODE, "Server response copied to clipboard");
        addLabel(CLIPBOARD_COPY_SERIAL, "Serial copied to clipboard");
        addLabel(INTERNAL_VALIDATION_WAIT_MESSAGE, "Validating the OTP, please wait...");
        // The fingerprint and face keys are separate even though both fallback texts are word for
        // word the same, so either key can get its own text without touching the other.
        addLabel(BIOMETRIC_FINGERPRINT_RECOGNITION_DESCRIPTION_MESSAGE,
                "Please authenticate using fingerprint recognition to protect your OBNEZA");
        addLabel(BIOMETRIC_FACE_RECOGNITION_DESCRIPTION_MESSAGE,
                "Please authenticate using face recognition to protect your OBNEZA");
        addLabel(BIOMETRIC_FINGERPRINT_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE,
                "Please authenticate using your OBNEZA password.");
        addLabel(BIOMETRIC_FACE_RECOGNITION_FALLBACK_DESCRIPTION_MESSAGE,
                "Please authenticate using your OBNEZA password.");

        addButton(ACTION, "Go Online!");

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
        addError(IMAGE_INVALID, "The flashed image is invalid.");
        addError(BIOMETRIC_FINGERPRINT_RECOGNITION_AUTHENTICATION_FAILED, "Authentication Failed.");
        addError(BIOMETRIC_FACE_RECOGNITION_AUTHENTICATION_FAILED, "Authentication Failed.");

        // These literals equal RESULT_RESPONSE, RESULT_HOST_CODE and SERIAL_NUMBER, so those three
        // keys are registered both as labels and as dynamic entries.
        addDynamic("ResultResponse");
        addDynamic("ResultHostCode");
        addDynamic("SerialNumber");
    }
}
