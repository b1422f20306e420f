package models;

import app.style.TextElement;
import display.DisplayItem;

/**
 * Two buttons side by side (accept and deny), each sending its own command id.
 */
public class ButtonPairModel implements DisplayItem {

	private TextElement firstButton;
	private int firstId;
	private TextElement secondButton;
	private int secondId;

	/**
	 * Each text goes with the id after it: firstId for the first button, secondId for the second.
	 */
	public ButtonPairModel(TextElement p_first, int p_firstId, TextElement p_second, int p_secondId) {
		this.firstButton = p_first;
		this.firstId = p_firstId;
		this.secondButton = p_second;
		this.secondId = p_secondId;
	}

	public TextElement getFirstButton() {
		return this.firstButton;
	}

	public int getFirstId() {
		return this.firstId;
	}

	public TextElement getSecondButton() {
		return this.secondButton;
	}

	public int getSecondId() {
		return this.secondId;
	}
}
