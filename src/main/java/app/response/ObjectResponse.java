package app.response;

import obneza.codec.ActivationData;

/**
 * Response wrapping an ActivationData object; same shape as PayloadResponse.
 */
public class ObjectResponse extends BaseResponse {

	/** The payload of the activation data. */
	private ActivationData payload;

	/**
	 * Instantiates a new activation data response.
	 *
	 * @param retCode the ret code
	 */
	public ObjectResponse(int retCode) {
		// This constructor and the exception constructor leave the payload null.
		super(retCode);
	}
	
	/**
	 * Instantiates a new activation data response.
	 *
	 * @param retCode the ret code
	 * @param exception the exception
	 */
	public ObjectResponse(int retCode, Throwable exception) {
		super(retCode, exception);
	}

	/**
	 * Instantiates a new activation data response.
	 *
	 * @param retCode the ret code
	 * @param payload the payload
	 */
	public ObjectResponse(int retCode, ActivationData payload) {
		super(retCode);
		// The object is kept by reference and is not copied.
		this.payload = payload;
	}

	/**
	 * Returns the payload of the activation data.
	 *
	 * @return the payload
	 * 			the payload
	 */
	public ActivationData getPayload() {
		return payload;
	}  
	

	public ActivationData getActivationData() {
		return getPayload();
	}
}
