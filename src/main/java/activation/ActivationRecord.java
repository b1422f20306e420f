/*
 * Plain holder for one activation's values: a code, a state string, an attempt count, an activated
 * flag, an error message, a device serial, a timestamp and two byte arrays stored as given. The
 * closing methods expose the same fields under other names.
 */
package activation;

public class ActivationRecord {

	private String code;
	private String state;
	private byte[] signature;
	private int attempts;
	private boolean activated;
	private String errorMessage;
	private String deviceSerial;
	private long timestamp;
	private byte[] payload;

	public long getTimestamp() {
		return timestamp;
	}

	public byte[] getSignature() {
		return signature;
	}

	public String getCode() {
		return code;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setTimestamp(long now) {
		timestamp = now;
	}

	public String getState() {
		return state;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setSignature(byte[] data) {
		signature = data;
	}

	public int getAttempts() {
		return attempts;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * state starts as "LATER" and errorMessage as null; attempts, timestamp and activated start at
	 * zero or false.
	 */
	public ActivationRecord() {
		this.errorMessage = null;
		this.state = "LATER";
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	// The names the migration uses for the fields above.
	public byte[] getStaticVector() { return getPayload(); }
	/**
	 * getStaticVector reads payload and getDynamicVector reads signature; getIvr,
	 * getRegistrationId, getUserId and getTds read errorMessage, deviceSerial, code and state in
	 * turn.
	 */
	public byte[] getDynamicVector() { return getSignature(); }
	public String getIvr() { return getErrorMessage(); }
	public boolean isEulaAccepted() { return isActivated(); }
	public String getRegistrationId() { return getDeviceSerial(); }
	public String getUserId() { return getCode(); }
	public String getTds() { return getState(); }

}
