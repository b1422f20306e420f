package models;

import app.style.TextStyle;
import display.DisplayItem;

/**
 * The text of the licence agreement: the asset file holding it and the style it is shown in.
 */
public class LicenseTextModel implements DisplayItem {

	private String fileName;
	private TextStyle style;

	/**
	 * fileName names the asset holding the text; the text itself is not held here.
	 */
	public LicenseTextModel(String p_fileName, TextStyle p_style) {
		this.fileName = p_fileName;
		this.style = p_style;
	}

	public String getFileName() {
		return this.fileName;
	}

	public TextStyle getStyle() {
		return this.style;
	}
}
