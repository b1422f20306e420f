package com.cyvevex.dp4mobile.common.exceptions;

import result.ErrorResult;

public class ControllerException extends Exception {
    private static final long serialVersionUID = -5803042117079462839L;
    /** Exception that caused the error (may be null). */
    private Throwable cause;
    /** Error identifier. */
    private String identifier;

    /**
     * Controller Exception constructor.
     * 
     * @param identifier Error identifier.
     * @param msg User error message.
     * @param cause Previous error (may be null).
     */
    public ControllerException(String identifier, String msg, Throwable cause) {
        super(msg);
        // The cause is kept in this field instead of being passed to the superclass, so getCause()
        // below must be overridden to return it.
        this.cause = cause;
        this.identifier = identifier;
    }

    /**
     * Controller Exception constructor.
     * 
     * @param msg User error message.
     * @param cause Previous error (may be null).
     */
    public ControllerException(String msg, Throwable cause) {
        // A null identifier marks an error that was raised without one; callers reading
        // getIdentifier() must allow for null.
        this(null, msg, cause);
    }

    /**
     * Controller Exception constructor.
     * 
     * @param identifier Error identifier.
     * @param msg User error message.
     */
    public ControllerException(String identifier, String msg) {
        this(identifier, msg, null);
    }

    /**
     * Controller Exception constructor.
     * 
     * @param msg User error message.
     */
    public ControllerException(String msg) {
        this(null, msg, null);
    }

    /**
     * Controller Exception constructor.
     * 
     * @param appc Application context.
     * @param cause Previous error (may be null).
     */
    public ControllerException(ErrorResult appc, Throwable cause) {
        // The context must not be null; its identifier and message are read at construction, so
        // later changes to the context have no effect on this exception.
        this(appc.getIdentifier(), appc.getMessage(), cause);
    }

    /**
     * Controller Exception constructor.
     * 
     * @param appc Application context.
     */
    public ControllerException(ErrorResult appc) {
        this(appc.getIdentifier(), appc.getMessage(), null);
    }

    /**
     * Gets the error identifier.
     * 
     * @return The identifier.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Gets the previous error (may be null).
     * 
     * @return The previous error.
     */
    @Override
    public Throwable getCause() {
        return cause;
    }
}
