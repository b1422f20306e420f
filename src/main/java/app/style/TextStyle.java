package app.style;

/**
 * The look of a text: font, size, bold, italic, underline, alignment and colour. The profile
 * defines named styles in its TextLayouts and the texts refer to them by class name; ConfigParser
 * copies the named style into each text that refers to it (applyStyle).
 */
public class TextStyle {

	/** Alignment: centred. */
	public static final int ALIGN_CENTER = 1;
	/** Alignment: left. */
	public static final int ALIGN_LEFT = 4;
	/** Alignment: right. */
	public static final int ALIGN_RIGHT = 8;

	private String font;
	/**
	 * Defaults: size 14, centred, black, no font (null), and no bold, italic or underline.
	 */
	private int size = 14;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	private int align = ALIGN_CENTER;
	private ColorModel color = new ColorModel();

	/**
	 * Copies every attribute of the given style into this one. The colour is copied by value, so
	 * later changes to the reference do not reach this style.
	 */
	public void applyStyle(TextStyle reference) {
		// A new attribute must be copied here too, or copy() and every TextElement copy lose it.
		this.font = reference.font;
		this.size = reference.size;
		this.bold = reference.bold;
		this.italic = reference.italic;
		this.underline = reference.underline;
		this.align = reference.align;
		// Only the three components are taken: copying an AlphaColor gives a plain ColorModel
		// without its alpha.
		this.color = new ColorModel(reference.color.getRed(), reference.color.getGreen(), reference.color.getBlue());
	}

	/**
	 * A new style with the same attributes.
	 */
	public TextStyle copy() {
		TextStyle copied = new TextStyle();
		copied.applyStyle(this);
		return copied;
	}

	public String getFont() {
		return font;
	}

	public int getSize() {
		return size;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isUnderline() {
		return underline;
	}

	/**
	 * One of ALIGN_CENTER (1), ALIGN_LEFT (4) or ALIGN_RIGHT (8).
	 */
	public int getAlign() {
		return align;
	}

	public ColorModel getColor() {
		return color;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	/**
	 * Not checked against the three ALIGN_ constants.
	 */
	public void setAlign(int align) {
		this.align = align;
	}

	public void setColor(ColorModel color) {
		// Kept by reference; applyStyle replaces it with a new colour rather than writing into it.
		this.color = color;
	}
}
