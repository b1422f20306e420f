package app.items;

import markers.ListMarker;
import app.style.TextElement;

/**
 * A "TextSeparator" between the entries of a menu: a text shown instead of an entry.
 */
public class TextSeparator implements ListMarker {

	/**
	 * The text starts empty, and the element is filled in place, never replaced.
	 */
	private TextElement textElement = new TextElement("");

	public TextElement getTextElement() {
		return textElement;
	}
}
