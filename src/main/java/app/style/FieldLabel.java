package app.style;

/**
 * An input field of a template: the name shown as its label, the comment shown as its hint, and
 * its style.
 */
public class FieldLabel {

	private String name;
	private String comment;
	/**
	 * Each field gets its own default style, so styling one field leaves the others alone.
	 */
	private TextStyle style = new TextStyle();

	public FieldLabel(String name, String comment) {
		this.name = name;
		this.comment = comment;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	public TextStyle getStyle() {
		return style;
	}
}
