/*
 * Template with one name field and errors for an empty name and a name already in use.
 */
package screens;

import app.style.ActivationTemplate;

public class RenameInstanceScreen extends ActivationTemplate {
    public RenameInstanceScreen() {
        super("Rename the OBNEZA", "Rename the OBNEZA");

        this.addField("RenameInstance", "Change the OBNEZA name", "Enter the OBNEZA name");

        this.addError("InstanceNameEmpty", "You must enter a OBNEZA name.");
        this.addError("InstanceNameAlreadyUsed", "The OBNEZA name you entered is already used.");
    }
}
