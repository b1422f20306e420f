package com.cyvevex.dp4mobile.common.exceptions;

/**
 * Carries no error: it is thrown when the user cancels a prompt, only to leave the flow, and is
 * caught to end it without an error popup.
 */
public class FakeException extends Exception {

	/**
	 * No message or cause; only the type matters to whoever catches it.
	 */
	public FakeException() {
	}

}
