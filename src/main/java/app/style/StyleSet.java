package app.style;

/**
 * A dynamic of a template: a place on the screen whose value is only known at run time (a
 * generated response, a list, ...). The profile gives it only a style.
 */
public class StyleSet {

	private TextStyle style;

	public StyleSet(TextStyle style) {
		// Kept by reference; addDynamic always passes a fresh or copied style.
		this.style = style;
	}

	public TextStyle getStyle() {
		return style;
	}
}
