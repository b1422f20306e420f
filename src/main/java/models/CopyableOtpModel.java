package models;

import app.style.TextElement;
import display.DisplayItem;

/**
 * A text of a screen under its key (a label, a separator, a response). Given a toast message, the
 * text can be copied to the clipboard with a long press, and the message is shown once copied.
 */
public class CopyableOtpModel implements DisplayItem {

	/** The key of the text (e.g. "dynamic_ResultResponse"), or null */
	private String id;
	private TextElement value;
	/** The message shown after a copy, or null when the text cannot be copied */
	private String toastMessage;

	public CopyableOtpModel(String p_id, TextElement p_value) {
		// Without a toast message the text cannot be copied.
		this(p_id, p_value, null);
	}

	public CopyableOtpModel(String p_id, TextElement p_value, String p_toastMessage) {
		this.id = p_id;
		this.value = p_value;
		this.toastMessage = p_toastMessage;
	}

	public String getId() {
		return this.id;
	}

	public TextElement getValue() {
		return this.value;
	}

	public String getToastMessage() {
		return this.toastMessage;
	}

	/**
	 * Only null blocks copying; an empty toast message still makes the text copyable.
	 */
	public boolean isCopyable() {
		return this.toastMessage != null;
	}
}
