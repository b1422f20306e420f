package app.multi;

import app.style.ToggleTemplate;

/**
 * The "MultiInstance" settings: whether more than one OBNEZA instance may be loaded.
 */
public class MultiInstanceConfig extends ToggleTemplate {

	public MultiInstanceConfig() {
		// This class has no fields of its own; all its state is in ToggleTemplate.
		super("Multi instance");
	}
}
