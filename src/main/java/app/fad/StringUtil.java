/*
 * Static string helpers for placeholder replacement in a ServerRequest's URL and body, character
 * splitting, mask interleaving, dotted version comparison, URL coding and UTC timestamp
 * formatting. splitOn underlies both mask interleaving and version comparison, and replaceAll
 * backs every replacement helper.
 */
package app.fad;

import app.net.request.ServerRequest;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import crypto.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class StringUtil {


	private static void appendTwoDigits(StringBuffer buffer, int value) {
		String digits = Integer.toString(value);
		// Only single-digit values are padded, so 7 becomes "07" and 12 stays "12".
		if (digits.length() == 1) {
			buffer.append("0");
		}
		buffer.append(digits);
	}


	public static String interleaveWithMarkers(String text, String separator) {
		// The separator is the mask and "X" marks the slots. Example: mask "(XX) X" splits into
		// "(", "" and ") ", and text "12345" then yields "(12) 3" plus the leftover "45", giving
		// "(12) 345".
		String[] parts = splitOn(separator, "X");
		final int partCount = Math.min(parts.length, text.length());
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < partCount; ++i) {
			result.append(parts[i]);
			result.append(text.charAt(i));
		}

		if (text.length() > parts.length) {
			result.append(text.substring(partCount));
		}

		return result.toString();
	}

	private static int compareVersions(String a, String b) {
		// 2 is a sentinel for a null current version, which isVersionAtLeast turns into an
		// exception.
		if (a == null)
			return 2;
		if (a.equals(b))
			return 0;

		int aVal;
		int bVal;

		String[] aPart = splitOn(a, ".");
		String[] bPart = splitOn(b, ".");

		int count = Math.max(aPart.length, bPart.length);

		for (int i = 0; i < count; ++i) {
			// Missing components count as 0, so "1.2" equals "1.2.0"; parts compare numerically,
			// so "1.10" is greater than "1.9"; a non-numeric part throws NumberFormatException.
			aVal = (i < aPart.length ? Integer.parseInt(aPart[i]) : 0);
			bVal = (i < bPart.length ? Integer.parseInt(bPart[i]) : 0);
			if (aVal < bVal)
				return -1;
			if (aVal > bVal)
				return 1;
		}

		return 0;
	}

	public static String urlDecode(String in) {
		try {
			return URLDecoder.decode(in, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch only converts the checked exception into
			// an unchecked one.
			throw new RuntimeException(e.getCause());
		}
	}
	
	public static String urlEncode(String in) {
		if(in == null) {
			return null;
		}
		try {
			return URLEncoder.encode(in, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	public static String formatUtcTimestamp(long tt) {
		// tt is in seconds and Date takes milliseconds.
		Date d = new Date(tt * 1000);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		String timeZone = "GMT";
		// The zone is set before any field is read, so the text is in GMT whatever the device zone
		// is; for example, tt = 0 gives "1970-01-01 00:00:00".
		cal.setTimeZone(TimeZone.getTimeZone(timeZone));
		StringBuffer buffer = new StringBuffer();
		buffer.append(cal.get(Calendar.YEAR));
		buffer.append("-");
		// Calendar months start at 0.
		appendTwoDigits(buffer, cal.get(Calendar.MONTH) + 1);
		buffer.append("-");
		appendTwoDigits(buffer, cal.get(Calendar.DAY_OF_MONTH));
		buffer.append(" ");
		appendTwoDigits(buffer, cal.get(Calendar.HOUR_OF_DAY));
		buffer.append(":");
		appendTwoDigits(buffer, cal.get(Calendar.MINUTE));
		buffer.append(":");
		appendTwoDigits(buffer, cal.get(Calendar.SECOND));
		return buffer.toString();
	}

	/**
	 * This method returns true if {@code currentVersion} is greater or equal to
	 * {@code minimumVersion}.
	 */
	public static boolean isVersionAtLeast(String currentVersion,
			String minimumVersion) throws ControllerException {
		int status = compareVersions(currentVersion, minimumVersion);

		if (status == 2) {
			throw new ControllerException("InternalError",
					"Invalid version number");
		}

		// True when the current version is equal to or above the minimum.
		return (status == 0 ? true : status > 0);
	}

	public static String replaceAll(String source, String match, String replace) {
		int index;
		StringBuffer msg = new StringBuffer();

		while (true) {
			index = source.indexOf(match);
			if (index == -1) {
				msg.append(source);
				break;
			}
			msg.append(source.substring(0, index));
			try {
				msg.append(replace);
				// Matches are replaced left to right without overlap, and inserted text is not
				// searched again, because source moves past each match; for example, ("a%X%b%X%",
				// "%X%", "1") gives "a1b1".
				source = source.substring(index + match.length());
			} catch (StringIndexOutOfBoundsException e) {
				break;
			}
		}

		return msg.toString();
	}
	
	public static String replaceAllNullSafe(String source, String match, String replace) {
		if(replace == null) replace = "";
		return replaceAll(source,match,replace);
	}
	
	public static void replaceInFields(ServerRequest sr, String match, String replace) {
		// The replacement is URL-encoded once for both fields, so "a b" becomes "a+b"; a null
		// replacement becomes "" and removes the placeholder.
		String replaceEnc = urlEncode(replace == null ? "" : replace);
		sr.setUrl(replaceAll(sr.getUrl(), match, replaceEnc));
		// The body is only rewritten when it is non-empty.
		if(!StringUtils.isEmpty(sr.getBody())) sr.setBody(replaceAll(sr.getBody(), match, replaceEnc));
	}
	
	/**
	 * Splits a String into substrings terminated by the token.
	 * 
	 * @param from The String to split in substrings.
	 * @param token The token that terminates each substring.
	 * @return An array containing the substrings, or a null value if {@code from} is null.
	 */
	public static String[] splitOn(String from, String token) {
		if (from == null) return null;
		
		int index = from.indexOf(token);
		
		if (index == -1) return new String[]{from};
		
		List substrings = new ArrayList();
		
		// Isolate substrings
		while (true) {
			// Leading and inner empty parts are kept, so ".a" gives "" and "a", while "a.b." gives
			// only "a" and "b".
			substrings.add(from.substring(0, index));
			// Skips one character past the match, which fits the one-character tokens "X" and "."
			// used in this file.
			int nextStart = index + 1;
			if (from.length() > nextStart) from = from.substring(nextStart);
			else from = "";
			
			index = from.indexOf(token);
			if (index == -1) break;
		};
		
		// Add trailing substring, ignore it if it's empty
		if (!StringUtils.isEmpty(from)) substrings.add(from);
		
		String[] output = new String[substrings.size()];
		substrings.toArray(output);
		
		return output;
	}
	
	public static boolean fieldContains(ServerRequest sr, String contained) {
		// The URL is always searched, and the body only when it is non-empty.
		return (sr.getUrl().indexOf(contained) != -1) || (!StringUtils.isEmpty(sr.getBody()) && (sr.getBody().indexOf(contained) != -1));
	}

	// The names the callers use for the methods above.
	public static void fillPlaceholder(ServerRequest sr, String match, String replace) {
		replaceInFields(sr, match, replace);
	}

	public static void replaceTag(ServerRequest sr, String match, String replace) {
		replaceInFields(sr, match, replace);
	}

	public static boolean hasPlaceholder(ServerRequest sr, String contained) {
		return fieldContains(sr, contained);
	}

	public static String formatWithMask(String text, String separator) {
		return interleaveWithMarkers(text, separator);
	}

	/**
	 * Returns true for any current version at or above minimumVersion, not only for equal ones.
	 */
	public static boolean isEqual(String currentVersion, String minimumVersion) throws ControllerException {
		return isVersionAtLeast(currentVersion, minimumVersion);
	}

	public static String[] split(String from, String token) {
		return splitOn(from, token);
	}

	public static String replace(String source, String match, String replace) {
		return replaceAll(source, match, replace);
	}
}
