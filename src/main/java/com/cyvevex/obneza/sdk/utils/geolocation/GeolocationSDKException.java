/*
 * Carries a numeric error code that is reported only through getMessage, as ErrorCode= followed by
 * the code; the one-argument constructor supplies a new empty Throwable as cause.
 */
package com.cyvevex.obneza.sdk.utils.geolocation;

public class GeolocationSDKException extends Exception {

    private int errorCode;

    protected GeolocationSDKException(int code) {
        this(code, new Throwable());
    }

    protected GeolocationSDKException(int code, Throwable throwable) {
        super(throwable);
        errorCode = code;
    }

    @Override
    public Throwable getCause() {
        return super.getCause();
    }

    @Override
    public String getMessage() {
        return "ErrorCode=" + errorCode;
    }
}
