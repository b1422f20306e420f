package app.response;

import com.cyvevex.obneza.sdk.obfuscated.ObnezaSettings;

/**
 * Response that holds a key, stored as a copy of the argument.
 */
public class KeyResponse extends BaseResponse {

	/** The key. */
	private byte[] key;
	
	/**
	 * Instantiates a new key response.
	 *
	 * @param retCode the ret code
	 */
	public KeyResponse(int retCode) {
		super(retCode);
	}

	/**
	 * Instantiates a new key response.
	 *
	 * @param retCode the ret code
	 * @param exception the exception
	 */
	public KeyResponse(int retCode, Throwable exception) {
		super(retCode, exception);
	}
	
	/**
	 * Instantiates a new key response.
	 *
	 * @param retCode the ret code
	 * @param key the key
	 */
	public KeyResponse(int retCode, byte[] key) {
		super(retCode);
		// Copies the key, so the caller can clear its own array without changing this one.
		this.key = ObnezaSettings.copyBytes(key);
	} 

	public byte[] getKey() {
		// Each call returns a new copy.
		return ObnezaSettings.copyBytes(key);
	}
	
}
