package activation2;

import app.activation2.ActivationProfile;
import app.activation2.ExtraActivationData;
import app.activation2.ActivityContext;
import app.activation2.ResponseConfig;
import app.activation2.StandardActivation;
import app.auth.DeviceCrypto;
import app.auth.PasswordHelper;
import app.fad.FadDocument;
import app.fad.RandomBytes;
import app.fad.StringUtil;
import app.fad.Submitter;
import app.response.EncryptedResponse;
import app.response.SecurePayloadResponse;
import app.rules.TransactionRules;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import activation3.ActivationController2;
import crypto.StringUtils;
import parser.MessageParser;
import app.net.request.ServerRequest;
import app.style.ActivationTemplate;

import java.util.Hashtable;

/**
 * Steps of the activation flow: building server requests, validating the user input
 * and activating with an activation code, a password or a FAD.
 */
public final class ActivationFlow extends ActivationSupport {

    /**
     * Builds a server request for activation.
     *
     * @param password             Password.
     * @param activationSerial     Serial of the instance that will be activated.
     * @param userIdentifier       User identifier.
     * @param responseServerKeyRPC Server key RPC.
     * @param downloadFad          Boolean that is true if FAD is downloaded.
     * @return Server request
     */
    public static ServerRequest buildActivationRequest(final String password,
                                                        final String responseServerKeyRPC,
                                                        final String userIdentifier,
                                                        final String activationSerial,
                                                        final boolean downloadFad)
    {
        // The current flow must be an ActivationController2; any other flow type makes this
        // cast throw ClassCastException.
        final ActivationController2 flowController = (ActivationController2) AbstractFlowManager.getInstance().getCurrentFlow();
        final ResponseConfig flowRespConfig = flowController.activeProfile.getProfile();

        // The request comes from the response config's request template, and every placeholder
        // below is replaced in this request object.
        final ServerRequest request = flowRespConfig.getKeyHolder().getKeyStore().copy();

        // Add the fields
        if (downloadFad)
        {
            // When the FAD is downloaded, the fields are always filled through
            // fillActivationRequest with the download flag set to true.
            RegistrationActivation.fillActivationRequest(request, password, userIdentifier, activationSerial, true);
        }
        else
        {
            // A null user identifier falls through to the common registration parameters even when
            // verification is required.
            if (TransactionRules.isVerificationRequired() && userIdentifier != null)
            {
                // If userIdentifier is wrong an exception was already raised in activateWithFad or activateWithPassword
                RegistrationActivation.fillActivationRequest(request, password, userIdentifier, activationSerial, false);
            }
            else
            {
                addRegistrationParams(request, password);
            }
        }

        // Challenge
        if (StringUtils.isNullOrEmpty(responseServerKeyRPC))
        {
            // An absent challenge still replaces the placeholder, with an empty string, so no
            // literal %_Challenge_% reaches the server.
            StringUtil.replaceInFields(request, "%_Challenge_%","");
        }
        else
        {
            StringUtil.replaceInFields(request, "%_Challenge_%", responseServerKeyRPC);
        }

        return request;
    }

    /**
     * Fills a request with common parameters.
     *
     * @param request  Server request.
     * @param password Password.
     */
    private static void addRegistrationParams(ServerRequest request, String password)
    {
        // This has the same precondition as buildActivationRequest: the current flow must be a
        // ActivationController2.
        final ActivationController2 flowController = (ActivationController2) AbstractFlowManager.getInstance().getCurrentFlow();
        final ResponseConfig flowRespConfig = flowController.activeProfile.getProfile();
        // The registration identifier always comes from the selected card, not from a caller
        // argument.
        StringUtil.replaceInFields(request, "%_RegistrationIdentifier_%",AbstractFlowManager.getInstance().getSelectedCard().getRegistrationIdentifier());

        // Serial number
        StringUtil.replaceInFields(request, "%_SerialNumber_%", StorageManager.getActiveInstanceInfo().getLabel());

        // User identifier
        final String userIdentifier = AbstractFlowManager.getInstance().getSelectedCard().getUserIdentifier();
        // An empty user identifier leaves any %_UserIdentifier_% placeholder in the request
        // unchanged.
        if (!StringUtils.isNullOrEmpty(userIdentifier))
        {
            StringUtil.replaceInFields(request, "%_UserIdentifier_%", userIdentifier);
        }

        // The password doubles as the derivation code, but only when the response config requires
        // one.
        if (flowRespConfig.isChallengeRequired())
        {
            StringUtil.replaceInFields(request,"%_DerivationCode_%", password);
        }

        // The password is also written as the OTP, but only if some field actually holds the
        // %_OTP_% placeholder.
        if (StringUtil.fieldContains(request, "%_OTP_%"))
        {
            StringUtil.replaceInFields(request,"%_OTP_%", password);
        }
    }

