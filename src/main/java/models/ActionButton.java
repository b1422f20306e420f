package models;

import app.style.TextElement;
import display.DisplayCommand;

/**
 * A command of a screen: its caption from the screen's buttons and the id sent to the flow.
 */
public class ActionButton implements DisplayCommand {

	private TextElement label;
	private int commandId;
	private boolean implicit;

	/**
	 * A command made this way has a button of its own.
	 */
	public ActionButton(TextElement p_label, int p_commandId) {
		this(p_label, p_commandId, false);
	}

	/**
	 * @param p_implicit true when the command has no button of its own (Back, Cancel and Exit
	 * answer the device's Back key; the OK of a list screen stands for the choice of a tile)
	 */
	public ActionButton(TextElement p_label, int p_commandId, boolean p_implicit) {
		this.label = p_label;
		this.commandId = p_commandId;
		this.implicit = p_implicit;
	}

	public TextElement getLabel() {
		return this.label;
	}

	public int getCommandId() {
		return this.commandId;
	}

	/**
	 * Implicit commands get no button: they answer the Back key or a tile choice.
	 */
	public boolean isImplicit() {
		return this.implicit;
	}
}
