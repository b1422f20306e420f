package codec;

import util.TranslationTable;

/**
 * The two-bit mode code of a secure message header names the character table its parts are
 * written with.
 */
public final class ModeCodes {

	private ModeCodes() {
	}

	/**
	 * Returns the table id for the header's mode code (0 to 3).
	 */
	public static int fromCode(byte code) {
		// The code is the table id itself; nothing here maps it or checks its range.
		return code;
	}

	/**
	 * The table of parts that carry no mode code of their own.
	 */
	public static int defaultCode() {
		return TranslationTable.defaultTableId();
	}
}
