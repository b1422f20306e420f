package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;

import activation.ActivationSerializer;
import app.AppContext;
import com.cyvevex.obneza.sdk.obfuscated.KeyDerivation;
import com.cyvevex.obneza.sdk.obfuscated.ObnezaSettings;
import crypto.StringUtils;
import obneza.codec.ActivationData;
import obneza.codec.DeviceApplication;
import obneza.codec.MessageCodec;

/**
 * Stand-in for the provider's servers, which can't be had: the activation and registration
 * server (standard activation, the secure registration protocol, the multi-device licence and
 * instance activations, the confirmation after activation) and the transaction server (the pending
 * transactions of an instance, their validation and rejection), and the time server. One JDK HTTP
 * server on 127.0.0.1 and a free port, answering the requests the app builds from the profile's
 * request templates, from the user records it is started with; it checks what it is sent and
 * refuses wrong credentials with a return code and a message.
 * <p>
 * One handler method a path, registered with {@link #route}; the records are plain lists. Answers
 * are XML in the DP4Mobile form the app reads (retCode, message and serverTime on the root, the
 * values on the element under it), name=value text, or JSON. The activation images the provider
 * shows (the multi-device licence and instance messages) come from licenseMessage and
 * instanceMessage.
 */
public class ProviderServer {

	/** Return codes of the refusals (any code but 0 is an error to the app). */
	public static final String UNKNOWN_USER = "1001";
	public static final String WRONG_AUTHORIZATION_CODE = "1002";
	public static final String ALREADY_ACTIVATED = "1003";
	public static final String UNKNOWN_INSTANCE = "1004";
	public static final String WRONG_CODE = "1005";
	public static final String BAD_REQUEST = "1006";

	/**
	 * A user the provider registered: what the user was given (registration identifier,
	 * authorization code, activation password; serial number and activation code for an offline
	 * activation) and the instance prepared for him (its static vector).
	 */
	public static class User {
		public final String registrationIdentifier;
		public final String authorizationCode;
		public final String activationPassword;
		public final String serialNumber;
		public final String activationCode;
		public final byte[] staticVector;
		/** Sent with the activation data when set. */
		public String userId;
		/** The event reactivation counter sent with the activation data (XERC), empty for none. */
		public String erc = "";

		/** Set once the activation data went out; activated once the app confirmed it. */
		public boolean dataSent;
		public boolean activated;
		/** The push token registered for the instance. */
		public String pushToken;
		/** The confirmation the app sent: its one-time password or derivation code. */
		public String confirmation;
		/**
		 * The key of the instance's secure messages: when set, the instance activation message
		 * carries it (encrypted under the master key) for the instance to check and decrypt the
		 * secure messages sent to it.
		 */
		public byte[] messageKey;

		// The secure registration: the agreed key and the server nonce; the multi-device
		// activation: the master key of the licence.
		byte[] sharedKey;
		byte[] serverNonce;
		byte[] masterKey;

		public User(String registrationIdentifier, String authorizationCode, String activationPassword, String serialNumber, String activationCode,
				byte[] staticVector) {
			this.registrationIdentifier = registrationIdentifier;
			this.authorizationCode = authorizationCode;
			this.activationPassword = activationPassword;
			this.serialNumber = serialNumber;
			this.activationCode = activationCode;
			this.staticVector = staticVector;
		}

		/**
		 * The activation data of the instance (XFAD): the static vector in hex, the last seven
		 * characters of the serial number and the activation code.
		 */
		public String activationData() {
			return StringUtils.toHex(staticVector) + serialNumber.substring(3) + activationCode;
		}
	}

	/** A request as received: its path and its parameters from the query and the body. */
	public static class Request {
		public final String method;
		public final String path;
		public final String body;
		public final Map<String, String> params;

		Request(String method, String path, String body, Map<String, String> params) {
			this.method = method;
			this.path = path;
			this.body = body;
			this.params = params;
		}

