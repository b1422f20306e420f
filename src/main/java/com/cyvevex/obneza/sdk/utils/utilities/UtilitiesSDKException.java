package com.cyvevex.obneza.sdk.utils.utilities;

/**
 * Holds the numeric error code of a failed utility operation (codes -4201 to -4299); the one-
 * argument constructor always sets a non-null placeholder cause.
 */
public class UtilitiesSDKException extends Exception {
	private int errorCode;

	public UtilitiesSDKException(int code) {
		// The placeholder keeps getCause() from being null for code-only failures.
		this(code, new Throwable());
	}

	public UtilitiesSDKException(int errorCode, Throwable throwable) {
		// The message is the cause's toString(); read the code with getErrorCode().
		super(throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
