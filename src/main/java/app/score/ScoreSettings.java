package app.score;

/**
 * The "ScoreGeneration" settings of the profile: the weights and thresholds of the client score
 * sent with the responses. The platform category weighs the rooting status and the minimum system
 * version of each platform, the user category the password and biometric protection, the context
 * category the geolocation.
 */
public class ScoreSettings {

	/**
	 * Off until the profile enables it; every threshold and weight below stays 0 until set.
	 */
	private boolean enabled = false;

	/**
	 * Platform category: its threshold carries the rooting name, and rooting and each platform's
	 * minimum version have their own weights.
	 */
	private double rootingThreshold;
	private double rootingWeight;
	/**
	 * Each platform pairs a weight with a minimum version; setting one does not set the other.
	 */
	private double androidWeight;
	/**
	 * The minimum versions are kept as the text the profile gives, and are null until set.
	 */
	private String androidVersion;
	private double iosWeight;
	private String iosVersion;
	private double blackBerryWeight;
	private String blackBerryVersion;
	private double windowsPhoneWeight;
	private String windowsPhoneVersion;

	/**
	 * User category: password and biometric protection, weighed against this threshold.
	 */
	private double userThreshold;
	private double passwordWeight;
	private double biometryWeight;

	/**
	 * Context category: the geolocation is its only weight.
	 */
	private double contextThreshold;
	private double geolocationWeight;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The threshold of the platform category.
	 */
	public double getRootingThreshold() {
		return rootingThreshold;
	}

	public void setRootingThreshold(double rootingThreshold) {
		this.rootingThreshold = rootingThreshold;
	}

	public double getRootingWeight() {
		return rootingWeight;
	}

	public void setRootingWeight(double rootingWeight) {
		this.rootingWeight = rootingWeight;
	}

	public double getAndroidWeight() {
		return androidWeight;
	}

	public void setAndroidWeight(double androidWeight) {
		this.androidWeight = androidWeight;
	}

	public String getAndroidVersion() {
		return androidVersion;
	}

	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}

	public double getIosWeight() {
		return iosWeight;
	}

	public void setIosWeight(double iosWeight) {
		this.iosWeight = iosWeight;
	}

	public String getIosVersion() {
		return iosVersion;
	}

	public void setIosVersion(String iosVersion) {
		this.iosVersion = iosVersion;
	}

	public double getBlackBerryWeight() {
		return blackBerryWeight;
	}

	public void setBlackBerryWeight(double blackBerryWeight) {
		this.blackBerryWeight = blackBerryWeight;
	}

	public String getBlackBerryVersion() {
		return blackBerryVersion;
	}

	public void setBlackBerryVersion(String blackBerryVersion) {
		this.blackBerryVersion = blackBerryVersion;
	}

	public double getWindowsPhoneWeight() {
		return windowsPhoneWeight;
	}

	public void setWindowsPhoneWeight(double windowsPhoneWeight) {
		this.windowsPhoneWeight = windowsPhoneWeight;
	}

	public String getWindowsPhoneVersion() {
		return windowsPhoneVersion;
	}

	public void setWindowsPhoneVersion(String windowsPhoneVersion) {
		this.windowsPhoneVersion = windowsPhoneVersion;
	}

	public double getUserThreshold() {
		return userThreshold;
	}

	public void setUserThreshold(double userThreshold) {
		this.userThreshold = userThreshold;
	}

	public double getPasswordWeight() {
		return passwordWeight;
	}

	public void setPasswordWeight(double passwordWeight) {
		this.passwordWeight = passwordWeight;
	}

	public double getBiometryWeight() {
		return biometryWeight;
	}

	public void setBiometryWeight(double biometryWeight) {
		this.biometryWeight = biometryWeight;
	}

	public double getContextThreshold() {
		return contextThreshold;
	}

	public void setContextThreshold(double contextThreshold) {
		this.contextThreshold = contextThreshold;
	}

	public double getGeolocationWeight() {
		return geolocationWeight;
	}

	public void setGeolocationWeight(double geolocationWeight) {
		this.geolocationWeight = geolocationWeight;
	}
}
