package result;

/**
 * Outcome of ActivationSerializer.serialize: 0 and the message text, or an error code.
 */
public final class SerializationResult {

	private final int code;

	private final String value;

	/**
	 * The pair is stored as given; callers pass null with any nonzero code.
	 */
	public SerializationResult(int code, String value) {
		this.code = code;
		this.value = value;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Null unless the code is 0.
	 */
	public String getValue() {
		return value;
	}
}
