package parser;

import app.response.EncryptedResponse;
import app.response.ExtraDataResponse;
import app.response.NamedPayloadResponse;
import app.response.NamedResponse;
import app.response.ObjectResponse;
import app.response.PairedResponse;
import app.response.PayloadResponse;
import app.response.SecurePayloadResponse;
import app.response.StringResponse;
import app.response.SyncResponse;
import com.cyvevex.obneza.sdk.obfuscated.ActivationParser;
import com.cyvevex.obneza.sdk.obfuscated.ObnezaCalculator;
import com.cyvevex.obneza.sdk.obfuscated.ObnezaProtocol;
import com.cyvevex.obneza.sdk.obfuscated.ObnezaUtils;
import com.cyvevex.obneza.sdk.obfuscated.ResponseCalculator;
import com.cyvevex.obneza.sdk.obfuscated.SecureMessageCodec;
import java.nio.charset.StandardCharsets;
import obneza.codec.ActivationData;

/**
 * The app's way into the token engine. An instance is its static vector, which never changes,
 * and its dynamic vector, which most operations return updated (getDecryptedData of the response)
 * and which the caller stores in place of the old one. The device code binds the keys to the
 * device. Every method returns a response with a return code and never throws.
 */
public final class MessageParser {

	/**
	 * Static entry points only; no instance is made.
	 */
	private MessageParser() {
	}

	// -------------------------------------------------------------------------
	// Activation
	// -------------------------------------------------------------------------

	/**
	 * Creates an instance from a static vector (hex), its serial number and activation code. The
	 * activation code may be protected by an activation password and carry counter values
	 * (challenge). The response payload is the dynamic vector given, if any.
	 */
	public static SecurePayloadResponse buildActivationMessage(String staticVector, String serialNumber,
			String activationCode, String challenge, String activationPassword, String password,
			String deviceCode, byte[] dynamicVector) {
		// A null password gives a null key of length 0, and both are passed on as they are.
		byte[] key = toBytes(password);
		return ResponseCalculator.generateResponse(staticVector, serialNumber, activationCode, challenge,
				activationPassword, key, length(key), null, false, false, deviceCode, dynamicVector);
	}

	/**
	 * Creates an instance from an activation message: the static vector in hex followed by the
	 * serial number and the activation code.
	 */
	public static SecurePayloadResponse createInstance(String message, String challenge,
			String activationPassword, String usageSelector, String password, String deviceCode,
			byte[] dynamicVector) {
		byte[] key = toBytes(password);
		return ResponseCalculator.generateResponseFromMessage(message, challenge, activationPassword,
				usageSelector, key, length(key), null, false, false, deviceCode, dynamicVector);
	}

	/**
	 * Same as createInstance, for an activation message received during registration.
	 */
	public static SecurePayloadResponse buildRegistrationMessage(String message, String challenge,
			String activationPassword, String usageSelector, String password, String deviceCode,
			byte[] dynamicVector) {
		// Forwards every argument unchanged, so both methods behave alike.
		return createInstance(message, challenge, activationPassword, usageSelector, password, deviceCode,
				dynamicVector);
	}

	/**
	 * First step of a multi-device activation: the licence activation message and the static
	 * vector (hex) give the instance; the name of the response is the code to send back.
	 */
	public static NamedPayloadResponse generateOtp(ActivationData message, String staticVector,
			String deviceCode, byte keyBlock, long timeShift) {
		// Overloads the byte[] generateOtp by its argument types. This one takes an activation
		// message and returns a NamedPayloadResponse.
		return ObnezaProtocol.processActivation(message, staticVector, deviceCode, keyBlock, timeShift);
	}

	/**
	 * Second step of a multi-device activation: the instance activation message unlocks the
	 * instance under the password.
	 */
	public static SecurePayloadResponse unlockInstance(byte[] staticVector, byte[] dynamicVector,
			ActivationData message, String password, String deviceCode) {
		byte[] key = toBytes(password);
		return ObnezaProtocol.processChallenge(staticVector, dynamicVector, message, key, length(key), null,
				false, deviceCode);
	}

	// -------------------------------------------------------------------------
	// Password
	// -------------------------------------------------------------------------