    /**
     * Store activation data sent from server in the StorageManager and ContextDataManager.
     */
    public static void storeActivationData(final Hashtable<String, Object> responseFields, final String registrationIdentifier) throws ControllerException
    {
        // The current flow must be an ActivationController2 whose profile is an ActivityContext,
        // or these casts throw.
        ActivationController2 flowController = (ActivationController2) AbstractFlowManager.getInstance().getCurrentFlow();
        ActivityContext flowProfile = (ActivityContext) flowController.activeProfile;

        final ActivationTemplate standardActivation = flowProfile.getParameters();
        FadDocument fadDocument;

        // XFAD is mandatory; a missing or empty value stops the activation before anything is
        // stored.
        final String xFad = (String) responseFields.get("XFAD");
        if (StringUtils.isNullOrEmpty(xFad))
        {
            throw new ControllerException("ActivationDataMissing",
                    standardActivation.getError("ActivationDataMissing").getText());
        }

        // The consistency check runs on the raw string before it is parsed as a FAD.
        if (!checkActivationData(xFad))
        {
            throw new ControllerException("ActivationDataInconsistent",
                    standardActivation.getError("ActivationDataInconsistent").getText());
        }

        try
        {
            fadDocument = new FadDocument(xFad);

            // The serial is the first three characters of the label followed by the extracted
            // payload. For example, label "ABC1234" and payload "5678901" give "ABC5678901". A
            // label shorter than three characters makes substring throw.
            final String sn = fadDocument.getLabel()
                    .substring(0, 3) + FadDocument.extractPayload(xFad);
            checkSerialNotActivated(sn, standardActivation);
        }
        catch (FadParseException fpe)
        {
            // Parse errors are mapped to a user message through the same result-code path as
            // server responses.
            throw new ControllerException(PasswordHelper.getErrorMessageFromResult(standardActivation,
                    new EncryptedResponse(fpe.errorCode), 0), fpe);
        }

        // The challenge may be null here; it is passed to validateChallenge unchanged and is
        // stored later only if it is non-empty.
        final String challenge = (String) responseFields.get("CHALLENGE");

        // Validation runs before any state is written, so a failed challenge leaves the card and
        // storage untouched.
        validateChallenge(fadDocument, challenge);

        // Once the FAD is valid, set the registration identifier
        AbstractFlowManager.getInstance().getSelectedCard().setIdentifier(registrationIdentifier);

        // The registration identifier is persisted before the context entries are added, so it is
        // stored even if a later step fails.
        StorageManager.getInstance().persist();

        final String xErc = (String) responseFields.get("XERC");
        final String userId = (String) responseFields.get("USERID");

        // The full activation data is always recorded; ERC, user ID and challenge are recorded
        // only when the server sent them non-empty.
        ContextDataManager.addEntryWithOrigin(xFad, ContextDataManager.Type.FULL_ACTIVATION_DATA,
                ContextDataManager.Origin.SERVER);

        if (!StringUtils.isNullOrEmpty(xErc))
        {
            ContextDataManager.addEntryWithOrigin(xErc, ContextDataManager.Type.ERC,
                    ContextDataManager.Origin.SERVER);
        }

        if (!StringUtils.isNullOrEmpty(userId))
        {
            ContextDataManager.addEntryWithOrigin(userId, ContextDataManager.Type.USER_ID,
                    ContextDataManager.Origin.SERVER);
        }

        if (!StringUtils.isNullOrEmpty(challenge))
        {
            ContextDataManager.addEntryWithOrigin(challenge, ContextDataManager.Type.CHALLENGE,
                    ContextDataManager.Origin.SERVER);
        }
    }

