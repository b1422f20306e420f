/*
 * Holds appearance defaults: a scaling mode string, color objects, a notification icon file name
 * and four optional image styles. The color fields have getters only, so each stays the instance
 * made in the constructor. Scaling, icon and images can be replaced through setters.
 */
package app.activation;

import app.style.AlphaColor;
import app.style.ColorModel;
import app.style.TextStyle;

public class ThemeSettings {

    private String imageScaling;
    private AlphaColor accentColor;
    private ColorModel backgroundColor;
    private ColorModel foregroundColor;
    private AlphaColor shadowColor;
    private ColorModel secondaryColor;
    private ColorModel textColor;
    private String notificationIcon;
    private TextStyle logoImage;
    private TextStyle headerImage;
    private TextStyle backgroundImage;
    private TextStyle buttonImage;


    /**
     * Background and foreground get separate instances built from identical arguments, so they are
     * distinct objects; shadowColor and textColor use no-argument constructors instead.
     */
    public ThemeSettings() {
        this.imageScaling = "stretch";
        this.backgroundColor = new ColorModel(255, 255, 255);
        this.foregroundColor = new ColorModel(255, 255, 255);
        this.shadowColor = new AlphaColor();
        this.accentColor = new AlphaColor(248, 151, 29);
        this.secondaryColor = new ColorModel(136, 136, 136);
        this.textColor = new ColorModel();
        this.notificationIcon = "notification.png";
        // All four image styles start null and stay null until their setters run, so getLogoImage,
        // getHeaderImage, getBackgroundImage and getButtonImage can return null.
        this.logoImage = null;
        this.headerImage = null;
        this.backgroundImage = null;
        this.buttonImage = null;
    }

    public ColorModel getBackgroundColor() {
        return this.backgroundColor;
    }

    public String getImageScaling() {
        return this.imageScaling;
    }

    public TextStyle getBackgroundImage() {
        return this.backgroundImage;
    }

    public TextStyle getHeaderImage() {
        return this.headerImage;
    }

    public TextStyle getButtonImage() {
        return this.buttonImage;
    }

    public ColorModel getSecondaryColor() {
        return this.secondaryColor;
    }

    public String getNotificationIcon() {
        return this.notificationIcon;
    }

    public ColorModel getTextColor() {
        return this.textColor;
    }

    public AlphaColor getAccentColor() {
        return this.accentColor;
    }

    public AlphaColor getShadowColor() {
        return this.shadowColor;
    }

    public ColorModel getForegroundColor() {
        return this.foregroundColor;
    }

    public TextStyle getLogoImage() {
        return this.logoImage;
    }

    /**
     * Replaces the "stretch" default with any string, null included; no check limits it to known
     * modes.
     */
    public void setImageScaling(String imageScaling) {
        this.imageScaling = imageScaling;
    }

    public void setBackgroundImage(TextStyle backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setHeaderImage(TextStyle headerImage) {
        this.headerImage = headerImage;
    }

    public void setButtonImage(TextStyle buttonImage) {
        this.buttonImage = buttonImage;
    }

    /**
     * Replaces "notification.png" and stores the name without checking that such a file exists.
     */
    public void setNotificationIcon(String notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public void setLogoImage(TextStyle logoImage) {
        this.logoImage = logoImage;
    }
}
