package app.response;

import obneza.codec.ActivationData;

/**
 * Response wrapping an ActivationData object, stored by reference.
 */
public class PayloadResponse extends BaseResponse {

	/** The payload of the activation data. */
	private ActivationData payload;

	/**
	 * Instantiates a new activation data response.
	 *
	 * @param retCode the ret code
	 */
	public PayloadResponse(int retCode) {
		// This constructor and the exception constructor leave the payload null.
		super(retCode);
	}
	
	/**
	 * Instantiates a new activation data response.
	 *
	 * @param retCode the ret code
	 * @param exception the exception
	 */
	public PayloadResponse(int retCode, Throwable exception) {
		super(retCode, exception);
	}

	/**
	 * Instantiates a new activation data response.
	 *
	 * @param retCode the ret code
	 * @param payload the payload
	 */
	public PayloadResponse(int retCode, ActivationData payload) {
		super(retCode);
		// The object is not copied, so changes to it stay visible through getPayload.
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
	
}
