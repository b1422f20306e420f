/*
 * Information template listing the serial number, an application counter, GMT time, time shift,
 * registration and user identifiers, and the build.
 */
package screens;

import app.style.ActivationTemplate;

public class InformationScreen extends ActivationTemplate {
    public InformationScreen() {
        super("OBNEZA information", "OBNEZA information");

        this.addLabel("SerialNumber", "Serial number: ");
        this.addLabel("ApplicationCounter", "Application %_CryptoAppIndex_% counter: ");
        this.addLabel("PhoneGMTTime", "Phone GMT time: ");
        this.addLabel("ClientServerTimeShift", "Client/Server time shift: ");
        this.addLabel("RegistrationIdentifier", "Registration identifier: ");
        this.addLabel("UserIdentifier", "User identifier: ");
        this.addLabel("Build", "Build: ");

        // Each info key is added twice, once as a label with its caption and once as a dynamic
        // entry with the same key.
        this.addDynamic("SerialNumber");
        this.addDynamic("ApplicationCounter");
        this.addDynamic("PhoneGMTTime");
        this.addDynamic("ClientServerTimeShift");
        this.addDynamic("RegistrationIdentifier");
        this.addDynamic("UserIdentifier");
        this.addDynamic("Build");
    }
}
