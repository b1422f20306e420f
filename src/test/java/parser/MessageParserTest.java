package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import app.response.EncryptedResponse;
import app.response.ExtraDataResponse;
import app.response.PairedResponse;
import app.response.SecurePayloadResponse;
import crypto.StringUtils;
import org.junit.Before;
import org.junit.Test;
import testsupport.Vectors;

/**
 * The token engine through the facade, as PasswordHelper and the activation flows call it. The
 * static vector is built here in MessageCodec's tag layout (version 8) with a made-up key: an
 * application 1 that is time based and an application 2 that is event based.
 */
public class MessageParserTest {

	private static final String SERIAL = "1234567";
	private static final String ACTIVATION_CODE = "01234567890123456789";
	private static final String PASSWORD = "2468";
	private static final String DEVICE = "DEVICE01";
	private static final int TIME_APP = Vectors.TIME_APP;
	private static final int EVENT_APP = Vectors.EVENT_APP;

	/** Time step index 15 of the time-based application: steps of 2^18 seconds. */
	private static final long STEP = 1L << 18;

	private byte[] staticVector;
	private byte[] dynamicVector;

	@Before
	public void activate() {
		// Each test starts from a freshly created instance and its dynamic vector.
		staticVector = Vectors.staticVector(0);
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
		// The counter moves on only when the returned vector is fed back; the same vector gives
		// the same code, as the line above shows.
		PairedResponse next = otp(first.getDecryptedData(), PASSWORD, EVENT_APP, 0);
		assertEquals(0, next.getReturnCode());
		assertNotEquals(first.getPrimary(), next.getPrimary());
	}

	@Test
	public void wrongPasswordIsRefusedAndCountedUntilLocked() {
		ExtraDataResponse first = MessageParser.verifyPassword(dynamicVector, staticVector, "1357", DEVICE);
		assertEquals(-4029, first.getReturnCode());
		// The offset carries the tries left: 2, then 1.
		assertEquals(2, first.getOffset());
		ExtraDataResponse second = MessageParser.verifyPassword(first.getDecryptedData(), staticVector, "1357", DEVICE);
		assertEquals(-4029, second.getReturnCode());
		assertEquals(1, second.getOffset());
		// The right password is still accepted with one try left.
		assertEquals(0, MessageParser.verifyPassword(second.getDecryptedData(), staticVector, PASSWORD, DEVICE)
				.getReturnCode());

		byte[] vector = dynamicVector;
		// Starts again from dynamicVector, whose count is fresh; each wrong password must go
		// through the vector returned by the last call, which holds the count. After three, -4030,
		// and even the right password then gets -4031.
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
		// The old password is refused once changed.
		assertEquals(-4029, otp(changed.getDecryptedData(), PASSWORD, TIME_APP, 0).getReturnCode());
		// A new password equal to the old one is refused with -4028.
		assertEquals(-4028, MessageParser.changePassword(changed.getDecryptedData(), staticVector, "9753", "9753",
				DEVICE).getReturnCode());
	}

	@Test
	public void malformedVectorIsRefused() {
		assertEquals(-4003, MessageParser.createInstance(message(Vectors.staticVector(16)), null, null, null, PASSWORD,
				DEVICE, null).getReturnCode());
		byte[] truncated = new byte[staticVector.length - 1];
		System.arraycopy(staticVector, 0, truncated, 0, truncated.length);
		// A static vector one byte short is refused with -4002.
		assertEquals(-4002, MessageParser.verifyPassword(dynamicVector, truncated, PASSWORD, DEVICE).getReturnCode());
	}

	// -------------------------------------------------------------------------

	/**
	 * The code at the middle of a fixed time step, plus offset seconds.
	 */
	private PairedResponse otp(byte[] vector, String password, int application, long offset) {
		// 1000 × 262144 + 131072 = 262275072 s, the middle of step 1000. The shift makes the
		// engine see that time plus offset whatever the clock says, so offset 0 stays in one step
		// and offset STEP lands in step 1001.
		long middle = 1000 * STEP + STEP / 2;
		long shift = middle + offset - System.currentTimeMillis() / 1000;
		return MessageParser.generateApplicationOtp(vector, staticVector, password, shift, application, DEVICE);
	}

	private static String message(byte[] vector) {
		// Hex vector, serial and activation code joined with no separator.
		return StringUtils.toHex(vector) + SERIAL + ACTIVATION_CODE;
	}

}