		public String get(String key) {
			return params.get(key);
		}

		/** True when the parameter is there and not empty. */
		public boolean has(String key) {
			String value = params.get(key);
			return value != null && !value.isEmpty();
		}
	}

	/** An answer: its content type and body. */
	public static class Response {
		public final String contentType;
		public final String body;

		public Response(String contentType, String body) {
			this.contentType = contentType;
			this.body = body;
		}
	}

	/** Answers the requests of one path. */
	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	/**
	 * A transaction the provider holds for the signature of an instance: its identifier, the name
	 * listed, and the data fields the signature covers (data field 1, 2, ...). The app's signature
	 * or its rejection is kept once received.
	 */
	public static class Transaction {
		public final String serialNumber;
		public final String identifier;
		public final String name;
		public final String[] fields;
		public String signature;
		public boolean rejected;

		public Transaction(String serialNumber, String identifier, String name, String... fields) {
			this.serialNumber = serialNumber;
			this.identifier = identifier;
			this.name = name;
			this.fields = fields;
		}

		public boolean isPending() {
			return signature == null && !rejected;
		}
	}

	private static final SecureRandom random = new SecureRandom();

	public final List<User> users = Collections.synchronizedList(new ArrayList<User>());
	/** Every request received, in order. */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** The transactions of the transaction server, pending or done. */
	public final List<Transaction> transactions = Collections.synchronizedList(new ArrayList<Transaction>());

	/** The latest version of the application the provider offers; null for none. */
	public String latestVersion;
	/** How many seconds the provider's clock is ahead of the device's (the time server's answer). */
	public long clockAhead;

	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private HttpServer http;

	public ProviderServer() {
		route("/activation/data", this::activationData);
		route("/activation/confirm", this::confirmActivation);
		route("/registration/license", this::licenseActivation);
		route("/registration/instance", this::instanceActivation);
		route("/update/check", this::updateCheck);
		route("/time", this::synchronizeTime);
		route("/transactions/list", this::transactionList);
		route("/transactions/validate", this::transactionValidation);
		route("/transactions/reject", this::transactionRejection);
		route("/otp/validate", this::otpValidation);
		route("/securechannel/validate", this::secureChannelValidation);
		route("/push/register", this::pushRegistration);
	}

	/** Starts a server on 127.0.0.1 and a free port, with the given users. */
	public static ProviderServer start(User... users) throws IOException {
		ProviderServer server = new ProviderServer();
		Collections.addAll(server.users, users);
		server.listen();
		return server;
	}

