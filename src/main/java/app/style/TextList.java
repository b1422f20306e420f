package app.style;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts of a View ("Texts" element), in the order of the profile.
 */
public class TextList {

	/**
	 * ArrayList keeps the profile's order and allows duplicates.
	 */
	private List<TextElement> elements = new ArrayList<TextElement>();

	public void add(TextElement element) {
		elements.add(element);
	}

	/**
	 * Returns the live list.
	 */
	public List<TextElement> getElements() {
		return elements;
	}
}
