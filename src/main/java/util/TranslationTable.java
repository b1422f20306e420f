package util;

import com.cyvevex.message.exception.SecureMessagingSDKException;

/**
 * A character table of the secure messages: it maps each character of a part's text to the
 * character sent on the wire, and back. The wire alphabet is the one MessagePart.parse lets
 * through. Only the plain table (id 0), where each character stands for itself, is held; looking
 * up any other id fails with -4841 like any other message that cannot be read.
 */
public final class TranslationTable {

	/**
	 * 40 characters; index i here pairs with index i of textCharacters.
	 */
	private static final String WIRE_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%";

	private static final int PLAIN_TABLE_ID = 0;

	/**
	 * The plain table maps each wire character to itself, so encode and decode return valid input
	 * unchanged.
	 */
	private static final TranslationTable PLAIN = new TranslationTable(WIRE_CHARACTERS);

	/**
	 * The text character that each wire character stands for, at the same index.
	 */
	private final String textCharacters;

	private TranslationTable(String textCharacters) {
		this.textCharacters = textCharacters;
	}

	public static int defaultTableId() {
		return PLAIN_TABLE_ID;
	}

	public static TranslationTable get(int tableId) throws SecureMessagingSDKException {
		// Any id but 0, negative ones included, fails with -4841.
		if (tableId != PLAIN_TABLE_ID) {
			throw new SecureMessagingSDKException(-4841);
		}
		return PLAIN;
	}

	/**
	 * Turns cleartext into wire text; a character the table does not hold fails with -4841.
	 */
	public String encode(String text) throws SecureMessagingSDKException {
		return translate(text, textCharacters, WIRE_CHARACTERS);
	}

	/**
	 * Turns wire text into cleartext; a character the table does not hold fails with -4841.
	 */
	public String decode(String wire) throws SecureMessagingSDKException {
		return translate(wire, WIRE_CHARACTERS, textCharacters);
	}

	private static String translate(String in, String from, String to) throws SecureMessagingSDKException {
		// Sized to the input; the output has exactly one character per input character.
		StringBuilder out = new StringBuilder(in.length());
		for (int i = 0; i < in.length(); i++) {
			int index = from.indexOf(in.charAt(i));
			if (index == -1) {
				throw new SecureMessagingSDKException(-4841);
			}
			out.append(to.charAt(index));
		}
		return out.toString();
	}
}
