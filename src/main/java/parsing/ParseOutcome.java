package parsing;

import obneza.codec.ActivationData;

/**
 * Outcome of ActivationSerializer.deserialize: 0 and the message read, or an error code with the
 * exception that caused it, if any.
 */
public final class ParseOutcome {

	private final int code;

	/**
	 * Read it only when code is 0.
	 */
	private final ActivationData record;

	private final Throwable error;

	/**
	 * Stores the values as given; nothing ties code to record or error.
	 */
	public ParseOutcome(int code, ActivationData record, Throwable error) {
		this.code = code;
		this.record = record;
		this.error = error;
	}

	public int getCode() {
		return code;
	}

	public ActivationData getRecord() {
		return record;
	}

	public Throwable getError() {
		return error;
	}
}
