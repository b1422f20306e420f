package app.auth;

/**
 * Key material of the platform and its length, supplied by a concrete subclass. Singleton set by
 * that subclass; getInstance throws until then.
 */
public abstract class KeyConfig {

    /**
     * This is assigned by the concrete subclass, and getInstance reads only this field.
     */
    protected static KeyConfig instance = null;

    public static KeyConfig getInstance() {
        if (instance == null)
            throw new IllegalStateException("KeyConfig not initialized");
        return instance;
    }

    protected abstract String getKeyMaterial();

    protected abstract int getKeyLength();

    /**
     * Decodes the key material during the security checks at start, so that a failure to decode it
     * shows there; nothing reads the material yet.
     */
    public void initialize() {
        // The decoded value is dropped; only the call matters.
        getKeyMaterial();
    }
}
