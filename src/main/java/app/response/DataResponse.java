package app.response;

/**
 * Response holding a byte array as given; neither the constructor nor the getter copies it.
 */
public class DataResponse extends BaseResponse {

	/** The data. */
	private byte[] data;
	
	/**
	 * Instantiates a new data response.
	 *
	 * @param retCode the ret code
	 * @param rawBytes the data
	 */
	public DataResponse(int retCode, byte[] rawBytes) {
		super(retCode);
		// The caller's array is kept by reference, so changes to it stay visible here.
		this.data = rawBytes;
	}

	/**
	 * Returns the data.
	 *
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	} 
	
}
