package app.response;

/**
 * Encrypted response that also carries a name.
 */
public class NamedResponse extends EncryptedResponse{
	
	/** The name. */
	private String name;

	/**
	 * Instantiates a new named response.
	 *
	 * @param retCode the ret code
	 */
	public NamedResponse(int retCode) {
		// This constructor and the exception constructor leave name null.
		super(retCode);
	}
	
	/**
	 * Instantiates a new named response.
	 *
	 * @param retCode the ret code
	 * @param exception the exception
	 */
	public NamedResponse(int retCode, Throwable exception) {
		super(retCode, exception);
	}
	
	/**
	 * Instantiates a new named response.
	 *
	 * @param retCode the ret code
	 * @param handle the handle
	 * @param decryptedData the decrypted data
	 * @param skipCount the skip count
	 * @param name the name
	 */
	public NamedResponse(int retCode, int handle, byte[] decryptedData, int skipCount, String name) {
		super(retCode, handle, decryptedData, skipCount);
		// The name is stored as given and may be null.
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
