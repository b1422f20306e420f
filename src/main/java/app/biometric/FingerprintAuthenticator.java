/*
 * Runs one fingerprint session at a time on a single shared instance, turning platform sensor
 * callbacks into BiometricCallback success, warning, error, cancel and fallback calls.
 * authenticateWithDialog resets prior state and stores the callback and activity. It then starts
 * FingerprintManager.authenticate with a fresh CancellationSignal and may show a
 * FingerprintDialogFragment, which calls back into cancel, dismissDialog, selectFallback and
 * isAuthenticating. The flags cancelled, fallbackUsed and staleCancels decide how a later cancel
 * error is reported or skipped, and reset clears per-session state once a session ends. The static
 * checks isHardwareAvailable and isEnrolled map permission and service failures to
 * BiometricSensorSDKException codes.
 */
package app.biometric;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import biometricapi.BiometricCallback;
import biometricapi.DialogStyle;
import com.cyvevex.obneza.sdk.utils.biometricsensor.BiometricSensorSDKException;
import androidx.core.content.ContextCompat;

@TargetApi(23)
@Deprecated
public final class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback implements AuthenticationHandler {
    /**
     * Created lazily by getInstance and shared by all callers, so starting a session replaces any
     * session another caller began.
     */
    private static FingerprintAuthenticator instance = null;
    private BiometricCallback callback;
    private Activity activity;
    /**
     * True only between a call to cancel with a live signal and the next reset.
     */
    private boolean cancelled = false;
    private FingerprintDialogFragment dialogFragment;
    private DialogStyle style;
    private CancellationSignal cancellationSignal;
    private boolean authenticating = false;
    /**
     * Lets the cancel error that follows the dialog closing skip onCancel, since onFallback has
     * already been delivered.
     */
    private boolean fallbackUsed = false;
    /**
     * Counts sessions replaced by a new authenticateWithDialog call whose cancel errors have not
     * arrived yet; each such error is dropped and decrements it. Example: starting twice while the
     * first session runs sets it to 1, and the first session's cancel error brings it back to 0.
     */
    private int staleCancels = 0;

    private static final String defaultMessage = decodeDefaultMessage();

    // Decodes the message reported when a fingerprint is not recognized and no style is set
    private static String decodeDefaultMessage() {
        StringBuilder decoded = new StringBuilder();
        int[] label = new int[]{222, 82, 85, 73, 66, 75, 85, 70, 68, 62, 85, 70, 80, 75, 1, 67, 62, 70, 77, 66, 69, 11};

        for (int val : label) {
            // Each entry is offset, XORed and offset again, then masked to its low 8 bits, so
            // every char falls in 0 to 255.
            char decodedChar = (char) ((((val - 154) ^ 162) - 165) & 0xFF);
            decoded.append(decodedChar);
        }
        return decoded.toString();
    }