	public void listen() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::exchange);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Registers the handler of a path. */
	public void route(String path, Handler handler) {
		routes.put(path, handler);
	}

	/** The requests received on a path, in order. */
	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (requests) {
			for (Request request : requests) {
				if (request.path.equals(path)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	public User user(String registrationIdentifier) {
		synchronized (users) {
			for (User user : users) {
				if (user.registrationIdentifier.equals(registrationIdentifier)) {
					return user;
				}
			}
		}
		return null;
	}

	public User userWithSerial(String serialNumber) {
		synchronized (users) {
			for (User user : users) {
				if (user.serialNumber.equalsIgnoreCase(serialNumber)) {
					return user;
				}
			}
		}
		return null;
	}

	//////////////////////
	// Handlers         //
	//////////////////////

	/**
	 * Standard online activation: the registration identifier and authorization code give the
	 * activation data. With a public key and an initial vector (the secure registration protocol)
	 * it goes encrypted under the key agreed with the app.
	 */
	Response activationData(Request request) throws Exception {
		User user = user(request.get("registrationIdentifier"));
		Response refusal = checkRegistration(user, request);
		if (refusal != null) {
			return refusal;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (request.has("publicKey") && request.has("initialVector")) {
			byte[][] agreed = agree(user, request.get("publicKey"), request.get("initialVector"));
			values.put("serverPublicKey", StringUtils.toHex(agreed[0]));
			values.put("initialVector", StringUtils.toHex(agreed[1]));
			values.put("nonces", StringUtils.toHex(agreed[2]));
			values.put("xfad", StringUtils.toHex(AppContext.crypt(true, user.sharedKey, user.activationData().getBytes(StandardCharsets.UTF_8), agreed[1])));
			values.put("xerc", user.erc.isEmpty() ? "" : StringUtils.toHex(AppContext.crypt(true, user.sharedKey, user.erc.getBytes(StandardCharsets.UTF_8), agreed[1])));
		} else {
			values.put("xfad", user.activationData());
			values.put("xerc", user.erc);
		}
		if (user.userId != null) {
			values.put("userId", user.userId);
		}
		user.dataSent = true;
		return xml("Activation", values);
	}

	/**
	 * The confirmation after activation: the serial number of an instance whose activation data
	 * went out, with its one-time password or derivation code. An instance registered through the
	 * secure registration protocol may send the server nonce encrypted under the agreed key.
	 */
	Response confirmActivation(Request request) throws Exception {
		User user = userWithSerial(request.get("serialNumber"));
		if (user == null || !user.dataSent) {
			return error(UNKNOWN_INSTANCE, "Unknown instance.");
		}
		if (user.activated) {
			return error(ALREADY_ACTIVATED, "This instance is already activated.");
		}
		String code = request.has("otp") ? request.get("otp") : request.get("derivationCode");
		if (code == null || !code.matches("[0-9]{6,16}")) {
			return error(WRONG_CODE, "The code is not valid.");
		}
		if (!checkServerNonce(user, request)) {
			return error(WRONG_CODE, "The registration does not match.");
		}
		user.confirmation = code;
		user.activated = true;
		return xml(null, Collections.<String, String>emptyMap());
	}

	/**
	 * Multi-device activation, licence step: through the secure registration protocol, as the
	 * standard activation, the licence activation message goes out encrypted under the agreed key.
	 */
	Response licenseActivation(Request request) throws Exception {
		User user = user(request.get("registrationIdentifier"));
		Response refusal = checkRegistration(user, request);
		if (refusal != null) {
			return refusal;
		}
		if (!request.has("publicKey") || !request.has("initialVector")) {
			return error(BAD_REQUEST, "The registration key is missing.");
		}
		byte[][] agreed = agree(user, request.get("publicKey"), request.get("initialVector"));
		byte[] messageIv = bytes(16);
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("encryptedLicenseActivationMessage", StringUtils.toHex(AppContext.crypt(true, user.sharedKey, licenseMessage(user).getBytes(StandardCharsets.UTF_8), messageIv)));
		values.put("licenseActivationMessageIV", StringUtils.toHex(messageIv));
		values.put("encryptedServerPublicKey", StringUtils.toHex(agreed[0]));
		values.put("encryptedNonces", StringUtils.toHex(agreed[2]));
		values.put("generateSessionKeyIV", StringUtils.toHex(agreed[1]));
		if (user.userId != null) {
			values.put("userId", user.userId);
		}
		return xml("LicenseActivation", values);
	}

	/**
	 * Multi-device activation, instance step: the device code the licence gave gives the instance
	 * activation message, bound to that device.
	 */
	Response instanceActivation(Request request) throws Exception {
		User user = userWithSerial(request.get("serialNumber"));
		if (user == null || user.masterKey == null) {
			return error(UNKNOWN_INSTANCE, "Unknown instance.");
		}
		if (!checkServerNonce(user, request)) {
			return error(WRONG_CODE, "The registration does not match.");
		}
		String message = instanceMessage(user, request.get("otp"));
		if (message == null) {
			return error(WRONG_CODE, "The device code is not valid.");
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("instanceActivationMessage", message);
		if (user.userId != null) {
			values.put("userId", user.userId);
		}
		return xml("InstanceActivation", values);
	}

	/**
	 * The update check: an update is available when the version the app sends is older than the
	 * provider's latest version.
	 */
	Response updateCheck(Request request) {
		String version = request.get("version");
		if (version == null || !version.matches("[0-9]+(\\.[0-9]+)*")) {
			return error(BAD_REQUEST, "The version is missing.");
		}
		boolean available = false;
		if (latestVersion != null) {
			String[] sent = version.split("\\."), latest = latestVersion.split("\\.");
			for (int i = 0, diff = 0; diff == 0 && i < Math.max(sent.length, latest.length); i++) {
				diff = Integer.compare(i < latest.length ? Integer.parseInt(latest[i]) : 0, i < sent.length ? Integer.parseInt(sent[i]) : 0);
				available = diff > 0;
			}
		}
		return new Response("text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DP4Mobile retCode=\"0\" message=\"\" updateApplication=\""
				+ available + "\"/>");
	}

	/** The time synchronisation: the provider's time, in seconds, asked for with a GET. */
	Response synchronizeTime(Request request) {
		if (!"GET".equals(request.method)) {
			return error(BAD_REQUEST, "The time is asked for with a GET.");
		}
		return new Response("text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DP4Mobile retCode=\"0\" message=\"\" serverTime=\""
				+ (System.currentTimeMillis() / 1000 + clockAhead) + "\"/>");
	}

	/** The refusals of a registration: an unknown user, a wrong code, an activated instance. */
	private static Response checkRegistration(User user, Request request) {
		if (user == null) {
			return error(UNKNOWN_USER, "Unknown registration identifier.");
		}
		if (user.authorizationCode != null && !user.authorizationCode.equals(request.get("authorizationCode"))) {
			return error(WRONG_AUTHORIZATION_CODE, "Wrong authorization code.");
		}
		if (user.activated) {
			return error(ALREADY_ACTIVATED, "This instance is already activated.");
		}
		return null;
	}

	/** A server nonce sent back must be the one agreed, encrypted under the agreed key. */
	private static boolean checkServerNonce(User user, Request request) throws Exception {
		if (user.sharedKey == null || !request.has("nonce") || !request.has("initialVector")) {
			return true;
		}
		byte[] nonce = AppContext.crypt(false, user.sharedKey, StringUtils.fromHex(request.get("nonce")), StringUtils.fromHex(request.get("initialVector")));
		return StringUtils.toHex(nonce).equals(StringUtils.toHex(user.serverNonce));
	}

	/**
	 * The server side of the secure registration protocol. The app sends its X25519 private key
	 * and a 4-byte client nonce sealed (AES-CTR) under the key made from the activation password,
	 * with the IV. The answer: the server's private key (and 32 random bytes) sealed under the same
	 * key with the server IV, and the server nonce and the client nonce encrypted (AES-CBC) under
	 * the agreed key with the server IV; what follows goes encrypted under the agreed key. A wrong
	 * activation password gives another agreed key, which the app finds in the nonces.
	 *
	 * @return the sealed server key, the server IV and the encrypted nonces
	 */
	private static byte[][] agree(User user, String sealedSeed, String clientIv) throws Exception {
		byte[] key = AppContext.encodeValue(user.activationPassword, false);
		byte[] seed = AppContext.keyCrypt(false, key, StringUtils.fromHex(sealedSeed), StringUtils.fromHex(clientIv));
		X25519PrivateKeyParameters clientKey = new X25519PrivateKeyParameters(seed, 0);
		byte[] serverSeed = bytes(64);
		byte[] serverIv = bytes(16);
		user.sharedKey = AppContext.agreeKey(clientKey.generatePublicKey(), new X25519PrivateKeyParameters(serverSeed, 0));
		user.serverNonce = bytes(4);
		byte[] nonces = new byte[8];
		System.arraycopy(user.serverNonce, 0, nonces, 0, 4);
		System.arraycopy(seed, 32, nonces, 4, 4);
		return new byte[][] {AppContext.keyCrypt(true, key, serverSeed, serverIv), serverIv, AppContext.crypt(true, user.sharedKey, nonces, serverIv)};
	}

	/**
	 * The licence activation message of the user's instance, as the server sends it or shows it as
	 * an image: a new master key, encrypted under the key made from the static vector's key and the
	 * serial number (the built-in wrapping key parts are zero in this build), its check value, and
	 * the static vector.
	 */
	public String licenseMessage(User user) throws Exception {
		user.dataSent = true;
		DeviceApplication instance = MessageCodec.parse(user.staticVector);
		byte[] staticKey = KeyDerivation.runCipherNoIv(true, new byte[16], instance.settings.keyBytes, (byte) 1);
		byte[] applicationKey = KeyDerivation.computeMac(staticKey, user.serialNumber.getBytes(StandardCharsets.US_ASCII));
		user.masterKey = bytes(16);
		byte[] check = StringUtils.encryptBlock((byte) 3, (byte) 1, user.masterKey, null, new byte[16]).getData();

		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(1);
		payload.write(new byte[16], 0, 16);
		payload.write(KeyDerivation.runCipherNoIv(true, applicationKey, user.masterKey, (byte) 1), 0, 16);
		payload.write(new byte[3], 0, 3);
		payload.write(check, 0, 3);
		payload.write(user.staticVector, 0, user.staticVector.length);
		return message(0, user.serialNumber, payload.toByteArray());
	}

	/**
	 * The instance activation message for the device code the licence gave on the device (the
	 * derived code of the device, mixed into the digits of the licence's response, which follow
	 * it), as the server sends it or shows it as an image; null for a code that is not one. The
	 * message carries the derived code and the instance key encrypted under the master key, then
	 * the user's message key, if any, likewise.
	 */
	public String instanceMessage(User user, String deviceCode) throws Exception {
		ObnezaSettings status = MessageCodec.parse(user.staticVector).statusEntry;
		int responseLength = status.responseLength + (status.checkDigit ? 1 : 0);
		if (user.masterKey == null || deviceCode == null || !deviceCode.matches("[0-9]+") || deviceCode.length() <= responseLength) {
			return null;
		}
		String response = deviceCode.substring(deviceCode.length() - responseLength);
		StringBuilder derived = new StringBuilder();
		for (int i = 0; i < deviceCode.length() - responseLength; i++) {
			derived.append((deviceCode.charAt(i) - response.charAt(i % status.responseLength) + 10) % 10);
		}
		long device = Long.parseLong(derived.toString());

		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(user.messageKey == null ? 1 : 0);
		payload.write(new byte[] {(byte) (device >> 24), (byte) (device >> 16), (byte) (device >> 8), (byte) device}, 0, 4);
		payload.write(3);
		byte[] instanceKey = KeyDerivation.runCipherNoIv(true, user.masterKey, bytes(16), (byte) 1);
		payload.write(instanceKey, 0, instanceKey.length);
		if (user.messageKey != null) {
			payload.write(0);
			payload.write(KeyDerivation.runCipherNoIv(true, user.masterKey, user.messageKey, (byte) 1), 0, 16);
		}
		return message(1, user.serialNumber, payload.toByteArray());
	}

	/** A secure message of the type given (0 licence, 1 instance activation) in its text form. */
	private static String message(int type, String serialNumber, byte[] payload) {
		ActivationData message = new ActivationData();
		message.version = 1;
		message.messageType = (byte) type;
		message.serialNumber = serialNumber;
		// The nonce is the challenge of the device code: decimal digits.
		message.nonce = String.format("%016d", random.nextLong() & Long.MAX_VALUE).substring(0, 16);
		message.payload = StringUtils.toHex(payload);
		return ActivationSerializer.serialize(message).getValue();
	}

	//////////////////////
	// Transactions     //
	//////////////////////

	/**
	 * The pending transactions of an instance, for its one-time password (a stand-in can't
	 * recompute it without the instance's keys: it must be a code of digits).
	 */
	Response transactionList(Request request) {
		Response refusal = checkInstance(request, request.get("otp"));
		return refusal != null ? refusal : pendingTransactions(request.get("serialNumber"));
	}

	/**
	 * The signature of a pending transaction of the instance: kept, and the transactions still
	 * pending are the answer.
	 */
	Response transactionValidation(Request request) {
		Response refusal = checkInstance(request, request.get("signature"));
		Transaction transaction = pendingTransaction(request);
		if (refusal != null || transaction == null) {
			return refusal != null ? refusal : error(BAD_REQUEST, "Unknown transaction.");
		}
		transaction.signature = request.get("signature");
		return pendingTransactions(transaction.serialNumber);
	}

	/** The rejection of a pending transaction of the instance; the transactions still pending are the answer. */
	Response transactionRejection(Request request) {
		Transaction transaction = pendingTransaction(request);
		if (transaction == null) {
			return error(BAD_REQUEST, "Unknown transaction.");
		}
		transaction.rejected = true;
		return pendingTransactions(transaction.serialNumber);
	}

	/** The internal validation of an action's signature: a code of the instance, with the data it signs. */
	Response otpValidation(Request request) {
		Response refusal = checkInstance(request, request.get("otp"));
		if (refusal == null && (!request.has("account") || !request.has("amount"))) {
			refusal = error(BAD_REQUEST, "The signed data is missing.");
		}
		return refusal != null ? refusal : xml(null, Collections.<String, String>emptyMap());
	}

	/** The push token of an activated instance, kept as its notification id. */
	Response pushRegistration(Request request) {
		User user = userWithSerial(request.get("serialNumber"));
		if (user == null || !user.activated) {
			return json(UNKNOWN_INSTANCE, "Unknown instance.");
		}
		if (!request.has("token")) {
			return json(BAD_REQUEST, "The token is missing.");
		}
		user.pushToken = request.get("token");
		return json("0", null);
	}

	/** The internal validation of a secure message's signature: a code of the instance. */
	Response secureChannelValidation(Request request) {
		Response refusal = checkInstance(request, request.get("signature"));
		return refusal != null ? refusal : xml(null, Collections.<String, String>emptyMap());
	}

	/** An instance the provider knows, and a code of digits from it. */
	private Response checkInstance(Request request, String code) {
		if (userWithSerial(request.get("serialNumber")) == null) {
			return error(UNKNOWN_INSTANCE, "Unknown instance.");
		}
		if (code == null || !code.matches("[0-9]{6,16}")) {
			return error(WRONG_CODE, "The code is not valid.");
		}
		return null;
	}

	/** The pending transaction the request names, of the instance that sends it. */
	private Transaction pendingTransaction(Request request) {
		synchronized (transactions) {
			for (Transaction transaction : transactions) {
				if (transaction.isPending() && transaction.identifier.equals(request.get("transactionId"))
						&& transaction.serialNumber.equalsIgnoreCase(request.get("serialNumber"))) {
					return transaction;
				}
			}
		}
		return null;
	}

	/** The list of the pending transactions of an instance, names and values URL-encoded. */
	private Response pendingTransactions(String serialNumber) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DP4Mobile retCode=\"0\" message=\"\" serverTime=\"")
				.append(System.currentTimeMillis() / 1000).append("\"><PendingTransactions>");
		synchronized (transactions) {
			for (Transaction transaction : transactions) {
				if (transaction.isPending() && transaction.serialNumber.equalsIgnoreCase(serialNumber)) {
					xml.append("<Transaction identifier=\"").append(escape(transaction.identifier)).append("\" name=\"").append(urlEncode(transaction.name)).append("\">");
					for (int i = 0; i < transaction.fields.length; i++) {
						xml.append("<Field value=\"").append(urlEncode(transaction.fields[i])).append("\" dtfIndex=\"").append(i + 1).append("\"/>");
					}
					xml.append("</Transaction>");
				}
			}
		}
		return new Response("text/xml; charset=utf-8", xml.append("</PendingTransactions></DP4Mobile>").toString());
	}

	private static String urlEncode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	//////////////////////
	// Answers          //
	//////////////////////

	/** A success in the DP4Mobile form, with the values as attributes of the element given. */
	public static Response xml(String element, Map<String, String> values) {
		return dp4Mobile("0", "", element, values);
	}

	/** A refusal: the return code and the message. */
	public static Response error(String retCode, String message) {
		return dp4Mobile(retCode, message, null, Collections.<String, String>emptyMap());
	}

	private static Response dp4Mobile(String retCode, String message, String element, Map<String, String> values) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<DP4Mobile retCode=\"").append(retCode).append("\" message=\"").append(escape(message)).append("\" serverTime=\"")
				.append(System.currentTimeMillis() / 1000).append("\">");
		if (element != null) {
			xml.append('<').append(element);
			for (Map.Entry<String, String> value : values.entrySet()) {
				xml.append(' ').append(value.getKey()).append("=\"").append(escape(value.getValue())).append('"');
			}
			xml.append("/>");
		}
		xml.append("</DP4Mobile>");
		return new Response("text/xml; charset=utf-8", xml.toString());
	}

	/** An answer in name=value text. */
	public static Response text(String... namesAndValues) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			text.append(namesAndValues[i]).append('=').append(namesAndValues[i + 1]).append(';');
		}
		return new Response("text/plain; charset=utf-8", text.toString());
	}

	/**
	 * An answer in the JSON form the app reads: the return code and message under resultCodes, and
	 * the values given under result.
	 */
	public static Response json(String retCode, String message, String... resultNamesAndValues) {
		StringBuilder json = new StringBuilder("{\"resultCodes\":{\"returnCode\":\"").append(retCode).append('"');
		if (message != null) {
			json.append(",\"errorMessage\":\"").append(message.replace("\"", "\\\"")).append('"');
		}
		json.append("},\"result\":{");
		for (int i = 0; i + 1 < resultNamesAndValues.length; i += 2) {
			json.append(i > 0 ? "," : "").append('"').append(resultNamesAndValues[i]).append("\":\"").append(resultNamesAndValues[i + 1]).append('"');
		}
		return new Response("application/json; charset=utf-8", json.append("}}").toString());
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static byte[] bytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	//////////////////////
	// HTTP             //
	//////////////////////

	private void exchange(HttpExchange exchange) throws IOException {
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
			Map<String, String> params = new LinkedHashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				parseForm(query, params);
			}
			parseBody(text, params);
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), text, params);
			requests.add(request);

			Handler handler = routes.get(request.path);
			Response response = handler != null ? handler.handle(request) : null;
			if (response == null) {
				send(exchange, 404, "text/plain", "");
			} else {
				send(exchange, 200, response.contentType, response.body);
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	private static final Pattern JSON_PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern XML_LEAF = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	/** The app's bodies: flat JSON, XML with one value an element, or name=value pairs. */
	private static void parseBody(String body, Map<String, String> params) {
		String trimmed = body.trim();
		if (trimmed.startsWith("{")) {
			for (Matcher m = JSON_PAIR.matcher(trimmed); m.find(); ) {
				params.put(m.group(1), m.group(2));
			}
		} else if (trimmed.startsWith("<")) {
			for (Matcher m = XML_LEAF.matcher(trimmed); m.find(); ) {
				params.put(m.group(1), m.group(2));
			}
		} else if (!trimmed.isEmpty()) {
			parseForm(trimmed, params);
		}
	}

	private static void parseForm(String form, Map<String, String> params) {
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
			}
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
