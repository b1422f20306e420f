package app.items;

import app.net.request.ServerRequest;
import app.style.ActivationTemplate;

/**
 * An "OnlineHelp" entry of the activations menu: a menu item that opens the help page at its URL.
 */
public class OnlineHelpItem extends ActivationTemplate {

	/**
	 * The request has no setter and is filled in place, so it is never null.
	 */
	private ServerRequest serverRequest = new ServerRequest();

	public OnlineHelpItem() {
		super("Online help");
	}

	public ServerRequest getServerRequest() {
		return serverRequest;
	}
}
