/*
 * Holds mutable state for one activation run: session, review and confirmation flags, an attempt
 * counter with a limit, and a ServerRequest created with each instance. Setters store values as
 * given, so callers keep attempts and maxAttempts consistent.
 */
package app.activation2;

import app.net.request.ServerRequest;

public class ActivationState {
    private boolean sessionActive = false;
    private boolean reviewed = false;
    private boolean confirmed = false;
    private int attempts = 0;
    /**
     * Defaults to 2, while attempts starts at 0 and is only changed through setAttempts.
     */
    private int maxAttempts = 2;
    private ServerRequest keyStore = new ServerRequest();

    public int getMaxAttempts() { return maxAttempts; }
    public int getAttempts() { return attempts; }
    public ServerRequest getKeyStore() { return keyStore; }
    public boolean isReviewed() { return reviewed; }
    public boolean isConfirmed() { return confirmed; }
    public boolean isSessionActive() { return sessionActive; }

    public void setReviewed(boolean value) { reviewed = value; }
    public void setConfirmed(boolean value) { confirmed = value; }
    public void setMaxAttempts(int value) { maxAttempts = value; }
    public void setAttempts(int value) { attempts = value; }
    public void setSessionActive(boolean value) { sessionActive = value; }
}
