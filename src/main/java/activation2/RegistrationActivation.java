/*
 * Handles the registration and activation exchange with the server. Request builders fill either a
 * configured request template or the built-in XML bodies, using a SecureKey's activation code as
 * the public key and its host name as the initial vector. readActivationData produces such a key
 * from a server response. completeActivation and decryptActivationMessage decode the server's
 * reply with that key, record nonces, vectors and activation data in ContextDataManager, and
 * persist the entry's new title. registerDevice then creates the local instance from the
 * activation data and saves it. encryptFadPayload rewrites single value bytes of the tag/length
 * structure without changing its length.
 */
package activation2;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;

import app.style.ActivationTemplate;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import app.auth.DeviceCrypto;
import app.auth.PasswordHelper;

import activation3.ActivationController;

import parser.MessageParser;

import activation.RequestEntry;

import app.fad.FadDocument;
import app.fad.StringUtil;

import app.model.ActivationResult;
import app.model.SecureKey;
import app.model.DisplayText;
import result.ErrorResult;

import app.activation2.ActivationProfile;
import app.activation2.ActivityContext;
import app.activation2.StandardActivation;
import app.activation2.MultiDeviceLicenseActivation;
import app.activation2.MultiDeviceActivation;
import app.activation2.ResponseConfig;

import app.net.request.ServerRequest;

import app.response.EncryptedResponse;
import app.response.SecurePayloadResponse;

import app.token.Transport;

import crypto.StringUtils;

public final class RegistrationActivation extends ActivationSupport {

    /**
     * XML body used by buildRegistrationRequest when useTemplate is set; that method fills the
     * authorization code, public key and initial vector placeholders.
     */
    private static String REGISTRATION_TEMPLATE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<registration>"
            + "<protocol_version>2</protocol_version>"
            + "<client_version>"
            + "%_Version_%"
            + "</client_version>"
            + "<platformname>"
            + "%_PlatformName_%"
            + "</platformname>"
            + "<public_key>"
            + "%_PublicKey_%"
            + "</public_key>"
            + "<initial_vector>"
            + "%_InitialVector_%"
            + "</initial_vector>"
            + "<authenticator_serial></authenticator_serial>"
            + "<pcp_key_hash></pcp_key_hash>"
            + "<alea></alea>"
            + "<authorization_code>"
            + "%_AuthorizationCode_%"
            + "</authorization_code>"
            + "</registration>";

    /**
     * XML body used by fillActivationRequest when useTemplate is set; that method fills derivation
     * code, OTP, initial vector, nonce and serial number.
     */
    private static String ACTIVATION_TEMPLATE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<activation>"
            + "<derivation_code>"
            + "%_DerivationCode_%"
            + "</derivation_code>"
            + "<authenticator_serial>"
            + "%_SerialNumber_%"
            + "</authenticator_serial>"
            + "<nonce>"
            + "%_Nonce_%"
            + "</nonce>"
            + "<initial_vector>"
            + "%_InitialVector_%"
            + "</initial_vector>"
            + "<password>"
            + "%_OTP_%"
            + "</password>"
            + "<challenge>"
            + "%_Challenge_%"
            + "</challenge>"
            + "</activation>";

