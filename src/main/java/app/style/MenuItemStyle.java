package app.style;

/**
 * The entry of an item in a menu: its text, its icon (an asset name, or null) and its style.
 */
public class MenuItemStyle {

	private String value;
	private String icon;
	private TextStyle style = new TextStyle();

	public MenuItemStyle(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getIcon() {
		return icon;
	}

	public TextStyle getStyle() {
		return style;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * The given style is kept by reference: later changes to it show in this entry.
	 */
	public void setStyle(TextStyle style) {
		this.style = style;
	}
}
