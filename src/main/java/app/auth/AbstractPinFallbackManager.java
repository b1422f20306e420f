/*
 * Abstract singleton: a subclass registers itself in instance, getInstance throws
 * IllegalStateException until then, and resolvePinFallback returns an integer paired with a
 * string.
 */
package app.auth;

import java.util.Map;

public abstract class AbstractPinFallbackManager {

    protected static AbstractPinFallbackManager instance = null;

    public static AbstractPinFallbackManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("AbstractPinFallbackManager not initialized");
        return instance;
    }

    /**
     * Tries to resolve a PIN code through the fallback mechanism
     */
    public abstract Map.Entry<Integer, String> resolvePinFallback(String rc, String serial, String otp, int sequenceNumber);
}
