package biometricapi;

/**
 * Receives the end of a biometric session: success, cancel, the fallback button (reported as
 * onLockout), an error with its code (-5211 general, -5212 lockout, -5215 timeout) or a warning
 * that leaves the session running (-5213 help text, -5214 not recognized).
 */
public interface BiometricCallback {

    /**
     * Implementations provide these five methods; the defaults below only forward the fingerprint
     * session's names to them.
     */
    void onSucceeded();

    void onCancelled();

    void onLockout();

    void onError(int errorCode, String message);

    void onHelp(int helpCode, String message);

    // The names the fingerprint session uses.

    default void onSuccess() { onSucceeded(); }

    default void onCancel() { onCancelled(); }

    default void onFallback() { onLockout(); }

    default void onWarning(int warningCode, String message) { onHelp(warningCode, message); }
}
