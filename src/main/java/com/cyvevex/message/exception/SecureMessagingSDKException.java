package com.cyvevex.message.exception;

/**
 * Holds the numeric error code of a secure message operation (codes -4800 to -4865); the one-
 * argument constructor always sets a non-null placeholder cause.
 */
public class SecureMessagingSDKException extends Exception {
	private int errorCode;

	public SecureMessagingSDKException(int code) {
		// So a null check on getCause() cannot tell a bare code from a wrapped failure.
		this(code, new Throwable());
	}

	public SecureMessagingSDKException(int errorCode, Throwable throwable) {
		super(throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
