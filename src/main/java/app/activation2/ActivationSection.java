/*
 * A named section that owns its own extra-data template and response config, both created once per
 * instance, plus an identifier and an enabled switch.
 */
package app.activation2;

import app.style.ActivationTemplate;

public class ActivationSection extends ActivationTemplate {

	private ExtraActivationData extraData = new ExtraActivationData();
	private ResponseConfig profile = new ResponseConfig();
	private String identifier;
	/**
	 * Package-private, so classes in this package can set it without setEnabled; it starts false.
	 */
	boolean enabled = false;

	public ActivationSection(String name) {
		super(name);
	}

	public ExtraActivationData getExtraData() {
		return extraData;
	}

	public String getIdentifier() {
		return identifier;
	}

	public ResponseConfig getProfile() {
		return profile;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