    /**
     * Validate the activation code.
     *
     * @param activationTemplate The template that contains the messages.
     * @param serialFad          The fad of the instance involved in the activation.
     * @param rootFad            The root fad.
     * @param activationCode     The activation code to validate.
     * @throws ControllerException if activation code is missing or if its length is incorrect.
     */
    public static void validateActivationCode(final StandardActivation activationTemplate,
                                              final FadDocument serialFad, final FadDocument rootFad, final String activationCode)
            throws ControllerException
    {
        // An empty code is reported separately from a code of the wrong length.
        if (StringUtils.isNullOrEmpty(activationCode))
        {
            throw new ControllerException("ActivationCodeEmpty",
                    activationTemplate.getError("ActivationCodeEmpty").getText());
        }
        else if (rootFad == null && activationCode.length() != TransactionRules.computeLength(serialFad)
                || rootFad != null && activationCode.length() != TransactionRules.computeLength(serialFad)
                && activationCode.length() != TransactionRules.computeLength(rootFad))
        {
            throw new ControllerException("ActivationCodeIncorrectLength",
                    activationTemplate.getError("ActivationCodeIncorrectLength").getText());
        }
    }

    /**
     * Validate the user identifier.
     *
     * @param userIdentifier The user identifier to validate.
     * @throws ControllerException if user identifier is missing.
     */
    public static void validateUserIdentifier(final ExtraActivationData extraActivationTemplate,
                                              final String userIdentifier) throws ControllerException
    {
        // A user identifier is required only when TransactionRules reports the locked state.
        if (TransactionRules.isLocked() && StringUtils.isNullOrEmpty(userIdentifier))
        {
            throw new ControllerException("UserIdentifierEmpty",
                    extraActivationTemplate.getError("UserIdentifierEmpty").getText());
        }
    }

    /**
     * Validate the serial number against the required length.
     *
     * @param activationTemplate The template that contains the messages.
     * @param serialNumber       The serial number to validate.
     * @param activationMessage  True if a serial number of 10 characters is expected, false for 7 characters.
     */
    public static void validateSerialNumber(final ActivationTemplate activationTemplate,
                                            final String serialNumber, boolean activationMessage)
            throws ControllerException
    {
        // Ten characters are expected for the full serial and seven for the short form, which gets
        // prefixed with three label characters elsewhere.
        final int expectedLength = activationMessage ? 10 : 7;

        // Null and empty inputs raise SerialNumberEmpty; any other wrong length raises
        // SerialNumberIncorrectLength.
        if (StringUtils.isNullOrEmpty(serialNumber))
        {
            throw new ControllerException("SerialNumberEmpty",
                    activationTemplate.getError("SerialNumberEmpty").getText());
        }
        else if (serialNumber.length() != expectedLength)
        {
            throw new ControllerException("SerialNumberIncorrectLength",
                    activationTemplate.getError("SerialNumberIncorrectLength").getText());
        }
    }

    /**
     * Check if serial number is required or not.
     *
     * @param activationTemplate The template that contains the messages.
     * @param userSN             User serial/activation number.
     * @param serialFad          FAD of the instance that is used for the activation.
     * @throws ControllerException if fad is a type zero and userSN is null or empty
     */
    public static void checkSerialNumberRequired(FadDocument serialFad,
                                                 final ActivationTemplate activationTemplate,
                                                 final String userSN) throws ControllerException
    {
        // Only a type-zero FAD makes the serial number mandatory; other types accept an empty one.
        if (serialFad.isTypeZero() && StringUtils.isNullOrEmpty(userSN))
        {
            throw new ControllerException("SerialNumberEmpty",
                    activationTemplate.getError("SerialNumberEmpty").getText());
        }
    }


