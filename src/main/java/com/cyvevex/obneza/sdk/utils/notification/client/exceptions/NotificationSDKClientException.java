/*
 * Checked exception that carries an integer error code and an optional cause; the one-argument
 * constructor leaves the cause null.
 */
package com.cyvevex.obneza.sdk.utils.notification.client.exceptions;

public class NotificationSDKClientException extends Exception {

    private final int errorCode;

    public NotificationSDKClientException(int errorCode) {
        this(errorCode, null);
    }

    public NotificationSDKClientException(int errorCode, Throwable e) {
        super(e);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
