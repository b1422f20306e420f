/*
 * Per-activation settings: which authentication options are on, an attempt counter with its limit,
 * and a text request object. Nothing here compares attempts with the limit or increments the
 * counter, so callers do that bookkeeping.
 */
package app.activation2;

import app.net.request.ServerRequest;

public class ActivationOptions {

	private boolean enabled = false;
	private boolean fingerprintEnabled = false;
	private boolean faceEnabled = false;
	/**
	 * Stored on its own; setting the fingerprint or face flag does not change it.
	 */
	private boolean biometricEnabled = false;

	private int attempts = 0;
	/**
	 * The defaults give zero attempts against a limit of two, and the setters accept any int,
	 * negatives included.
	 */
	private int maxAttempts = 2;

	/**
	 * Each instance creates its own ServerRequest, and the getter returns that same object.
	 */
	private ServerRequest texts = new ServerRequest();

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public int getAttempts() {
		return attempts;
	}

	public ServerRequest getTexts() {
		return texts;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isFingerprintEnabled() {
		return fingerprintEnabled;
	}

	public boolean isFaceEnabled() {
		return faceEnabled;
	}

	public boolean isBiometricEnabled() {
		return biometricEnabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFingerprintEnabled(boolean fingerprintEnabled) {
		this.fingerprintEnabled = fingerprintEnabled;
	}

	public void setFaceEnabled(boolean faceEnabled) {
		this.faceEnabled = faceEnabled;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public void setBiometricEnabled(boolean biometricEnabled) {
		this.biometricEnabled = biometricEnabled;
	}
	
	
	
}
