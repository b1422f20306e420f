package app.items;

import markers.ListMarker;
import app.style.AlphaColor;

/**
 * A "Separator" line between the entries of the applications menu, in its colour.
 */
public class SeparatorItem implements ListMarker {

	/**
	 * The colour has no setter and is filled in place, so it is never null.
	 */
	private AlphaColor color = new AlphaColor();

	public AlphaColor getColor() {
		return color;
	}
}
