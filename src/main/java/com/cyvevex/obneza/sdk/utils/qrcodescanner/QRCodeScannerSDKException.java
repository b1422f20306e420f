package com.cyvevex.obneza.sdk.utils.qrcodescanner;

/**
 * Holds the numeric error code of the scanner (codes -4500 to -4504); the scanner activity returns
 * it to its caller as the "output_exception" extra. The one-argument constructor always sets a
 * non-null placeholder cause.
 */
public class QRCodeScannerSDKException extends Exception {
	private int errorCode;

	public QRCodeScannerSDKException(int code) {
		// The placeholder means getCause() is not null after this constructor, and a stack trace
		// shows a bare java.lang.Throwable as cause.
		this(code, new Throwable());
	}

	public QRCodeScannerSDKException(int errorCode, Throwable throwable) {
		// Exception(Throwable) takes its message from the cause's toString(), so the error code is
		// only available through getErrorCode().
		super(throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
