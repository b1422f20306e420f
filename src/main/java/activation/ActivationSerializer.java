package activation;

import crypto.StringUtils;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import obneza.codec.ActivationData;
import parsing.ParseOutcome;
import result.SerializationResult;

/**
 * Text form of a secure message. The text is the hex of a list of fields, each a tag byte, a
 * two-byte big-endian length and the value: numbers as one byte, flags as 0 or 1, texts in
 * UTF-8. Fields left null are not written, and fields that are absent keep their defaults when
 * read.
 */
public final class ActivationSerializer {

	/**
	 * Tag values are the wire identifiers, each one byte. Renumbering a tag makes text written
	 * before unreadable.
	 */
	private static final int TAG_VERSION = 1;
	private static final int TAG_MESSAGE_TYPE = 2;
	private static final int TAG_SERIAL_NUMBER = 3;
	private static final int TAG_NONCE = 4;
	private static final int TAG_PROTECTION_MODE = 5;
	private static final int TAG_PAYLOAD = 6;
	private static final int TAG_PAYLOAD_ENCRYPTED = 7;
	private static final int TAG_IV = 8;
	private static final int TAG_CHECK_VALUE_TYPE = 9;
	private static final int TAG_CHECK_VALUE = 10;
	private static final int TAG_CHECK_DATA = 11;
	private static final int TAG_IDENTIFIER = 12;
	private static final int TAG_ATTRIBUTES = 13;
	private static final int TAG_SIGNATURE = 14;

	private ActivationSerializer() {
	}

	/**
	 * -4216 when a number does not fit in a byte or a text is longer than 65535 bytes.
	 */
	public static SerializationResult serialize(ActivationData data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fields are written in tag order, and the chain stops at the first field that does not
		// fit. No partial hex is returned in that case. The mask keeps messageType in 0..255, so
		// (byte) 0x85, which is -123, is written as 133.
		if (!writeNumber(out, TAG_VERSION, data.version)
				|| !writeNumber(out, TAG_MESSAGE_TYPE, data.messageType & 0xFF)
				|| !writeText(out, TAG_SERIAL_NUMBER, data.serialNumber)
				|| !writeText(out, TAG_NONCE, data.nonce)
				|| !writeNumber(out, TAG_PROTECTION_MODE, data.protectionMode)
				|| !writeText(out, TAG_PAYLOAD, data.payload)
				|| !writeNumber(out, TAG_PAYLOAD_ENCRYPTED, data.payloadEncrypted ? 1 : 0)
				|| !writeText(out, TAG_IV, data.iv)
				|| !writeNumber(out, TAG_CHECK_VALUE_TYPE, data.checkValueType)
				|| !writeText(out, TAG_CHECK_VALUE, data.checkValue)
				|| !writeText(out, TAG_CHECK_DATA, data.checkData)
				|| !writeText(out, TAG_IDENTIFIER, data.identifier)
				|| !writeText(out, TAG_ATTRIBUTES, data.attributes)
				|| !writeText(out, TAG_SIGNATURE, data.signature)) {
			return new SerializationResult(-4216, null);
		}
		return new SerializationResult(0, StringUtils.toHex(out.toByteArray()));
	}

	/**
	 * -4213 for a null or empty text, -4214 when it is not hex of even length, -4215 when a field
	 * runs past the end or a number field is not one byte. Unknown tags are skipped.
	 */
	public static ParseOutcome deserialize(String text) {
		if (StringUtils.isEmpty(text)) {
			return new ParseOutcome(-4213, null, null);
		}
		if (text.length() % 2 != 0 || !StringUtils.isHex(text)) {
			return new ParseOutcome(-4214, null, null);
		}
		byte[] bytes = StringUtils.fromHex(text);
		ActivationData data = new ActivationData();
		int offset = 0;
		while (offset < bytes.length) {
			// Every field needs its three header bytes, so one or two stray bytes at the end are
			// an error rather than being ignored.
			if (offset + 3 > bytes.length) {
				return new ParseOutcome(-4215, null, null);
			}
			int tag = bytes[offset] & 0xFF;
			// The length is big-endian: the bytes 0x01 0x2C give 300.
			int length = ((bytes[offset + 1] & 0xFF) << 8) + (bytes[offset + 2] & 0xFF);
			offset += 3;
			if (offset + length > bytes.length) {
				return new ParseOutcome(-4215, null, null);
			}
			// Each value is decoded both as text and, when it is exactly one byte, as an unsigned
			// number. The tag decides which one is kept.
			String value = new String(bytes, offset, length, StandardCharsets.UTF_8);
			// -1 marks a value that is not one byte. It is assigned first and rejected after the
			// switch, and the data is then dropped.
			int number = length == 1 ? bytes[offset] & 0xFF : -1;
			offset += length;
			// A tag that appears twice keeps its last value.
			switch (tag) {
				case TAG_VERSION:
					data.version = number;
					break;
				case TAG_MESSAGE_TYPE:
					data.messageType = (byte) number;
					break;
				case TAG_SERIAL_NUMBER:
					data.serialNumber = value;
					break;
				case TAG_NONCE:
					data.nonce = value;
					break;
				case TAG_PROTECTION_MODE:
					data.protectionMode = number;
					break;
				case TAG_PAYLOAD:
					data.payload = value;
					break;
				case TAG_PAYLOAD_ENCRYPTED:
					// Any byte other than 1 reads as false.
					data.payloadEncrypted = number == 1;
					break;
				case TAG_IV:
					data.iv = value;
					break;
				case TAG_CHECK_VALUE_TYPE:
					data.checkValueType = number;
					break;
				case TAG_CHECK_VALUE:
					data.checkValue = value;
					break;
				case TAG_CHECK_DATA:
					data.checkData = value;
					break;
				case TAG_IDENTIFIER:
					data.identifier = value;
					break;
				case TAG_ATTRIBUTES:
					data.attributes = value;
					break;
				case TAG_SIGNATURE:
					data.signature = value;
					break;
				default:
					// This skips the number check as well, so an unknown tag never fails.
					continue;
			}
			if (number < 0 && isNumberTag(tag)) {
				return new ParseOutcome(-4215, null, null);
			}
		}
		return new ParseOutcome(0, data, null);
	}

	private static boolean isNumberTag(int tag) {
		return tag == TAG_VERSION || tag == TAG_MESSAGE_TYPE || tag == TAG_PROTECTION_MODE
				|| tag == TAG_PAYLOAD_ENCRYPTED || tag == TAG_CHECK_VALUE_TYPE;
	}

	private static boolean writeNumber(ByteArrayOutputStream out, int tag, int value) {
		// A number field is one byte, so a negative value or a value of 256 and above fails the
		// whole serialization.
		if (value < 0 || value > 255) {
			return false;
		}
		return writeField(out, tag, new byte[] {(byte) value});
	}

	private static boolean writeText(ByteArrayOutputStream out, int tag, String value) {
		// An empty string is still written, as a zero-length field, and reads back as "" rather
		// than null.
		if (value == null) {
			return true;
		}
		return writeField(out, tag, value.getBytes(StandardCharsets.UTF_8));
	}

	private static boolean writeField(ByteArrayOutputStream out, int tag, byte[] value) {
		// The length must fit the two length bytes.
		if (value.length > 0xFFFF) {
			return false;
		}
		out.write(tag);
		// write keeps only the low 8 bits, so this writes the high byte and the next line writes
		// the low byte.
		out.write(value.length >> 8);
		out.write(value.length);
		out.write(value, 0, value.length);
		return true;
	}
}
