/*
 * Template with a single prompt label asking for the server time.
 */
package screens;

import app.style.ActivationTemplate;

public class OfflineTimeSyncScreen extends ActivationTemplate {

    public OfflineTimeSyncScreen() {
        super("Offline time synchronization", "Offline time synchronization");
        this.addLabel("ServerTime", "Please enter the server time.");
    }
}