    /**
     * Function to compute and get the correct server address
     *
     * @param valueUserSN User serial/activation number
     * @return the server address
     */
    private static String resolveServerAddress(String valueUserSN)
    {
        // Default server address
        String serverAddress = AbstractCustomizationManager.getActiveProfile().getActivations().getTitle();
        // The root address replaces the default only when three things hold: a subtitle is
        // configured, a fallback instance exists, and the code length equals that instance's
        // computed length.
        final String serverAddressRoot = AbstractCustomizationManager.getActiveProfile().getActivations().getSubtitle();

        if (!StringUtils.isNullOrEmpty(serverAddressRoot))
        {
            FadDocument rootInstanceFadObject = StorageManager.getFallbackInstanceInfo();

            // Choosing the server by matching the code length against the root FAD mirrors the
            // length rule in validateActivationCode.
            if (rootInstanceFadObject != null && valueUserSN.length() == TransactionRules.computeLength(rootInstanceFadObject))
            {
                serverAddress = serverAddressRoot;
            }
        }

        return serverAddress;
    }

    /**
     * Fill the nonce request and build the server request for it.
     *
     * @param registrationIdentifier Registration identifier.
     * @param authorizationCode      Authorization code.
     * @param nonceRPC               Nonce.
     */
    public static ServerRequest buildNonceRequest(final String registrationIdentifier,
                                                final String authorizationCode, final String nonceRPC)
    {
        final ActivationController2 flowController = (ActivationController2) AbstractFlowManager.getInstance().getCurrentFlow();
        final ActivityContext flowProfile = (ActivityContext) flowController.activeProfile;

        final StandardActivation activationTemplate = flowProfile.getParameters();
        // The nonce request is built from the standard activation options, not from the response
        // config used for activation requests.
        final ServerRequest request = activationTemplate.getOptions().getTexts().copy();

        StringUtil.replaceInFields(request, "%_RegistrationIdentifier_%", registrationIdentifier);

        // The client nonce is generated only when the template asks for it, so it is never created
        // without being sent.
        if (StringUtil.fieldContains(request, "%_Nonce_%"))
        {
            // This is 32 random bytes, encoded to a string and kept in the context data under
            // CLIENT_NONCE.
            String clientNonce = StringUtils.encode(RandomBytes.nextBytes(32));
            if (clientNonce != null)
            {
                ContextDataManager.addEntryWithOrigin(clientNonce,
                        ContextDataManager.Type.CLIENT_NONCE, ContextDataManager.Origin.SERVER);
            }
            StringUtil.replaceInFields(request, "%_Nonce_%", clientNonce);
        }

        // The authorization code is inserted only when the options require it; otherwise its
        // placeholder is left as is.
        if (activationTemplate.getOptions().isFaceEnabled())
        {
            StringUtil.replaceInFields(request, "%_AuthorizationCode_%", authorizationCode);
        }

        return request;
    }

