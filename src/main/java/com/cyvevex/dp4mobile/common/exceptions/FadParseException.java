package com.cyvevex.dp4mobile.common.exceptions;

/**
 * Thrown when an activation document (FAD) cannot be parsed. Callers read the code from the
 * errorCode field and map it through the same result-code path as server responses.
 */
public class FadParseException extends Exception {
	/**
	 * Read directly; there is no getter, and no message or cause is set.
	 */
	public final int errorCode;

	public FadParseException(int errorCode) {
		this.errorCode = errorCode;
	}

}
