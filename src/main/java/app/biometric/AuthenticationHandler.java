/*
 * Declares the operations a biometric authenticator exposes: starting a session with or without a
 * dialog, cancelling it, dismissing its dialog, querying progress and choosing fallback.
 */
package app.biometric;

import android.app.Activity;

import biometricapi.BiometricCallback;
import biometricapi.DialogStyle;

@Deprecated
public interface AuthenticationHandler {

    void cancel();

    void authenticate(BiometricCallback callback, Activity activity);

    void dismissDialog();

    void authenticateWithDialog(BiometricCallback callback, Activity activity, DialogStyle dialogStyle);

    boolean isAuthenticating();

    void selectFallback();
}
