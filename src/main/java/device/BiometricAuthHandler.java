/*
 * Acts as the shared keystore: values live in a secure storage vault named "dfmf" whose key comes
 * from device binding, and biometric checks go through a sensor prompt. get, put and remove each
 * reopen the vault through loadStoredKey, and put and remove save it again under the primary key
 * through storeKey. authenticate blocks its caller on a lock condition until the inner callback
 * reports an outcome through notifyResult, which sets the shared result and done flag. Storage and
 * binding failures are swallowed, so callers see null or no effect rather than an exception.
 */
package device;

import android.content.Context;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.obneza.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.obneza.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.obneza.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;

import biometricapi.BiometricSensor;
import biometricapi.DialogStyle;
import app.auth.Keystore;
import app.fad.CryptoHelper;
import crypto.StringUtils;
import binding.BindingRequest;
import binding.DeviceBinding;
import app.secure.storage.SecureStorageWrapper;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper around Vasco biometric authentication sdk.
 */
public class BiometricAuthHandler extends Keystore {

    ///////////////
    // Variables //
    ///////////////

    private final Context context;
    private final BiometricCallback callback;
    private Lock lock;
    private Condition resultReady;
    private boolean done;
    /**
     * Outcome of the latest authenticate call as a code with optional details: 0 success, 1 error
     * or not enrolled, 2 cancelled, 3 lockout.
     */
    private Map.Entry<Integer, String> result;
    /**
     * Assigned only in remove, where it is reset to "" when remove ends; while non-empty, get
     * returns it instead of reading the vault.
     */
    private String cachedValue = null;

    /////////////////////////
    // Methods definitions //
    /////////////////////////

    private BiometricAuthHandler(Context context) {
        this.context = context;
        this.callback = new BiometricCallback();
    }

    // Stores the authentication result and wakes up the thread waiting in authenticate.
    private void notifyResult(int error, String details) {
        // Setting done and signalling under the lock wakes the thread waiting in authenticate,
        // which then returns this result.
        this.result = new AbstractMap.SimpleEntry<Integer, String>(error, details);
        this.lock.lock();
        done = true;
        resultReady.signal();
        this.lock.unlock();
    }

    private String buildPrimaryKey() throws DeviceBindingSDKException, ControllerException {
        String strPassword = CryptoHelper.decode("871B7AF77A9B2CCC32B0959BD761A288", "947897618E85400C859D743EB48589AFE912EEF1D4C2CC55F8F7573E03DC6F91");

        String strType = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getDeviceIdKey();
        BindingRequest bRequest = new BindingRequest(strPassword, this.context);

        // A device id key of "device_serial" binds to the serial only; any other value, including
        // null, binds to the device id only.
        if (strType != null && strType.equals("device_serial"))    {
            bRequest.setUseDeviceId(false);
            bRequest.setUseSerial(true);
        }
        else    {
            bRequest.setUseDeviceId(true);
            bRequest.setUseSerial(false);
        }

        return DeviceBinding.derive(bRequest);
    }

    private String buildFallbackKey() throws DeviceBindingSDKException, ControllerException {
        // Derives from the serial through deriveSerial with the same decoded input as the primary
        // key, which gives loadStoredKey a second key to try.
        return DeviceBinding.deriveSerial(CryptoHelper.decode("871B7AF77A9B2CCC32B0959BD761A288", "947897618E85400C859D743EB48589AFE912EEF1D4C2CC55F8F7573E03DC6F91"), this.context);
    }

    /////////////////////////////////
    // Abstract methods definition //
    /////////////////////////////////

    @Override
    public String get(final String key) {
        SecureStorageWrapper vault = this.loadStoredKey();

        if (vault == null) { return null; }

        try {
            // Reads from the vault unless remove has just cached the value, in which case the
            // cached value is returned; a storage error yields null.
            return StringUtils.isEmpty(this.cachedValue) ? vault.read(key) : this.cachedValue;
        }
        catch (SecureStorageSDKException e) {
            return null;
        }
    }

    @Override
    public void put(final String key, final String value) {
        SecureStorageWrapper vault = this.loadStoredKey();

        if (vault == null) { return; }

        try {
            // The value comes before the key in this call; a storage error is ignored, so the
            // caller is not told when a write fails.
            vault.write(value, key);
            // Saves the vault under the primary key after each write.
            this.storeKey(vault);
        }
        catch (SecureStorageSDKException e) {}
    }

    @Override
    public void remove(final String key) {
        SecureStorageWrapper vault = this.loadStoredKey();

        if (vault == null) { return; }

        try {
            // The value is cached before removal, then cleared afterwards, also on a storage
            // error.
            this.cachedValue = this.get(key);
            // Removal and the re-save share one try, so a storage error in either skips the rest,
            // but the cache is still cleared.
            vault.remove(key);
            this.storeKey(vault);
        }
        catch (SecureStorageSDKException e) {}
        finally { this.cachedValue = ""; }
    }

    public static void install(final Context context) {
        Keystore.instance = new BiometricAuthHandler(context);
    }

