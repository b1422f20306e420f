/*
 * Holds one entry's label, status string, flags, two byte arrays and two integer settings, read
 * and written through plain accessors and alias methods that share those fields. Its label is what
 * ActionQueue.addItem compares to reject duplicates, its pending flag is what allCompleted and
 * setAllPending use, and its active flag decides whether ActionQueue.removeItem drops it from the
 * list. setKey, and setStaticVector through it, also set locked.
 */
package activation;

public class RequestEntry {
	private String label;
	private boolean locked;
	private String status;
	private boolean visible;
	private String title;
	private byte[] key;
	private boolean active;
	private boolean pending;
	private String address;
	private byte[] hash;
	private boolean enabled;
	private int level;
	private int timeout;
	private String subtitle;

	/**
	 * A new entry is unlocked and hidden, not pending, with status "LATER", level 1 and timeout 6;
	 * active and enabled start false and all strings and arrays null.
	 */
	public RequestEntry() {
		setLocked(false);
		setStatus("LATER");
		visible = false;
		pending = false;
		setLevel(1);
		this.timeout = 6;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public boolean isPending() {
		return this.pending;
	}

	public byte[] getHash() {
		return this.hash;
	}

	public String getStatus() {
		return this.status;
	}

	public int getLevel() {
		return this.level;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public String getAddress() {
		return this.address;
	}

	public String getLabel() {
		return this.label;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setHash(byte[] data) {
		this.hash = data;
	}

	public void setLocked(boolean isLocked) {
		this.locked = isLocked;
	}

	/**
	 * Locking happens even for a null key, so isLocked and isInitialized report true after any
	 * setKey or setStaticVector call until setLocked(false) or setInitialized(false).
	 */
	public void setKey(byte[] data) {
		setLocked(true);
		this.key = data;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public byte[] getKey() {
		return this.key;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	// The names the callers use for the fields above.
	public String getName() { return getLabel(); }
	public void setName(String name) { setLabel(name); }
	/**
	 * setStaticVector goes through setKey and so also locks the entry; getDataFields and
	 * getVerificationKey read that same key.
	 */
	public byte[] getStaticVector() { return getKey(); }
	public void setStaticVector(byte[] data) { setKey(data); }
	public byte[] getDataFields() { return getKey(); }
	public byte[] getVerificationKey() { return getKey(); }
	/**
	 * getDynamicVector, getEncryptedData and getDeviceIdentifier all return the hash array, so
	 * setEncryptedData replaces what getDynamicVector returns.
	 */
	public byte[] getDynamicVector() { return getHash(); }
	public void setDynamicVector(byte[] data) { setHash(data); }
	public byte[] getEncryptedData() { return getHash(); }
	public void setEncryptedData(byte[] data) { setHash(data); }
	public byte[] getDeviceIdentifier() { return getHash(); }
	public String getUserId() { return getAddress(); }
	public void setUserId(String userId) { setAddress(userId); }
	public String getUserIdentifier() { return getAddress(); }
	public void setUserIdentifier(String userId) { setAddress(userId); }
	public String getRegistrationId() { return getTitle(); }
	public void setRegistrationId(String registrationId) { setTitle(registrationId); }
	public String getRegistrationIdentifier() { return getTitle(); }
	public String getIdentifier() { return getTitle(); }
	public void setIdentifier(String registrationId) { setTitle(registrationId); }
	public String getTds() { return getStatus(); }
	public void setTds(String mode) { setStatus(mode); }
	public String getSignatureMode() { return getStatus(); }
	public void setSignatureMode(String mode) { setStatus(mode); }
	/**
	 * isInitialized is the locked flag, while isPostActivated and setActivated share the enabled
	 * flag.
	 */
	public boolean isInitialized() { return isLocked(); }
	public void setInitialized(boolean initialized) { setLocked(initialized); }
	public boolean isPostActivated() { return isEnabled(); }
	public void setPostActivated(boolean postActivated) { setEnabled(postActivated); }
	public void setActivated(boolean activated) { setEnabled(activated); }
	/**
	 * Both biometric pairs read and write the visible flag, so setBiometricEnabled(true) also
	 * makes isBiometricUsed true.
	 */
	public boolean isBiometricUsed() { return isVisible(); }
	public void setBiometricUsed(boolean used) { setVisible(used); }
	public boolean isBiometricEnabled() { return isVisible(); }
	public void setBiometricEnabled(boolean enabled) { setVisible(enabled); }
	/**
	 * setPasswordStored and setBiometricAsked both write pending, the flag
	 * ActionQueue.allCompleted checks.
	 */
	public boolean isBiometricAsked() { return isPending(); }
	public void setBiometricAsked(boolean asked) { setPending(asked); }
	public void setPasswordStored(boolean stored) { setPending(stored); }
	/**
	 * isObnezaPlus, isLicense, usesAlternateProfile, getDeviceId and isStrictOtpActivation all
	 * return the active flag, the one ActionQueue.removeItem tests.
	 */
	public boolean isObnezaPlus() { return isActive(); }
	public void setObnezaPlus(boolean obnezaPlus) { setActive(obnezaPlus); }
	public boolean isLicense() { return isActive(); }
	public boolean usesAlternateProfile() { return isActive(); }
	public boolean getDeviceId() { return isActive(); }
	public boolean isStrictOtpActivation() { return isActive(); }
	public String getNotificationId() { return getSubtitle(); }
	public void setNotificationId(String notificationId) { setSubtitle(notificationId); }
	/**
	 * Password format and policy share level, default 1; the fingerprint and activation versions
	 * share timeout, default 6.
	 */
	public int getPasswordFormat() { return getLevel(); }
	public void setPasswordFormat(int format) { setLevel(format); }
	public void setPasswordPolicy(int format) { setLevel(format); }
	public int getFingerprintVersion() { return getTimeout(); }
	public void setFingerprintVersion(int version) { setTimeout(version); }
	public int getActivationVersion() { return getTimeout(); }
	public void setActivationVersion(int version) { setTimeout(version); }

}
