package app.response;

import com.cyvevex.obneza.sdk.obfuscated.ObnezaSettings;

/**
 * Encrypted response with an extra byte array, copied both on the way in and on the way out.
 */
public class ExtraDataResponse extends EncryptedResponse {

	/** The extra data. */
	private byte[] extraData;

	/**
	 * Instantiates a new extra data response.
	 *
	 * @param retCode the ret code
	 */
	public ExtraDataResponse(int retCode) {
		super(retCode);
	} 	
	
	/**
	 * Instantiates a new extra data response.
	 *
	 * @param retCode the ret code
	 * @param exception the exception
	 */
	public ExtraDataResponse(int retCode, Throwable exception) {
		super(retCode, exception);
	}

	/**
	 * Instantiates a new extra data response.
	 *
	 * @param retCode the ret code
	 * @param handle the handle
	 * @param rawData the raw data
	 * @param skipCount the skip count
	 * @param extraData the extra data
	 */
	public ExtraDataResponse(int retCode, int handle, byte[] rawData, int skipCount, byte[] extraData) {
		super(retCode, handle, rawData, skipCount);
		// Copies extraData, so the caller's array stays separate from the one stored here.
		this.extraData = ObnezaSettings.copyBytes(extraData);
	}

	/**
	 * Returns a copy of the extra data.
	 *
	 * @return the extra data
	 */
	public byte[] getExtraData() {
		// Each call returns a new copy.
		return ObnezaSettings.copyBytes(extraData);
	}
	

	/**
	 * The tries left after a wrong password (-4029): the skip count.
	 */
	public int getRemainingTries() {
		return getOffset();
	}
}
