/*
 * Gathers the settings for the activation flow. The constructor creates fresh LockSettings,
 * ThemeSettings, EnableMessages, UpdateMessages, GeolocationSettings and ScoreSettings objects and
 * an empty request list, then sends default label, field, button and error texts through methods
 * inherited from ActivationTemplate. The nested objects have getters but no setters, so each
 * reference stays fixed for the object's life, and callers change them only through what the
 * getter returns. Scalar flags and strings are plain get/set pairs with no validation or
 * cross-checks, and nothing here reacts when one changes.
 */
package app.activation;

import app.style.ActivationTemplate;
import app.net.request.ServerRequest;
import app.geo.GeolocationSettings;
import app.score.ScoreSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor calls the superclass's no-argument constructor implicitly, so it runs before any
 * field below is assigned.
 */
public class ActivationSettings extends ActivationTemplate {
    private GeolocationSettings cryptoSettings;
    private LockSettings lockSettings;
    private ThemeSettings themeSettings;
    private ScoreSettings storageHelper;
    /**
     * The constructor fills this through setDeviceIdKey rather than by direct assignment, so an
     * override of that setter would run during construction.
     */
    private String deviceIdKey;
    /**
     * secured and alternateId are never assigned in the constructor, so they start at the Java
     * defaults of false and null.
     */
    private boolean secured;
    private boolean biometricEnabled;
    private String alternateId;
    private boolean fallbackEnabled;
    /**
     * Defaults to 1, and setRetryCount stores any int, including zero or negative values, without
     * a check.
     */
    private int retryCount;
    private boolean locationRequired;
    private boolean internetRequired;
    /**
     * Explicitly null after construction, so getActivationCode callers must handle null until
     * setActivationCode runs.
     */
    private String activationCode;
    private boolean multiDeviceEnabled;
    /**
     * getEntries returns this same list rather than a copy, so additions made by one caller are
     * visible to every holder of these settings; it starts empty and is never null.
     */
    private List<ServerRequest> entries;
    private UpdateMessages updateMessages;
    private EnableMessages enableMessages;
    /**
     * ready is the only flag that defaults to true; deviceChecked and passwordSet start false and
     * change only through their setters.
     */
    private boolean ready;
    private boolean deviceChecked;
    private boolean passwordSet;

    /**
     * Every nested settings object is created here and has no setter, so their getters never
     * return null.
     */
    public ActivationSettings() {
        this.biometricEnabled = false;
        this.multiDeviceEnabled = false;
        this.ready = true;
        this.fallbackEnabled = false;
        this.retryCount = 1;
        setDeviceIdKey("android_id");
        this.passwordSet = false;
        this.internetRequired = false;
        this.locationRequired = false;
        this.lockSettings = new LockSettings();
        this.activationCode = null;
        this.entries = new ArrayList<ServerRequest>();
        this.themeSettings = new ThemeSettings();
        this.enableMessages = new EnableMessages();
        this.cryptoSettings = new GeolocationSettings();
        this.storageHelper = new ScoreSettings();
        this.updateMessages = new UpdateMessages();
        this.deviceChecked = false;
        // Key/text pairs go to the inherited add methods; addField takes a key plus two texts,
        // while labels, buttons and errors take one text each.
        addLabel("GeolocationWaitMessage", "Retrieving geolocation, please wait...");
        addField("Password", "Local password", "Please enter your OBNEZA\u00ae local password.");
        addButton("OK", "OK");
        addButton("Back", "Back");
        addButton("Cancel", "Cancel");
        addButton("Exit", "Exit");
        addButton("Fallback", "Fallback");
        // Several error texts embed tokens such as %_MinLength_%, %_RemainingTries_% and
        // %_ErrorCode_%, which this class passes on unchanged without filling in.
        addError("PasswordEmpty", "You must enter a local password.");
        addError("PasswordTooShort", "The local password is too short. The minimal length is %_MinLength_%.");
        addError("PasswordWrong", "The validation of the password failed. Tries remaining: %_RemainingTries_%");
        addError("PasswordCharactersNotAlphanumeric", "The password must be alphanumerical.");
        addError("PasswordCharactersNotNumeric", "The password must be numerical.");
        addError("ApplicationLocked", "The application has been locked. It must be reactivated.");
        addError("NetworkNotReachable", "This function requires Internet connectivity. You must connect to a Wi-Fi or cellular data network to access it.");
        addError("CouldNotParseHTTPResponse", "Could not parse the network response.");
        addError("CouldNotInitializeServerTime", "Invalid server time format");
        addError("AutoLaunchError", "An error occurred during the auto-launch process.");
        addError("AutoLaunchSerialNumberNotFound", "The Serial number is not activated.");
        addError("HttpError", "Server returned an error : %_ErrorCode_%.");
        addError("InternalError", "An internal error occurred with code: %_ErrorCode_%.");
        addError("InternalValidationError", "Server validation failed : %_ErrorCode_%.");
        addError("TokenDerivationNotSupported", "Token derivation is not supported.");
        addError("SVModified", "The settings of your application have been modified. You must re-activate your OBNEZA.");
        addError("LocationServiceDisabled", "The location service is turned off. Please check your settings to turn it on.");
        addError("StaticVectorIncorrectLength", "The static vector length is incorrect.");
        addError("StaticVectorIncorrectFormat", "The static vector format is incorrect.");
        addError("CameraPermissionRequired", "This application requires access to the camera to perform this action. Please enable the camera permission in the Settings menu of your device.");
        // The MultiDevice error texts are registered unconditionally, whatever multiDeviceEnabled
        // is later set to.
        addError("MultiDeviceActivationCryptoApplicationIndexIncorrect", "The crypto application used for the multi-device activation is not valid.");
        addError("MultiDeviceLicenseActivationMessageImageNotValid", "Image is not a correct activation image.");
        addError("MultiDeviceLicenseActivationMessageSignatureNotValid", "This message is not a relevant message to start your OBNEZA activation.");
        addError("MultiDeviceLicenseActivationMessageGroupIncorrect", "This activation message cannot be used with this device.");
        addError("MultiDeviceInstanceActivationMessageImageNotValid", "This image is not a relevant image to finalize your OBNEZA activation.");
        addError("MultiDeviceInstanceActivationMessageLicenseIncorrect", "This activation message cannot be used to activate this OBNEZA.");
        addError("MultiDeviceInstanceActivationMessageSignatureNotValid", "The message signature has been altered.");
        addError("MultiDeviceInstanceActivationMessageDeviceIdIncorrect", "This message is not dedicated to this device.");
        addError("PasswordWeak", "The local password is weak.");
    }

