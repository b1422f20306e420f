package models;

import java.util.List;

import display.DisplayItem;

/**
 * A block of text: a header, then rows of key and value.
 */
public class SectionModel implements DisplayItem {

	private CopyableOtpModel header;
	private List<ButtonModel> buttons;

	/**
	 * The list is kept as given, so later changes by the caller show in the section.
	 */
	public SectionModel(CopyableOtpModel p_header, List<ButtonModel> p_buttons) {
		this.header = p_header;
		this.buttons = p_buttons;
	}

	public CopyableOtpModel getHeader() {
		return this.header;
	}

	public List<ButtonModel> getButtons() {
		return this.buttons;
	}
}
