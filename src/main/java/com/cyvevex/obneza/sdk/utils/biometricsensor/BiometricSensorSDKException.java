package com.cyvevex.obneza.sdk.utils.biometricsensor;

/**
 * Holds the numeric error code of a biometric sensor operation (codes -5200 to -5208); the one-
 * argument constructor always sets a non-null placeholder cause.
 */
public class BiometricSensorSDKException extends Exception {
	private int errorCode;

	public BiometricSensorSDKException(int code) {
		// A fresh Throwable keeps getCause non-null for callers that read it.
		this(code, new Throwable());
	}

	public BiometricSensorSDKException(int errorCode, Throwable throwable) {
		super(throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
