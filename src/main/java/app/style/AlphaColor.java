package app.style;

/**
 * A colour with an alpha value from 0 (transparent) to 255 (opaque), used for backgrounds. The
 * profile gives the alpha as two hexadecimal digits; a new colour is opaque.
 */
public class AlphaColor extends ColorModel {

	/**
	 * Opaque by default; values are stored as given, without clamping.
	 */
	private int alpha = 255;

	public AlphaColor() {
		super();
	}

	public AlphaColor(int red, int green, int blue) {
		super(red, green, blue);
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
}