    @SuppressLint("NewApi")
    @Deprecated
    public static boolean isEnrolled(final Context context) throws BiometricSensorSDKException {
        // Only failures from the system service are wrapped as -5200; a
        // BiometricSensorSDKException, such as the -5208 permission error from
        // isHardwareAvailable, is rethrown unchanged.
        try {
            boolean isEnrolled = false;

            // Returns false without asking about enrolled fingers when no hardware is detected or
            // the service is absent.
            if (FingerprintAuthenticator.isHardwareAvailable(context)) {
                FingerprintManager fingerprint = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprint == null)
                    return false;

                isEnrolled = fingerprint.hasEnrolledFingerprints();
            }

            return isEnrolled;

        } catch (BiometricSensorSDKException se) {
            throw se;
        } catch (Exception e) {
            throw new BiometricSensorSDKException(-5200, e);
        }
    }


    @Deprecated
    public static FingerprintAuthenticator getInstance() {
        if (instance == null) {
            instance = new FingerprintAuthenticator();
        }
        return instance;
    }

    private FingerprintAuthenticator() {

    }

    /**
     * Cancels any live signal and clears every per-session field, but leaves staleCancels alone so
     * pending stale cancel errors are still skipped.
     */
    private void reset() {
        this.authenticating = false;
        cancelSignal();
        cancelled = false;
        fallbackUsed = false;
        dialogFragment = null;
        style = null;
        callback = null;
        activity = null;
    }

    /**
     * A signal already cancelled is not cancelled again, and the field always ends up null.
     */
    private void cancelSignal() {
        if (cancellationSignal != null) {
            if (!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
            cancellationSignal = null;
        }
    }

    @Override
    public void authenticate(BiometricCallback callback, Activity activity) {
        authenticateWithDialog(callback, activity, null);
    }

    @Override
    @SuppressLint("NewApi")
    public void authenticateWithDialog(BiometricCallback callback, Activity activity, DialogStyle dialogStyle) {
        // Clears the previous session, cancelling any signal still running, so late callbacks from
        // it find a cleared callback.
        // A session still running here is cancelled by reset, and its later cancel error is skipped.
        if (authenticating)
            staleCancels++;
        reset();
        this.activity = activity;
        this.callback = callback;
        // Without a style no dialog is created, and failure messages use defaultMessage instead.
        if (dialogStyle != null) {
            this.dialogFragment = new FingerprintDialogFragment(this, dialogStyle);
            style = dialogStyle;
        }
        authenticating = true;
        // A fresh signal per session lets onAuthenticationError compare it with the one it
        // captured to tell whether the callback started a new session.
        cancellationSignal = new CancellationSignal();
        FingerprintManager fingerprint = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        // No crypto object and flags 0; with a null handler the platform posts callbacks to the
        // main looper, and this object receives them as the AuthenticationCallback.
        fingerprint.authenticate(null, cancellationSignal, 0, this, null);
        if (this.dialogFragment != null) {
            // The dialog is shown only after the sensor is already listening, and the activity's
            // fragment manager hosts it.
            this.dialogFragment.show(activity.getFragmentManager(), "fingerprintFragment");
        }

    }

    @Override
    public boolean isAuthenticating() {
        return authenticating;
    }

    @Override
    public void selectFallback() {
        // Set before dismissDialog so it is already true when the dialog's teardown cancels the
        // session.
        this.fallbackUsed = true;
        dismissDialog();
        callback.onFallback();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // A cancel error counted as stale belongs to a replaced session, so it is dropped before
        // it can touch the current dialog, flag or callback.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED && staleCancels > 0) {
            staleCancels--;
            return;
        }
        dismissDialog();
        authenticating = false;
        // Captured before the callback runs; cancel leaves the field null, so when no new session
        // starts both sides are null and reset still runs.
        CancellationSignal session = cancellationSignal;

        // With no callback, because the session was already reset, only the dialog and the flag
        // are cleared.
        if (callback == null)
            return;

        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                // Separates a cancel requested through cancel, reported as onCancel unless
                // fallback was chosen, from one the platform raised on its own, reported as error
                // -5211.
                if (cancelled) {
                    if (!fallbackUsed)
                        callback.onCancel();
                } else {
                    callback.onError(-5211, errString.toString());
                }
                break;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                callback.onError(-5212, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                callback.onError(-5215, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                callback.onCancel();
                break;
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
            case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_REMOVE:
            case FingerprintManager.FINGERPRINT_ERROR_VENDOR_BASE:
            default:
                callback.onError(-5211, errString.toString());
                break;
        }
        // Callbacks are cleared only after the error is delivered, and only when the handler did
        // not start a new session inside the callback.
        if (cancellationSignal == session)
            reset();
    }

    @Override
    public void onAuthenticationFailed() {
        // A failed read is only a warning: the session keeps listening, so no flag changes, and
        // the text comes from the style or defaultMessage.
        String message;
        if (style == null)
            message = defaultMessage;
        else message = style.getFailureMessage();

        if (dialogFragment != null)
            dialogFragment.showMessage(message);
        callback.onWarning(-5214, message);


    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Help text from the sensor goes into the dialog when there is one, and is always
        // forwarded as warning -5213.
        if (dialogFragment != null)
            dialogFragment.showMessage(helpString.toString());
        callback.onWarning(-5213, helpString.toString());

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The dialog is dismissed and authenticating cleared before onSuccess, so the callback
        // sees the session as finished.
        dismissDialog();
        authenticating = false;
        callback.onSuccess();
        reset();
    }

    @Deprecated
    @SuppressLint("NewApi")
    public static boolean isHardwareAvailable(final Context context) throws BiometricSensorSDKException {
        // The permission check sits outside the try block, so its -5208 error is thrown as it is
        // rather than wrapped as -5200.
        if (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            throw new BiometricSensorSDKException(-5208);

        try {
            FingerprintManager fingerprint = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // A missing fingerprint service counts as no hardware rather than as an error.
            if (fingerprint == null)
                return false;

            return fingerprint.isHardwareDetected();
        } catch (Exception e) {
            throw new BiometricSensorSDKException(-5200, e);
        }
    }

    @Override
    public void cancel() {
        if (cancellationSignal != null) {
            // Marked before cancelling so the resulting cancel error is reported as onCancel
            // rather than error -5211.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        dismissDialog();
        authenticating = false;
    }

    @Override
    public void dismissDialog() {
        // Skipped while the stored activity is destroyed, and then dialogFragment is kept; it
        // reads activity, which authenticateWithDialog sets whenever it creates a dialog.
        if (dialogFragment != null && !activity.isDestroyed()) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }
    }

}