    @Override
    public boolean usesLegacyStorage() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return this.isEnrolled();
    }

    @Override
    public Map.Entry<Integer, String> authenticate(String title, int minimumStrength, String subtitle, String description, String negativeActionText, boolean requireConfirmation) {

        // Code 1 with null details is the default; it is returned unchanged when no sensor is
        // enrolled, when the prompt cannot start, or when the wait is interrupted before any
        // callback.
        this.result = new AbstractMap.SimpleEntry<Integer, String>(1, null);

        if (!this.isEnrolled()) { return this.result; }

        // Initialize internal objects. This method will block the calling thread until the result is obtained.
        this.done = false;
        // A fresh lock and condition are made on every call, so notifyResult signals the condition
        // of the most recent authenticate.
        this.lock = new ReentrantLock();
        this.resultReady = this.lock.newCondition();

        try {

            DialogStyle.Builder dialogBuilder = new DialogStyle.Builder(this.context)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setDescription(description)
                    .setConfirmationRequired(requireConfirmation);

            // The negative button text is set only when confirmation is required; otherwise
            // negativeActionText is ignored.
            if (requireConfirmation) { dialogBuilder.setNegativeText(negativeActionText); }

            // If starting the prompt throws, no callback arrives, so the wait below is skipped and
            // the default result is returned.
            BiometricSensor.authenticate(this.callback, DPMobileApplication.getCurrentActivity(), dialogBuilder.build());
        }
        catch (BiometricSensorSDKException ignored) { this.done = true; }

        // Block this thread until the authentication process is finished.
        try {
            this.lock.lock();
            // The loop checks done again, so a spurious wakeup does not return early; the callback
            // has to arrive on a thread other than this caller's, which stays parked until it
            // does.
            while (!this.done) { this.resultReady.await(); }
        }
        catch (InterruptedException ignored) {}
        finally { this.lock.unlock(); }

        return this.result;
    }

    @Override
    public boolean isSupported() {
        try { return BiometricSensor.isSupported(this.context); }
        catch (BiometricSensorSDKException e) { return false; }
    }

    @Override
    public boolean isEnrolled() {
        try { return BiometricSensor.isEnrolled(this.context); }
        catch (BiometricSensorSDKException e) { return false; }
    }

    private class BiometricCallback implements biometricapi.BiometricCallback {

        @Override
        public void onSucceeded() {
            BiometricAuthHandler.this.notifyResult(0, null);
        }

        @Override
        public void onCancelled() {
            BiometricAuthHandler.this.notifyResult(2, null);
        }

        @Override
        public void onLockout() {
            BiometricAuthHandler.this.notifyResult(3, null);
        }

        @Override
        public void onError(int biometricSensorSDKException, String s) {
            // Only for this one error code are the sensor's details passed on; every other error
            // reports code 1 with null details.
            if (biometricSensorSDKException == -5212) {
                BiometricAuthHandler.this.notifyResult(1, s);
            }
            else {
                BiometricAuthHandler.this.notifyResult(1, null);
            }
        }

        @Override
        public void onHelp(int biometricSensorSDKException, String s) {}

    }

    // Opens the "dfmf" vault with the primary device key. If that fails, the vault is
    // re-keyed from the fallback key when the profile allows it, or deleted otherwise.
    private SecureStorageWrapper loadStoredKey() {
        try {
            return SecureStorageWrapper.create("dfmf", this.buildPrimaryKey(), 320, this.context);
        }
        catch (SecureStorageSDKException e) {
            // The vault could not be opened with the primary key.
            SecureStorageWrapper vault = null;
            try {
                // This vault is either to be opened with the fallback identifier, or deleted.
                if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isSecured()) {
                    vault = SecureStorageWrapper.create("dfmf", this.buildFallbackKey(), 320, this.context);
                    // Saving right after opening with the fallback key moves the vault onto the
                    // primary key, so later opens can use the primary key.
                    this.storeKey(vault);
                    return vault;
                }
                else {
                    SecureStorageWrapper.deleteStorage("dfmf", this.context);
                }
            }
            catch (SecureStorageSDKException | DeviceBindingSDKException | ControllerException ex2) {
                // If the fallback attempt also fails, the vault is deleted as well, and null is
                // returned.
                try { SecureStorageWrapper.deleteStorage("dfmf", this.context); }
                catch (SecureStorageSDKException ignored) {}
            }
        }
        catch (DeviceBindingSDKException | ControllerException ignored) {}

        // Also reached when deriving the primary key fails, and in that case the stored vault is
        // left in place.
        return null;
    }

    /**
     * Failures while deriving the key or saving are ignored and the vault is left unchanged.
     */
    private void storeKey(SecureStorageWrapper vault) {
        String key;

        try { key = this.buildPrimaryKey(); }
        catch (DeviceBindingSDKException | ControllerException e) { return; }

        try {
            vault.save(key, 320, this.context);
        }
        catch (SecureStorageSDKException ignored) {}
    }
}
