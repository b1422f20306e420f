package display;

import java.util.ArrayList;
import java.util.List;

import app.style.TextElement;
import models.ActionButton;

/**
 * A popup asking the user a question: its id, its text and its buttons. The code of the chosen
 * button is handed back to the flow (17 to confirm, 0 to refuse, ...).
 */
public class DisplayMessage {

	/** The id of the popup, fixed per popup kind */
	private String id;
	/** The question shown */
	private String text;
	/** The buttons, in the order they were added */
	private List<DisplayCommand> buttons = new ArrayList<DisplayCommand>();

	/**
	 * The id and the text are kept as given; buttons are added afterwards with addButton.
	 */
	public DisplayMessage(String p_id, String p_text) {
		this.id = p_id;
		this.text = p_text;
	}

	/**
	 * Adds a button showing the given label and answering the given code.
	 */
	public void addButton(String p_label, int p_code) {
		// Each added button has a button of its own (not implicit) and answers its code.
		buttons.add(new ActionButton(new TextElement(p_label), p_code));
	}

	public String getId() {
		return this.id;
	}

	public String getText() {
		return this.text;
	}

	public List<DisplayCommand> getButtons() {
		// The list itself is returned, so adding to it adds buttons to the popup.
		return this.buttons;
	}
}
