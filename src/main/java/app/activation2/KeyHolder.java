/*
 * Pairs enabled and paused flags, both starting false, with a ServerRequest created per instance;
 * getKeyStore returns that same object on each call.
 */
package app.activation2;

import app.net.request.ServerRequest;

public class KeyHolder {
    private boolean enabled = false;
    private boolean paused = false;
    private ServerRequest keyStore = new ServerRequest();
    public ServerRequest getKeyStore() { return keyStore; }
    public boolean isPaused() { return paused; }
    public boolean isEnabled() { return enabled; }

    public void setPaused(boolean value) { paused = value; }
    public void setEnabled(boolean value) { enabled = value; }
}
