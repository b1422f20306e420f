package app.response;

/**
 * Payload response that sets both the encrypted data and a separate raw payload, plus a name.
 */
public class NamedPayloadResponse extends SecurePayloadResponse {

	/** The name. */
	private String name;
	
	/**
	 * Instantiates a new named payload response.
	 *
	 * @param retCode the ret code
	 */
	public NamedPayloadResponse(int retCode) {
		super(retCode);
	}
	
	/**
	 * Instantiates a new named payload response.
	 *
	 * @param retCode the ret code
	 * @param exception the exception
	 */
	public NamedPayloadResponse(int retCode, Throwable exception) {
		super(retCode, exception);
	}
	
	/**
	 * Instantiates a new named payload response.
	 *
	 * @param retCode the ret code
	 * @param handle the handle
	 * @param rawData the raw data
	 * @param encryptedData the encrypted data
	 * @param name the name
	 */
	public NamedPayloadResponse(int retCode, int handle, byte[] rawData, byte[] encryptedData, String name) {
		// The skip count is always 0 for this type.
		super(retCode, handle, encryptedData, 0);
		// The payload is set after the parent constructor has run, and setPayload stores a copy of
		// rawData.
		super.setPayload(rawData);
		this.name = name;
	}

	/**
	 * Returns the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}  
	
}
