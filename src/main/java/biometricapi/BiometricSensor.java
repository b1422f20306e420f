package biometricapi;

import android.app.Activity;
import android.content.Context;

import com.cyvevex.obneza.sdk.utils.biometricsensor.BiometricSensorSDKException;

import app.biometric.FingerprintAuthenticator;

/**
 * Entry point of the biometric sensor: the fingerprint sensor of the platform, through
 * {@link FingerprintAuthenticator}.
 */
public final class BiometricSensor {

    private BiometricSensor() {
    }

    /**
     * Starts a fingerprint session that shows the dialog of the given style; the result comes
     * through the callback. A failure to start is reported as -5200.
     */
    public static void authenticate(BiometricCallback callback, Activity activity, DialogStyle style)
            throws BiometricSensorSDKException {
        try {
            FingerprintAuthenticator.getInstance().authenticateWithDialog(callback, activity, style);
        } catch (Exception e) {
            // Every exception while starting, unchecked ones included, becomes -5200 with it as
            // cause; failures after the start come through the callback.
            throw new BiometricSensorSDKException(-5200, e);
        }
    }

    /**
     * Whether the device has a fingerprint sensor; -5208 without the permission.
     */
    public static boolean isSupported(Context context) throws BiometricSensorSDKException {
        // Not wrapped like authenticate: whatever the authenticator throws reaches the caller as
        // it is.
        return FingerprintAuthenticator.isHardwareAvailable(context);
    }

    /**
     * Whether the sensor is present and at least one finger is enrolled.
     */
    public static boolean isEnrolled(Context context) throws BiometricSensorSDKException {
        return FingerprintAuthenticator.isEnrolled(context);
    }
}
