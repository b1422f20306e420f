package app.response;

import com.cyvevex.obneza.sdk.obfuscated.ObnezaSettings;

/**
 * The Class EncryptedResponse contains a handle and its data.
 */
public class EncryptedResponse extends BaseResponse {

	/** The handle. */
	private int keyId;

	/** The data, stored as a copy. */
	private byte[] encryptedData;
	
	/**
	 * The skip count.
	 */
	private int offset;

	/**
	 * Instantiates a new encrypted response.
	 *
	 * @param retCode the ret code
	 */
	public EncryptedResponse(int retCode) {
		// Leaves keyId, offset and the data at their defaults: zero, zero and null.
		super(retCode);
	}
	
	/**
	 * Instantiates a new encrypted response.
	 *
	 * @param retCode the ret code
	 * @param exception the exception
	 */
	public EncryptedResponse(int retCode, Throwable exception) {
		super(retCode, exception);
	}
	
	/**
	 * Instantiates a new encrypted response with a skip count of 0.
	 *
	 * @param retCode the ret code
	 * @param handle the handle
	 * @param decryptedData the decrypted data
	 */
	public EncryptedResponse(int retCode, int handle, byte[] decryptedData) {
		// Delegates with a skip count of 0, so the offset is 0.
		this(retCode, handle, decryptedData, 0);
	}

	/**
	 * Instantiates a new encrypted response with a skipCount.
	 *
	 * @param retCode the ret code
	 * @param handle the handle
	 * @param decryptedData the decrypted data
	 * @param skipCount the skip count
	 */
	public EncryptedResponse(int retCode, int handle, byte[] decryptedData, int skipCount) {
		super(retCode);
		this.keyId = handle;
		// Copies the caller's array, so later changes to it do not affect this response.
		this.encryptedData = ObnezaSettings.copyBytes(decryptedData);
		// The skip count is stored without checking it against the data length.
		this.offset = skipCount;
	}
	
	/**
	 * Returns the skip count.
	 *
	 * @return the skip count
	 */
	public int getOffset() {
		return offset;
	}
	
	/**
	 * Returns a copy of the data.
	 *
	 * @return the decrypted data
	 */
	public byte[] getDecryptedData() {
		// Each call returns a new copy of the stored data.
		return ObnezaSettings.copyBytes(encryptedData);
	}
	
}
