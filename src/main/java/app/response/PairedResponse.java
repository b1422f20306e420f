package app.response;

/**
 * Encrypted response that carries two names, primary and secondary.
 */
public class PairedResponse extends EncryptedResponse {
	
	/** The primary name. */
	private String primary;

	/** The secondary name. */
	private String secondary;

	/**
	 * Instantiates a new paired response.
	 *
	 * @param retCode the ret code
	 */
	public PairedResponse(int retCode) {
		// This constructor and the exception constructor leave both names null.
		super(retCode);
	} 
	
	/**
	 * Instantiates a new paired response.
	 *
	 * @param retCode the ret code
	 * @param exception the exception
	 */
	public PairedResponse(int retCode, Throwable exception) {
		super(retCode, exception);
	}

	/**
	 * Instantiates a new paired response.
	 *
	 * @param retCode the ret code
	 * @param handle the handle
	 * @param decryptedData the decrypted data
	 * @param skipCount the skip count
	 * @param primary the primary
	 * @param secondary the secondary
	 */
	public PairedResponse(int retCode, int handle, byte[] decryptedData, int skipCount, String primary, String secondary) {
		super(retCode, handle, decryptedData, skipCount);
		// Both names are stored as given, with no check that they differ or are not null.
		this.primary = primary;
		this.secondary = secondary;
	}

	/**
	 * Returns the secondary name.
	 *
	 * @return the secondary name
	 */
	public String getSecondary() {
		return secondary;
	}

	/**
	 * Returns the primary name.
	 *
	 * @return the primary name
	 */
	public String getPrimary() {
		return primary;
	}
	
}
