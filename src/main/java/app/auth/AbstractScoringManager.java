/*
 * Abstract singleton set by a subclass; getState and getUniqueId return the values of
 * getScoreThreshold and getScoringName, so callers get the same values under either name.
 */
package app.auth;

public abstract class AbstractScoringManager {

    protected static AbstractScoringManager instance = null;

    public static AbstractScoringManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("AbstractScoringManager not initialized");
        return instance;
    }

    public abstract int getScoreThreshold();
    public abstract String getScoringName();

    // The names PasswordHelper uses: the platform (0 Android) and its version.

    public int getState() { return getScoreThreshold(); }

    public String getUniqueId() { return getScoringName(); }
}
