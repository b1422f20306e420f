/*
 * Bundles display options for a screen: title and subtitle texts, a timeout in seconds, a set of
 * flags and a ServerRequest for text resources. ActionScreen and TransactionSigningScreen each
 * create their own instance, and every setter stores its value without checks.
 */
package app.screens;

import app.net.request.ServerRequest;

public class ScreenSettings {
    private String title;
    private String subtitle;
    private boolean required;
    private int timeoutSeconds;
    private boolean cached;
    private boolean cancellable;
    private boolean hidden;
    private boolean locked;
    private boolean showProgress;
    private boolean soundEnabled;
    private ServerRequest textResources;

    /**
     * Defaults: required and soundEnabled are true, every other flag is false and the timeout is
     * 60 seconds; title and subtitle stay null until set.
     */
    public ScreenSettings() {
        required = true;
        timeoutSeconds = 60;
        cached = false;
        cancellable = false;
        hidden = false;
        locked = false;
        showProgress = false;
        soundEnabled = true;
        // A fresh ServerRequest, so getTextResources returns non-null unless setTextResources is
        // given null.
        textResources = new ServerRequest();
    }

    public ServerRequest getTextResources() {
        return textResources;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setShowProgress(boolean showProgress1) {
        showProgress = showProgress1;
    }

    public void setTextResources(ServerRequest textResources1) {
        textResources = textResources1;
    }

    public void setSubtitle(String subtitle1) {
        subtitle = subtitle1;
    }

    public void setCancellable(boolean cancellable1) {
        cancellable = cancellable1;
    }

    /**
     * TransactionSigningScreen turns this on in its constructor, while ActionScreen keeps the
     * default false.
     */
    public void setLocked(boolean locked1) {
        locked = locked1;
    }

    public void setTitle(String title1) {
        title = title1;
    }

    public void setRequired(boolean required1) {
        required = required1;
    }

    public void setCached(boolean cached1) {
        cached = cached1;
    }

    public void setHidden(boolean hidden1) {
        hidden = hidden1;
    }

    /**
     * No range check: 0 or a negative number is stored as given.
     */
    public void setTimeoutSeconds(int timeoutSeconds1) {
        timeoutSeconds = timeoutSeconds1;
    }

    public void setSoundEnabled(boolean soundEnabled1) {
        soundEnabled = soundEnabled1;
    }
}
