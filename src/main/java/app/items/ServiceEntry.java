package app.items;

import app.style.ActivationTemplate;

/**
 * An "OfflineHelp" entry of a menu: a menu item that opens a screen showing the texts of its View.
 */
public class ServiceEntry extends ActivationTemplate {

	public ServiceEntry() {
		// The entry has no fields of its own; all its state is in the template.
		super("Offline help");
	}
}
