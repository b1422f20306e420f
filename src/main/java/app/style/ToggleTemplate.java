package app.style;

/**
 * A template for a feature of the profile that can be switched on and off; it is off until the
 * profile enables it.
 */
public class ToggleTemplate extends ActivationTemplate {

	/**
	 * Off by default, so a feature the profile never mentions stays disabled.
	 */
	private boolean enabled = false;

	public ToggleTemplate(String title) {
		super(title);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
