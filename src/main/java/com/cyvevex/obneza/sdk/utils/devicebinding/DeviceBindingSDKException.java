/*
 * Carries a numeric error code; the one-argument constructor supplies a new empty Throwable as
 * cause, so getCause is not null.
 */
package com.cyvevex.obneza.sdk.utils.devicebinding;

public class DeviceBindingSDKException extends Exception {
	private int errorCode;

	public DeviceBindingSDKException(int code) {
		this(code, new Throwable());
	}

	public DeviceBindingSDKException(int errorCode, Throwable throwable) {
		super(throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
