package app.auth;

import java.util.Map;

/**
 * The password vault and the biometric prompt of the platform. The vault keeps each instance's
 * password under the instance's label, so a successful biometric check can hand it back instead of
 * asking for it. Singleton set by a concrete subclass; getInstance throws until then.
 */
public abstract class Keystore {

    /**
     * This is assigned by the concrete subclass. getPasswordHelper returns the same instance.
     */
    protected static Keystore instance = null;

    public static Keystore getInstance() {
        if (instance == null)
            throw new IllegalStateException("Keystore not initialized");
        return instance;
    }

    /**
     * The value stored under the key, or null when there is none or the vault cannot be opened.
     */
    public abstract String get(String key);

    public abstract void put(String key, String value);

    public abstract void remove(String key);

    /**
     * Whether the second biometric channel (face recognition) can be used on this platform.
     */
    public abstract boolean usesLegacyStorage();

    /**
     * Whether a biometric check can be made now: the sensor is present and enrolled.
     */
    public abstract boolean isAvailable();

    /**
     * Shows the biometric prompt and blocks the calling thread until it ends. The key of the result
     * is 0 for success, 1 for a failure (the value may carry the message to show), 2 for a cancel
     * and 3 when the user chose the PIN fallback. The prompt shows the title, the cancel button
     * (subtitle) and, on a failed match, the description; the fallback button with
     * negativeActionText is offered only when requireConfirmation is set. minimumStrength is the
     * biometric type (0 fingerprint, 1 face).
     */
    public abstract Map.Entry<Integer, String> authenticate(String title, int minimumStrength, String subtitle,
            String description, String negativeActionText, boolean requireConfirmation);

    public abstract boolean isSupported();

    public abstract boolean isEnrolled();

    // The other names the callers use for the methods above.

    public static Keystore getPasswordHelper() { return getInstance(); }

    /**
     * All four getters return the same vault value, so getDisplayName gives the stored password
     * under the key, not a name.
     */
    public String getPassword(String key) { return get(key); }

    public String getStoredPin(String key) { return get(key); }

    public String getKeyByLabel(String key) { return get(key); }

    public String getDisplayName(String key) { return get(key); }

    /**
     * These three take the value first and the key second, the reverse of put.
     */
    public void savePassword(String value, String key) { put(key, value); }

    public void storePassword(String value, String key) { put(key, value); }

    public void readApplicationData(String value, String key) { put(key, value); }

    public void deletePassword(String key) { remove(key); }

    public boolean isLockingKeyAvailable() { return isAvailable(); }

    /**
     * isKeyPermanent answers with the face recognition check of usesLegacyStorage.
     */
    public boolean isKeyPermanent() { return usesLegacyStorage(); }

    public Map.Entry<Integer, String> promptBiometric(String title, int minimumStrength, String subtitle,
            String description, String negativeActionText, boolean requireConfirmation) {
        // This blocks the calling thread just as authenticate does.
        return authenticate(title, minimumStrength, subtitle, description, negativeActionText, requireConfirmation);
    }

    public Map.Entry<Integer, String> showPinPrompt(String title, int minimumStrength, String subtitle,
            String description, String negativeActionText, boolean requireConfirmation) {
        // This shows the same biometric prompt, not a separate PIN entry. It also blocks the
        // calling thread.
        return authenticate(title, minimumStrength, subtitle, description, negativeActionText, requireConfirmation);
    }
}