	/**
	 * -4029 for a wrong password, with the tries left as the offset; -4030 once the instance is
	 * locked.
	 */
	public static ExtraDataResponse verifyPassword(byte[] dynamicVector, byte[] staticVector, String password,
			String deviceCode) {
		byte[] key = toBytes(password);
		// The engine takes the static vector first, the reverse of this method's parameters.
		return SecureMessageCodec.verifyOtp(staticVector, dynamicVector, key, length(key), deviceCode);
	}

	/**
	 * Re-encrypts the keys under the new password; -4029 for a wrong old password, -4028 for a weak
	 * new one.
	 */
	public static EncryptedResponse changePassword(byte[] dynamicVector, byte[] staticVector, String oldPassword,
			String newPassword, String deviceCode) {
		byte[] oldKey = toBytes(oldPassword);
		byte[] newKey = toBytes(newPassword);
		// Old and new keys are encoded the same way, each with its own byte length.
		return SecureMessageCodec.verifyOtpAndSync(staticVector, dynamicVector, oldKey, length(oldKey), newKey,
				length(newKey), deviceCode);
	}

	// -------------------------------------------------------------------------
	// Codes
	// -------------------------------------------------------------------------

	/**
	 * The one-time password of application index (primary name of the response).
	 */
	public static PairedResponse generateApplicationOtp(byte[] dynamicVector, byte[] staticVector,
			String password, long timeShift, int index, String deviceCode) {
		// Score 0 with withScore false: no score goes into the code.
		return generate(dynamicVector, staticVector, null, password, timeShift, index, deviceCode, (byte) 0, false);
	}

	/**
	 * As generateApplicationOtp, with the client score (0 to 7) in the code.
	 */
	public static PairedResponse generateApplicationOtpWithScore(byte[] dynamicVector, byte[] staticVector,
			String password, long timeShift, int index, String deviceCode, byte score) {
		// withScore is true here, so a score of 0 still counts, unlike generateApplicationOtp.
		return generate(dynamicVector, staticVector, null, password, timeShift, index, deviceCode, score, true);
	}

	/**
	 * The response of application index to a challenge or the signature of data fields.
	 */
	public static PairedResponse generateSignature(byte[] dynamicVector, byte[] staticVector, String[] dataFields,
			String password, long timeShift, int index, String deviceCode) {
		// A non-null dataFields, even an empty one, sets the data flag in generate.
		return generate(dynamicVector, staticVector, dataFields, password, timeShift, index, deviceCode, (byte) 0,
				false);
	}

	/**
	 * As generateSignature, with the client score (0 to 7) in the code.
	 */
	public static PairedResponse generateSignatureWithScore(byte[] dynamicVector, byte[] staticVector,
			String[] dataFields, String password, long timeShift, int index, String deviceCode, byte score) {
		return generate(dynamicVector, staticVector, dataFields, password, timeShift, index, deviceCode, score, true);
	}

	/**
	 * The derivation code of application index for the challenge (name of the response).
	 */
	public static NamedResponse generateOtp(byte[] dynamicVector, byte[] staticVector, String password,
			long timeShift, int index, String deviceCode, String challenge) {
		byte[] key = toBytes(password);
		// The challenge goes to the calculator as given; it is not checked here.
		return ObnezaCalculator.computeDisplayCode(staticVector, dynamicVector, timeShift, index, key, length(key),
				null, false, challenge, deviceCode);
	}

	/**
	 * The signature of a secure message by application index.
	 */
	public static PairedResponse generateResponse(byte[] dynamicVector, byte[] staticVector, ActivationData message,
			String password, long timeShift, int index, String deviceCode) {
		byte[] key = toBytes(password);
		// Score 0 and withScore false, as in generateApplicationOtp.
		return ObnezaProtocol.generateResponse(staticVector, dynamicVector, message, key, length(key), null, false,
				timeShift, index, deviceCode, (byte) 0, false);
	}

