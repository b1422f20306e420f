package com.cyvevex.obneza.sdk.models;

/**
 * Holds the numeric error code of a token engine operation (codes -4001 to -4087); the one-
 * argument constructor always sets a non-null placeholder cause.
 */
public class ObnezaException extends Exception {
	private int errorCode;

	public ObnezaException(int code) {
		// A fresh Throwable keeps getCause non-null for callers that read it.
		this(code, new Throwable());
	}

	public ObnezaException(int errorCode, Throwable throwable) {
		super(throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
