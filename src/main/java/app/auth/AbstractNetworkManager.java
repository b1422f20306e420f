/*
 * Sends a request to the activation server and turns the reply into a table of named fields,
 * throwing ControllerException when the reply signals a failure. A concrete subclass supplies
 * openConnection and releaseResources and must assign the static instance before getInstance is
 * used. sendRequest first fills the request's placeholders through populateRequest, which ends by
 * blanking any placeholder left unfilled. It then opens the connection, rejects non-2xx statuses,
 * reads the body, and picks a parser by response format or an xml marker. Resources are released
 * in a finally block, after which POSTD values and server time are applied and RETCODE is checked.
 */
package app.auth;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import activation.RequestEntry;
import parser.MessageParser;
import app.net.request.ServerRequest;
import response.HttpResponse;
import app.style.ActivationTemplate;
import crypto.StringUtils;
import app.dtf.DtfTokens;
import app.fad.FadDocument;
import app.fad.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * Sends requests to the server and decides if they were successful, depending on the return code
 */
public abstract class AbstractNetworkManager {

	/**
	 * Assigned by a concrete subclass; until then getInstance throws IllegalStateException.
	 */
	protected static AbstractNetworkManager instance = null;

	public static AbstractNetworkManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("AbstractNetworkManager not initialized");
		return instance;
	}

	/**
	 * Checks a return code and throws appropriately
	 * @throws ControllerException on return code not in valid range
	 */
	static void checkReturnCode(String returnCode, String message, ActivationTemplate activationTemplate) throws ControllerException {
		// For example "0", "" or null pass silently, while "5" fails with InternalValidationError.
		if(!StringUtils.isNullOrEmpty(returnCode) && !returnCode.equals("0")) { // Anything but an empty or "0" return code is an error
			String errorId;
			// applyServerTime writes "999" when SERVERTIME is not numeric; any message the server
			// sent is replaced by the template text.
			if("999".equals(returnCode)) { // Set when the server time could not be read
				errorId = "CouldNotInitializeServerTime";
				message = activationTemplate.getError(errorId).getText();
			} else {
				errorId = "InternalValidationError";
				// A server message is kept as is; only a missing or empty one is replaced by the
				// template text with the code in it, e.g. code "17" fills %_ErrorCode_% with "17".
				if (StringUtils.isNullOrEmpty(message))
					message = StringUtil.replaceAll(activationTemplate.getError(errorId).getText(), "%_ErrorCode_%", returnCode);
			}
			throw new ControllerException(errorId, message);
		}
	}

	/**
	 * Strips html tags and line breaks, splits on ";" and then on "=", and keeps only pieces that
	 * split into exactly two parts. Names are matched against the active profile's configured
	 * keys; e.g. with a return-code key "rc", "<html>rc=0;x=1</html>" gives RETCODE "0" and ""
	 * mapped to "1".
	 */
	private static Hashtable<String, Object> parseResponse(String response) {		// Parse the HTML response
		Hashtable<String, Object> fields = new Hashtable<String, Object>(); 
		response = StringUtil.replaceAll(response.trim(), "<html>", "");
		response = StringUtil.replaceAll(response, "</html>", "");
		response = StringUtil.replaceAll(response, "\r", "");
		response = StringUtil.replaceAll(response, "\n", "");
		String[] splitResults = StringUtil.splitOn(response, ";");
		for (int i = 0; i < splitResults.length; i++) {
			String tempSplitResult = splitResults[i];
			String[] splitResult = StringUtil.splitOn(tempSplitResult, "=");
			if(splitResult != null && splitResult.length == 2) {
				String fieldName = splitResult[0];
				fieldName = fieldName == null ? "" : fieldName.trim();
				String fieldValue = splitResult[1];
				fieldValue = fieldValue == null ? "" : fieldValue.trim();
				
				if(fieldName.equals(AbstractCustomizationManager.getActiveProfile().getBackwardCompatibility().getKeys().getMessageKey())) {
					fieldName = "MESSAGE";
				} else if (fieldName.equals(AbstractCustomizationManager.getActiveProfile().getBackwardCompatibility().getKeys().getRetCodeKey())) {
					fieldName = "RETCODE";
				} else if (fieldName.equals(AbstractCustomizationManager.getActiveProfile().getBackwardCompatibility().getKeys().getServerTimeKey())) {
					fieldName = "SERVERTIME";
				} else if (fieldName.equals(AbstractCustomizationManager.getActiveProfile().getBackwardCompatibility().getKeys().getXfadKey())) {
					fieldName = "XFAD";
				} else {
					// Names matching none of the four keys all land under "", so later unknown
					// fields overwrite earlier ones.
					fieldName = "";
				}
				fields.put(fieldName, fieldValue);
			}
		}
		return fields;
	}

	/**
	 * A numeric SERVERTIME sets the flow timeout from the offset MessageParser computes and
	 * persists storage. A non-numeric one forces RETCODE to "999" so checkReturnCode fails later.
	 * A missing or empty one changes nothing.
	 */
	private static void applyServerTime(Hashtable<String, Object> responseFields) throws ControllerException {
		String serverTime = (String)responseFields.get("SERVERTIME");
		if (!StringUtils.isNullOrEmpty(serverTime)) {
			if (StringUtils.isNumeric(serverTime)) {
				long timeOffset = MessageParser.computeTimeOffset(Long.parseLong(serverTime));
				AbstractFlowManager.getInstance().setTimeoutValue(timeOffset);
				StorageManager.getInstance().persist();
			} else {
				responseFields.put("RETCODE", "999");
			}
		}
	}
	
	// Blanks out every placeholder that is still left in the request
	public static void clearSensitiveFields(ServerRequest message) {
		// Runs last in populateRequest, so markers it could not fill (no selected card, no active
		// instance) go out empty instead of literally; markers already replaced are no longer
		// present and stay untouched.
		StringUtil.replaceInFields(message, "%_ErrorCode_%", "");
		StringUtil.replaceInFields(message, "%_Nonce_%", "");
		StringUtil.replaceInFields(message, "%_RegistrationIdentifier_%", "");
		StringUtil.replaceInFields(message, "%_AuthorizationCode_%", "");
		StringUtil.replaceInFields(message, "%_OTP_%", "");
		StringUtil.replaceInFields(message, "%_DerivationCode_%", "");
		StringUtil.replaceInFields(message, "%_Challenge_%", "");
		StringUtil.replaceInFields(message, "%_SerialNumber_%", "");
		StringUtil.replaceInFields(message, "%_SequenceNumber_%", "");
		StringUtil.replaceInFields(message, "%_InitialVector_%", "");
		StringUtil.replaceInFields(message, "%_UserIdentifier_%", "");
		StringUtil.replaceInFields(message, "%_TransactionIdentifier_%", "");
		// Blanks the first eight entries of DtfTokens.tokens, so that array must hold at least
		// eight.
		for (int i = 0; i < 8; ++i) {
			StringUtil.replaceInFields(message, DtfTokens.tokens[i], "");
		}
		StringUtil.replaceInFields(message, "%_PublicKey_%", "");
		StringUtil.replaceInFields(message, "%_Version_%", "");
		StringUtil.replaceInFields(message, "%_PlatformName_%", "");
		StringUtil.replaceInFields(message, "%_DeviceIdentifier_%", "");
		StringUtil.replaceInFields(message, "%_InstanceName_%", "");
		StringUtil.replaceInFields(message, "%_RootingStatus_%", "");
	}

	
	/**
	 * Fills version, user identifier, serial and sequence number, device identifier, rooting
	 * status and platform name from the flow manager, storage and DeviceCrypto, then blanks
	 * whatever markers remain.
	 */
	public static void populateRequest(ServerRequest request) throws ControllerException {		// Populate generic fields in a request
		AbstractFlowManager flowManager = AbstractFlowManager.getInstance();
		DeviceCrypto protocol = DeviceCrypto.getInstance();
		
		StringUtil.replaceInFields(request, "%_Version_%", flowManager.getVersion());
		RequestEntry entry = flowManager.getSelectedCard();
		if (entry != null) {
			StringUtil.replaceInFields(request, "%_UserIdentifier_%", entry.getAddress());						
		}
		FadDocument instance = StorageManager.getActiveInstanceInfo();
		if (instance != null) {
			StringUtil.replaceInFields(request, "%_SerialNumber_%", instance.getLabel());
			// Type-zero instances send no sequence number; their marker is blanked by
			// clearSensitiveFields.
			if (!instance.isTypeZero())
				StringUtil.replaceInFields(request, "%_SequenceNumber_%", String.valueOf(instance.getKind()));		
		}
		StringUtil.replaceInFields(request, "%_DeviceIdentifier_%", protocol.getDeviceIdentifier());
		// The rooting status is "true" only when getRootStatus returns 2, otherwise "false";
		// getRootStatus is not called when the marker is absent.
		if (StringUtil.fieldContains(request, "%_RootingStatus_%"))
			StringUtil.replaceInFields(request, "%_RootingStatus_%", flowManager.getRootStatus() == 2 ? "true" : "false");
		StringUtil.replaceInFields(request, "%_PlatformName_%", flowManager.getServerName());
		
		clearSensitiveFields(request);
	}

	/**
	 * Opens a connection to the server, sends a request, and interprets the response
	 * @param message Request to be posted
	 * @param activationTemplate Where to retrieve a localized message in case the error code is invalid
	 * @exception ControllerException ErrorCode error
	 * @return A map of server response with keys
	 * 		MESSAGE:	Server message
	 * 		RETCODE:	Server return code
	 * 		SERVERTIME:	Actual server time
	 */
    public Hashtable<String, Object> sendRequest(ServerRequest message, ActivationTemplate activationTemplate) throws ControllerException {
		// Declared outside the try so the finally block can close the buffer and the steps after
		// it can read the parsed fields.
		HttpResponse data = null;
		ByteArrayOutputStream responseBuffer = null;
		Hashtable<String, Object> serverResponseFields = null;
    	try {
	    	// First, populate the request
	    	populateRequest(message);

	    	String endPoint = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getAlternateId();
		    
	    	data = openConnection(message, endPoint);
	    	
	        int responseCode = data.getStatusCode();
			// A status outside 200–299, e.g. 404, becomes HttpError with "404" in the text; the
			// ControllerException catch below rethrows it unchanged.
			if(responseCode < 200 || responseCode >= 300){
				String userMsg = StringUtil.replaceAll(activationTemplate.getError("HttpError").getText(), "%_ErrorCode_%", Integer.toString(responseCode));
				throw new ControllerException("HttpError", userMsg);
			}
	        // Write the response to a local buffer
	        byte[] buffer = new byte[2048];
	        responseBuffer = new ByteArrayOutputStream();
	        // Reads 2048-byte chunks until the stream reports -1.
	        int bytesRead = data.getInputStream().read(buffer);
	        while(bytesRead != -1) {
	        	responseBuffer.write(buffer, 0, bytesRead);
		        bytesRead = data.getInputStream().read(buffer);	        	
	        }

			// Analyze server response
			buffer = responseBuffer.toByteArray();
			// Decodes with the platform default charset.
			String response = new String(buffer);
			// Format 2 selects JSON; otherwise a body without "<?xml" is read as key=value pairs,
			// and anything else as XML.
			if(data.getFormat() == 2) { // Response is a json string
				serverResponseFields = JsonResponseParser.parseJsonResponse(response);
			} else if(response.indexOf("<?xml") == -1) { // Response is a plain key=value string
				serverResponseFields = parseResponse(response);
			} else { // Response is xml
				serverResponseFields = ResponseParser.parseResponse(response);
			}
    	} catch (ControllerException exc) {
			// Rethrown as is so the generic catch below does not relabel it as InternalError 102.
			throw exc;
		} catch (UnknownHostException uhx) {
			String userMsg="";
			userMsg = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("NetworkNotReachable").getText();
			throw new ControllerException("NetworkNotReachable", userMsg, uhx);
		} catch (SocketTimeoutException ste) {
			String outMsg = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("InternalError").getText();
			outMsg = StringUtil.replaceAll(outMsg, "%_ErrorCode_%", "104");
			throw new ControllerException("InternalError", outMsg, ste);
		} catch(Exception iox) {
			String outMsg = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("InternalError").getText();
			outMsg = StringUtil.replaceAll(outMsg, "%_ErrorCode_%", "102");
			throw new ControllerException("InternalError", outMsg, iox);
    	} finally {
			// Release the connection on success as well as on failure
			try {
				// Runs after success and failure alike; if release or close throws, InternalError
				// 102 replaces any exception already propagating.
				releaseResources();
				if(responseBuffer != null) {
			        responseBuffer.close();
				}
			} catch (Exception iox) {
				String outMsg = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("InternalError").getText();
				outMsg = StringUtil.replaceAll(outMsg, "%_ErrorCode_%", "102");
				throw new ControllerException("InternalError", outMsg, iox);
	        }
    	}
		// POSTD related stuff
		PostdHelper.applyPostdFromResponse(serverResponseFields);
		// Runs before the return code check so a bad server time surfaces as the "999" error.
		applyServerTime(serverResponseFields);
		// Verify server response
		checkReturnCode((String)serverResponseFields.get("RETCODE"), (String)serverResponseFields.get("MESSAGE"), activationTemplate);
		// Also holds any extra fields the chosen parser added.
		return serverResponseFields;
    }
	
	/**
	 * Must post the message to endPoint and return the response; its I/O and TLS exceptions are
	 * mapped to ControllerException by sendRequest.
	 */
	protected abstract HttpResponse openConnection(ServerRequest message, String endPoint) throws IOException, KeyManagementException, NoSuchAlgorithmException;
	/**
	 * Called in sendRequest's finally block after every attempt, including when openConnection
	 * failed.
	 */
	protected abstract void releaseResources() throws ControllerException;

	/**
	 * Fills the generic fields of a request that is opened outside sendRequest.
	 */
	public static void prepare(ServerRequest request) throws ControllerException {
		// Same effect as populateRequest, for callers outside this class.
		populateRequest(request);
	}
}
