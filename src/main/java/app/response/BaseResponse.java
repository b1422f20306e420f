package app.response;

/**
 * Base of all responses: a return code and an optional cause, both fixed at construction.
 */
public class BaseResponse {
	
	private int returnCode;

	/**
	 * Null when the one-argument constructor was used.
	 */
	private Throwable cause;
	
	/**
	 * Instantiates a new base response.
	 *
	 * @param returnCode the return code
	 */
	public BaseResponse(int returnCode) {
		this.returnCode = returnCode;
	}
	
	
	/**
	 * Instantiates a new base response.
	 *
	 * @param returnCode the return code
	 * @param cause the exception cause
	 */
	public BaseResponse(int returnCode, Throwable cause) {
		this.returnCode = returnCode;
		this.cause = cause;
	}

	/**
	 * Gets the exception cause.
	 *
	 * @return the exception cause
	 */
	public Throwable getCause() {
		// May be null, because the return-code-only constructor does not set a cause.
		return cause;
	}
	
	/**
	 * Gets the return code.
	 *
	 * @return the return code
	 */
	public int getReturnCode() {
		return returnCode;
	}
	
}
