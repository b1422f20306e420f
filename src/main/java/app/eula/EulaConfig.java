package app.eula;

import app.style.TextStyle;
import app.style.ToggleTemplate;

/**
 * The licence agreement ("EULA") the user accepts at start: the asset file holding its text and
 * the style the text is shown in.
 */
public class EulaConfig extends ToggleTemplate {

	/**
	 * This stays null until the profile names the file.
	 */
	private String fileName;
	/**
	 * The style has no setter and is filled in place, so it is never null.
	 */
	private TextStyle textStyle = new TextStyle();

	public EulaConfig() {
		super("License agreement");
		// The buttons are added in order: Accept first, then Decline.
		addButton("Accept", "Accept");
		addButton("Decline", "Decline");
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public TextStyle getTextStyle() {
		return textStyle;
	}
}
