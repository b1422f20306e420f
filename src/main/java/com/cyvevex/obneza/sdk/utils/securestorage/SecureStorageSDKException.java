package com.cyvevex.obneza.sdk.utils.securestorage;

/**
 * Holds the numeric error code of a secure storage operation (codes -4300 to -4317); the one-
 * argument constructor always sets a non-null placeholder cause.
 */
public class SecureStorageSDKException extends Exception {
	private int errorCode;

	public SecureStorageSDKException(int code) {
		// getCause() is not null after this constructor; callers can not tell a placeholder cause
		// from a real one by a null check.
		this(code, new Throwable());
	}

	public SecureStorageSDKException(int errorCode, Throwable throwable) {
		// The message comes from the cause's toString(), not from the error code.
		super(throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
