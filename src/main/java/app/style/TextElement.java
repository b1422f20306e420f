package app.style;

/**
 * A text of the profile with its style: a label of a template, an item of a View's Texts, a
 * separator's text, or a text built at run time for display.
 */
public class TextElement {

	private String text;
	/**
	 * A default style of its own, so elements never share a style unless setStyle gives them one.
	 */
	private TextStyle style = new TextStyle();

	public TextElement(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public TextStyle getStyle() {
		return style;
	}

	/**
	 * Kept by reference, not copied.
	 */
	public void setStyle(TextStyle style) {
		this.style = style;
	}

	/**
	 * A new element with the same text and a copy of the style, so that the copy can be changed
	 * (placeholders replaced, ...) without changing the profile's text.
	 */
	public TextElement copy() {
		TextElement copied = new TextElement(text);
		copied.style = style.copy();
		return copied;
	}
}
