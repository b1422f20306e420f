package screens;

import templates.ActivationTemplate;

/**
 * Each label key has a display field of the same key. The label is the caption and the field holds
 * the value, so the two lists must stay in step.
 */
public class InformationScreen extends ActivationTemplate {
    public InformationScreen() {
        super("OBNEZA information", "OBNEZA information");

        this.addLabel("SerialNumber", "Serial number: ");
        // %_CryptoAppIndex_% is a placeholder for the application index.
        this.addLabel("ApplicationCounter", "Application %_CryptoAppIndex_% counter: ");
        this.addLabel("PhoneGMTTime", "Phone GMT time: ");
        this.addLabel("ClientServerTimeShift", "Client/Server time shift: ");
        this.addLabel("RegistrationIdentifier", "Registration identifier: ");
        this.addLabel("UserIdentifier", "User identifier: ");
        this.addLabel("Build", "Build: ");

        this.addDisplayField("SerialNumber");
        this.addDisplayField("ApplicationCounter");
        this.addDisplayField("PhoneGMTTime");
        this.addDisplayField("ClientServerTimeShift");
        this.addDisplayField("RegistrationIdentifier");
        this.addDisplayField("UserIdentifier");
        this.addDisplayField("Build");
    }
}
