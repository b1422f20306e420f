package biometricapi;

import android.content.Context;
import android.graphics.Color;

/**
 * What the fingerprint dialog shows: its title, the cancel button, the message shown when a
 * finger is not recognized, and the optional fallback button. Built with {@link Builder}.
 */
public class DialogStyle {

    private String title;
    private String cancelButtonText;
    private String failureMessage;
    private boolean fallbackEnabled;
    private String fallbackButtonText;
    /**
     * The builder sets neither iconEnabled nor iconName, so they stay false and null.
     */
    private boolean iconEnabled;
    private String iconName;
    /**
     * No builder method changes the colours: every dialog has a white background with black text
     * and message.
     */
    private int backgroundColor = Color.WHITE;
    private int textColor = Color.BLACK;
    private int messageColor = Color.BLACK;

    private DialogStyle() {
    }

    public String getTitle() {
        return title;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    public String getFallbackButtonText() {
        return fallbackButtonText;
    }

    /**
     * No icon unless one is named; the name is a drawable of the app.
     */
    public boolean isIconEnabled() {
        return iconEnabled;
    }

    public String getIconName() {
        return iconName;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getMessageColor() {
        return messageColor;
    }

    /**
     * The subtitle is the text of the cancel button, the description the message shown on a
     * failed match, the negative text the fallback button, which confirmation turns on.
     */
    public static class Builder {

        /**
         * build() returns this same instance, so a setter called after build changes a style
         * already handed out.
         */
        private final DialogStyle style = new DialogStyle();

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Builder setTitle(String title) {
            style.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            style.cancelButtonText = subtitle;
            return this;
        }

        public Builder setDescription(String description) {
            style.failureMessage = description;
            return this;
        }

        public Builder setConfirmationRequired(boolean confirmationRequired) {
            style.fallbackEnabled = confirmationRequired;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            style.fallbackButtonText = negativeText;
            return this;
        }

        public DialogStyle build() {
            return style;
        }
    }
}
