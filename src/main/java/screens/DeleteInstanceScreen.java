/*
 * Confirmation template for deleting an instance. The OK and Cancel keys carry the texts Yes and
 * No, and the message holds an %_InstanceName_% token.
 */
package screens;

import app.style.ActivationTemplate;

public class DeleteInstanceScreen extends ActivationTemplate {
    public DeleteInstanceScreen() {
        super("Delete the OBNEZA", "Delete the OBNEZA");

        this.addLabel("ConfirmationMessage", "You are about to definitely destroy your OBNEZA '%_InstanceName_%'. Do you confirm?");
        this.addButton("OK", "Yes");
        this.addButton("Cancel", "No");
    }
}
