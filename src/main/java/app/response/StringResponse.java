package app.response;

/**
 * Response that carries a text value.
 */
public class StringResponse extends BaseResponse {

	/** The text. */
	private String text;
	
	/**
	 * Instantiates a new string response.
	 *
	 * @param retCode the ret code
	 */
	public StringResponse(int retCode) {
		// This constructor and the exception constructor leave text null.
		super(retCode);
	}

	/**
	 * Instantiates a new string response.
	 *
	 * @param retCode the ret code
	 * @param exception the exception
	 */
	public StringResponse(int retCode, Throwable exception) {
		super(retCode, exception);
	}
	
	/**
	 * Instantiates a new string response.
	 *
	 * @param retCode the ret code
	 * @param text the text
	 */
	public StringResponse(int retCode, String text) {
		super(retCode);
		// The text is stored as given and may be null.
		this.text = text;
	}

	/**
	 * Returns the text.
	 *
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	
}
