package display;

import app.style.TextElement;

/**
 * A command of a screen descriptor: the caption and the command id sent to the flow when it is
 * chosen.
 */
public interface DisplayCommand {

	/**
	 * The caption of the command, from the screen's buttons.
	 */
	TextElement getLabel();

	/**
	 * The id handed to the flow manager when the command is chosen (0 for back, 17 for OK, ...).
	 */
	int getCommandId();

	/**
	 * True when the command has no button of its own: it answers the device's Back key (id 0) or
	 * stands for the choice of a tile on a list screen.
	 */
	boolean isImplicit();
}