    /**
     * Reads the server reply fields from table, unwraps them with the secure key, and validates
     * the extracted activation data. It then records the results in ContextDataManager and sets
     * the entry title to label before persisting. With encrypt set, the data is rewritten by
     * encryptFadPayload, and the consistency, duplicate-serial and challenge checks are skipped.
     */
    public static void completeActivation(Hashtable<String, Object> table, String label, SecureKey secureKey, boolean encrypt) throws ControllerException {

        final ActivationTemplate instanceActivation = ((ActivityContext) ((ActivationController) AbstractFlowManager.getInstance().getCurrentFlow()).activeProfile).getParameters();
        ActivationResult activationResult;

        String publicKey = (String) table.get("SERVER_PUBLIC_KEY");
        String iv = (String) table.get("INITIAL_VECTOR");
        String fad = (String) table.get("XFAD");
        String erc = (String) table.get("XERC");
        String serverNonce = (String) table.get("NONCE");
        String userId = (String) table.get("USERID");
        String challenge = (String) table.get("CHALLENGE");


        try {
            if (false) throw (DSAPPException) null;
            // A transport error code is turned into a localized message with
            // getErrorMessageFromResult and rethrown as ControllerException.
            activationResult = Transport.unwrap(secureKey.getSerialNumber(), secureKey.getUserLabel(), publicKey, serverNonce, fad, erc, secureKey.getOrganization(),
                    iv);
        } catch (DSAPPException e) {
            ErrorResult errorMsg = PasswordHelper.getErrorMessageFromResult(instanceActivation,
                    new EncryptedResponse(e.getCode()), -1);
            throw new ControllerException(errorMsg);
        }

        String activationErc = activationResult.getErc();
        String extractedFad = activationResult.getFad();
        FadDocument parsedFad;
        try {
            // Parsing happens before either branch, so a parse error here or in the rewrite maps
            // to ActivationDataInconsistent.
            parsedFad = new FadDocument(extractedFad);
            if (encrypt) {
                extractedFad = encryptFadPayload(extractedFad);
            } else {
                if (!checkActivationData(extractedFad)) {
                    throw new ControllerException("ActivationDataInconsistent",
                            instanceActivation.getError("ActivationDataInconsistent")
                                    .getText());
                }

                // The label checked for duplicates joins the first three characters of the parsed
                // label with the extracted payload. For example, label "ABC123" and payload "456"
                // give "ABC456".
                String activatedLabel = parsedFad.getLabel().substring(0, 3) + FadDocument.extractPayload(extractedFad);
                checkSerialNotActivated(activatedLabel, instanceActivation);
            }
        } catch (FadParseException e) {
            throw new ControllerException("ActivationDataInconsistent",
                    instanceActivation.getError("ActivationDataInconsistent").getText(), e);
        }

        String encryptedNonce = activationResult.getEncryptedNonce();
        // All three values are tagged with server origin; the stored activation data is the
        // rewritten form when encrypt is set.
        ContextDataManager.addEntryWithOrigin(encryptedNonce, ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE, ContextDataManager.Origin.SERVER);
        ContextDataManager.addEntryWithOrigin(activationResult.getInitialVector(), ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR, ContextDataManager.Origin.SERVER);
        ContextDataManager.addEntryWithOrigin(extractedFad, ContextDataManager.Type.FULL_ACTIVATION_DATA, ContextDataManager.Origin.SERVER);


        // ERC and user ID entries are added only when non-empty.
        if (isNotEmpty(activationErc)) {
            ContextDataManager.addEntryWithOrigin(activationErc, ContextDataManager.Type.ERC, ContextDataManager.Origin.SERVER);
        }
        if (isNotEmpty(userId)) {
            ContextDataManager.addEntryWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
        }
        if (!encrypt) {
            // The challenge is validated after the context entries above have been added, and
            // stored only when non-empty.
            validateChallenge(parsedFad, challenge);
            if (isNotEmpty(challenge)) {
                ContextDataManager.addEntryWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SERVER);
            }
        }