    /**
     * Activate with password.
     *
     * @param serialNumber         Label of the instance that will be activated.
     * @param activationCode       Activation code.
     * @param activationPassword   Activation password.
     * @param userIdentifier       User identifier.
     * @param messageUserId        A user identifier written in the message to the server, possibly overridden by the
     *                             customizer.
     * @param responseServerKeyRPC Server key challenge.
     * @param password             Password.
     */
    public static void activateWithPassword(final String serialNumber, final String activationCode,
                                            final String activationPassword, final String userIdentifier,
                                            final String messageUserId, final String responseServerKeyRPC,
                                            final String registrationIdentifier, final String password)
            throws ControllerException
    {

        // The active profile controls whether a user identifier is mandatory in this flow.
        final ActivationProfile activationProfile = AbstractCustomizationManager.getActiveProfile().getActivations();
        final ActivationController2 flowController = (ActivationController2) AbstractFlowManager.getInstance().getCurrentFlow();
        final StandardActivation activationTemplate = ((ActivityContext) flowController.activeProfile).getParameters();
        final ActivationTemplate genericActivationTemplate = ((ActivityContext) flowController.activeProfile).getExtraData();
        final FadDocument instanceFad = StorageManager.getActiveInstanceInfo();

        // retrieve the user id that will be written in the message
        final String messageUserIdentifier = activationProfile.isReady()
                ? messageUserId : null;

        // Reset the Unlocked value to false at the beginning, sets it back to true
        // on error only if unlocked is strictly necessary
        flowController.unlocked = false;

        // --------------------------------------------------------------- Check the password ------------------------------------------------------------------------

        try
        {
            // Verify that the password is correct
            validatePassword(instanceFad, registrationIdentifier, password, genericActivationTemplate);
        }
        catch (ControllerException ce)
        {
            // A wrong password marks the flow as unlocked before the error propagates, so the
            // caller sees the flag set.
            flowController.unlocked = true;

            throw ce;
        }

        // --------------------------------------------------------------- Verify that a serial number was entered -------------------------------------

        checkSerialNumberRequired(instanceFad, activationTemplate, serialNumber);

        // ------------------------------------------------------------- Prefix the serial number with the instance label if needed -------------------------------

        final String serialNumberTemp = serialNumber.length() == 7
                ? instanceFad.getLabel().substring(0, 3) + serialNumber : serialNumber;

        // --------------------------------------------- Check that the serial number is not activated yet -----------------------------------

        checkSerialNotActivated(serialNumberTemp, activationTemplate);

        // ------------------------------------------------------------  Verify that an activation code has been given -----------------------------------
        
        if (StringUtils.isNullOrEmpty(activationCode))
        {
            // This check runs after checkSerialNumberRequired, checkSerialNotActivated and the
            // seven-character prefixing. serialNumber.length() is used there, so a non-type-zero
            // FAD with a null serial never gets this far. A seven-character serial such as
            // "1234567" with label "ABC9999" becomes "ABC1234567".
            throw new ControllerException("ActivationCodeEmpty", activationTemplate.getError("ActivationCodeEmpty").getText());
        }

        // ---------------------------------------------------  Verify the presence/absence of an activation password ----------------------------------------

        if (activationTemplate.isLocked()) // Locked, password needed
        {
            // A locked template requires an activation password.
            if (StringUtils.isNullOrEmpty(activationPassword))
            {
                throw new ControllerException("ActivationPasswordEmpty", activationTemplate.getError("ActivationPasswordEmpty").getText());
            }

            // The password is submitted for checking only once the template reports completed.
            if (activationTemplate.isCompleted())
            {
                if (!Submitter.submit(activationPassword)) 
                {
                    throw new ControllerException("ActivationPasswordInvalid", activationTemplate.getError("ActivationPasswordInvalid").getText());
                }
            }
        }

        // ----------------------------------------------------------------  Verify that a user id has been given --------------------------------------

        if (activationProfile.isReady() && StringUtils.isNullOrEmpty(userIdentifier))
        {
            // The user identifier is required only when the active profile is ready.
            throw new ControllerException("UserIdentifierEmpty", genericActivationTemplate.getError("UserIdentifierEmpty").getText());
        }

        // -------------------------------------------------------  Validate the challenge  --------------------------------

        validateChallenge(instanceFad, responseServerKeyRPC);

        // --------------------------------------------------------------  Request the activation data from server  ---------------------------------------

        final SecurePayloadResponse receivedInstanceInfo = MessageParser.buildActivationMessage(resolveServerAddress(activationCode),
                serialNumberTemp.toUpperCase(), activationCode, messageUserIdentifier, activationPassword,
                registrationIdentifier, DeviceCrypto.getInstance().getDeviceKey(),
                AbstractFlowManager.getInstance().getSelectedCard().getDeviceIdentifier());

        // -----------------------------------------------   Check the result code and modify unlocked variable accordingly ----------------------------

        if (receivedInstanceInfo.getReturnCode() == -4027 || receivedInstanceInfo.getReturnCode() == -4026 || receivedInstanceInfo.getReturnCode() == -4025
                || receivedInstanceInfo.getReturnCode() == -4028)
        {
            // These return codes set the unlocked flag before handleResultCode runs, so it stays
            // set even when that call throws.
            flowController.unlocked = true;
        }

        // -----------------------------------------------------  Check return code  -------------------------

        PasswordHelper.handleResultCode(activationTemplate, receivedInstanceInfo, activationTemplate.isLocked(), 0, (byte) 0);

        // ---------------------------------------------------- Set the user identifier if necessary --------------------------------

        if (!StringUtils.isNullOrEmpty(userIdentifier) && activationProfile.isReady()) // User id mandatory and not empty
        {
            // The card's user identifier is set only after the return code passed, so a failed
            // activation never changes it.
            AbstractFlowManager.getInstance().getSelectedCard().setUserIdentifier(userIdentifier);
        }

        // ----------------------------------------------------------------  Store the received data  -------------------------------------------------------------------------------

        completeActivation(receivedInstanceInfo.getPayload(), registrationIdentifier);
    }

