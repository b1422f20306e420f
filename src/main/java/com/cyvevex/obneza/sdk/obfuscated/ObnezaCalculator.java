/*
 * Computes one-time response codes and a derived display code from a serialized application, a
 * per-entry index and an optional challenge. generateOtp and computeDisplayCode both first call
 * validateAndPrepare, which parses the application, checks the entry, installs the entry's plain
 * key and validates the pin or input. generateResponseCode then runs a fixed pipeline:
 * adjustFlags, updateDerivedKey, buildCounterBlock, buildMessage, processBlock, finalizeOutput,
 * splitDigits and the trailing check steps. The DeviceApplication's key slots and the entry's
 * counter and policy are shared mutable state read and written along the way. processBlock must
 * pick the same key slot that storeKeyMaterial filled. Failures come back as negative return codes
 * in a response object rather than as exceptions.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import obneza.codec.AppPolicy;
import obneza.codec.DeviceApplication;
import obneza.codec.MessageCodec;
import com.cyvevex.obneza.sdk.models.ObnezaException;
import crypto.StringUtils;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import app.response.BaseResponse;
import app.response.ExtraDataResponse;
import app.response.NamedResponse;
import app.response.PairedResponse;

/**
 * Standard Obneza calculator.
 */
public final class ObnezaCalculator { 	

	/**
	 * Entry point for generating a one-time code. Every path returns a response rather than
	 * throwing: a ObnezaException becomes its own error code and any other exception becomes
	 * -4999.
	 */
	public static PairedResponse generateOtp(byte[] data, byte[] serial, 
			long seconds, int index, byte[] aes128Key, int newChallengeLength, 
			byte[] hmacKey, boolean authenticateChallenge, final String pin, 
			final boolean mandatoryPin, final String[] input, 
			final boolean mandatoryInput, final String challenge, 
			final String targetAppData, final boolean concatChallenges, final byte b, boolean strict) {
		
		PairedResponse response;

		try {
			// Runs before anything is parsed, so a bad key or challenge length reaches the
			// ObnezaException catch below and yields a response holding only the error code.
			SecureMessageCodec.checkArguments(aes128Key, newChallengeLength);
			final ValidationResult prepareGenResult = validateAndPrepare(data,
					serial, index, aes128Key, newChallengeLength, hmacKey,
					authenticateChallenge, pin, mandatoryPin, input,
					mandatoryInput, targetAppData, concatChallenges, challenge,
					b, strict);
			// Even on a validation error the response carries the key status, the re-serialized
			// application and extraValue, which is the offset reported by processAuthentication
			// when that step fails.
			if (prepareGenResult.getReturnCode() != 0) {
				response = new PairedResponse(
						prepareGenResult.getReturnCode(),
						prepareGenResult.application.keys.status,
						MessageCodec
								.serialize(prepareGenResult.application),
						prepareGenResult.extraValue, null, null);

				// clear is called only after serialize has captured the application, so the error
				// response still reflects its state.
				prepareGenResult.application.clear();

				return response;
			}

			// strict is false here; the byte b reaches buildCounterBlock, where it seeds the
			// clientScore block, and applyLuhnCheck, where it is added to the digit sum.
			response = generateResponseCode(
					prepareGenResult.application, index,
					prepareGenResult.values, challenge, seconds, false, b);

			prepareGenResult.application.clear();
		} catch (ObnezaException e) {
			final int error = e.getErrorCode();
			response = new PairedResponse(error);
		} catch (Exception e) {
			response = new PairedResponse(-4999,
					e);
		}
		return response;
	}

	/**
	 * Returns the current system time in seconds plus an offset.
	 * 
	 * @param i
	 *            Number of seconds in the offset.
	 * @return The shifted time in seconds.
	 */
	private static long timeWithOffset(long i) {
		// Integer division drops the milliseconds before the offset is added, so 1000500 ms with
		// an offset of 30 gives 1030; a negative offset moves the time back.
		return (System.currentTimeMillis() / 1000) + i;
	}

	/**
	 * Enciphers the first 8 bytes of data in place, using the first 8 bytes of key as the third
	 * argument to StringUtils.cipher; both branches take data's first 8 bytes, and bytes after the
	 * cipher output's length are left untouched.
	 */
	private static void encryptKeyBlock(byte[] data, byte[] key) {
		final byte[] a = ObnezaSettings.copySubArray(key, 0, 8);
		byte[] b;
		if (data.length == 16) {
			b = ObnezaSettings.copySubArray(data, 0, data.length / 2);
		} else {
			b = new byte[8];
			System.arraycopy(data, 0, b, 0, 8);
		}
		final byte[] c = StringUtils.cipher((byte) 1,
				(byte) 2, a, null, b).getData();
		// The cipher output is written back over the start of data, which is how callers see the
		// result.
		System.arraycopy(c, 0, data, 0, c.length);
		StringUtils.wipe(a);
	}

	/**
	 * The first parameter is the block updated in place and the second the key material: the
	 * block's first 8 bytes go through cipherChain with the second key half, then through cipher
	 * with the first key half.
	 */
	private static void encryptDoubleKey(byte[] key, byte[] data) {
		final byte[] o = ObnezaSettings.copySubArray(data, 0, 8);
		final byte[] p = ObnezaSettings.copySubArray(data, 8, 8);
		byte[] n;
		if (key.length == 16) {
			n = ObnezaSettings.copySubArray(key, 0, key.length / 2);
		} else {
			n = new byte[8];
			System.arraycopy(key, 0, n, 0, 8);
		}
		final byte[] q = StringUtils.cipherChain((byte) 1,
				(byte) 2, p, null, n).getData();
		final byte[] r = StringUtils.cipher((byte) 1,
				(byte) 2, o, null, q).getData();
		System.arraycopy(r, 0, key, 0, r.length);
		StringUtils.wipe(o);
		StringUtils.wipe(p);
	}

	/**
	 * Builds a one-character label at run time from a constant; writeHeader appends it after the
	 * time value when that value is below 60.
	 */
	private static String decodeLabelOne() {
		final byte[] nameTag = new byte[1];
		final int[] key = { 190 };
		for (int i = 0; i <= 0; i++)
			nameTag[0] = (byte) (key[i] ^ 0xed);
		return new String(nameTag);
	}

	/**
	 * Builds a one-character label at run time from a constant; writeHeader appends it after the
	 * time value divided by 60 when the value is 60 or more.
	 */
	private static String decodeLabelTwo() {
		final byte[] nameTag = new byte[1];
		final int[] key = { 5 };
		for (int i = 0; i <= 0; i++)
			nameTag[0] = (byte) (key[i] ^ 0x48);
		return new String(nameTag);
	}

	/**
	 * Builds a two-character label by rotating each constant's bits; writeHeader puts it just
	 * before the time part of the header.
	 */
	private static String decodeLabelThree() {
		final byte[] nameTag = new byte[2];
		final int[] key = { 165, 138 };
		for (int i = 0; i < 2; i++) {
			final int i1 = key[i];
			nameTag[i] = (byte) (((i1 & 0xff) >> 5 | i1 << 3) & 0xff);
		}
		return new String(nameTag);
	}

	/**
	 * Used by processBlock when useHmac is set: it MACs the message and leaves a 4-byte result in
	 * data[4..7] with data[0..3] zero. An 8-byte message contributes only its first four bytes,
	 * placed at b[4..7]; a longer one contributes everything from index 8 onwards.
	 */
	private static void deriveKeyHalf(byte[] data, byte[] input, byte[] key) {
		byte[] b;
		if (input.length == 8) {
			b = new byte[8];
			System.arraycopy(input, 0, b, 4, 4);
		} else {
			b = new byte[input.length - 8];
			System.arraycopy(input, 8, b, 0, b.length);
		}
		// The MAC's second input is data[4..7] followed by the key, which fits in 20 bytes only
		// when the key is at most 16 bytes long.
		final byte[] a = new byte[20];
		System.arraycopy(data, 4, a, 0, 4);
		System.arraycopy(key, 0, a, 4, key.length);
		final byte[] o = StringUtils.mac((byte) 2, b, a)
				.getData();
		StringUtils.wipe(data);
		// The low nibble of byte 19 picks the start, so o[19] = 0x5A copies o[10..13]; the largest
		// offset 15 reads up to o[18], so the MAC output must be at least 20 bytes.
		System.arraycopy(o, o[19] & 0xF, data, 4, 4);
		// Clearing the top bit keeps the 4-byte value non-negative when it is later read as a
		// 32-bit number.
		data[4] &= 0x7f;
		StringUtils.wipe(a);
	}

	/**
	 * Alternative to encryptKeyBlock when useMac is set: the 8 bytes are doubled to 16, enciphered
	 * in mode 3 under the key, and the two 8-byte halves of the output are XORed back into data.
	 */
	private static void applyMacTruncation(byte[] data, byte[] key) {
		final byte[] b = new byte[16];
		System.arraycopy(data, 0, b, 0, 8);
		System.arraycopy(data, 0, b, 8, 8);
		final byte[] o = StringUtils.cipher((byte) 3,
				(byte) 2, key, null, b).getData();
		for (int i = 0; i < 8; i++) {
			data[i] = (byte) (o[i] ^ o[i + 8]);
		}
	}