        // The title and persistence are reached only after every check above has passed.
        AbstractFlowManager.getInstance().getCurrentEntry().setTitle(label);
        StorageManager.getInstance().persist();
    }


    /**
     * Derives session keys from the encrypted nonces and decrypts the license activation message
     * with the session key's title and the metadata IV. It records the session IV and nonce
     * values, sets the entry title, persists, and returns the decoded text without validating it.
     */
    public static String decryptActivationMessage(Hashtable<String, Object> table, String label, SecureKey secureKey) throws ControllerException {

        final String encryptedActivationMessage = (String)table.get("ENCRYPTED_LICENSE_ACTIVATION_MESSAGE");
        final String metadataIV = (String)table.get("LICENSE_ACTIVATION_MESSAGE_IV");
        final String metadataPublicKey = (String)table.get("ENCRYPTED_SERVER_PUBLIC_KEY");
        final String encryptedNonces = (String)table.get("ENCRYPTED_NONCES");
        final String sessionKeyIV = (String)table.get("GENERATE_SESSION_KEY_IV");

        final MultiDeviceLicenseActivation instanceActivation = ((MultiDeviceActivation) ((ActivationController)AbstractFlowManager.getInstance().getCurrentFlow()).activeProfile).getLicenseActivation();
        DisplayText sessionKeys;
        byte[] activationData = null;
        String fad;
        try {
            if (false) throw (DSAPPException) null;
            sessionKeys = Transport.sealKeys(secureKey.getSerialNumber(), secureKey.getUserLabel(), metadataPublicKey, encryptedNonces, secureKey.getOrganization(), sessionKeyIV);
            activationData = Transport.cipherBytes(encryptedActivationMessage, sessionKeys.getTitle(), metadataIV);
            fad = new String(activationData, "UTF-8");
            ContextDataManager.addEntry(sessionKeys.getDescription(), ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR);
            ContextDataManager.addEntry(sessionKeys.getValue(), ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE);
        } catch (DSAPPException e) {
            ErrorResult activationErrorMessage = PasswordHelper.getErrorMessageFromResult(
                    instanceActivation,
                    new EncryptedResponse(e.getCode()),
                    -1);
            throw new ControllerException(activationErrorMessage);
        } catch (UnsupportedEncodingException e) {
            // Decoding falls back to the platform charset here; activationData is already set
            // because decryption precedes decoding.
            fad = new String(activationData);
        }

        AbstractFlowManager.getInstance().getCurrentEntry().setTitle(label);
        StorageManager.getInstance().persist();

        return fad;
    }

    /**
     * Fills an activation request from the current entry, active instance and profile. With
     * useTemplate, the body is first replaced by ACTIVATION_TEMPLATE and marked as overridden.
     */
    public static void fillActivationRequest(ServerRequest template, String otp, String iv, String serverNonce, boolean useTemplate) {
        RequestEntry rq = AbstractFlowManager.getInstance().getCurrentEntry();
        FadDocument instanceInfo = StorageManager.getActiveInstanceInfo();
        ResponseConfig activeProfile = ((ActivationController) AbstractFlowManager.getInstance().getCurrentFlow()).activeProfile.getProfile();

        if (useTemplate) {
            template.setContent(ACTIVATION_TEMPLATE);
            template.setContentOverridden(true);
        }
        // The OTP goes into exactly one field: the derivation code when a challenge is required,
        // otherwise the password. The other placeholder is emptied so both are always replaced.
        if (activeProfile.isChallengeRequired()) {
            StringUtil.fillPlaceholder(template, "%_DerivationCode_%", otp);
            StringUtil.fillPlaceholder(template, "%_OTP_%", "");
        } else {
            StringUtil.fillPlaceholder(template, "%_DerivationCode_%", "");
            StringUtil.fillPlaceholder(template, "%_OTP_%", otp);
        }
        StringUtil.fillPlaceholder(template, "%_InitialVector_%", iv);
        StringUtil.fillPlaceholder(template, "%_Nonce_%", serverNonce);
        StringUtil.fillPlaceholder(template, "%_SerialNumber_%", instanceInfo.getLabel());

        // These placeholders do not occur in ACTIVATION_TEMPLATE, so they only affect a configured
        // template body.
        StringUtil.fillPlaceholder(template, "%_RegistrationIdentifier_%", rq.getTitle());
        StringUtil.fillPlaceholder(template, "%_UserIdentifier_%", rq.getAddress());
    }

    /**
     * Uses the key store template of the license activation options; unlike
     * buildRegistrationRequest, it fills the registration identifier unconditionally.
     */
    public static ServerRequest fillRegistrationRequest(String registrationId, String authCode, SecureKey secureKey) {

        ServerRequest template = ((MultiDeviceActivation) ((ActivationController)AbstractFlowManager.getInstance().getCurrentFlow()).activeProfile).getLicenseActivation().getOptions().getKeyStore().copy();

        StringUtil.fillPlaceholder(template, "%_RegistrationIdentifier_%", registrationId);
        StringUtil.fillPlaceholder(template, "%_AuthorizationCode_%", authCode);
        // The secure key's activation code is sent as the public key and its host name as the
        // initial vector.
        StringUtil.fillPlaceholder(template, "%_PublicKey_%", secureKey.getActivationCode());
        StringUtil.fillPlaceholder(template, "%_InitialVector_%", secureKey.getHostName());

        return template;
    }

    public static ServerRequest buildRegistrationRequest(String registrationId, String authCode, SecureKey secureKey, boolean useTemplate) {

        ActivityContext activeProfile = (ActivityContext)((ActivationController) AbstractFlowManager.getInstance().getController()).activeProfile;
        // Starts from a copy of the configured request texts; useTemplate replaces that body with
        // REGISTRATION_TEMPLATE.
        ServerRequest request = activeProfile.getParameters().getOptions().getTexts().copy();

        if (useTemplate) {
            request.setContent(REGISTRATION_TEMPLATE);
            request.setContentOverridden(true);
            // REGISTRATION_TEMPLATE has no registration identifier placeholder, so only the
            // authorization code is filled in this branch.
            StringUtil.fillPlaceholder(request, "%_AuthorizationCode_%", authCode);
        } else {
            StringUtil.fillPlaceholder(request, "%_RegistrationIdentifier_%", registrationId);
            StringUtil.fillPlaceholder(request, "%_AuthorizationCode_%", authCode);
        }
        StringUtil.fillPlaceholder(request, "%_PublicKey_%", secureKey.getActivationCode());
        StringUtil.fillPlaceholder(request, "%_InitialVector_%", secureKey.getHostName());

        return request;
    }

    // Walks tag/length pairs from offset until the tag is found; returns the index of its value.
    private static int findIndexAfterByte(byte[] metaData, byte tag, int offset) {
        // Starting with length 0, the first tag is read at offset itself. For example, from offset
        // 4 with bytes tag 1, length 2, two value bytes, then tag 3: reads at 4, then 8, and
        // returns 10. The tag must be present, and tag 0 returns offset unchanged because
        // currentByte starts at 0.
        byte currentByte = 0;
        byte length = 0;
        while (currentByte != tag) {
            int tagIndex = offset + length;
            currentByte = metaData[tagIndex];
            length = metaData[tagIndex + 1];
            offset = tagIndex + 2;
        }
        return offset;
    }

    /**
     * Derives the secure key from the response with the server-key variant when usesServerKey is
     * true, otherwise with the plain variant; error codes become localized messages.
     */
    public static SecureKey readActivationData(String response) throws ControllerException {
        try {
            if (false) throw (DSAPPException) null;
            return usesServerKey() ? Transport.generateServerKeys(response) : Transport.generateKeys(response);
        } catch (DSAPPException e) {
            ErrorResult errorMessage = PasswordHelper.getErrorMessage(e.getCode());
            throw new ControllerException(errorMessage);
        }
    }

    /**
     * True when the profile's key settings enable the server key or the current entry is already
     * active.
     */
    public static boolean usesServerKey() {
        boolean wctPcpKey = AbstractCustomizationManager.getInstance().getKeySettings().isPcpKeyEnabled();
        boolean rqActivated = AbstractFlowManager.getInstance().getCurrentEntry().isActive();
        return wctPcpKey || rqActivated;
    }


    /**
     * Decodes the header once and rewrites the value byte of tags 11, 3, 4 and 8, and of tag 24
     * inside tag 17's region. Each replacement swaps one byte for two hex characters in place, so
     * offsets computed from the original byte array stay valid for every later rewrite.
     */
    private static String encryptFadPayload(String extractedFad) throws FadParseException {
        int pcpKeyTag = 0x02;
        int lengthIndicator = 0x00;
        int challengeStateIndicator = 0x04;
        int maxChallengeTimesIndicator = 0x05;
        int lengthOfChallengeIndicator = 0x00;

        byte[] fadByteArray = FadDocument.decodeHeader(extractedFad);
        extractedFad = replaceByteInFad(extractedFad, fadByteArray, (byte) 11, (byte) pcpKeyTag);
        extractedFad = replaceByteInFad(extractedFad, fadByteArray, (byte) 3, (byte) lengthIndicator);
        extractedFad = replaceByteInFad(extractedFad, fadByteArray, (byte) 4, (byte) challengeStateIndicator);
        extractedFad = replaceByteInFad(extractedFad, fadByteArray, (byte) 8, (byte) maxChallengeTimesIndicator);
        extractedFad = replaceByteAtOffset(extractedFad, fadByteArray, (byte) 24, (byte) lengthOfChallengeIndicator);
        return extractedFad;
    }

    private static String replaceByteInFad(String extractedFad, byte[] fadByteArray, byte tag, byte bytesToReplace) {
        // The tag search always begins at byte 4 of the decoded header.
        int position = findIndexAfterByte(fadByteArray, tag, 4);

        // Byte index times two gives the hex position; position 10 replaces characters 20 and 21.
        StringBuffer sb = new StringBuffer(extractedFad.substring(0, position * 2));
        sb.append(StringUtils.toHex(new byte[] { bytesToReplace }));
        sb.append(extractedFad.substring((position + 1) * 2));
        return sb.toString();
    }

    private static String replaceByteAtOffset(String extractedFad, byte[] fadByteArray, byte tag, byte bytesToReplace) {
        // First finds the value position of tag 17, then searches for the tag from two bytes past
        // it; a value at 30 starts the search at 32.
        int dataOffsetPos = findIndexAfterByte(fadByteArray, (byte) 17, 4);
        int position = findIndexAfterByte(fadByteArray, tag, dataOffsetPos + 2);

        StringBuffer sb = new StringBuffer(extractedFad.substring(0, position * 2));
        sb.append(StringUtils.toHex(new byte[] { bytesToReplace }));
        sb.append(extractedFad.substring((position + 1) * 2));
        return sb.toString();
    }

    /**
     * Creates the local instance from raw activation data. A user ID is required when the
     * activation profile is ready. The data is parsed and the password validated, then the
     * instance is built with the client key, password, device data and entry hash, and finally the
     * user ID and payload are saved.
     */
    public static void registerDevice(final String password, final String confirmationPassword, final String userID,final String fadString, final String clientKeyString, final String iv, final String serverNonceString) throws ControllerException {

        RequestEntry registrationRequest = AbstractFlowManager.getInstance().getCurrentEntry();
        ActivationProfile activationProfile = AbstractCustomizationManager.getActiveProfile().getActivations();
        ActivationController controller = (ActivationController)AbstractFlowManager.getInstance().getController();
        StandardActivation instanceActivation = ((ActivityContext) controller.activeProfile).getParameters();
        ActivationTemplate template = ((ActivityContext) controller.activeProfile).getExtraData();

        if (activationProfile.isReady()) {
            if  (!isNotEmpty(userID)) throw new ControllerException("UserIdentifierEmpty", template.getError("UserIdentifierEmpty").getText());
        }

        FadDocument parsedFad = null;
        try {
            parsedFad = new FadDocument(fadString);
        } catch (FadParseException e) {
            // Parse failures are mapped through the parse error code with 0 as the last argument.
            throw new ControllerException(PasswordHelper.getErrorMessageFromResult(instanceActivation, new EncryptedResponse(e.errorCode), 0));
        }

        try {
            ActivationSupport.validatePassword(parsedFad, password, confirmationPassword, template);
        } catch (ControllerException e) {
            // Validation failure sets the controller's unlocked flag before rethrowing, as in
            // performAuthentication.
            controller.unlocked = true;
            throw e;
        }

        SecurePayloadResponse secureResponse = MessageParser.createInstance(fadString, clientKeyString, null, null, password, DeviceCrypto.getInstance().getDeviceData(), registrationRequest.getHash());
        // The return code is handled before the entry is changed, so an exception here leaves the
        // user ID and key unsaved.
        PasswordHelper.handleReturnCode(instanceActivation, secureResponse, true, null, 0, (byte)0);

        if (isNotEmpty(userID)) {
            registrationRequest.setAddress(userID);
        }
        // Saving with the password stores it in the key cache when non-empty.
        saveActivationData(secureResponse.getPayload(), password);

    }

    private static boolean isNotEmpty(String stringToCheck) {
        return !StringUtils.isEmpty(stringToCheck);
    }


}
