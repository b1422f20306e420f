package codec;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import crypto.StringUtils;

/**
 * Text helpers of the secure message parser. The message text travels as hex, one byte per
 * character, so the parser can step through it two hex digits per character.
 */
public final class StringCodec {

	/**
	 * ISO-8859-1 maps each byte 0 to 255 to one character, so no byte is lost; 0xE9 reads as 'é'.
	 */
	private static final String CHARSET = "ISO-8859-1";

	private StringCodec() {
	}

	/**
	 * Reads the bytes as text, one character per byte.
	 */
	public static String bytesToString(byte[] data) throws UnsupportedEncodingException {
		return new String(data, CHARSET);
	}

	/**
	 * Turns the hex form of the message text back into the text.
	 */
	public static String unescape(String hex) throws UnsupportedEncodingException {
		return bytesToString(StringUtils.hexToBytes(hex));
	}

	/**
	 * Splits around each occurrence of the separator, taken literally. Trailing empty pieces are
	 * dropped, so "A=" gives {"A"} and "=" split on "=" gives no piece at all.
	 */
	public static String[] split(String text, String separator) {
		// Quoted so that "." or "|" match literally. Leading empty pieces stay: ",A" gives {"",
		// "A"}, and "" gives {""}.
		return text.split(Pattern.quote(separator));
	}
}
