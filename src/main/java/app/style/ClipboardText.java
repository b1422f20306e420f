package app.style;

/**
 * A label of a template. Besides being shown, a label is the message given when a value is copied
 * to the clipboard ("ClipboardCopyResponse", ...).
 */
public class ClipboardText extends TextElement {

	public ClipboardText(String text) {
		super(text);
	}

	/**
	 * The message shown once the value has been copied.
	 */
	public String getClipboardValue() {
		return getText();
	}

	@Override
	public ClipboardText copy() {
		// Overridden so a copied label stays a ClipboardText, and its style is copied rather than
		// shared.
		ClipboardText copied = new ClipboardText(getText());
		copied.setStyle(getStyle().copy());
		return copied;
	}
}
