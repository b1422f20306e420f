/*
 * Wraps one ServerRequest created per instance and returns that same object on every call.
 */
package app.activation2;

import app.net.request.ServerRequest;

public class TextHolder {

	private ServerRequest texts = new ServerRequest();

	public ServerRequest getTexts() {
		return texts;
	}
}
