package layout;

import android.graphics.Color;
import android.widget.LinearLayout;

import app.ui.Spacing;

/**
 * Paddings, per-density dimensions and layout params shared by the view builders. The per-density
 * sets hold pixel values: the medium-density (160 dpi) value times 0.75, 1.33, 1.5, 2, 3 or 4 for
 * the low, tv, high, extra-high, extra-extra-high and extra-extra-extra-high buckets. Callers that
 * change a Spacing clone it first, since each one is shared.
 */
public interface LayoutConstants {

	/** Full width and height, for layouts that fill their parent. */
	LinearLayout.LayoutParams FILL_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	/** Full width and height, for the horizontal row layouts. */
	LinearLayout.LayoutParams FULL_WIDTH_FULL_HEIGHT = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	/** Full width and the height of the content, for the scrolled content layout. */
	LinearLayout.LayoutParams CONTENT_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	/** Colour of a menu tile that is neither focused nor pressed: the screen shows through. */
	int tileColor = Color.TRANSPARENT;

	/** Padding around the scrolled content of a screen. */
	Spacing CONTENT_PADDING = new Spacing(10, 10, 10, 10);

	/** Padding of one row of a screen: a field, a button pair or a section. */
	Spacing ROW_PADDING = new Spacing(0, 5, 0, 5);

	/** Padding of a horizontal layout. */
	Spacing HORIZONTAL_LAYOUT_PADDING = new Spacing(5, 0, 5, 0);

	// Title padding (8 by 4 at medium density)
	Spacing TITLE_DIMENS_LDPI = new Spacing(6, 3, 6, 3);
	/**
	 * 8 by 4 at 160 dpi; at high density 8 × 1.5 = 12 and 4 × 1.5 = 6; at tv density 8 × 1.33 ≈
	 * 11.
	 */
	Spacing TITLE_DIMENS_MDPI = new Spacing(8, 4, 8, 4);
	Spacing TITLE_DIMENS_TVDPI = new Spacing(11, 5, 11, 5);
	Spacing TITLE_DIMENS_HDPI = new Spacing(12, 6, 12, 6);
	Spacing TITLE_DIMENS_XHDPI = new Spacing(16, 8, 16, 8);
	Spacing TITLE_DIMENS_XXHDPI = new Spacing(24, 12, 24, 12);
	Spacing TITLE_DIMENS_XXXHDPI = new Spacing(32, 16, 32, 16);

	// Padding around a tile's image (6 at medium density)
	Spacing BUTTON_DIMENS_LDPI = new Spacing(5, 5, 5, 5);
	/**
	 * 6 × 0.75 = 4.5 is taken as 5 at low density; 6 × 1.33 ≈ 8 at tv density.
	 */
	Spacing BUTTON_DIMENS_MDPI = new Spacing(6, 6, 6, 6);
	Spacing BUTTON_DIMENS_TVDPI = new Spacing(8, 8, 8, 8);
	Spacing BUTTON_DIMENS_HDPI = new Spacing(9, 9, 9, 9);
	Spacing BUTTON_DIMENS_XHDPI = new Spacing(12, 12, 12, 12);
	Spacing BUTTON_DIMENS_XXHDPI = new Spacing(18, 18, 18, 18);
	Spacing BUTTON_DIMENS_XXXHDPI = new Spacing(24, 24, 24, 24);

	// Margins around a tile (4 at medium density)
	Spacing SMALL_DIMENS_LDPI = new Spacing(3, 3, 3, 3);
	/**
	 * 4 × 1.33 ≈ 5 at tv density, 4 × 1.5 = 6 at high density.
	 */
	Spacing SMALL_DIMENS_MDPI = new Spacing(4, 4, 4, 4);
	Spacing SMALL_DIMENS_TVDPI = new Spacing(5, 5, 5, 5);
	Spacing SMALL_DIMENS_HDPI = new Spacing(6, 6, 6, 6);
	Spacing SMALL_DIMENS_XHDPI = new Spacing(8, 8, 8, 8);
	Spacing SMALL_DIMENS_XXHDPI = new Spacing(12, 12, 12, 12);
	Spacing SMALL_DIMENS_XXXHDPI = new Spacing(16, 16, 16, 16);

	// Padding inside a tile (8 by 4 at medium density; tripled vertically on tiles without image)
	Spacing ICON_DIMENS_LDPI = new Spacing(6, 3, 6, 3);
	/**
	 * On a tile without image the vertical padding is tripled: 4 × 3 = 12 at medium density.
	 */
	Spacing ICON_DIMENS_MDPI = new Spacing(8, 4, 8, 4);
	Spacing ICON_DIMENS_HDPI = new Spacing(12, 6, 12, 6);
	Spacing ICON_DIMENS_XHDPI = new Spacing(16, 8, 16, 8);
	Spacing ICON_DIMENS_XXHDPI = new Spacing(24, 12, 24, 12);
	Spacing ICON_DIMENS_XXXHDPI = new Spacing(32, 16, 32, 16);

	// Padding of the large pickers (12 at medium density)
	Spacing LARGE_DIMENS_LDPI = new Spacing(9, 9, 9, 9);
	/**
	 * 12 × 1.33 ≈ 16 at tv density, 12 × 3 = 36 at extra-extra-high.
	 */
	Spacing LARGE_DIMENS_MDPI = new Spacing(12, 12, 12, 12);
	Spacing LARGE_DIMENS_TVDPI = new Spacing(16, 16, 16, 16);
	Spacing LARGE_DIMENS_HDPI = new Spacing(18, 18, 18, 18);
	Spacing LARGE_DIMENS_XHDPI = new Spacing(24, 24, 24, 24);
	Spacing LARGE_DIMENS_XXHDPI = new Spacing(36, 36, 36, 36);
	Spacing LARGE_DIMENS_XXXHDPI = new Spacing(48, 48, 48, 48);
}
