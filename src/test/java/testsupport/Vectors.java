package testsupport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import activation.ActivationSerializer;
import com.cyvevex.obneza.sdk.obfuscated.KeyDerivation;
import crypto.StringUtils;
import obneza.codec.ActivationData;
import obneza.codec.ProtocolConstants;

/**
 * Static vectors for the tests, built in MessageCodec's tag layout (version 8) with a made-up key:
 * an application 1 that is time based and an application 2 that is event based.
 */
public final class Vectors {

	public static final int TIME_APP = 1;
	public static final int EVENT_APP = 2;
	/** Event based, signing 3 data fields (transaction data signing). */
	public static final int SIGN_APP = 3;
	/** Event based, with the 4 hex data fields of 0 to 16 characters of a secure channel application. */
	public static final int SECURE_CHANNEL_APP = 4;
	/** Time based, with the client score in its code. */
	public static final int SCORE_APP = 5;
	/** Event based, answering a challenge: one data field of 0 to 16 characters. */
	public static final int CHALLENGE_APP = 6;

	private Vectors() {
	}

	/**
	 * Version 8 static vector: a password of 4 to 8 characters checked by hash, 3 tries, weak
	 * passwords refused, a 20-digit activation code. The setting with tag missingTag is left out.
	 */
	public static byte[] staticVector(int missingTag) {
		return vector(missingTag, false);
	}

	/**
	 * The static vector of a multi-device instance: as staticVector(0), with the multi-device flag,
	 * token derivation with the device code in the derived code, derivable applications and the
	 * status entry (100).
	 */
	public static byte[] multiDeviceVector() {
		return vector(0, true);
	}

	private static byte[] vector(int missingTag, boolean multiDevice) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		tag(body, 1, "ABC".getBytes(StandardCharsets.US_ASCII));
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++) {
			// Gives the fixed bytes 5, 22, 39, ..., with 17 * 15 + 5 = 260 cast to 4, so every run
			// builds the same vector.
			key[i] = (byte) (17 * i + 5);
		}
		tag(body, 2, key);
		int[][] settings = {{3, 1}, {4, 4}, {5, 8}, {6, 0}, {7, 1}, {8, 3}, {9, 1}, {10, 0}, {11, 2}, {12, 0},
				{14, 0}, {15, 0}, {16, multiDevice ? 1 : 0}, {60, multiDevice ? 1 : 0}};
		for (int[] setting : settings) {
			// No setting has tag 0, so staticVector(0) keeps every setting. Only these settings
			// can be left out; tags 1, 2 and 17 always stay.
			if (setting[0] != missingTag) {
				tag(body, setting[0], new byte[] {(byte) setting[1]});
			}
		}
		// These bits are ORed into the flags of every application entry and of the status entry.
		int derivable = multiDevice ? 0x04400000 : 0;
		tag(body, 17, entry(TIME_APP, 0x0000040F | derivable));
		tag(body, 17, entry(EVENT_APP, 0x00000100 | derivable));
		// 0x10000: the data fields go into the code.
		tag(body, 17, entry(SIGN_APP, 0x00010100 | derivable, 3));
		tag(body, 17, entry(SECURE_CHANNEL_APP, 0x00200100 | derivable, 4));
		tag(body, 17, entry(SCORE_APP, 0x4000040F | derivable));
		tag(body, 17, entry(CHALLENGE_APP, 0x00010100 | derivable, 1));
		if (multiDevice) {
			tag(body, 71, new byte[] {1});
			tag(body, 61, entry(100, 0x0000040F | derivable));
		}
		byte[] tags = body.toByteArray();
		byte[] vector = new byte[tags.length + 4];
		vector[0] = 1;
		vector[1] = 8;
		// The length of the tags goes big-endian in two bytes, e.g. 300 gives 0x01 0x2C. Anything
		// from 65536 on loses its high bits.
		vector[2] = (byte) (tags.length >> 8);
		vector[3] = (byte) tags.length;
		System.arraycopy(tags, 0, vector, 4, tags.length);
		return vector;
	}

	/**
	 * An active application giving 8 decimal digits, with the policy flags given; one whose code
	 * takes the client score (flag 0x40000000) is marked as scoring (tag 18).
	 */
	private static byte[] entry(int number, int flags) {
		return entry(number, flags, 0);
	}

	/** As entry(number, flags), with the number of data fields given, of 0 to 16 characters. */
	private static byte[] entry(int number, int flags, int dataFields) {
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		int[][] fields = {{19, 1}, {18, (flags & 0x40000000) != 0 ? 1 : 0}, {20, number}, {24, dataFields}, {22, 0}, {41, 8}, {42, 0}, {43, 0}, {44, 0}};
		for (int[] field : fields) {
			// Each value is one byte, so the application number and the data field count must fit
			// in a byte.
			tag(entry, field[0], new byte[] {(byte) field[1]});
		}
		// The % 100 keeps at most two digits in the name: 100 gives "APPLICATION0".
		tag(entry, 21, ("APPLICATION" + number % 100).getBytes(StandardCharsets.US_ASCII));
		// The flags go big-endian: 0x00010100 gives 00 01 01 00.
		tag(entry, 23, new byte[] {(byte) (flags >> 24), (byte) (flags >> 16), (byte) (flags >> 8), (byte) flags});
		return entry.toByteArray();
	}

	private static void tag(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag);
		// The length is a single byte, since write(int) keeps only the low 8 bits. A value must
		// stay under 256 bytes.
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	/**
	 * A protected secure message for an instance, as the provider builds it with the instance's
	 * message key: the payload (the header and the text) encrypted, the check value on it (a
	 * wrong one when not checked), and the block whose digest gives the data the signature covers.
	 */
	public static String secureMessage(byte[] messageKey, int type, String serialNumber, String header, String text, boolean checked) throws Exception {
		ActivationData message = new ActivationData();
		message.version = 1;
		message.messageType = (byte) type;
		message.serialNumber = serialNumber;
		message.nonce = StringUtils.toHex(random(8));
		message.protectionMode = 1;
		message.payload = header + StringUtils.toHex(text.getBytes(StandardCharsets.ISO_8859_1));
		message.iv = StringUtils.toHex(random(16));
		message.payload = KeyDerivation.cryptField(true, message, KeyDerivation.computeMac(messageKey, ProtocolConstants.verifyFieldLabel));
		message.payloadEncrypted = true;
		message.checkValueType = 1;
		// The check data is built from the payload after it is encrypted, so it must follow the
		// line above.
		message.checkData = message.payload + message.nonce;
		message.checkValue = checked ? KeyDerivation.computeCheckValue(message, KeyDerivation.computeMac(messageKey, ProtocolConstants.verifyCheckLabel))
				: StringUtils.toHex(random(8));
		message.signature = StringUtils.toHex(random(32));
		return ActivationSerializer.serialize(message).getValue();
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}
}
