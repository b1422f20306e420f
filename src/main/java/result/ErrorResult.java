package result;

/**
 * An error ready to be reported: the identifier of the text that describes it (an error key of the
 * customization profile, or null) and the message shown to the user. ControllerException is built
 * from it.
 */
public final class ErrorResult {

	/**
	 * May be null when no error key of the customization profile describes the error.
	 */
	private final String identifier;

	private final String message;

	public ErrorResult(String identifier, String message) {
		this.identifier = identifier;
		this.message = message;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getMessage() {
		return message;
	}
}
