package models;

import app.style.TextElement;

/**
 * A row of two texts side by side, a key and its value, inside a section.
 */
public class ButtonModel {

	private TextElement firstButton;
	private TextElement secondButton;

	/**
	 * The first text is the key, the second its value, shown in that order.
	 */
	public ButtonModel(TextElement p_first, TextElement p_second) {
		this.firstButton = p_first;
		this.secondButton = p_second;
	}

	public TextElement getFirstButton() {
		return this.firstButton;
	}

	public TextElement getSecondButton() {
		return this.secondButton;
	}
}
