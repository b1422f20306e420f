/*
 * Holds the key names for a response's xfad, return code and message entries, which default to
 * "xfad", "retCode" and "message", and inherits the server time key from TimeKeys.
 */
package app.session;

public class ResponseKeys extends TimeKeys {
	
	private String xfadKey = "xfad";
	
	private String retCodeKey = "retCode";

	private String messageKey = "message";

	public String getMessageKey() {
		return messageKey;
	}

	public String getRetCodeKey() {
		return retCodeKey;
	}

	public String getXfadKey() {
		return xfadKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public void setRetCodeKey(String name) {
		this.retCodeKey = name;
	}

	public void setXfadKey(String xfadKey) {
		this.xfadKey = xfadKey;
	}

}
