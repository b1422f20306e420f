/*
 * Template that shows a wait message during retrieval and owns one ServerRequest, created with the
 * screen.
 */
package screens;

import app.net.request.ServerRequest;
import app.style.ActivationTemplate;

public class OnlineTimeSyncScreen extends ActivationTemplate {
    private ServerRequest timeSync;

    public OnlineTimeSyncScreen() {
        super("Online time synchronization", "Online time synchronization");
        this.timeSync = new ServerRequest();
        this.addLabel("GetServerTimeWaitMessage", "Retrieving synchronization data, please wait...");
    }

    public ServerRequest getTimeSync() {
        return this.timeSync;
    }
}
