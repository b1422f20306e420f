package models;

import app.items.SeparatorItem;
import app.style.AlphaColor;
import display.DisplayItem;

/**
 * A separator line between the tiles of a menu, in the colour of the profile's separator.
 */
public class OptionModel implements DisplayItem {

	private AlphaColor color;

	public OptionModel(SeparatorItem p_item) {
		// Only the item's colour is kept, not the item itself.
		this.color = p_item.getColor();
	}

	public AlphaColor getColor() {
		return this.color;
	}
}
