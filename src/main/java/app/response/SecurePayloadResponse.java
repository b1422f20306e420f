package app.response;

import com.cyvevex.obneza.sdk.obfuscated.ObnezaSettings;

/**
 * Response that carries a handle, data and skip count from its parent plus a separate payload,
 * which is stored and returned only as copies made by ObnezaSettings.copyBytes.
 */
public class SecurePayloadResponse extends EncryptedResponse {

	/** The payload. */
	private byte[] payload;

	/**
	 * Instantiates a new secure payload response.
	 *
	 * @param retCode the ret code
	 */
	public SecurePayloadResponse(int retCode) {
		super(retCode);
	} 
	
	/**
	 * Instantiates a new secure payload response.
	 *
	 * @param retCode the ret code
	 * @param exception the exception
	 */
	public SecurePayloadResponse(int retCode, Throwable exception) {
		super(retCode, exception);
	}
	
	/**
	 * Instantiates a new secure payload response.
	 *
	 * @param retCode the ret code
	 * @param handle the handle
	 * @param decryptedData the decrypted data
	 * @param skipCount the skip count
	 */
	public SecurePayloadResponse(int retCode, int handle, byte[] decryptedData, int skipCount) {
		super(retCode, handle, decryptedData, skipCount);
	}

	/**
	 * Returns a copy of the payload.
	 *
	 * @return the payload
	 */
	public byte[] getPayload() {
		// Returns a fresh copy each call, so callers cannot change the stored payload.
		return ObnezaSettings.copyBytes(payload);
	}

	/**
	 * Sets the payload to a copy of the given bytes.
	 *
	 * @param rawBytes the new payload
	 */
	public void setPayload(byte[] rawBytes) {
		// Stores a copy, so later changes to the caller's array do not reach this response.
		this.payload = ObnezaSettings.copyBytes(rawBytes);
	}  
	

}