    /**
     * Call MessageParser activation with FAD.
     *
     * @param password             Password.
     * @param fad                  FAD.
     * @param registrationIdentifier Registration identifier.
     * @param userIdentifier       User identifier.
     * @param responseServerKeyRPC Server key challenge.
     */
    public static void activateWithFad(final String registrationIdentifier, final String password, final String userIdentifier, final String fad,
                                       final String responseRootInstanceFad, final String responseDeviceIdentifier, final String responseServerKeyRPC) throws ControllerException
    {
        // Get current flow
        final ActivationController2 flowController = (ActivationController2) AbstractFlowManager.getInstance().getCurrentFlow();
        // The standard template supplies this flow's messages; the generic template supplies
        // password and user-identifier messages.
        final StandardActivation activationTemplate = ((ActivityContext) flowController.activeProfile).getParameters();

        // Getting generic activation template
        final ActivationTemplate genericActivationTemplate = ((ActivityContext) flowController.activeProfile).getExtraData();

        FadDocument fadDocument;

        // ---------------------------------------------------------------------------------------- 1) Fill fad info ------------------------------------------------------------------------------

        try
        {
            // The FAD is parsed first, so a malformed FAD fails before the password is checked.
            fadDocument = new FadDocument(fad);
        }
        catch (FadParseException fpe)
        {
            // Parse failures become user-facing errors through the same mapping as server result
            // codes.
            throw new ControllerException(PasswordHelper.getErrorMessageFromResult(activationTemplate,
                    new EncryptedResponse(fpe.errorCode), 0), fpe);
        }

        // The flag is reset only after parsing succeeds; a parse error leaves the previous
        // unlocked value.
        flowController.unlocked = false;

        // ---------------------------------------------------------------------------------------- 2) Check password -----------------------------------------------------------------------------

        try
        {
            // Verify that the password is correct
            validatePassword(fadDocument, registrationIdentifier, password, genericActivationTemplate);
        }
        catch (ControllerException ce)
        {
            // Password failure sets unlocked before the exception is rethrown.
            flowController.unlocked = true;

            throw ce;
        }

        // ---------------------------------------------------------------------------------------- 3) Check user identifier ------------------------------------------------------------------------

        if (AbstractCustomizationManager.getActiveProfile().getActivations().isReady() && StringUtils.isNullOrEmpty(userIdentifier))
        {
            // This uses the same readiness rule as the password flow: an identifier is required
            // only when the active profile is ready.
            throw new ControllerException("UserIdentifierEmpty", genericActivationTemplate.getError("UserIdentifierEmpty").getText());
        }

        // ---------------------------------------------------------------------------------------- 4) Send complete message ----------------------------------------------------------------------

        final SecurePayloadResponse receivedInstanceInfo = MessageParser.buildRegistrationMessage(fad, responseRootInstanceFad,
                responseDeviceIdentifier, responseServerKeyRPC, registrationIdentifier, DeviceCrypto.getInstance().getDeviceKey(),
                AbstractFlowManager.getInstance().getSelectedCard().getDeviceIdentifier());

        // The unlocked flag is set before the return code is handled, so it survives a thrown
        // error.
        if (receivedInstanceInfo.getReturnCode() == -4027 || receivedInstanceInfo.getReturnCode() == -4026 || receivedInstanceInfo.getReturnCode() == -4025
                || receivedInstanceInfo.getReturnCode() == -4028)
        {
            flowController.unlocked = true;
        }

        // --------------------------------------   Check return code   -----------------------------------------------

        PasswordHelper.handleReturnCode(activationTemplate, receivedInstanceInfo, true, fad, 0, (byte) 0);

        // ---------------------------------------------------------------------------------------- 6)  User identifier ---------------------------------------------------------------

        if (!StringUtils.isNullOrEmpty(userIdentifier)) // Not null or empty
        {
            // Unlike the password flow, any non-empty identifier is stored here, whatever the
            // profile's readiness.
            AbstractFlowManager.getInstance().getSelectedCard().setUserIdentifier(userIdentifier);
        }

        // ---------------------------------------------------------------------------------------   7) Store the received data   ------------------------------------------------------------------
        completeActivation(receivedInstanceInfo.getPayload(), registrationIdentifier);
    }


