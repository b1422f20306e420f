package models;

import app.style.ColorModel;
import app.style.TextElement;
import display.DisplayItem;

/**
 * The countdown of a response: a bar in the layout's progress colour, running for the given
 * number of seconds, with a label under its key.
 */
public class ProgressInfo implements DisplayItem {

	private String labelId;
	private TextElement label;
	private int duration;
	private ColorModel color;

	/**
	 * The duration is in seconds: 30 means a bar running 30 000 ms.
	 */
	public ProgressInfo(String p_labelId, TextElement p_label, int p_duration, ColorModel p_color) {
		this.labelId = p_labelId;
		this.label = p_label;
		this.duration = p_duration;
		this.color = p_color;
	}

	public String getLabelId() {
		return this.labelId;
	}

	public TextElement getLabel() {
		return this.label;
	}

	/**
	 * The time the response stays valid, in seconds.
	 */
	public int getDuration() {
		return this.duration;
	}

	public ColorModel getColor() {
		return this.color;
	}
}