    /**
     * This getter and the other nested-object getters return the instance built in the
     * constructor, not a copy, so changes made through the result persist in these settings.
     */
    public GeolocationSettings getCryptoSettings() {
        return this.cryptoSettings;
    }

    public LockSettings getLockSettings() {
        return this.lockSettings;
    }

    public ThemeSettings getThemeSettings() {
        return this.themeSettings;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public ScoreSettings getStorageHelper() {
        return this.storageHelper;
    }

    public String getActivationCode() {
        return this.activationCode;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isDeviceChecked() {
        return this.deviceChecked;
    }

    public boolean isPasswordSet() {
        return this.passwordSet;
    }

    public boolean isBiometricEnabled() {
        return this.biometricEnabled;
    }

    public boolean isFallbackEnabled() {
        return this.fallbackEnabled;
    }

    public boolean isLocationRequired() {
        return this.locationRequired;
    }

    public boolean isInternetRequired() {
        return this.internetRequired;
    }

    public boolean isMultiDeviceEnabled() {
        return this.multiDeviceEnabled;
    }

    /**
     * Touches only ready, so clearing it leaves deviceChecked and passwordSet as they were.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setDeviceChecked(boolean deviceChecked) {
        this.deviceChecked = deviceChecked;
    }

    public void setPasswordSet(boolean passwordSet) {
        this.passwordSet = passwordSet;
    }

    /**
     * Installs the "android_id" default during construction; later calls replace it, and null is
     * stored as given.
     */
    public void setDeviceIdKey(String deviceIdKey) {
        this.deviceIdKey = deviceIdKey;
    }

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    public void setBiometricEnabled(boolean biometricEnabled) {
        this.biometricEnabled = biometricEnabled;
    }

    public void setAlternateId(String alternateId) {
        this.alternateId = alternateId;
    }

    public void setFallbackEnabled(boolean fallbackEnabled) {
        this.fallbackEnabled = fallbackEnabled;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setLocationRequired(boolean locationRequired) {
        this.locationRequired = locationRequired;
    }

    public void setInternetRequired(boolean internetRequired) {
        this.internetRequired = internetRequired;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setMultiDeviceEnabled(boolean multiDeviceEnabled) {
        this.multiDeviceEnabled = multiDeviceEnabled;
    }

    public List<ServerRequest> getEntries() {
        return this.entries;
    }

    public UpdateMessages getUpdateMessages() {
        return this.updateMessages;
    }

    public EnableMessages getEnableMessages() {
        return this.enableMessages;
    }

    public String getDeviceIdKey() {
        return this.deviceIdKey;
    }

    public boolean isSecured() {
        return this.secured;
    }

    public String getAlternateId() {
        return this.alternateId;
    }
}
