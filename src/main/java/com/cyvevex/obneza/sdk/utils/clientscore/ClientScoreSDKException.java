/*
 * Carries a numeric error code and keeps its cause in its own field, which getCause returns; the
 * one-argument constructor leaves that cause null.
 */
package com.cyvevex.obneza.sdk.utils.clientscore;

public class ClientScoreSDKException extends Exception {

    private int errorCode;
    private Throwable cause;

    protected ClientScoreSDKException(int code) {
        this(code, null);
    }

    protected ClientScoreSDKException(int code, Throwable cause) {
        this.errorCode = code;
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
