package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import app.response.EncryptedResponse;
import app.response.ExtraDataResponse;
import app.response.PairedResponse;
import app.response.SecurePayloadResponse;
import crypto.StringUtils;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;

/**
 * The token engine through the facade, as PasswordHelper and the activation flows call it. The
 * static vector is built here in MessageCodec's tag layout (version 8) with a made-up key: an
 * application 1 that is time based and an application 2 that is event based.
 */
public class MessageParserTest {

	private static final String SERIAL = "1234567";
	private static final String ACTIVATION_CODE = "0123456789012345";
	private static final String PASSWORD = "2468";
	private static final String DEVICE = "DEVICE01";
	private static final int TIME_APP = 1;
	private static final int EVENT_APP = 2;

	/** Time step index 15 of the time-based application: steps of 2^18 seconds. */
	private static final long STEP = 1L << 18;

	private byte[] staticVector;
	private byte[] dynamicVector;

	@Before
	public void activate() {
		staticVector = staticVector(0);
		SecurePayloadResponse response = MessageParser.createInstance(message(staticVector), null, null, null,
				PASSWORD, DEVICE, null);
		assertEquals(0, response.getReturnCode());
		dynamicVector = response.getDecryptedData();
		assertNotNull(dynamicVector);
	}

	@Test
	public void activatedInstanceGivesACode() {
		PairedResponse response = otp(dynamicVector, PASSWORD, TIME_APP, 0);
		assertEquals(0, response.getReturnCode());
		assertEquals(8, response.getPrimary().length());
	}

	@Test
	public void timeBasedCodeFollowsTheTimeStep() {
		String code = otp(dynamicVector, PASSWORD, TIME_APP, 0).getPrimary();
		assertEquals(code, otp(dynamicVector, PASSWORD, TIME_APP, 0).getPrimary());
		assertNotEquals(code, otp(dynamicVector, PASSWORD, TIME_APP, STEP).getPrimary());
	}

	@Test
	public void eventBasedCodeFollowsTheCounter() {
		PairedResponse first = otp(dynamicVector, PASSWORD, EVENT_APP, 0);
		assertEquals(first.getPrimary(), otp(dynamicVector, PASSWORD, EVENT_APP, 0).getPrimary());
		PairedResponse next = otp(first.getDecryptedData(), PASSWORD, EVENT_APP, 0);
		assertEquals(0, next.getReturnCode());
		assertNotEquals(first.getPrimary(), next.getPrimary());
	}

	@Test
	public void wrongPasswordIsRefusedAndCountedUntilLocked() {
		ExtraDataResponse first = MessageParser.verifyPassword(dynamicVector, staticVector, "1357", DEVICE);
		assertEquals(-4029, first.getReturnCode());
		assertEquals(2, first.getOffset());
		ExtraDataResponse second = MessageParser.verifyPassword(first.getDecryptedData(), staticVector, "1357", DEVICE);
		assertEquals(-4029, second.getReturnCode());
		assertEquals(1, second.getOffset());
		assertEquals(0, MessageParser.verifyPassword(second.getDecryptedData(), staticVector, PASSWORD, DEVICE)
				.getReturnCode());

		byte[] vector = dynamicVector;
		for (int i = 0; i < 3; i++) {
			vector = otp(vector, "1357", TIME_APP, 0).getDecryptedData();
		}
		ExtraDataResponse locked = MessageParser.verifyPassword(vector, staticVector, "1357", DEVICE);
		assertEquals(-4030, locked.getReturnCode());
		assertEquals(-4031, otp(locked.getDecryptedData(), PASSWORD, TIME_APP, 0).getReturnCode());
	}

	@Test
	public void changedPasswordKeepsTheCode() {
		String code = otp(dynamicVector, PASSWORD, TIME_APP, 0).getPrimary();
		EncryptedResponse changed = MessageParser.changePassword(dynamicVector, staticVector, PASSWORD, "9753", DEVICE);
		assertEquals(0, changed.getReturnCode());
		assertEquals(code, otp(changed.getDecryptedData(), "9753", TIME_APP, 0).getPrimary());
		assertEquals(-4029, otp(changed.getDecryptedData(), PASSWORD, TIME_APP, 0).getReturnCode());
		assertEquals(-4028, MessageParser.changePassword(changed.getDecryptedData(), staticVector, "9753", "9753",
				DEVICE).getReturnCode());
	}

	@Test
	public void malformedVectorIsRefused() {
		assertEquals(-4003, MessageParser.createInstance(message(staticVector(16)), null, null, null, PASSWORD,
				DEVICE, null).getReturnCode());
		byte[] truncated = new byte[staticVector.length - 1];
		System.arraycopy(staticVector, 0, truncated, 0, truncated.length);
		assertEquals(-4002, MessageParser.verifyPassword(dynamicVector, truncated, PASSWORD, DEVICE).getReturnCode());
	}

	// -------------------------------------------------------------------------

	/**
	 * The code at the middle of a fixed time step, plus offset seconds.
	 */
	private PairedResponse otp(byte[] vector, String password, int application, long offset) {
		long middle = 1000 * STEP + STEP / 2;
		long shift = middle + offset - System.currentTimeMillis() / 1000;
		return MessageParser.generateApplicationOtp(vector, staticVector, password, shift, application, DEVICE);
	}

	private static String message(byte[] vector) {
		return StringUtils.toHex(vector) + SERIAL + ACTIVATION_CODE;
	}

	/**
	 * Version 8 static vector: a password of 4 to 8 characters checked by hash, 3 tries, weak
	 * passwords refused, a 16-digit activation code. The setting with tag missingTag is left out.
	 */
	private static byte[] staticVector(int missingTag) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		tag(body, 1, "ABC".getBytes(StandardCharsets.US_ASCII));
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (17 * i + 5);
		}
		tag(body, 2, key);
		int[][] settings = {{3, 1}, {4, 4}, {5, 8}, {6, 0}, {7, 1}, {8, 3}, {9, 1}, {10, 0}, {11, 2}, {12, 0},
				{14, 1}, {15, 0}, {16, 0}, {60, 0}};
		for (int[] setting : settings) {
			if (setting[0] != missingTag) {
				tag(body, setting[0], new byte[] {(byte) setting[1]});
			}
		}
		tag(body, 17, entry(TIME_APP, 0x0000040F));
		tag(body, 17, entry(EVENT_APP, 0x00000100));
		byte[] tags = body.toByteArray();
		byte[] vector = new byte[tags.length + 4];
		vector[0] = 1;
		vector[1] = 8;
		vector[2] = (byte) (tags.length >> 8);
		vector[3] = (byte) tags.length;
		System.arraycopy(tags, 0, vector, 4, tags.length);
		return vector;
	}

	/**
	 * An active application giving 8 decimal digits, with the policy flags given.
	 */
	private static byte[] entry(int number, int flags) {
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		int[][] fields = {{19, 1}, {18, 0}, {20, number}, {24, 0}, {22, 0}, {41, 8}, {42, 0}, {43, 0}, {44, 0}};
		for (int[] field : fields) {
			tag(entry, field[0], new byte[] {(byte) field[1]});
		}
		tag(entry, 21, ("APPLICATION" + number).getBytes(StandardCharsets.US_ASCII));
		tag(entry, 23, new byte[] {(byte) (flags >> 24), (byte) (flags >> 16), (byte) (flags >> 8), (byte) flags});
		return entry.toByteArray();
	}

	private static void tag(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag);
		out.write(value.length);
		out.write(value, 0, value.length);
	}
}
