package display;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

/**
 * A dialog reporting an error or a simple message. Built from an exception it shows the
 * exception's message; built from two texts, the first is the title when the title is shown and
 * the message otherwise, and the second is the message under the title.
 */
public class ErrorWrapper {

	/** The exception reported, or null for a simple message */
	private ControllerException exception;
	/** The main text: the title, or the message when no title is shown */
	private String text;
	/** The text under the title */
	private String detail;
	/** Is the error code (the exception's identifier) shown */
	private boolean showCode;
	/** Is the title shown */
	private boolean showTitle;

	/**
	 * The detail is empty here, so a shown title holds the exception's message and the message
	 * under it is empty.
	 */
	public ErrorWrapper(ControllerException p_ex) {
		this.exception = p_ex;
		this.text = p_ex.getMessage();
		this.detail = "";
	}

	/**
	 * Without an exception, getCode always gives null, even with showCode set.
	 */
	public ErrorWrapper(String p_text, String p_detail) {
		this.text = p_text;
		this.detail = p_detail;
	}

	public ControllerException getException() {
		return this.exception;
	}

	/**
	 * The title of the dialog, or null when no title is shown.
	 */
	public String getTitle() {
		// Both flags start false, so by default there is no title and getMessage gives the main
		// text.
		return this.showTitle ? this.text : null;
	}

	/**
	 * The message of the dialog.
	 */
	public String getMessage() {
		return this.showTitle ? this.detail : this.text;
	}

	/**
	 * The error code shown with the message, or null when none is shown.
	 */
	public String getCode() {
		return (this.showCode && this.exception != null) ? this.exception.getIdentifier() : null;
	}

	public boolean isShowCode() {
		return this.showCode;
	}

	public boolean isShowTitle() {
		return this.showTitle;
	}

	public void setShowCode(boolean p_showCode) {
		this.showCode = p_showCode;
	}

	public void setShowTitle(boolean p_showTitle) {
		this.showTitle = p_showTitle;
	}
}
