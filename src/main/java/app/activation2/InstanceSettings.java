/*
 * Plain settings for an instance: a device limit, a name, a replaceable switch and an enabled
 * switch, with no checks between them.
 */
package app.activation2;

public class InstanceSettings {

	/**
	 * Defaults are a limit of 2, not replaceable and enabled. The name stays null until set, and
	 * setDeviceLimit accepts any int, including zero or negatives.
	 */
	private int deviceLimit = 2;
	private String instanceName;
	private boolean replaceable = false;
	private boolean enabled = true;

	public int getDeviceLimit() {
		return deviceLimit;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isReplaceable() {
		return replaceable;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDeviceLimit(int deviceLimit) {
		this.deviceLimit = deviceLimit;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public void setReplaceable(boolean replaceable) {
		this.replaceable = replaceable;
	}
	
}