	/**
	 * As generateResponse, with the client score (0 to 7) in the code.
	 */
	public static PairedResponse generateResponseWithScore(byte[] dynamicVector, byte[] staticVector,
			ActivationData message, String password, long timeShift, int index, String deviceCode, byte score) {
		byte[] key = toBytes(password);
		// The score is passed with withScore true, so 0 is a real score here.
		return ObnezaProtocol.generateResponse(staticVector, dynamicVector, message, key, length(key), null, false,
				timeShift, index, deviceCode, score, true);
	}

	// -------------------------------------------------------------------------
	// Secure messages
	// -------------------------------------------------------------------------

	/**
	 * Reads a secure message; the payload of the response is the message.
	 */
	public static ObjectResponse parse(String message) {
		return ActivationParser.parseActivationData(message);
	}

	/**
	 * Same as parse(String).
	 */
	public static ObjectResponse parseMessage(String message) {
		// Same call as parse(String); either name may be used.
		return ActivationParser.parseActivationData(message);
	}

	/**
	 * The payload of a protected secure message, decrypted (text of the response).
	 */
	public static StringResponse computeTokenResponse(byte[] dynamicVector, byte[] staticVector,
			ActivationData message, String deviceCode) {
		return ObnezaProtocol.verifySession(staticVector, dynamicVector, message, deviceCode);
	}

	/**
	 * Same as computeTokenResponse, with the vectors in the other order.
	 */
	public static StringResponse decryptMessage(byte[] staticVector, byte[] dynamicVector, ActivationData message,
			String deviceCode) {
		// Both methods pass the static vector first, so only the caller's parameter order differs.
		return ObnezaProtocol.verifySession(staticVector, dynamicVector, message, deviceCode);
	}

	/**
	 * Builds the secure message that carries a registration code (hex) to the server, protected
	 * when mode is 1.
	 */
	public static PayloadResponse readPayload(byte[] dynamicVector, byte[] staticVector, String registrationCode,
			byte mode, String deviceCode) {
		// mode is passed through unchanged; it is not limited to 0 or 1 here.
		return ObnezaProtocol.createActivationData(staticVector, dynamicVector, registrationCode, mode, deviceCode);
	}

	// -------------------------------------------------------------------------
	// Properties and time
	// -------------------------------------------------------------------------

	/**
	 * The properties of an instance, or of a static vector alone when dynamicVector is null.
	 */
	public static SyncResponse parse(byte[] staticVector, byte[] dynamicVector) {
		// dynamicVector may be null and is passed on as null.
		return ObnezaUtils.getObnezaProperties(staticVector, dynamicVector, null);
	}

	/**
	 * Same as parse(byte[], byte[]), with the vectors in the other order.
	 */
	public static SyncResponse getSyncInfo(byte[] dynamicVector, byte[] staticVector) {
		// Same call as parse(byte[], byte[]); the static vector still goes first.
		return ObnezaUtils.getObnezaProperties(staticVector, dynamicVector, null);
	}

	/**
	 * The time shift to pass to the code methods: the server time in seconds minus the device
	 * time.
	 */
	public static long computeTimeShift(long serverSeconds) {
		return ObnezaUtils.secondsUntil(serverSeconds);
	}

	/**
	 * Same as computeTimeShift.
	 */
	public static long computeTimeOffset(long serverSeconds) {
		// Same call as computeTimeShift.
		return ObnezaUtils.secondsUntil(serverSeconds);
	}

	// -------------------------------------------------------------------------

	private static PairedResponse generate(byte[] dynamicVector, byte[] staticVector, String[] dataFields,
			String password, long timeShift, int index, String deviceCode, byte score, boolean withScore) {
		byte[] key = toBytes(password);
		// Key and length always travel together. dataFields != null is the data flag, so an empty
		// array still counts as data fields.
		return ObnezaCalculator.generateOtp(staticVector, dynamicVector, timeShift, index, key, length(key), null,
				false, null, false, dataFields, dataFields != null, deviceCode, null, false, score, withScore);
	}

	/**
	 * UTF-8, so the key length counts bytes, not characters: a password "é1" gives 3 bytes.
	 */
	private static byte[] toBytes(String text) {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Null counts as 0 bytes, matching the null key from toBytes.
	 */
	private static int length(byte[] data) {
		return data == null ? 0 : data.length;
	}
}