	/**
	 * Splits the formatted output into two strings. The first holds responseLength characters and
	 * the second holds hostCodeLength characters, and reversed swaps which end comes first.
	 */
	private static StringPair splitDigits(ObnezaSettings buffer, byte[] data) {
		// The pair returned always has the response digits first and the host-code digits second,
		// whatever order they occupy in data.
		final AppPolicy u = buffer.policy;
		final int digits = buffer.responseLength + buffer.hostCodeLength;
		StringPair response;
		// Hex output: each byte becomes two uppercase hex digits, but in reversed mode
		// single-digit values are not zero-padded, so the string can be shorter than twice the
		// byte count.
		if (buffer.outputType == 1) {
			final StringBuffer b = new StringBuffer();
			String s;
			for (int i = 0; i < data.length; i++) {
				s = Integer.toHexString(data[i] & 0xff);
				if (!u.reversed && s.length() == 1) {
					b.append('0');
				}
				b.append(s);
			}
			String rawResult = b.toString().toUpperCase();
			// Reversed mode takes the characters that end at index 14, so with 8 digits it uses
			// substring(6, 14); otherwise it takes the leading digits.
			if (u.reversed && digits < 14) {
				rawResult = rawResult.substring(14 - digits, 14);
			} else {
				rawResult = rawResult.substring(0, digits);
			}
			response = splitString(buffer, rawResult);
		} else if (buffer.outputType == 0) {
			String rawResult;
			// ASCII-digit output: the bytes already hold characters, and the same 14-character
			// window rule applies as in the hex branch.
			if (u.reversed && digits < 14) {
				rawResult = new String(data, 14 - digits, digits);
			} else {
				rawResult = new String(data, 0, digits);
			}
			response = splitString(buffer, rawResult);
		} else {
			final int length = buffer.responseLength + buffer.hostCodeLength;
			String e, f;
			// Without padLeft or numericAlt, convertFormat produced 8 raw bytes, so they are
			// hex-encoded and the last responseLength + hostCodeLength characters are split with
			// the host code first.
			if (!u.padLeft && !u.numericAlt) {
				final String rawResult = StringUtils.bytesToHex(data);
				final String s = rawResult.substring(rawResult.length() - length);
				e = s.substring(0, buffer.hostCodeLength);
				f = s.substring(buffer.hostCodeLength);
			} else {
				final String rawResult = new String(data, 0, length);
				// With padLeft or numericAlt the bytes are decimal characters; reversed mode puts
				// the host code before the response, otherwise the response comes first.
				if (u.reversed) {
					e = rawResult.substring(0, buffer.hostCodeLength);
					f = rawResult.substring(buffer.hostCodeLength);
				} else {
					f = rawResult.substring(0, buffer.responseLength);
					e = rawResult.substring(buffer.responseLength);
				}
			}
			response = new StringPair(f, e);
		}
		return response;
	}

	/**
	 * Builds a three-character label from constants copied as-is; writeHeader uses it as the time
	 * part when the computed time value is zero.
	 */
	private static String decodeLabelSix() {
		final byte[] nameTag = new byte[3];
		final int[] key = { 63, 63, 63 };
		for (int i = 0; i < 3; i++)
			nameTag[i] = (byte) key[i];
		return new String(nameTag);
	}

	/**
	 * Decodes and checks the application, then installs the session key and validates the input.
	 * Each check returns a result with an error code and the application attached. Only a missing
	 * pin or input throws, through ObnezaException.
	 */
	private static ValidationResult validateAndPrepare(byte[] data,
			byte[] serial, int index, byte[] aes128Key,
			int newChallengeLength, byte[] hmacKey,
			boolean authenticateChallenge, String pin, boolean mandatoryPin,
			String[] input, boolean mandatoryInput, String targetAppData,
			boolean concatChallenges, String challenge, byte b, boolean strict)
			throws ObnezaException {
		DeviceApplication application;
		// With authenticateChallenge the application is parsed and checked with hmacKey, and the
		// session state is updated from that key; otherwise it is parsed with the serial alone.
		if (authenticateChallenge) {
			application = MessageCodec.parseWithKeyAndCheck(data, serial, hmacKey);
			if (!application.isValid()) {
				return new ValidationResult(-4031, application, null, 0);
			}
			SecureMessageCodec.updateSessionState(application, null, 0, null, 0,
					hmacKey, null);
		} else {
			application = MessageCodec.parseWithKey(data, serial);
			if (!application.isValid()) {
				return new ValidationResult(-4031, application, null, 0);
			}
		}
		// Index 100 skips the range check. Every other index must be between 1 and entryCount
		// inclusive.
		if (index != 100 && (index <= 0 || index > application.entryCount)) {
			return new ValidationResult(-4032, application, null, 0);
		}
		// getEntry runs only after the range check, except for index 100, which skips it.
		final ObnezaSettings c = application.getEntry(index);
		if (!c.active) {
			return new ValidationResult(-4033, application, null, 0);
		}
		// When derivation is available, a challenge that StringUtils.isMarked flags is rejected with
		// error -4064.
		if (application.settings.derivationAvailable && StringUtils.isMarked(challenge)) {
			return new ValidationResult(-4064, application, null, 0);
		}
		byte[] sessionKey;
		// Without authenticateChallenge the session key comes from processAuthentication, and its
		// offset is passed on as extraValue on failure; with it the first 16 bytes of hmacKey are
		// copied, so hmacKey must hold at least 16 bytes.
		if (!authenticateChallenge) {
			final ExtraDataResponse keyResponse = SecureMessageCodec.processAuthentication(
					aes128Key, newChallengeLength, application, challenge);
			if (keyResponse.getReturnCode() != 0) {
				return new ValidationResult(keyResponse.getReturnCode(),
						application, null, keyResponse.getOffset());
			}
			sessionKey = keyResponse.getExtraData();
		} else {
			sessionKey = new byte[16];
			System.arraycopy(hmacKey, 0, sessionKey, 0, 16);
		}
		// storeKeyMaterial wipes sessionKey after deriving the plain key, so sessionKey must not
		// be reused after this call.
		storeKeyMaterial(application, c, sessionKey);
		// The input result is held back until the strict and b checks pass, so -4080 or -4081
		// replace any input error it carries.
		final ValidationResult result = validateInput(application, c, pin,
				mandatoryPin, input, mandatoryInput, targetAppData,
				concatChallenges);
		// strict mode is allowed only for entries whose policy has clientScore set.
		if (strict && !c.policy.clientScore) {
			return new ValidationResult(-4080, application, null, 0);
		}
		// b is a signed byte, so negative values and anything above 7 are rejected with -4081.
		if (b >= 0 && b <= 7) {
			return result;
		}
		return new ValidationResult(-4081, application, null, 0);
	}

	/**
	 * Writes the last decimal digit of the counter (eventCounter % 10) into the output. At level 1
	 * it goes in the low nibble of byte 0, and at level 0 it goes in byte 1 as an ASCII digit.
	 */
	private static void applyCheckDigit(ObnezaSettings buffer, byte[] data) {
		final AppPolicy u = buffer.policy;
		// For example, counter 123 gives digit 3.
		final byte b = (byte) (buffer.eventCounter % 10);
		if (buffer.outputType == 1) {
			// Keeps the high nibble, where applyCheckByte may have put the check value, and
			// replaces the low nibble, so both values share byte 0.
			data[0] = (byte) ((data[0] & 0xf0) + (b));
		} else if (buffer.outputType == 0) {
			data[1] = (byte) (b + 0x30);
		} else if (buffer.outputType == 2) {
			if (u.padLeft)
				data[1] = (byte) Integer.toString(b).charAt(0);
		}
	}

	/**
	 * Writes the CryptoBlock check value into byte 0: the high nibble for output type 1 (check 7
	 * with data[0] = 0x3C gives 0x7C), an ASCII digit for type 0, and for type 2 only when
	 * numericAlt is set.
	 */
	private static void applyCheckByte(ObnezaSettings buffer, byte[] data,
			CryptoBlock g) {
		final AppPolicy u = buffer.policy;
		final int c = g.check;
		if (buffer.outputType == 1) {
			data[0] = (byte) ((data[0] & 0xf) + (c << 4));
		} else if (buffer.outputType == 0) {
			data[0] = (byte) (c + 0x30);
		} else if (buffer.outputType == 2) {
			if (u.numericAlt)
				data[0] = (byte) Integer.toString(c).charAt(0);
		}
	}

	/**
	 * Splits data at one boundary: reversed puts the host code first. With lengths 6 and 2,
	 * "12345678" gives ("123456", "78") normally and ("345678", "12") when reversed.
	 */
	private static StringPair splitString(ObnezaSettings buffer, String data) {
		final AppPolicy u = buffer.policy;
		String g, f;
		if (u.reversed) {
			f = data.substring(0, buffer.hostCodeLength);
			g = data.substring(buffer.hostCodeLength);
		} else {
			g = data.substring(0, buffer.responseLength);
			f = data.substring(buffer.responseLength);
		}
		return new StringPair(g, f);
	}

	/**
	 * Selects the plain and encrypted key slots with the same rule processBlock uses: secondary
	 * entries take precedence, then entry number 100 takes the master slot, and all others use the
	 * session slot.
	 */
	private static void storeKeyMaterial(DeviceApplication buffer,
			ObnezaSettings c, byte[] data) {
		final DeviceKeys a = buffer.keys;
		byte[] v = a.sessionKey;
		byte[] w = a.encryptedSessionKey;
		if (c.secondary) {
			v = a.secondaryKey;
			w = a.encryptedSecondaryKey;
		} else if (c.number == 100) {
			v = a.masterKey;
			w = a.encryptedMasterKey;
		}
		// The stored encrypted key is run through cipherChain in mode 3 with data as the key
		// argument, and the first 16 bytes of the output become the plain key used by
		// processBlock.
		final byte[] x = StringUtils.cipherChain((byte) 3,
				(byte) 2, data, null, w).getData();
		System.arraycopy(x, 0, v, 0, 16);
		StringUtils.wipe(x);
		// The caller's key array is zeroed here, so validateAndPrepare's sessionKey is empty after
		// this call.
		StringUtils.wipe(data);
	}

