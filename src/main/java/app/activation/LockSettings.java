/*
 * Holds a lock flag and a timeout value, starting disabled with 60; the setters store values
 * without checks or links between the two.
 */
package app.activation;

public class LockSettings {
    private boolean enabled;
    private int timeoutSeconds;

    public LockSettings() {
        this.enabled = false;
        this.timeoutSeconds = 60;
    }

    public int getTimeoutSeconds() {
        return this.timeoutSeconds;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