    /**
     * Activate using the activation code.
     *
     * @param activationSerial       Label of the instance that will be activated.
     * @param activationCode         Activation code.
     * @param userIdentifier         User identifier.
     * @param messageUserId          User identifier written in the message to the server.
     * @param registrationIdentifier Registration identifier.
     */
    public static void activateWithCode(final String activationSerial, final String registrationIdentifier, final String responseServerKeyRPC,
                                        final String userIdentifier, final String activationCode, final String messageUserId, final String password) throws ControllerException
    {
        // This path sends the activation message directly, with a null activation password; no
        // local validation runs before it.
        final ActivationController2 flowController = (ActivationController2) AbstractFlowManager.getInstance().getCurrentFlow();
        final StandardActivation activationTemplate = ((ActivityContext) flowController.activeProfile).getParameters();

        // The server address is chosen from the activation code length, as in
        // activateWithPassword.
        SecurePayloadResponse receivedInstanceInfo = MessageParser.buildActivationMessage(resolveServerAddress(activationCode),
                activationSerial.toUpperCase(), activationCode, messageUserId, null,
                registrationIdentifier, DeviceCrypto.getInstance().getDeviceKey(),
                AbstractFlowManager.getInstance().getSelectedCard().getDeviceIdentifier());

        if (receivedInstanceInfo.getReturnCode() == -4027 || receivedInstanceInfo.getReturnCode() == -4026 || receivedInstanceInfo.getReturnCode() == -4025
                || receivedInstanceInfo.getReturnCode() == -4028)
        {
            // The unlocked flag is set before handleResultCode, so it persists when that call
            // throws.
            flowController.unlocked = true;
        }

        // Remove the stored activation code and serial number
        if (receivedInstanceInfo.getReturnCode() == -4023)
        {
            // On this return code, the stored activation code and serial number are cleared before
            // the error is raised, so they are not reused.
            ContextDataManager.removeEntriesOfType(ContextDataManager.Type.ACTIVATION_CODE);
            ContextDataManager.removeEntriesOfType(ContextDataManager.Type.SERIAL_NUMBER);
        }

        // The locked flag is passed as false here, unlike the password path, which passes the
        // template's locked state.
        PasswordHelper.handleResultCode(activationTemplate, receivedInstanceInfo, false, 0, (byte) 0);

        // -----------------------------------------------------------------  Check user identifier ---------------------------------------------------------------

        if (!StringUtils.isNullOrEmpty(userIdentifier)) 
        {
            // Any non-empty identifier is stored, and only after the result code passed.
            AbstractFlowManager.getInstance().getSelectedCard().setUserIdentifier(userIdentifier);
        }

        // ------------------------------------------------------------------  Store the received data ---------------------------------------------------------------

        completeActivation(receivedInstanceInfo.getPayload(), registrationIdentifier);
    }
}