	private static String appendCheckDigit(ObnezaSettings buffer, String data) {
		if (buffer.checkDigit) {
			// f is true for every output type except hex; computeCheckDigit then returns a digit
			// character, so 0x37 becomes 7 and "7" is appended.
			final boolean f = buffer.outputType != 1;
			final byte[] msg = data.getBytes();
			int d = ObnezaUtils.computeCheckDigit(msg, msg.length, f);
			if (f) {
				d -= 0x30;
				data += d;
			} else {
				// For hex output the returned character is turned into its value and appended as
				// one uppercase hex digit.
				d = ObnezaSettings.hexDigitValue((byte) d);
				data += Integer.toHexString(d).toUpperCase();
			}
		}
		return data;
	}

	/**
	 * Builds a four-character label by subtracting each position from its constant; writeHeader
	 * uses it when the entry counts events.
	 */
	private static String decodeLabelFour() {
		final byte[] nameTag = new byte[4];
		final int[] key = { 58, 68, 47, 84 };
		for (int i = 0; i < 4; i++)
			nameTag[i] = (byte) (key[i] - i);
		return new String(nameTag);
	}

	/**
	 * Builds a two-character label by adding 128 to each constant; writeHeader uses it when the
	 * entry does not count events.
	 */
	private static String decodeLabelFive() {
		final byte[] nameTag = new byte[2];
		final int[] key = { 186, 209 };
		for (int i = 0; i < 2; i++)
			nameTag[i] = (byte) (key[i] + 128);
		return new String(nameTag);
	}

	private static ValidationResult validateInput(DeviceApplication buffer,
			ObnezaSettings c, String pin, boolean mandatoryPin,
			String[] input, boolean mandatoryInput, String targetAppData,
			boolean concatChallenges) {
		// Entries of kind 2 or 3 need at least one of pin or input to be mandatory, otherwise they
		// fail with -4034 or -4038.
		final int type = c.kind;
		if (type == 2 && !mandatoryPin && !mandatoryInput) {
			return new ValidationResult(-4034, buffer, null, 0);
		}
		if (type == 3 && !mandatoryPin && !mandatoryInput) {
			return new ValidationResult(-4038, buffer, null, 0);
		}
		String[] f = null;
		if (mandatoryPin) {
			if (pin == null) {
				return new ValidationResult(-4034, buffer, null, 0);
			}
			// dataFieldMinLengths[i] holds the minimum length and dataFieldMaxLengths[i] the maximum
			// length for field i. Field 0 also bounds the pin.
			if (pin.length() < c.dataFieldMinLengths[0] || pin.length() > c.dataFieldMaxLengths[0]) {
				return new ValidationResult(-4035, buffer, null, 0);
			}
			if (!isValidFormat(c, pin)) {
				return new ValidationResult(-4044,
						buffer, null, 0);
			}

			// The pin becomes the only value passed on, but only when no input is mandatory; when
			// both are mandatory the pin is checked and then dropped in favour of the input
			// fields.
			f = new String[] { pin };
		}
		if (mandatoryInput) {
			if (input == null) {
				return new ValidationResult(-4036, buffer, null, 0);
			}

			// Supplying more values than the entry has fields fails before any value is checked.
			if (input.length > c.dataFieldCount) {
				return new ValidationResult(-4037, buffer, null, 0);
			}
			if (!concatChallenges) {
				boolean lastBlanked = false;
				for (int i = 0; i < c.dataFieldCount; i++) {
					// Fields past the end of input are allowed only when their minimum length is
					// zero, so ["12"] for two fields with minimum lengths 1 and 0 passes.
					if (i >= input.length) {
						if (c.dataFieldMinLengths[i] > 0) {
							return new ValidationResult(-4037, buffer,
									null, 0);
						}
						continue;
					}
					if (input[i] == null) {
						return new ValidationResult(-4038, buffer,
								null, 0);
					}
					if (input[i].length() < c.dataFieldMinLengths[i]
							|| input[i].length() > c.dataFieldMaxLengths[i]) {
						return new ValidationResult(-4039,
								buffer, null, 0);
					}
					if (!isValidFormat(c, input[i])) {
						return new ValidationResult(-4044, buffer, null,
								0);
					}

					// Once a value that isMarked flags has appeared, every later supplied value
					// must also be flagged, otherwise -4065 is returned.
					if (lastBlanked && !StringUtils.isMarked(input[i])) {
						return new ValidationResult(-4065, buffer,
								null, 0);
					}
					lastBlanked = StringUtils.isMarked(input[i]);
				}
			} else {
				// With concatChallenges all values are joined and hashed into a single
				// 16-character value instead of being checked field by field.
				final ValidationResult hashResult = prepareInput(buffer,
						input);
				if (hashResult.getReturnCode() != 0) {
					return hashResult;
				}
				input = hashResult.values;
			}
		} else {
			input = f;
		}
		// targetAppData is hashed together with only the first value, replacing the whole value
		// list with that one hash.
		if (targetAppData != null) {
			final ValidationResult hashResult = prepareInput(buffer,
					targetAppData, input);
			if (hashResult.getReturnCode() != 0) {
				return hashResult;
			}
			input = hashResult.values;
		}
		return new ValidationResult(0, buffer, input, 0);
	}

