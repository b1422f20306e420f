/*
 * Carries update-check state and texts: two ServerRequest objects made with the no-argument
 * constructor, two flags, and default labels, buttons and errors passed to inherited
 * ActivationTemplate methods.
 */
package app.activation;

import app.net.request.ServerRequest;
import app.style.ActivationTemplate;

public class UpdateMessages extends ActivationTemplate {
    private ServerRequest messages;
    private boolean updateAvailable;
    private ServerRequest labels;
    /**
     * mandatory and updateAvailable are independent; setting one never changes the other, so
     * mandatory can be true while updateAvailable is false.
     */
    private boolean mandatory;

    public UpdateMessages() {
        this.messages = new ServerRequest();
        this.updateAvailable = false;
        this.labels = new ServerRequest();
        this.mandatory = false;
        addLabel("UpdateAvailable", "An update is available. Do you want to install it?");
        addLabel("CheckUpdateMessage", "Checking update, please wait...");
        addButton("Yes", "Yes");
        addButton("No", "No");
        addError("OptionalApplicationUpdateAvailable", "An update of the application is available.");
        addError("MandatoryApplicationUpdateAvailable", "A mandatory update of the application is available. Please install the update to access the application.");
        addError("CheckUpdateUnreachable", "The check for security updates have failed. Please make sure you have internet access.");
    }

    /**
     * messages and labels have no setters; these getters return the constructor's instances, not
     * copies.
     */
    public ServerRequest getMessages() {
        return this.messages;
    }

    public ServerRequest getLabels() {
        return this.labels;
    }

    public boolean isUpdateAvailable() {
        return this.updateAvailable;
    }

    public boolean isMandatory() {
        return this.mandatory;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
}