	private static boolean isValidFormat(ObnezaSettings c, String data) {

		boolean result = true;
		final AppPolicy u = c.policy;
		// With neither asciiMode nor hexMode the text is uppercased first; it may then hold only
		// 0-9 and A-F unless wrapRounds is set or encoding is 1 or 2, in which case '%' to '?',
		// A-Z and '_' are accepted.
		if (!u.asciiMode && !u.hexMode) {
			data = data.toUpperCase();
		}
		for (int i = 0; i < data.length(); i++) {
			final char dataChar = data.charAt(i);
			if (!u.asciiMode && !u.hexMode) {
				if (!u.wrapRounds && u.encoding != 1L && u.encoding != 2L) {
					if (dataChar >= '0' && dataChar <= '9'
							|| dataChar >= 'A' && dataChar <= 'F') {
						continue;
					}
					result = false;
					break;
				}
				if ((dataChar < '%' || dataChar > '?')
						&& (dataChar < 'A' || dataChar > 'Z')
						&& dataChar != '_') {
					result = false;
					break;
				}
			} else if (u.encoding != 1L && !u.hexMode) {
				if (u.encoding == 2L) {
					final char db = Character.toUpperCase(dataChar);
					if ((db < '0' || db > '9') && (db < 'A' || db > 'F')) {
						result = false;
						break;
					}
				} else if (dataChar < '0' || dataChar > '9') {
					result = false;
					break;
				}
			} else if ((dataChar < '%' || dataChar > '?')
					&& (dataChar < 'A' || dataChar > 'Z')
					&& dataChar != '_'
					&& (dataChar < 'a' || dataChar > 'z')) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Checks each value for null (-4038), length above 32000 (-4039) and characters outside space,
	 * '%' to '?', A-Z, '_' and a-z (-4044).
	 */
	private static ValidationResult prepareInput(DeviceApplication buffer,
			String[] challenge) {

		int i = 0;
		int total = 0;
		while (i < challenge.length) {
			if (challenge[i] == null) {
				return new ValidationResult(-4038, buffer, null, 0);
			} else if (challenge[i].length() > 32000) {
				return new ValidationResult(-4039,
						buffer, null, 0);
			}
			for (int j = 0; j < challenge[i].length(); j++) {
				final char n = challenge[i].charAt(j);
				if (n < ' '
						|| n > ' ' && n < '%'
						|| n > '?' && n < 'A'
						|| n > 'Z' && n < '_'
						|| n > '_' && n < 'a'
						|| n > 'z') {
					return new ValidationResult(-4044, buffer, null, 0);
				}
			}
			total += challenge[i].length();
			i++;
		}
		String[] result = null;
		// When every value is empty, values stays null; otherwise the values are joined without
		// separators, so {"AB", "12"} hashes "AB12".
		if (total != 0) {
			final StringBuffer calculateResult = new StringBuffer();
			for (i = 0; i < challenge.length; i++) {
				calculateResult.append(challenge[i]);
			}
			result = new String[] { computeHash(calculateResult.toString()) };
		}
		return new ValidationResult(0, buffer,
				result, 0);
	}
	
	/**
	 * Digests the bytes in mode 3, folds the digest to 8 bytes and returns 16 hex characters, so
	 * the digest must be at least 32 bytes long.
	 */
	private static String computeHash(String message) {
		String result;

		final byte[] index = message.getBytes();
		final byte[] digest = StringUtils.digest((byte) 3, index)
				.getData();
		// Source and target are the same array: bytes 16..31 are XORed into bytes 0..15, then
		// bytes 8..15 into bytes 0..7.
		xorInto(digest, digest, 16, 16);
		xorInto(digest, digest, 8, 8);

		final String hashString = StringUtils.bytesToHex(digest)
				.substring(0, 16);
		result = hashString;
		return result;
	}

	/**
	 * XORs buffer[x .. x+y-1] into digest[0 .. y-1]; both arrays must be long enough for those
	 * ranges.
	 */
	private static void xorInto(byte[] digest, byte[] buffer, int x, int y) {
		for (int i = 0; i < y; i++) {
			digest[i] ^= buffer[i + x];
		}
	}

	private static ValidationResult prepareInput(DeviceApplication buffer,
			String targetAppData, String[] challenge) {

		// targetAppData longer than 1024 characters is rejected with -4045 before any hashing.
		if (targetAppData.length() > 1024) {
			return new ValidationResult(-4045,
					buffer, null, 0);
		}
		final StringBuffer b = new StringBuffer();
		b.append(targetAppData.toUpperCase());

		// A null or empty value list contributes nothing, so only the uppercased targetAppData is
		// hashed.
		if ((challenge != null) && (challenge.length != 0)) {
			b.append(challenge[0]);
		}

		final String string = computeHash(b.toString());
		final String[] result = new String[] { string };
		return new ValidationResult(0, buffer,
				result, 0);
	}		
	
	/**
	 * challenge here holds the validated values and userInput the raw challenge string passed to
	 * deriveCode. buildCounterBlock must run before buildMessage, because it advances eventCounter
	 * and the message fields read the new value.
	 */
	private static PairedResponse generateResponseCode(DeviceApplication g,
			int index, String[] challenge, String userInput, long seconds, boolean strict, byte b) {
		final ObnezaSettings c = g.getEntry(index);
		adjustFlags(c);
		updateDerivedKey(g, c);
		// deriveCode may return null; buildCounterBlock and writeMessageFields both check for
		// that.
		final byte dataBuffer[] = ObnezaUtils.deriveCode(g, c, userInput, strict);
		final CryptoBlock buffer = buildCounterBlock(g, c, seconds, dataBuffer, b);
		final byte[] data = buffer.data;
		final byte finalData[] = buildMessage(g, c, dataBuffer, data, challenge);
		StringUtils.wipe(dataBuffer);
		// processBlock reads finalData as the message and writes the result into data, the same
		// array buildMessage may already have zeroed.
		processBlock(g, c, data, finalData, false);
		StringUtils.wipe(finalData);
		final byte[] info = finalizeOutput(c, data, buffer);
		StringUtils.wipe(data);
		// first holds the response digits, which get the check steps below; second holds the
		// host-code part and is returned unchanged.
		StringPair responseData = splitDigits(c, info);
		StringUtils.wipe(info);
		String responseCode = responseData.first;
		responseCode = applyLuhnCheck(responseCode, b, c);
		responseCode = appendCheckDigit(c, responseCode);
		return buildSuccessResult(0, g, responseCode, responseData.second);
	}
	
	private static void adjustFlags(ObnezaSettings c) {
		final AppPolicy u = c.policy;
		// Edits the entry's policy object in place. This runs only when wrapRounds is off, useKeyA
		// is on and some field's maximum length is above 8.
		if (!u.wrapRounds && u.useKeyA) {
			boolean oldMac = false;
			for (int i = 0; i < c.dataFieldCount; i++) {
				if (c.dataFieldMaxLengths[i] > 8) {
					oldMac = true;
					break;
				}
			}
			if (oldMac) {
				// Encodings 0 and 3 turn on the second half block (useKeyB) and the final sync
				// pass.
				if (u.encoding == 0L
						|| u.encoding == 3L) {
					if (!u.useKeyB) {
						u.useKeyB = true;
						u.needsTimeSync = true;
					}
				}
				// Encodings 1 and 2 with useKeyB switch to wrapRounds with pad nibbles 13 and one
				// separator byte; later calls then exit at the wrapRounds check.
				if ((u.encoding == 1L || u.encoding == 2L)) {
					if (u.useKeyB) {
						u.wrapRounds = true;
						u.startTimeAppData = 1L;
						u.needsTimeSync = true;
						u.padNibble = 13;
						u.padHighNibble = 13;
					}
				}
			}
		}
	}

	/**
	 * Derives a new sessionKey for entries that are not secondary and whose number is neither 1 nor
	 * 100. It runs only in legacy mode or when derivation is available.
	 */
	private static void updateDerivedKey(DeviceApplication buffer,
			ObnezaSettings c) {
		// The && binds tighter than ||, so entries without legacy mode and without derivation are
		// skipped, as are secondary entries and entry numbers 1 and 100.
		if (c.secondary || c.number == 1
				|| c.number == 100
				|| !buffer.settings.legacyMode
				&& !buffer.settings.derivationAvailable) {
			return;
		}
		byte dataBuffer[];
		// Derivation takes priority over legacy mode when both are set.
		if (!buffer.settings.derivationAvailable) {
			final ByteArrayOutputStream diff = new ByteArrayOutputStream();
			// serialNumber must give at least 10 bytes and label at least 12, or the write
			// runs past the end of the source array.
			diff.write(buffer.keys.sessionKey, 0, 16);
			// 16 key bytes, 10 serial bytes and 12 label bytes are hashed in mode 3.
			diff.write(buffer.settings.serialNumber.getBytes(), 0, 10);
			diff.write(c.label.getBytes(), 0, 12);
			byte[] a = diff.toByteArray();
			dataBuffer = StringUtils.digest((byte) 3, a).getData();
			diff.reset();
			StringUtils.wipe(a);
		} else {
			final StringBuffer diff = new StringBuffer();
			// The MAC input is the first 10 label characters plus a two-digit sequence, so label
			// "ABCDEFGHIJKL" with sequence 7 gives "ABCDEFGHIJ07"; the label must have at least 10
			// characters.
			diff.append(c.label.substring(0, 10));
			final int i = buffer.keys.sequence;
			if (i < 10) {
				diff.append('0');
			}
			diff.append(i);
			byte[] a = diff.toString().getBytes();
			dataBuffer = KeyDerivation.computeMac(buffer.keys.sessionKey, a);
		}
		// The first 16 bytes of either result overwrite the session key that processBlock later
		// reads.
		System.arraycopy(dataBuffer, 0, buffer.keys.sessionKey, 0, 16);
		StringUtils.wipe(dataBuffer);
	}

	/**
	 * Builds the 16-byte block from the time or counter. The counter is advanced and stored back
	 * into c.eventCounter as a side effect.
	 */
	private static CryptoBlock buildCounterBlock(DeviceApplication g,
			ObnezaSettings c, long seconds, byte[] dataBuffer, byte f) {
		// Starts as 16 zero bytes. Each step below XORs into it or overwrites part of it, and only
		// the first 8 bytes feed buildMessage.
		final byte buffer[] = new byte[16];
		long s = timeWithOffset(seconds);
		byte checkByte = 0;
		final AppPolicy u = c.policy;
		if (!u.hexMode) {
			// With clientScore, an 8-byte block whose last byte is f is processed into buffer, so
			// the b checked in validateAndPrepare changes the whole code.
			if (u.clientScore) {
				final byte[] b = new byte[8];
				b[7] = f;
				processBlock(g, c, buffer, b, true);
			}
			// The derived code's first four bytes are XORed into buffer[4..7].
			if (dataBuffer != null) {
				final byte[] b = new byte[4];
				System.arraycopy(buffer, 4, b, 0, 4);
				xorInto(b, dataBuffer, 0, 4);
				System.arraycopy(b, 0, buffer, 4, 4);
			}
			if (u.needsTimeSync && u.useTime && u.includeData) {
			    final byte[] b = new byte[8];
			    System.arraycopy(buffer, 0, b, 0, 8);
			    processBlock(g, c, buffer, b, true);
			}
		}

		if (u.reversed) {
			// Date and time packed as BCD, GMT.
			final byte[] b = new byte[8];
			final Calendar currentTime = Calendar.getInstance(TimeZone
					.getTimeZone("GMT"));
			currentTime.setTime(new Date(s * 1000));
			final int year = (currentTime.get(Calendar.YEAR) - 1900);
			final int month = (currentTime.get(Calendar.MONTH) + 1);
			final int day = currentTime.get(Calendar.DAY_OF_MONTH);
			final int hour = currentTime.get(Calendar.HOUR_OF_DAY);
			final int minute = currentTime.get(Calendar.MINUTE);
			final int second = currentTime.get(Calendar.SECOND);
			// Splits the hour into 100 slots of 36 seconds, so 30:00 past the hour gives 1800 / 36
			// = 50, stored as 0x50.
			final int interval = (minute * 60 + second) / 36;
			b[3] = (byte) ((year / 10 << 4) + year % 10);
			b[4] = (byte) ((month / 10 << 4) + month % 10);
			b[5] = (byte) ((day / 10 << 4) + day % 10);
			// Each value is packed as two decimal nibbles, so hour 14 becomes 0x14.
			b[6] = (byte) ((hour / 10 << 4) + hour % 10);
			b[7] = (byte) ((interval / 10 << 4) + interval % 10);
			if (u.includeData)
				System.arraycopy(b, 4, buffer, 4, 4);
			if (u.includeDate)
				System.arraycopy(b, 0, buffer, 0, 4);
			if (u.repeatLastByte)
				buffer[7] = buffer[6];
			// In reversed mode the check value is the raw byte 7, which finalizeOutput writes into
			// byte 6.
			checkByte = buffer[7];
		} else {
			if (u.useCounter) {
				// The counter wraps within 32 bits: 0xFFFFFFFF becomes 0, and the new value is
				// stored back into the entry even in modes where it is not mixed into the block.
				long counter = c.eventCounter + 1; // Increment the counter.
				if (counter == 0x100000000L) {
					counter = 0;
				}
				if (!u.asciiMode && !u.hexMode) {
					// Mix the counter into the block.
					final byte[] b = ObnezaSettings.longToBytes(counter);
					xorInto(buffer, b, 0, 4);
				}
				c.eventCounter = counter;
			}
			if (u.useTime) {
				// With useHmac, a timeStep above 7 divides by 15 and then shifts by timeStep % 8
				// (9 gives s / 15 >> 1, 30-second steps); otherwise it shifts by timeStep + 3 (2
				// gives 32-second steps). The value lands in bytes 0..3.
				long k = u.timeStep;
				long x;
				long i;
				if (u.useHmac) {
					if (k > 7) {
						s /= 15;
						k = k % 8;
					} else {
						k += 3;
					}
					x = k;
					i = s >> (int) x;
					buffer[0] ^= (byte) ((i >> 24) & 0xFF);
					buffer[1] ^= (byte) ((i >> 16) & 0xFF);
					buffer[2] ^= (byte) ((i >> 8) & 0xFF);
					buffer[3] ^= (byte) (i & 0xFF);
				} else if (u.hexMode) {
					x = k;
					long y = lookupDivisor(x);
					if (y == 0)
						y = 1;
					i = s / y;
					buffer[4] ^= (byte) ((i >> 24) & 0xFF);
					buffer[5] ^= (byte) ((i >> 16) & 0xFF);
					buffer[6] ^= (byte) ((i >> 8) & 0xFF);
					buffer[7] ^= (byte) (i & 0xFF);
				} else {
					// The default time path shifts by timeStep + 3, so timeStep 0 gives 8-second
					// steps, with the value in bytes 4..7.
					k += 3;
					x = k;
					i = s >> (int) x;
					buffer[4] ^= (byte) ((i >> 24) & 0xFF);
				    buffer[5] ^= (byte) ((i >> 16) & 0xFF);
				    buffer[6] ^= (byte) ((i >> 8) & 0xFF);
				    buffer[7] ^= (byte) (i & 0xFF);
				}
				// The last decimal digit of the time value is what applyCheckByte writes into the
				// output.
				checkByte = (byte) (i % 10);
			}
		}

		// An extra cipher pass over the first 8 bytes is made when time sync is needed, some date,
		// time or data is present and a block mode is active.
		if (u.needsTimeSync && (u.includeDate || u.useTime || u.includeData)
				&& (u.wrapRounds || u.useKeyA || u.useKeyB)) {
			final byte[] b = new byte[8];
			System.arraycopy(buffer, 0, b, 0, 8);
			processBlock(g, c, buffer, b, true);
		}
		c.lastTime = System.currentTimeMillis() / 1000;
		return new CryptoBlock(buffer, checkByte);
	}

	private static byte[] buildMessage(DeviceApplication g, ObnezaSettings c,
			byte[] dataBuffer, byte[] buffer, String[] challenge) {
		byte[] body;
		final AppPolicy u = c.policy;
		final ByteArrayOutputStream finalData = new ByteArrayOutputStream();
		
		// Any of the key-block or wrap modes counts as event based, and a missing value list is
		// then treated as one empty value.
		final boolean eventBased = u.useKeyA || u.useKeyB
				|| u.wrapRounds;
		if (eventBased && challenge == null) {
			challenge = new String[] { "" };
		}
		if (u.hexMode) {
			writeMessageFields(c, dataBuffer, buffer, challenge, finalData);
		} else if (!eventBased) {
			finalData.write(buffer, 0, 8);
			StringUtils.wipe(buffer);
		} else {
			// With useHmac the block is written first and zeroed, so writeDataBlocks then XORs the
			// data into zeros.
			if (u.useHmac) {
				finalData.write(buffer, 0, 8);
				StringUtils.wipe(buffer);
			}
			if (u.asciiMode) {
				writeHeader(c, challenge, finalData);
			} else {
				writeDataBlocks(g, c, buffer, finalData, challenge);
			}
		}
		body = finalData.toByteArray();
		return body;
	}

	private static void writeMessageFields(final ObnezaSettings c,
			byte[] dataBuffer, byte[] buffer, String[] challenge,
			final ByteArrayOutputStream finalData) {
		final AppPolicy u = c.policy;
		// Field order is time block (8 bytes), counter (4 bytes), derived data (or 4 zero bytes),
		// then the values.
		if (u.useTime) {
			finalData.write(buffer, 0, 8);
		}
		if (u.useCounter) {
			final byte[] counterBytes = ObnezaSettings
					.longToBytes(c.eventCounter);
			finalData.write(counterBytes, 0, 4);
			StringUtils.wipe(counterBytes);
		}
		if (u.includeData) {
			if (dataBuffer != null) {
				finalData.write(dataBuffer, 0, dataBuffer.length);
			} else {
				final byte[] padding = new byte[4];
				finalData.write(padding, 0, 4);
			}
		}
		// Values are separated by one zero byte, and writing stops at the first empty value or
		// after dataFieldCount values, so {"12", "34", ""} gives "12", 0x00, "34".
		for (int i = 0; challenge != null && i < challenge.length
				&& i < c.dataFieldCount; i++) {
			if (challenge[i].getBytes().length > 0) {
				if (i != 0) {
					finalData.write(0); // Write a zeroed byte.
				}
				finalData.write(challenge[i].getBytes(), 0, 
						challenge[i].getBytes().length);
			} else {
				break;
			}
		}
	}

	private static void writeHeader(ObnezaSettings c, String[] challenge,
			final ByteArrayOutputStream finalData) {
		byte[] d;
		String g;
		final AppPolicy u = c.policy;
		final StringBuffer headerData = new StringBuffer();
		final AppPolicy s = c.policy;
		final String headerTag = decodeLabelSeven();
		// The header is a label, the response length, a counter label, 'A' or 'N' for the
		// encoding, the two-digit maximum length of field 0 (8 gives "08") and, for time entries,
		// a time part.
		headerData.append(headerTag).append(c.responseLength);
		if (s.useCounter) {
			g = decodeLabelFour();
		} else {
			g = decodeLabelFive();
		}
		headerData.append(g);
		if (s.encoding == 1L) {
			headerData.append('A');
		} else {
			headerData.append('N');
		}
		byte i = c.dataFieldMaxLengths[0];
		if (i < 10) {
			headerData.append('0');
		}
		headerData.append(i);
		if (s.useTime) {
			long k = s.timeStep;
			long x;
			// The time value is 0xF shifted by timeStep % 8 when timeStep is above 7 (9 gives 30),
			// 8 shifted by timeStep when it is below 3 (1 gives 16), and zero otherwise.
			if (k > 7) {
				k = k % 8;
				x = 0xF << (int) k;
			} else if (k < 3) {
				x = 8L << (int) k;
			} else {
				x = 0;
			}

			final String timeBlock;
			if (x == 0) {
				timeBlock = decodeLabelSix();
			} else if (x < 60) {
				timeBlock = x + decodeLabelOne();
			} else {
				// Values of 60 or more are written in whole minutes, so 60 becomes "1" followed by
				// the minute label.
				timeBlock = x / 60 + decodeLabelTwo();
			}
			headerData.append(decodeLabelThree());
			headerData.append(timeBlock);
		}
		final String raw = headerData.toString();
		finalData.write(raw.getBytes(), 0, raw.length());
		// A zero byte ends the text header; the counter follows as four zero bytes and then the
		// counter bytes.
		finalData.write(0);
		if (s.useCounter) {
			d = ObnezaSettings.longToBytes(c.eventCounter);
			for (int j = 0; j < 4; j++)
				finalData.write(0);
			finalData.write(d, 0, 4);
		}

		final String challengeData = challenge[0];
		final int length = 128;
		byte[] dataBuffer;
		// For encoding 0 the challenge is read as a decimal number and stored as hex bytes at the
		// start of 16 bytes: "255" gives 0xFF, "10" becomes "0A", and "256" becomes "100", padded
		// to "1000".
		if (u.encoding == 0L) {
			if (challengeData.length() > 16) {
				dataBuffer = null;
			} else if (challengeData.length() == 0) {
				dataBuffer = new byte[16];
			} else {
				String tempChallenge = new BigInteger(challengeData,
						10).toString(16).toUpperCase();
				if (tempChallenge.length() == 1)
					tempChallenge = "0" + tempChallenge;
				if ((tempChallenge.length() % 2) != 0) {
					tempChallenge += "0"; // Pad on the right.
				}
				final byte[] rawBytes = StringUtils
						.hexToBytes(tempChallenge);
				d = new byte[16];
				System.arraycopy(rawBytes, 0, d, 0, rawBytes.length);
				dataBuffer = d;
			}
		} else {
			// For other encodings the challenge's own bytes are copied into 16 bytes, and then the
			// whole challenge area is padded with zeros to 128 bytes.
			d = new byte[16];
			System.arraycopy(challengeData.getBytes(), 0, d, 0,
					challengeData.length());
			dataBuffer = d;
		}
		finalData.write(dataBuffer, 0, dataBuffer.length);
		for (int j = 0; j < length - dataBuffer.length; j++) {
			finalData.write(0);
		}
		// Time entries end with four zero bytes followed by a copy of the first four bytes of the
		// message written so far.
		if (s.useTime) {
			for (int j = 0; j < 4; j++)
				finalData.write(0);
			d = finalData.toByteArray();
			finalData.write(d, 0, 4);
		}
	}

	/**
	 * Turns the values into 8-byte blocks. The first block written is XORed with the counter
	 * block; buffer is zeroed after each write, so later blocks are written as the data bytes
	 * themselves.
	 */
	private static void writeDataBlocks(DeviceApplication g, ObnezaSettings c,
			byte[] buffer, final ByteArrayOutputStream finalData,
			String[] challenge) {
		final AppPolicy u = c.policy;
		final byte[] overflow = new byte[8];
		int overflowSize = 0;
		for (int index = 0; index < challenge.length; index++) {
			String currentData = challenge[index];
			// Blank data is skipped, except at index 0 where it counts as empty.
			if (StringUtils.isMarked(currentData)) {
				if (index == 0) {
					currentData = "";
				} else {
					continue;
				}
			}
			currentData = currentData.toUpperCase();
			final byte[] f = new byte[32];
			if (u.wrapRounds) {
				// Bytes left over from the previous value are placed before this value in a
				// 32-byte work area.
				System.arraycopy(overflow, 0, f, 0, overflowSize);
				System.arraycopy(currentData.getBytes(), 0, f, overflowSize,
						currentData.length());
				final int newSize = overflowSize + currentData.length();
				int h = 0;

				// The end is reached at the last value or when the next value isMarked.
				final boolean endReached = (index == challenge.length - 1)
						|| StringUtils.isMarked(challenge[index + 1]);
				// At the end the data is padded to a multiple of 8 with (padHighNibble << 4) +
				// padNibble, so 5 bytes get 3 pad bytes; between values, startTimeAppData zero
				// bytes are inserted instead.
				if (endReached) {
					for (h = 0; (h + newSize) % 8 != 0; h++) {
						f[h + newSize] = (byte) ((u.padHighNibble << 4) + u.padNibble);
					}
					if (!u.useHmac
							&& !u.reversed
							&& (u.useMac || u.tripleDes || 
							!c.doubleCipher)) {
						if (u.needsTimeSync) {
							// If the first piece of data is empty then the
							// pad must be a full block of eight bytes.
							if (index == 0 && newSize == 0) {
								for (int ix = currentData.length(); ix < 8 * 2; ix++) {
									if ((ix & 1) == 1) {
										f[ix >> 1] = (byte) (f[ix >> 1] + u.padNibble);
									} else {
										f[ix >> 1] = (byte) ((byte) u.padNibble << 4);
									}
								}
								h = 8;
							}
						}
					}
				} else {
					for (h = 0; h < u.startTimeAppData; h++) {
						f[h + newSize] = (byte) 0;
					}
				}
				// Each complete 8-byte chunk is written and the rest shifted down; the remaining y
				// bytes (y % 8) are kept in overflow for the next value.
				int y = h + newSize;
				overflowSize = y % 8;
				while (y >= 8) {
					for (int k = 0; k < 8; k++) {
						buffer[k] ^= f[k];
					}
					for (int k = 8; k < y; k++) {
						f[k - 8] = f[k];
					}
					y -= 8;
					finalData.write(buffer, 0, 8);
					StringUtils.wipe(buffer);
				}

				if (overflowSize != 0) {
					System.arraycopy(f, 0, overflow, 0, 
							y);
				}
				// If nothing was written and nothing is pending, the bare block is still written
				// once, so the message is never empty.
				if (finalData.size() == 0 && overflowSize == 0) {
					finalData.write(buffer, 0, 8);
					StringUtils.wipe(buffer);
				}
			} else {

				byte[] p = null;
				if (u.useKeyA
						|| u.useKeyB) {
					final byte[] q = currentData.getBytes();
					p = new byte[16];
					switch ((int) u.encoding) {
					// Encoding 0 places one hex nibble per character from the left and pads the
					// remaining nibbles, so "123" with pad F gives 0x12, 0x3F, 0xFF and so on.
					case 0:
						for (int i = 0; i < q.length; i++) {
							p[i >> 1] ^= toNibbleDigit(q[i], i);
						}

						for (int outsize = q.length; outsize < 16; outsize++) {
							p[outsize >> 1] ^= padNibbleAt(u, outsize);
						}
						break;
					// Encodings 1 and 2 keep the low six bits of up to 8 characters and pad the
					// rest with a full pad byte.
					case 1:
						xorMaskedBytes(p, q, u, (byte) (u.padNibble << 4));
						break;
					case 2:
						xorMaskedBytes(p, q, u, (byte) 48);
						break;
					// Encoding 3 right-aligns the digits: pad nibbles first, then one nibble per
					// character.
					case 3:
						for (int ind = 0; ind < 16 - q.length; ind++) {
							p[ind >> 1] ^= padNibbleAt(u, ind);
						}
						for (int ind = 16 - q.length; ind < 16; ind++) {
							p[ind >> 1] = (byte) (toNibbleDigit(
									q[ind - (16 - q.length)], ind) ^ p[ind >> 1]);
						}
						break;
					}
				}
				// useKeyA mixes p[0..3] into the first half block and useKeyB mixes p[4..7] into
				// the second; one 8-byte block is written per value.
				if (u.useKeyA) {
					buffer[0] ^= p[0];
					buffer[1] ^= p[1];
					buffer[2] ^= p[2];
					buffer[3] ^= p[3];
				}
				if (u.useKeyB) {
					buffer[4] ^= p[4];
					buffer[5] ^= p[5];
					buffer[6] ^= p[6];
					buffer[7] ^= p[7];
				}
				finalData.write(buffer, 0, 8);
				StringUtils.wipe(buffer);
			}
		}
		// The final-block tweak: a zero block is processed, the 64-bit result is shifted left by
		// one, and 0x1b is XORed into the last byte when the top bit was set. The result is then
		// XORed into the last 8 message bytes, which requires a message of at least 8 bytes.
		if (u.needsTimeSync
				&& (u.wrapRounds || u.useKeyA
						|| u.useKeyB)
				&& (u.useMac
						|| u.tripleDes || 
						!c.doubleCipher)) {
			final byte zerobyte[] = new byte[8];
			processBlock(g, c, zerobyte, zerobyte, false);
			final byte first = zerobyte[0];
			long carry0 = 0;
			long carry = carry0;
			carry += ((long) ( zerobyte[0] & 0xFF)) << 56;
			carry += ((long) (zerobyte[1] & 0xFF)) << 48;
			carry += ((long) (zerobyte[2] & 0xFF)) << 40;
			carry += ((long) (zerobyte[3] & 0xFF) ) << 32;
			carry += ((long) ( zerobyte[4] & 0xFF)) << 24;
			carry += ((long) ( zerobyte[5] & 0xFF) ) << 16;
			carry += ((long) ( zerobyte[6] & 0xFF) ) << 8;
			carry += ((long) ( zerobyte[7] & 0xFF) );
			carry = carry << 1;
			zerobyte[0] = (byte) (carry >> 56);
			zerobyte[1] = (byte) (carry >> 48);
			zerobyte[2] = (byte) (carry >> 40);
			zerobyte[3] = (byte) (carry >> 32);
			zerobyte[4] = (byte) (carry >> 24);
			zerobyte[5] = (byte) (carry >> 16);
			zerobyte[6] = (byte) (carry >> 8);
			zerobyte[7] = (byte) carry;

			if ((byte) (first & 0x80) != (byte) 0x00) {
				zerobyte[7] = (byte) (zerobyte[7] ^ 0x1b);
			}

			final byte message[] = finalData.toByteArray();
			final byte end[] = new byte[8];
			System.arraycopy(message, message.length - 8, end, 0, 8);

			xorInto(end, zerobyte, 0, 8);
			finalData.reset();
			finalData.write(message, 0, message.length - 8);
			finalData.write(end, 0, 8);
		}
	}

	/**
	 * Even positions give the high nibble and odd positions the low nibble, so pad 0xF gives 0xF0
	 * and 0x0F.
	 */
	private static byte padNibbleAt(AppPolicy options, int i) {
		return (byte) ((i & 1) == 0 ? options.padNibble << 4 : options.padNibble);
	}

	/**
	 * At most 8 source bytes are used. The pad byte is padNibble OR pad, so pad nibble 13 gives
	 * 0xDD for encoding 1 and 0x3D for encoding 2.
	 */
	private static void xorMaskedBytes(byte[] target, byte[] source,
			AppPolicy options, byte pad) {
		for (int i = 0; i < source.length; i++) {
			target[i] ^= (byte) (source[i] & 0x3f);
			if (i == 7) {
				break;
			}
		}
		for (int length = source.length; length < 8; length++) {
			target[length] ^= (byte) (options.padNibble | pad);
		}
	}

	/**
	 * The key choice must match storeKeyMaterial. secondaryKey is used for secondary entries,
	 * masterKey for entry 100, and sessionKey otherwise.
	 */
	private static void processBlock(DeviceApplication g, ObnezaSettings c,
			byte[] data, byte[] key, boolean isChallenge) {
		// The key parameter is the message and data receives the result.
		final AppPolicy u = c.policy;
		byte[] v;
		final DeviceKeys keys = g.keys;
		v = keys.sessionKey;
		if (c.secondary) {
			v = keys.secondaryKey;
		} else if (c.number == 100) {
			v = keys.masterKey;
		}
		// hexMode uses the digest fold only and skips every cipher step below.
		if (u.hexMode) {
			mixKeyHash(data, key, v);
			return;
		}

		if (u.useHmac) {
			deriveKeyHalf(data, key, v);
		} else {
			// The message is chained 8 bytes at a time: copy the first 8 bytes, encipher, XOR in
			// the next 8, and repeat. A 24-byte message is enciphered three times, and trailing
			// bytes beyond a multiple of 8 are ignored.
			int x = 8;
			System.arraycopy(key, 0, data, 0, 8);
			for (x = 8; x <= key.length; x += 8) {
				if (u.useMac) {
					applyMacTruncation(data, v);
				} else {
					encryptKeyBlock(data, v);
					if (u.tripleDes) {
						encryptDoubleKey(data, v);
					}
				}

				if (x + 8 <= key.length) {
					xorInto(data, key, x, 8);
				}
			}
		}

		// Plain cipher mode adds a last step: the two-half cipher for doubleCipher entries on
		// non-challenge calls, or one more encryptKeyBlock when finalEncrypt is set.
		if (!u.tripleDes
				&& !u.useMac
				&& !u.useHmac) {
			if (c.doubleCipher && !isChallenge) {
				encryptDoubleKey(data, v);
				return;
			}
			if (u.finalEncrypt) {
				encryptKeyBlock(data, v);
			}
		}
	}

	private static void mixKeyHash(byte[] data, byte[] key, byte[] buffer) {
		final int hashSize = buffer.length + key.length;

		// Key then message, zero-padded to at least 32 bytes, so a 16-byte key and an 8-byte
		// message leave 8 trailing zeros.
		final byte[] m = new byte[hashSize < 32 ? 32 : hashSize];

		System.arraycopy(buffer, 0, m, 0, buffer.length);
		System.arraycopy(key, 0, m, buffer.length, key.length);

		final byte[] hashTemp = StringUtils.digest((byte) 4, m)
				.getData();
		StringUtils.wipe(m);
		final byte[] hash = new byte[4];
		foldChecksum(hashTemp, hash);
		StringUtils.wipe(hashTemp);
		// The output has zeros in bytes 0..3 and the 4-byte fold in bytes 4..7, the same layout
		// deriveKeyHalf produces.
		StringUtils.wipe(data);
		System.arraycopy(hash, 0, data, 4, 4);
		StringUtils.wipe(hash);

	}

	/*
	 * Sums the eight big-endian 32-bit words of the first 32 bytes and
	 * stores the first four bytes of the encoded sum.
	 */
	private static void foldChecksum(byte[] x32, byte[] data) {
		final byte[] m = new byte[32];
		// Only the first 32 bytes of the digest are read, so the mode 4 digest must be at least
		// that long.
		System.arraycopy(x32, 0, m, 0, 32);

		final long pAdd = (long) (((m[0] & 0xff) << 24) | ((m[1] & 0xff) << 16)
				| ((m[2] & 0xff) << 8) | ((m[3] & 0xff) << 0))
				+ (((m[4] & 0xff) << 24) | ((m[5] & 0xff) << 16)
						| ((m[6] & 0xff) << 8) | ((m[7] & 0xff) << 0))
				+ (((m[8] & 0xff) << 24) | ((m[9] & 0xff) << 16)
						| ((m[10] & 0xff) << 8) | ((m[11] & 0xff) << 0))
				+ (((m[12] & 0xff) << 24) | ((m[13] & 0xff) << 16)
						| ((m[14] & 0xff) << 8) | ((m[15] & 0xff) << 0))
				+ (((m[16] & 0xff) << 24) | ((m[17] & 0xff) << 16)
						| ((m[18] & 0xff) << 8) | ((m[19] & 0xff) << 0))
				+ (((m[20] & 0xff) << 24) | ((m[21] & 0xff) << 16)
						| ((m[22] & 0xff) << 8) | ((m[23] & 0xff) << 0))
				+ (((m[24] & 0xff) << 24) | ((m[25] & 0xff) << 16)
						| ((m[26] & 0xff) << 8) | ((m[27] & 0xff) << 0))
				+ (((m[28] & 0xff) << 24) | ((m[29] & 0xff) << 16)
						| ((m[30] & 0xff) << 8) | ((m[31] & 0xff) << 0));
		// Only the first four bytes of aux are copied out, and both working copies are zeroed
		// afterwards.
		final byte[] aux = ObnezaSettings.longToBytes(pAdd);
		System.arraycopy(aux, 0, data, 0, 4);

		StringUtils.wipe(m);
		StringUtils.wipe(aux);
	}

	private static byte[] finalizeOutput(ObnezaSettings c, byte[] buffer,
			CryptoBlock g) {
		final AppPolicy u = c.policy;
		byte[] b = buffer;
		// XOR the first 4 bytes of the result with the last 4 bytes of
		// the result.
		if (u.foldResult) {
			b[0] = (byte) (b[0] ^ b[4]);
			b[1] = (byte) (b[1] ^ b[5]);
			b[2] = (byte) (b[2] ^ b[6]);
			b[3] = (byte) (b[3] ^ b[7]);
		}
		// Type 2 output without padLeft or numericAlt gets no check bytes here; splitDigits takes
		// its digits from the end of the hex form.
		if (c.outputType == 2 && !u.numericAlt
				&& !u.padLeft) {
			b = convertFormat(c, b);
		} else if (!u.reversed) {
			b = convertFormat(c, b);
			if (u.useTime
					&& (c.outputType != 2
							|| u.numericAlt)) {
				applyCheckByte(c, b, g);
			}
			if (u.useCounter
					&& (c.outputType != 2
							|| u.padLeft)) {
				applyCheckDigit(c, b);
			}
		} else {
			// Reversed mode XORs byte pairs, converts, for type 2 shifts the digits left by two,
			// puts the check byte at index 6 and scrambles bytes 4..6.
			b[2] ^= b[0];
			b[3] ^= b[1];
			b[4] ^= b[6];
			b[5] ^= b[7];
			b = convertFormat(c, b);
			if (c.outputType == 2) {
				System.arraycopy(b, 2, b, 0, 8);
			}
			b[6] = g.check;
			permuteBytes(b);
		}
		return b;
	}

	private static byte[] convertFormat(ObnezaSettings c, byte[] data) {
		final AppPolicy u = c.policy;
		byte[] b = new byte[16];
		// ASCII digits: both nibbles of each of the first 8 bytes become '0' + nibble after
		// adjustNibbles. Reversed mode uses shift 6 instead of 10.
		if (c.outputType == 0) {
			int data16bit = 6;
			if (!u.reversed) {
				data16bit = 10;
			}
			adjustNibbles(data, data16bit);
			for (int i = 0; i < 8; i++) {
				b[i * 2] = (byte) ((data[i] >> 4 & 0xf) + 0x30);
				b[i * 2 + 1] = (byte) ((data[i] & 0xf) + 0x30);
			}
		} else if (c.outputType == 2) {
			// Type 2 reads the first half of data as a decimal string and drops its first four
			// characters, then either decodes it as hex into 8 bytes or copies 16 characters.
			final byte[] cryptoBuffer = ObnezaSettings.copySubArray(data, 0,
					data.length / 2);
			final String decimalStr = ObnezaSettings.bytesToDecimalString(cryptoBuffer)
					.substring(4);
			if (!u.padLeft && !u.numericAlt) {
				b = new byte[8];
				System.arraycopy(StringUtils.hexToBytes(decimalStr), 0, b, 0, 8);
			} else {
				System.arraycopy(decimalStr.getBytes(), 0, b, 0, 16);
			}
		} else if (c.outputType == 1) {
			// Hex output keeps the 8 raw bytes. Any other type returns 16 zero bytes.
			System.arraycopy(data, 0, b, 0, 8);
		}
		return b;
	}

	/**
	 * Builds the 17-character header tag written first by writeHeader, by subtracting each
	 * position from its constant.
	 */
	private static String decodeLabelSeven() {
		final byte[] nameTag = new byte[17];
		final int[] key = { 79, 68, 84, 68, 49, 54, 64, 79, 87, 93, 90, 56, 95,
				85, 79, 64, 61 };
		for (int i = 0; i < 17; i++)
			nameTag[i] = (byte) (key[i] - i);
		return new String(nameTag);
	}

	/**
	 * Substitution table read by permuteBytes, indexed by a whole byte value from 0 to 255.
	 */
	private static final int PERMUTATION_TABLE[] = { 146, 130, 85, 35, 144,
			113, 34, 99, 55, 37, 254, 255, 250, 251, 252, 253, 89, 83, 6, 68,
			121, 117, 136, 19, 100, 54, 239, 234, 235, 236, 237, 238, 52, 70,
			53, 33, 87, 39, 32, 101, 119, 3, 218, 219, 220, 221, 222, 223, 16,
			120, 129, 73, 132, 1, 50, 150, 17, 2, 203, 204, 205, 206, 207, 202,
			4, 36, 0, 84, 69, 114, 135, 9, 115, 131, 188, 189, 190, 191, 186,
			187, 118, 152, 18, 66, 56, 51, 148, 5, 145, 134, 173, 174, 175, 170,
			171, 172, 40, 57, 104, 71, 21, 86, 96, 23, 153, 7, 158, 159, 154,
			155, 156, 157, 38, 24, 80, 116, 147, 137, 112, 97, 49, 88, 143, 138,
			139, 140, 141, 142, 22, 105, 48, 8, 67, 133, 103, 98, 149, 72, 122,
			123, 124, 125, 126, 127, 82, 102, 20, 41, 25, 151, 81, 64, 128, 65,
			107, 108, 109, 110, 111, 106, 229, 244, 163, 178, 193, 208, 233,
			248, 167, 182, 92, 93, 94, 95, 90, 91, 245, 164, 179, 194, 209, 224,
			249, 168, 183, 198, 77, 78, 79, 74, 75, 76, 165, 180, 195, 210, 225,
			240, 169, 184, 199, 214, 62, 63, 58, 59, 60, 61, 181, 196, 211, 226,
			241, 160, 185, 200, 215, 230, 47, 42, 43, 44, 45, 46, 197, 212, 227,
			242, 161, 176, 201, 216, 231, 246, 26, 27, 28, 29, 30, 31, 213, 228,
			243, 162, 177, 192, 217, 232, 247, 166, 11, 12, 13, 14, 15, 10 };
	
	/**
	 * Six rounds over bytes 4..6. Each byte is substituted through the table, then the six nibbles
	 * are rotated right by one, so 0x12 0x34 0x56 becomes 0x61 0x23 0x45.
	 */
	private static void permuteBytes(byte[] data) {
		for (int i = 0; i < 6; i++) {
			for (int ix = 0; ix < 3; ix++) {
				int val = (data[4 + ix] & 0xf0) >> 4;
				int val2 = (data[4 + ix] & 0xf);
				int table_offset = (val << 4) + val2;
				data[4 + ix] = (byte) PERMUTATION_TABLE[table_offset];
			}
			// Rotate the nibbles of bytes 4 to 6.
			final byte b6 = data[6];
			final byte b5 = data[5];
			final byte b4 = data[4];
			data[6] = (byte) (((b5 & 0xf) << 4) + ((b6 & 0xf0) >> 4));
			data[5] = (byte) (((b4 & 0xf) << 4) + ((b5 & 0xf0) >> 4));
			data[4] = (byte) (((byte) (b6 & 0xf) << 4) + ((b4 & 0xf0) >> 4));
		}
	}

	/**
	 * Nibbles from A to F are lowered by shift so they become decimal digits: with shift 10, 0xAB
	 * becomes 0x01; with shift 6, it becomes 0x45.
	 */
	private static void adjustNibbles(byte[] data, int shift) {
		for (int i = 0; i < 8; i++) {
			if ((data[i] & 0xff) >= 0xA0) {
				data[i] = (byte) (data[i] - (shift << 4));
			}

			if ((data[i] & 0x0f) >= 0x0a) {
				data[i] = (byte) (data[i] - shift);
			}
		}
	}

	private static String applyLuhnCheck(String response, byte checkSum,
			ObnezaSettings c) {
		String responseCode = response;
		
		// Applies only to clientScore entries, matching the strict check in validateAndPrepare.
		if (!c.policy.clientScore)
			return responseCode;

		// Every character except the one at index 2 is read as a hex digit and summed, then
		// checkSum is added. For "12?456" with checkSum 3 that gives 21, so index 2 becomes "1"
		// for decimal types.
		int result = 0;
		for (int i = 0; i < responseCode.length(); i++) {
			if (i != 2) {
				// The checksum position itself is not summed.
				int digit = Integer.parseInt(
						responseCode.substring(i, i + 1), 16);
				result += digit;
			}
		}
		result += checkSum;

		// Hex output keeps the sum modulo 16 and the decimal types modulo 10; the code must have
		// at least 3 characters.
		if (c.outputType != 0 && c.outputType != 2) {
			result = result % 16;
		} else {
			result = result % 10;
		}

		return responseCode.substring(0, 2)
				+ Integer.toHexString(result).toUpperCase()
				+ responseCode.substring(3, responseCode.length());
	}

	/**
	 * Always reports code 0 with the key status, the serialized application, the response digits
	 * and the host-code part.
	 */
	private static PairedResponse buildSuccessResult(int error,
			DeviceApplication g, String displayCode, String format) {

		return new PairedResponse(0,
				g.keys.status, MessageCodec.serialize(g), 0, displayCode,
				format);

	}

	/**
	 * Maps '0'-'9' and 'A'-'F' to 0-15 and places the value in the high nibble for even positions,
	 * so ('B', 0) gives 0xB0 and ('7', 1) gives 0x07.
	 */
	private static byte toNibbleDigit(byte c, int i) {
		int num;
		if (c > '9') {
			num = 55;
		} else {
			num = 48;
		}

		byte b;
		byte ll = (byte) (c - num);
		if ((i & 1) == 0) {
			b = (byte) (ll << 4);
		} else {
			b = ll;
		}

		return b;
	}

	/**
	 * Divisor for hexMode time steps: timeStep 3 divides seconds by 30, and values outside 0-5
	 * fall back to 1.
	 */
	private static long lookupDivisor(long x) {
		long divisor;
		if (x == 0) {
			divisor = 1;
		} else if (x == 1) {
			divisor = 8;
		} else if (x == 2) {
			divisor = 16;
		} else if (x == 3) {
			divisor = 30;
		} else if (x == 4) {
			divisor = 32;
		} else if (x == 5) {
			divisor = 60;
		} else {
			divisor = 1;
		}
		return divisor;
	}
	
	public static NamedResponse computeDisplayCode(byte[] data,
			byte[] serial, long seconds, int index, byte[] aes128Key,
			int newChallengeLength, byte[] hmacKey,
			boolean authenticateChallenge, final String pin, final String userInput) {

		try {
			SecureMessageCodec.checkArguments(aes128Key, newChallengeLength);
			// The display code always treats the pin as mandatory (null becomes ""), passes
			// userInput as the challenge, uses b = 0 and is not strict.
			final ValidationResult prepareGenResult = validateAndPrepare(data,
					serial, index, aes128Key, newChallengeLength, hmacKey,
					authenticateChallenge, pin == null ? "" : pin, true, null,
					false, null, false, userInput, (byte) 0, false);
			if (prepareGenResult.getReturnCode() != 0) {
				final NamedResponse errorResponse = buildErrorResult(
						prepareGenResult.getReturnCode(),
						prepareGenResult.application, null,
						prepareGenResult.extraValue);
				prepareGenResult.application.clear();
				return errorResponse;
			}
			final DeviceApplication application = prepareGenResult.application;
			final ObnezaSettings c = application.getEntry(index);
			
			// Entries without derivation, of type 5, or of type 3 with more than one field get
			// -4063, and a marked userInput gets -4064; each of these paths clears the application
			// first.
			if (!ObnezaUtils.isDerivationAvailable(application, c.secondary)) {
				prepareGenResult.application.clear();
				return buildErrorResult(-4063, application,
						null, 0);
			}

			final byte t = ObnezaUtils.getApplicationType(c);
			if (t == 5
					|| (t == 3 && (c.dataFieldCount > 1))) {
				prepareGenResult.application.clear();
				return buildErrorResult(-4063, application,
						null, 0);
			}
			
			if (StringUtils.isMarked(userInput)) {
				prepareGenResult.application.clear();
				return buildErrorResult(-4064, application,
						null, 0);
			}

			// strict = true is passed on to deriveCode. This call also advances the entry's
			// counter before the second deriveCode below.
			final PairedResponse pairedResult = generateResponseCode(
					application, index, prepareGenResult.values, userInput,
					seconds, true, (byte) 0);
			String signedDataMsg = null;
			if (prepareGenResult.getReturnCode() == 0) {
				final String signedData = pairedResult.getPrimary();
				
				final ObnezaSettings c1 = application.getEntry(index);
				final byte[] otp = ObnezaUtils.deriveCode(application, c1, userInput, true);
				// The derived bytes are read as an unsigned number and written in decimal;
				// derivedCodeDigits of zero leaves the number unpadded.
				final long otpCounter = ObnezaSettings.bytesToUnsignedInt(otp);
				String secureSignature = Long.toString(otpCounter);

				// Pad the signature number.
				int secureSignatureCount = application.settings.derivedCodeDigits;
				// The signature number is zero-padded on the left to derivedCodeDigits, so 42 with a
				// length of 5 becomes "00042".
				if (secureSignatureCount != 0) {
					secureSignatureCount -= secureSignature.length();
					if (secureSignatureCount > 0) {
						for (int i2 = 0; i2 < secureSignatureCount; i2++) {
							secureSignature = "0" + secureSignature;
						}
					}
				}
				// A trailing check digit is not part of the response digits.
				int applicationDataLength = signedData.length();
				if (c1.checkDigit) {
					applicationDataLength--;
				}
				String userDataChecksum = "";
				// Each signature digit is added to the response digit at the same position
				// (wrapping with i % applicationDataLength) and kept modulo 10. Signature "00042"
				// over "123456" gives "12387"; the response digits and a check digit are then
				// appended.
				for (int i = 0; i < secureSignature.length(); i++) {
					int j;
					if (i < applicationDataLength) {
						j = i;
					} else {
						j = i % applicationDataLength;
					}
					// Hex output reads response digits in base 16 before the addition, so 'B'
					// counts as 11.
					int x = Integer.parseInt(signedData.substring(j, j + 1), 
							(c1.outputType == 1) ? 16 : 10);
					x += secureSignature.charAt(i) - '0';
					userDataChecksum += (x) % 10;
				}
				userDataChecksum += signedData.substring(0,
						applicationDataLength);

				userDataChecksum = appendCheckDigit(c1, userDataChecksum);
				signedDataMsg = userDataChecksum;
				// Successful derivation marks the keys as activated, and that flag is serialized
				// into the returned application.
				application.keys.activated = true;
			}
			final NamedResponse response = buildErrorResult(
					prepareGenResult.getReturnCode(), application, signedDataMsg, 0);
			prepareGenResult.application.clear();
			return response;
			
		} catch (ObnezaException e) {
			final int error = e.getErrorCode();
            return new NamedResponse(error);
		} catch (Exception e) {
			return new NamedResponse(-4999, e);
		}
	}
		
	/**
	 * Also builds the final success response, with code 0 and the derived string.
	 */
	private static NamedResponse buildErrorResult(int error,
			DeviceApplication g, String response, int extraValue) {
		
		return new NamedResponse(error,
				g.keys.status, MessageCodec.serialize(g), extraValue, response);

	}

	/**
	 * Pair of strings.
	 */	
	public static final class StringPair { 
		/**
		 * The response digits that get the check steps.
		 */
		String first;
		/**
		 * The host-code digits, returned as they are.
		 */
		String second;
	
		/**
		 * @param a
		 *            first
		 * @param b
		 *            second
		 */
		public StringPair(String a, String b) {
			first = a;
			second = b;
		}
	}
	
	/**
	 * Computed block with its check value.
	 */	
	public static final class CryptoBlock { 
		/**
		 * The 16-byte block built by buildCounterBlock, whose first 8 bytes become the cipher
		 * output.
		 */
		byte data[];
		/**
		 * The last decimal digit of the time value, or raw byte 7 in reversed mode; written into
		 * the output by applyCheckByte or finalizeOutput.
		 */
		byte check;
	
		/**
		 * @param a
		 *            data
		 * @param b
		 *            check
		 */
		public CryptoBlock(byte[] a, byte b) {
			data = a;
			check = b;
		}
	}
	
	/**
	 * Result of the validation of the input.
	 */
	public static final class ValidationResult extends BaseResponse { 
		/**
		 * Returned with every result, including errors, so that callers can serialize and clear
		 * it.
		 */
		DeviceApplication application;
		/**
		 * Null on every error; on success it holds the pin, the checked fields or a single hash,
		 * and can itself be null.
		 */
		String[] values;
		/**
		 * Nonzero only when processAuthentication fails, where it holds that response's offset.
		 */
		int extraValue;
	
		/**
		 * Constructor.
		 * 
		 * @param returnCode
		 *            The return code.
		 * @param application
		 *            The application used for the operation.
		 * @param values
		 *            Array of input values.
		 * @param extraValue
		 *            Extra value passed on with the response.
		 */
		public ValidationResult(final int returnCode, DeviceApplication application, String values[], int extraValue) {
			super(returnCode);
			this.application = application;
			this.values = values;
			this.extraValue = extraValue;
		}
	}
}
