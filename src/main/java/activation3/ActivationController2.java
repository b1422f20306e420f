/*
 * Drives the activation screens by turning each finished screen into the next step:
 * dispatchOperation picks a handler from the context's current operation code, and each handler
 * gets an int value where 0 mostly means continue the flow and other values mean act on the
 * entered data. Handlers read screen fields by numeric index, check them through ActivationFlow
 * and ActivationSupport, and record values in ContextDataManager tagged with an origin (UI,
 * SCANNER, AUTOLAUNCH or SERVER). Later steps read those entries back, then show a ScreenFactory
 * screen, start an ActivationTask, or send a request and call continueActivation. The inherited
 * fields context, activeProfile, identifierRequired, started, onlineStarted and challengePending
 * carry state between steps; finishFlow reads them to choose where to go after a step ends.
 * ControllerExceptions from handlers are caught in dispatchOperation and finishFlow and shown as
 * error dialogs.
 */
package activation3;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.message.exception.SecureMessagingSDKException;

import app.activation2.ActivityContext;
import app.activation2.ExtraActivationData;
import app.activation2.StandardActivation;
import app.activation2.ActivationProfile;
import app.auth.PasswordHelper;
import app.auth.ResponseParser;
import app.fad.FadDocument;
import app.response.EncryptedResponse;
import app.rules.PopupFactory;
import app.rules.ScreenFactory;
import app.rules.TransactionRules;
import app.tasks.ActivationTask;
import app.tasks.BackgroundTask;
import activation2.ActivationSupport;
import activation2.RegistrationActivation;
import activation2.ActivationFlow;
import crypto.StringUtils;
import app.net.request.ServerRequest;
import protocol.Session;
import message.parse.ActivationCredentials;
import message.parse.CredentialParser;
import result.ErrorResult;

import java.util.Hashtable;

/**
 * Overrides the step handlers of ActivationController; the inherited fields context,
 * activeProfile, identifierRequired, started, onlineStarted and challengePending are read and
 * written here, so subclass and superclass share that state.
 */
public class ActivationController2 extends ActivationController {

	/**
	 * Only hands the session to the superclass; no state of its own is set up.
	 */
	public ActivationController2(Session proSession) {
		super(proSession);
	}

	/**
	 * Left empty on purpose of the override, so a call here prepares nothing.
	 */
	@Override
	public void prepareUi() {
	}

	@Override
	protected ServerRequest createActivationRequest(String fad, String fadSignature) {
		// The client initial vector and encrypted server nonce come from ContextDataManager
		// entries of those types, and the device id from the flow manager's current token, so a
		// token must be current when this runs.
		return ActivationFlow.buildActivationRequest(fad, fadSignature, (String) ContextDataManager.findEntryByType(Type.DSAPP_CLIENT_INITIAL_VECTOR), (String) ContextDataManager.findEntryByType(Type.DSAPP_ENCRYPTED_SERVER_NONCE), AbstractFlowManager.getInstance().getCurrentToken().getDeviceId());
	}

	/**
	 * This method validates the ActivationData retrieved by the scan of the image.
	 * 
	 * @param activationData
	 *            The activation data read from the image.
	 * @throws ControllerException
	 *             thrown if the validation of the activation Data has failed.
	 */
	private void validateActivationData(Hashtable<String, String> activationData) throws ControllerException {

		// The cast requires activeProfile to be an ActivityContext; any other profile type fails
		// here with a ClassCastException before any check runs.
		StandardActivation standardActivation = ((ActivityContext) activeProfile).getParameters();

		// The containsKey checks run first and short-circuit, so get("SN").length() is only
		// reached when SN exists; for example a 9-character serial such as "123456789" fails the
		// length test and raises ImageInvalid.
		if (!(activationData.containsKey("SN") && activationData.containsKey("AC") && activationData.get("SN").length() == 10)) {
			throw new ControllerException("ImageInvalid", standardActivation.getError("ImageInvalid").getText());
		}

		// The stored document is read before the serial check because its alphanumeric flag and
		// length rule are needed for the access code checks below.
		FadDocument fad = StorageManager.getFad();
		// Any exception thrown by the already-activated check propagates unchanged, so it reaches
		// the caller before the access code is looked at.
		ActivationSupport.checkSerialNotActivated(activationData.get("SN"), standardActivation);

		// Every failure in this method uses the same ImageInvalid identifier, so the user sees one
		// message whatever rule was broken.
		String accessCode = activationData.get("AC");
		// The allowed characters depend on the document: in alphanumeric mode "12AB" passes, while
		// in numeric mode the same code is rejected by the branch below.
		if (fad.isAlphanumericAccessCode() && !StringUtils.isAlphanumeric(accessCode)) {
			throw new ControllerException("ImageInvalid", standardActivation.getError("ImageInvalid").getText());
		} else if (!fad.isAlphanumericAccessCode() && !StringUtils.isNumeric(accessCode)) {
			throw new ControllerException("ImageInvalid", standardActivation.getError("ImageInvalid").getText());
		}
		// Only an upper bound is enforced: with a computed length of 8, a 9-character code fails,
		// while shorter codes pass this check.
		int length = TransactionRules.computeLength(fad);
		if (accessCode.length() > length) {
			throw new ControllerException("ImageInvalid", standardActivation.getError("ImageInvalid").getText());
		}
	}

	/**
	 * The handler is chosen by context.getOperation(), not by value; value is only forwarded,
	 * operation 41 ignores it, and unknown codes do nothing.
	 */
	@Override
	protected void dispatchOperation(int value) {
		try {
			switch (context.getOperation()) {
			case 9:
				runActivationStep(value);
				break;

			case 10:
				retrieveActivationData(value);
				break;

			case 11:
				processCredentialImage(value);
				break;

			case 12:
				handleUserIdentifier(value);
				break;

			case 21:
				onMenuSelected(value);
				break;

			case 16:
				handleImageInput(value);
				break;

			case 29:
				handleFullActivationData(value);
				break;

			case 41:
				continueFlow();
				break;

			case 28:
				runSerialStep(value);
				break;

			case 15:
				handleCameraInput(value);
				break;

			case 30:
				handleActivationSetup(value);
				break;

			default:
				break;
			}
		} catch (ControllerException e) {
			// Only ControllerException is caught; the camera permission case builds its dialog
			// with the extra true flag, every other identifier uses the plain dialog.
			if ("CameraPermissionRequired".equals(e.getIdentifier())) {
				context.showError(PopupFactory.createExceptionDialog(e, true));
			} else {
				context.showError(PopupFactory.createExceptionDialog(e));
			}
		}
	}

	/**
	 * When the extra-ready rule holds, a password is built from field 2 and the challenge; the
	 * returned array always has two slots with the second left null.
	 */
	@Override
	protected String[] generateCodes() throws ControllerException {
		if (TransactionRules.isReadyWithExtra()) {
			String rp = context.getFieldValue(2);
			String challenge = context.getFieldValue(11);

			// Only a null field triggers the fallback, so an empty string from field 11 is used as
			// is; the lookup is given the SERVER, UI and SCANNER origins in that order.
			if (challenge == null) {
				challenge = (String) ContextDataManager.findEntryByOrigins(Type.CHALLENGE, new Origin[] { Origin.SERVER, Origin.UI, Origin.SCANNER });
			}
			String passId = PasswordHelper.generatePassword(rp, challenge);

			return new String[] { passId, null };
		} else {
			return super.generateCodes();
		}
	}

	/**
	 * Entry point for values handed over at launch; they are tagged AUTOLAUNCH so later steps can
	 * find them by type.
	 */
	@Override
	public void activate(String registrationId, String authorizationCode, String activationPassword, String userId) throws ControllerException {
		// The session is prepared before any value is stored, so stored entries belong to the
		// prepared session.
		prepareSubmission();

		ActivityContext activityContext = (ActivityContext) this.activeProfile;
		StandardActivation standardActivation = activityContext.getParameters();

		// Which values are required comes from the profile: the registration code follows the
		// fingerprint option, the global password the face option, the activation password the
		// locked flag.
		boolean isRegistrationCodeNeeded = standardActivation.getOptions().isFingerprintEnabled();
		boolean isGlobalPasswordNeeded = standardActivation.getOptions().isFaceEnabled();
		boolean isActivationPasswordNeeded = standardActivation.isLocked();

		boolean isRegistrationCodeEmpty = StringUtils.isEmpty(registrationId);
		boolean isGlobalPasswordEmpty = StringUtils.isEmpty(authorizationCode);
		boolean isActivationPasswordEmpty = StringUtils.isEmpty(activationPassword);
		boolean isUserIdEmpty = StringUtils.isEmpty(userId);

		// A value counts as missing only when it is both empty and required; an empty value for a
		// disabled option is simply ignored.
		boolean isRegistrationCodeMissing = isRegistrationCodeEmpty && isRegistrationCodeNeeded;
		boolean isGlobalPasswordMissing = isGlobalPasswordEmpty && isGlobalPasswordNeeded;
		boolean isActivationPasswordMissing = isActivationPasswordEmpty && isActivationPasswordNeeded;

		// Each non-empty value is stored whether or not it is required, so the user id is recorded
		// here even though it is never checked or passed to the task.
		if (!isRegistrationCodeEmpty) {
			ContextDataManager.addEntryWithOrigin(registrationId, Type.REGISTRATION_ID, Origin.AUTOLAUNCH);
		}
		if (!isGlobalPasswordEmpty) {
			ContextDataManager.addEntryWithOrigin(authorizationCode, Type.AUTHORIZATION_CODE, Origin.AUTOLAUNCH);
		}
		if (!isActivationPasswordEmpty) {
			ContextDataManager.addEntryWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.AUTOLAUNCH);
		}
		if (!isUserIdEmpty) {
			ContextDataManager.addEntryWithOrigin(userId, Type.USER_ID, Origin.AUTOLAUNCH);
		}

		// Any missing value shows the identifier screen prefilled with the given values; for
		// example fingerprint enabled with an empty registrationId gives isRegistrationCodeMissing
		// true and this screen instead of the task.
		if (isRegistrationCodeMissing || isGlobalPasswordMissing || isActivationPasswordMissing) {
			context.showScreen(ScreenFactory.createIdentifierScreen(standardActivation, isRegistrationCodeMissing, isGlobalPasswordMissing, isActivationPasswordMissing, registrationId, authorizationCode, activationPassword));
		} else {
			BackgroundTask task = new ActivationTask(context, registrationId, authorizationCode, activationPassword);
			// The task is started with its class name, the profile's waiting label text and that
			// label's key.
			task.start(ActivationTask.class.getName(), standardActivation.getLabel("GetActivationDataWaitMessage").getText(), "GetActivationDataWaitMessage");
		}
	}

	/**
	 * Continue with the flow of the first time use.
	 * 
	 * @throws ControllerException
	 *             thrown if there was a problem with the start of the next step
	 */
	protected void continueFlow() throws ControllerException {
		// The repeat-activation rule is checked first, so it wins even when the stored document is
		// already activated.
		FadDocument fad = StorageManager.getFad();
		if (TransactionRules.isRepeatActivation()) {
			ContextDataManager.clearEntries();
			context.showScreen(ScreenFactory.createMainMenuScreen());
		} else if (fad != null && fad.isActivated()) {
			// Credentials are cleared before completeActivation so the completed flow does not
			// keep the collected values.
			clearCredentials();
			AbstractFlowManager.getInstance().completeActivation();
		} else {
			showDefaultScreen();
		}
	}

	/**
	 * Validates the entered serial number, access code, user identifier and challenge, then either stores them and shows the confirmation
	 * screen or sends the activation request. A value of 0 continues the flow instead.
	 * 
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	private void runActivationStep(int value) throws ControllerException {
		// Value 0 leaves the step without reading or checking any field.
		if (value == 0) {
			continueFlow();
		} else {
			// Field indexes used here: 9 serial, 2 activation code, 14 activation password, 4 user
			// id, 3 access code, 8 erc, 11 challenge; index 2 is read under other names by
			// generateCodes and submitCollectedData.
			String serialNumber = context.getFieldValue(9);
			String activationCode = context.getFieldValue(2);
			String activationPassword = context.getFieldValue(14);
			String userId = context.getFieldValue(4);
			String accessCode = context.getFieldValue(3);
			String erc = context.getFieldValue(8);
			String challenge = context.getFieldValue(11);

			// If Erc is lower case, make it upper case.
			erc = !StringUtils.isEmpty(erc) ? erc.toUpperCase() : erc;

			// The divided document is only needed by the access code check below.
			FadDocument fad = StorageManager.getFad();
			FadDocument dividedFad = StorageManager.getDividedFad();

			StandardActivation standardActivation = ((ActivityContext) activeProfile).getParameters();

			// Checks run in a fixed order (serial format, serial required, not yet activated,
			// access code, user id, challenge) and the first failure throws, so later fields are
			// not checked.
			ActivationFlow.validateSerialNumber(standardActivation, serialNumber, standardActivation.getUiSettings().isEnabled());
			ActivationFlow.checkSerialNumberRequired(fad, standardActivation, serialNumber);
			// A 10-character entry is used as is; a shorter one gets the first three characters of
			// the stored serial prepended, so stored serial "ABC1234567" and input "7654321" give
			// "ABC7654321"; only the already-activated check uses this completed form, the raw
			// entry is what gets stored and sent.
			String completeSerialNumber = serialNumber.length() == 10 ? serialNumber : fad.getSerialNumber().substring(0, 3) + serialNumber;
			ActivationSupport.checkSerialNotActivated(completeSerialNumber, standardActivation);

			ActivationFlow.validateActivationCode(standardActivation, fad, dividedFad, accessCode);

			ExtraActivationData extraActivationData = ((ActivityContext) activeProfile).getExtraData();
			ActivationFlow.validateUserIdentifier(extraActivationData, userId);
			ActivationSupport.validateChallenge(fad, challenge);

			// In two-step activation with the password deferred, the values are only stored with
			// UI origin and the confirmation screen is shown; no request is sent and
			// identifierRequired is left as it was.
			if (TransactionRules.isPasswordDeferred() && StorageManager.getFad().isTwoStepActivation()) {

				ContextDataManager.addEntryWithOrigin(serialNumber, Type.SERIAL_NUMBER, Origin.UI);
				ContextDataManager.addEntryWithOrigin(userId, Type.USER_ID, Origin.UI);
				ContextDataManager.addEntryWithOrigin(accessCode, Type.ACTIVATION_CODE, Origin.UI);
				ContextDataManager.addEntryWithOrigin(erc, Type.ERC, Origin.UI);
				ContextDataManager.addEntryWithOrigin(challenge, Type.CHALLENGE, Origin.UI);

				context.showScreen(ScreenFactory.createConfirmationScreen(extraActivationData));
			} else {
				// identifierRequired is reset before the check and set only when the check throws;
				// finishFlow reads it for operations 28 and 29 to avoid moving on while the
				// identifier is still wrong.
				identifierRequired = false;
				try {
					ActivationSupport.checkIdentifier(fad, activationCode, activationPassword, extraActivationData);
				} catch (ControllerException ccEx) {
					identifierRequired = true;
					throw ccEx;
				}

				// Reached only after every check above has passed.
				sendActivationRequest(serialNumber, activationCode, activationPassword, userId, accessCode, erc, challenge);
			}
		}
	}

	/**
	 * This method sends the activation request.
	 * 
	 * @param serialNumber
	 *            The serial number
	 * @param identifier
	 *            The identifier given by the user
	 * @param password
	 *            The password given by the user
	 * @param userIdentifier
	 *            The userIdentifier provided
	 * @param accessCode
	 *            The accessCode provided
	 * @param erc
	 *            The ERC provided by the user
	 * @param challenge
	 *            The challenge provided by the user
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	private void sendActivationRequest(String serialNumber, String identifier, String password, String userIdentifier, String accessCode, String erc, String challenge)
			throws ControllerException {
		// If the request fails with an exception, continueActivation is skipped and the exception
		// reaches the caller.
		ActivationFlow.activateWithCode(serialNumber, identifier, password, userIdentifier, accessCode, erc, challenge);

		continueActivation();
	}

	/**
	 * Reads the collected activation data. A value of 0 shows the serial number screen, any other value sends the activation request.
	 * 
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	private void runSerialStep(int isFilled) throws ControllerException {
		// All values are looked up with the UI and SCANNER origins before the branch because both
		// branches use them.
		String serialNumber = (String) ContextDataManager.findEntryByOrigins(Type.SERIAL_NUMBER, new Origin[] { Origin.UI, Origin.SCANNER });
		String userIdentifier = (String) ContextDataManager.findEntryByOrigins(Type.USER_ID, new Origin[] { Origin.UI, Origin.SCANNER });
		String accessCode = (String) ContextDataManager.findEntryByOrigins(Type.ACTIVATION_CODE, new Origin[] { Origin.UI, Origin.SCANNER });
		String erc = (String) ContextDataManager.findEntryByOrigins(Type.ERC, new Origin[] { Origin.UI, Origin.SCANNER });
		String challenge = (String) ContextDataManager.findEntryByOrigins(Type.CHALLENGE, new Origin[] { Origin.UI, Origin.SCANNER });

		// If Erc is lower case, make it upper case.
		erc = !StringUtils.isEmpty(erc) ? erc.toUpperCase() : erc;

		// Value 0 shows the details screen prefilled with the stored values; finishFlow calls this
		// with 0 after operation 28 when the identifier was accepted.
		if (isFilled == 0) {
			context.showScreen(ScreenFactory.createActivationDetailsScreen((ActivityContext) activeProfile, serialNumber, accessCode, erc, userIdentifier, challenge));
		} else {

			// Only the identifier (field 2) and activation password (field 14) come from the
			// current screen; the other request values come from the stored entries read above.
			String identifier = context.getFieldValue(2);
			String activationPassword = context.getFieldValue(14);
			FadDocument fad = StorageManager.getFad();
			ExtraActivationData extraActivationData = ((ActivityContext) activeProfile).getExtraData();

			// Same pattern as runActivationStep: the flag is true only when the identifier check
			// has just failed.
			identifierRequired = false;
			try {
				ActivationSupport.checkIdentifier(fad, identifier, activationPassword, extraActivationData);
			} catch (ControllerException ccEx) {
				identifierRequired = true;
				throw ccEx;
			}

			sendActivationRequest(serialNumber, identifier, activationPassword, userIdentifier, accessCode, erc, challenge);
		}
	}

	/**
	 * Parses a credential message taken from an image and either asks for what is missing or
	 * starts the activation data task; value 0 continues the flow instead.
	 */
	private void processCredentialImage(int value) throws ControllerException {

		if (value == 0) {
			continueFlow();
		} else {
			// The profile is taken from the flow manager's current flow rather than from
			// this.activeProfile, so it must be an ActivationController holding an
			// ActivityContext.
			ActivityContext activityContext = (ActivityContext) ((ActivationController) AbstractFlowManager.getInstance().getCurrentFlow()).activeProfile;
			StandardActivation standardActivation = activityContext.getParameters();

			ActivationCredentials credentials;

			// Field 12 holds the scanned message content.
			try {
				credentials = CredentialParser.parseEnvelope(context.getFieldValue(12));
			} catch (SecureMessagingSDKException e) {
				// The SDK parse error is turned into a ControllerException so dispatchOperation
				// shows it as a dialog.
				throw new ControllerException("CredentialMessageImageNotValid", standardActivation.getError("CredentialMessageImageNotValid").getText());
			}

			// Same option mapping as activate, plus the user id need, which comes from the active
			// customization profile's activations.
			boolean isRegistrationCodeNeeded = standardActivation.getOptions().isFingerprintEnabled();
			boolean isGlobalPasswordNeeded = standardActivation.getOptions().isFaceEnabled();
			boolean isActivationPasswordNeeded = standardActivation.isLocked();
			boolean isUserIdentifierNeeded = AbstractCustomizationManager.getActiveProfile().getActivations().isReady();

			// Values for options that are not required stay null, so anything the message holds
			// for them is ignored.
			String registrationCode = null;
			String globalPassword = null;
			String activationPassword = null;
			String userIdentifier = null;

			if (isRegistrationCodeNeeded) {
				registrationCode = credentials.getRegistrationId();
			}

			if (isGlobalPasswordNeeded) {
				globalPassword = credentials.getAuthorizationCode();
			}

			if (isActivationPasswordNeeded) {
				activationPassword = credentials.getActivationPassword();
			}

			if (isUserIdentifierNeeded) {
				userIdentifier = credentials.getUserId();
			}

			boolean isRegistrationCodeEmpty = StringUtils.isEmpty(registrationCode);
			boolean isGlobalPasswordEmpty = StringUtils.isEmpty(globalPassword);
			boolean isActivationPasswordEmpty = StringUtils.isEmpty(activationPassword);

			boolean isRegistrationCodeMissing = isRegistrationCodeEmpty && isRegistrationCodeNeeded;
			boolean isGlobalPasswordMissing = isGlobalPasswordEmpty && isGlobalPasswordNeeded;
			boolean isActivationPasswordMissing = isActivationPasswordEmpty && isActivationPasswordNeeded;

			// The three credentials are stored with SCANNER origin even when null; the user id is
			// stored only when non-empty.
			ContextDataManager.addEntryWithOrigin(registrationCode, Type.REGISTRATION_ID, Origin.SCANNER);
			ContextDataManager.addEntryWithOrigin(globalPassword, Type.AUTHORIZATION_CODE, Origin.SCANNER);
			ContextDataManager.addEntryWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.SCANNER);

			if (!StringUtils.isEmpty(userIdentifier)) {
				ContextDataManager.addEntryWithOrigin(userIdentifier, Type.USER_ID, Origin.SCANNER);
			}

			// Missing values open the identifier screen with no prefill, since the scanned values
			// are already stored.
			if (isRegistrationCodeMissing || isGlobalPasswordMissing || isActivationPasswordMissing) {
				context.showScreen(ScreenFactory.createIdentifierScreen(standardActivation, isRegistrationCodeMissing, isGlobalPasswordMissing, isActivationPasswordMissing, null, null, null));
			} else {
				// Validation runs only in the complete case and before the task, so a bad value
				// throws before any background work starts.
				validateCredentials(registrationCode, globalPassword, activationPassword);

				BackgroundTask task = new ActivationTask(context, registrationCode, globalPassword, activationPassword);
				task.start(ActivationTask.class.getName(), standardActivation.getLabel("GetActivationDataWaitMessage").getText(),
						"GetActivationDataWaitMessage");
			}
		}
	}

	/**
	 * Reads the registration code, global password, activation password and user identifier, falling back to the stored values when a field
	 * is empty, and starts the task that retrieves the activation data. A value of 0 continues the flow instead.
	 * 
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	private void retrieveActivationData(int value) throws ControllerException {
		if (value == 0) {
			continueFlow();
		} else {
			ActivityContext activityContext = (ActivityContext) ((ActivationController) AbstractFlowManager.getInstance().getCurrentFlow()).activeProfile;
			StandardActivation standardActivation = activityContext.getParameters();

			// Fields 7, 6, 5 and 4 hold registration code, global password, activation password
			// and user id on this screen.
			String registrationCode = context.getFieldValue(7);
			String globalPassword = context.getFieldValue(6);
			String activationPassword = context.getFieldValue(5);

			String userIdentifier = context.getFieldValue(4);

			// Each empty field falls back to a stored entry of the same type, such as one stored
			// by activate or processCredentialImage, and each non-empty field is stored with UI
			// origin.
			if (StringUtils.isEmpty(registrationCode)) {
				registrationCode = (String) ContextDataManager.findEntryByType(Type.REGISTRATION_ID);
			} else {
				ContextDataManager.addEntryWithOrigin(registrationCode, Type.REGISTRATION_ID, Origin.UI);
			}

			if (StringUtils.isEmpty(globalPassword)) {
				globalPassword = (String) ContextDataManager.findEntryByType(Type.AUTHORIZATION_CODE);
			} else {
				ContextDataManager.addEntryWithOrigin(globalPassword, Type.AUTHORIZATION_CODE, Origin.UI);
			}

			if (StringUtils.isEmpty(activationPassword)) {
				activationPassword = (String) ContextDataManager.findEntryByType(Type.ACTIVATION_PASSWORD);
			} else {
				ContextDataManager.addEntryWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.UI);
			}

			// The user id is resolved and stored but is not passed to validation or to the task.
			if (StringUtils.isEmpty(userIdentifier)) {
				userIdentifier = (String) ContextDataManager.findEntryByType(Type.USER_ID);
			} else {
				ContextDataManager.addEntryWithOrigin(userIdentifier, Type.USER_ID, Origin.UI);
			}

			// Validation runs before the task so invalid credentials throw before anything is
			// started.
			validateCredentials(registrationCode, globalPassword, activationPassword);

			BackgroundTask task = new ActivationTask(context, registrationCode, globalPassword, activationPassword);
			task.start(ActivationTask.class.getName(), standardActivation.getLabel("GetActivationDataWaitMessage").getText(),
					"GetActivationDataWaitMessage");
		}
	}

	/**
	 * Processes the stored full activation data. A value of 0 asks for the user identifier when it is mandatory and not provided by the server,
	 * otherwise continues the flow; any other value submits the activation data.
	 * 
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	private void handleFullActivationData(int value) throws ControllerException {
		// The try covers document parsing for both branches; a parse error is converted below into
		// a profile error message.
		try {
			if (value == 0) {
				// Value 0 prompts for the user id only when the rule makes it mandatory and no
				// SERVER-origin user id exists; otherwise the flow continues.
				if (TransactionRules.isLocked() && ContextDataManager.findEntryByTypeAndOrigin(Type.USER_ID, Origin.SERVER) == null) {
					String fad = ((String) ContextDataManager.findEntryByType(Type.FULL_ACTIVATION_DATA));
					FadDocument fadDocument = new FadDocument(fad);
					String userId = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.USER_ID, Origin.UI);
					// The UI-origin user id prefills the prompt, and the final true forces the
					// prompt to be shown.
					context.showScreen(ScreenFactory.createUserIdScreen((ActivityContext) activeProfile, userId, fadDocument.isTwoStepActivation(), fadDocument.getCount(), true));
				} else {
					continueFlow();
				}
			} else {
				submitActivationData();
			}
		} catch (FadParseException e) {
			StandardActivation standardActivation = ((ActivityContext) this.activeProfile).getParameters();
			// The parse error code is wrapped in an EncryptedResponse so the profile can map it to
			// a message; the trailing 0 is passed as is.
			ErrorResult message = PasswordHelper.getErrorMessageFromResult(standardActivation, new EncryptedResponse(e.errorCode), 0);
			throw new ControllerException(message, e);
		}
	}

	/**
	 * Handles the entered user identifier.
	 * 
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	private void handleUserIdentifier(int identifier) throws ControllerException {
		// The parameter acts as the usual 0 or non-0 step value; 0 continues the flow.
		if (identifier == 0) {
			continueFlow();
		} else {
			StandardActivation standardActivation = ((ActivityContext) this.activeProfile).getParameters();
			ExtraActivationData extraActivationData = ((ActivityContext) this.activeProfile).getExtraData();

			try {
				String fad = ((String) ContextDataManager.findEntryByType(Type.FULL_ACTIVATION_DATA));
				FadDocument fadDocument = new FadDocument(fad);
				// Only two-step activation with the password deferred collects the user id here
				// and moves on to password setup; otherwise the stored data is submitted at once.
				if (fadDocument.isTwoStepActivation() && TransactionRules.isPasswordDeferred()) {
					String userIdentifier = context.getFieldValue(4);
					boolean isUserIdentifierMandatory = TransactionRules.isLocked();
					// An empty user id is rejected only when mandatory; an allowed empty value is
					// still stored with UI origin.
					if (StringUtils.isEmpty(userIdentifier) && isUserIdentifierMandatory) {
						throw new ControllerException("UserIdentifierEmpty", extraActivationData.getError("UserIdentifierEmpty").getText());
					}
					ContextDataManager.addEntryWithOrigin(userIdentifier, Type.USER_ID, Origin.UI);

					context.showScreen(ScreenFactory.createPasswordSetupScreen(extraActivationData, userIdentifier, fadDocument.isTwoStepActivation(), fadDocument.getCount()));
				} else {
					submitActivationData();
				}
			} catch (FadParseException e) {
				ErrorResult message = PasswordHelper.getErrorMessageFromResult(standardActivation, new EncryptedResponse(e.errorCode), 0);
				throw new ControllerException(message, e);
			}
		}
	}

	/**
	 * Depending on the collected data and the customization, either continues the flow or shows the activation setup screen. Any value other
	 * than 0 submits the collected data.
	 * 
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	private void handleActivationSetup(int value) throws ControllerException {
		// Six values are read up front from UI and SCANNER origins; only the value 0 branch uses
		// them, since submitCollectedData reads the fields itself.
		String serialNumber = (String) ContextDataManager.findEntryByOrigins(Type.SERIAL_NUMBER, new Origin[] { Origin.UI, Origin.SCANNER });
		String userIdentifier = (String) ContextDataManager.findEntryByOrigins(Type.USER_ID, new Origin[] { Origin.UI, Origin.SCANNER });
		String accessCode = (String) ContextDataManager.findEntryByOrigins(Type.ACTIVATION_CODE, new Origin[] { Origin.UI, Origin.SCANNER });
		String erc = (String) ContextDataManager.findEntryByOrigins(Type.ERC, new Origin[] { Origin.UI, Origin.SCANNER });
		String challenge = (String) ContextDataManager.findEntryByOrigins(Type.CHALLENGE, new Origin[] { Origin.UI, Origin.SCANNER });
		String activationPassword = (String) ContextDataManager.findEntryByOrigins(Type.ACTIVATION_PASSWORD, new Origin[] { Origin.UI, Origin.SCANNER });

		if (value == 0) {
			ActivationProfile activationProfile = AbstractCustomizationManager.getActiveProfile().getActivations();
			ActivityContext activityContext = (ActivityContext) ((ActivationController) AbstractFlowManager.getInstance().getCurrentFlow()).activeProfile;
			StandardActivation standardActivation = activityContext.getParameters();

			// A user id already taken from a scan removes the need to ask for it.
			boolean isUserIdCollectedFromQR = ContextDataManager.findEntryByTypeAndOrigin(Type.USER_ID, Origin.SCANNER) != null;

			boolean isActivationPasswordRequired = standardActivation.isLocked();

			boolean isUserIdentifierRequired = activationProfile.isReady() && !isUserIdCollectedFromQR;

			boolean isFullScreenCaptureRequired = standardActivation.getUiSettings().isShowHints();

			// The flow continues only when no activation password, user id or hint screen is
			// needed; for example not locked, user id scanned and hints off gives continueFlow.
			if (!isActivationPasswordRequired && !isUserIdentifierRequired && !isFullScreenCaptureRequired) {
				continueFlow();
			} else {
				// The last argument tells the screen whether the user id came from a scan.
				context.showScreen(ScreenFactory.createActivationDataScreen((ActivityContext) this.activeProfile, serialNumber, accessCode, activationPassword, userIdentifier, erc, challenge,
						isUserIdCollectedFromQR));
			}
		} else {
			submitCollectedData();
		}

	}

	/**
	 * Stores the entered activation data and shows the camera input screen when the two-step activation applies, otherwise submits the
	 * collected data. A value of 0 continues the flow instead.
	 * 
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	private void handleCameraInput(int value) throws ControllerException {
		if (value == 0) {
			continueFlow();
		} else {
			// Only two-step activation with the password deferred stores the fields and shows the
			// activation screen; any other case submits the collected data directly.
			if (TransactionRules.isPasswordDeferred() && StorageManager.getFad().isTwoStepActivation()) {
				String serialNumber = context.getFieldValue(9);
				String userIdentifier = context.getFieldValue(4);
				String accessCode = context.getFieldValue(3);
				String erc = context.getFieldValue(8);
				String challenge = context.getFieldValue(11);
				// Field 5 carries the activation password here, not field 14 as in
				// runActivationStep.
				String activationPassword = context.getFieldValue(5);

				/* If Erc is lower case, make it upper case. */
				erc = !StringUtils.isEmpty(erc) ? erc.toUpperCase() : erc;

				ExtraActivationData extraActivationData = ((ActivityContext) this.activeProfile).getExtraData();
				boolean userIdentifierMandatory = TransactionRules.isLocked();
				// The mandatory check runs before anything is stored, so a rejected entry leaves
				// the stored data unchanged.
				if (StringUtils.isEmpty(userIdentifier) && userIdentifierMandatory) {
					throw new ControllerException("UserIdentifierEmpty", extraActivationData.getError("UserIdentifierEmpty")
							.getText());
				}

				// Empty fields are skipped rather than stored.
				if (!StringUtils.isEmpty(serialNumber)) {
					ContextDataManager.addEntryWithOrigin(serialNumber, Type.SERIAL_NUMBER, Origin.UI);
				}
				if (!StringUtils.isEmpty(userIdentifier)) {
					ContextDataManager.addEntryWithOrigin(userIdentifier, Type.USER_ID, Origin.UI);
				}
				if (!StringUtils.isEmpty(accessCode)) {
					ContextDataManager.addEntryWithOrigin(accessCode, Type.ACTIVATION_CODE, Origin.UI);
				}
				if (!StringUtils.isEmpty(erc)) {
					ContextDataManager.addEntryWithOrigin(erc, Type.ERC, Origin.UI);
				}
				if (!StringUtils.isEmpty(challenge)) {
					ContextDataManager.addEntryWithOrigin(challenge, Type.CHALLENGE, Origin.UI);
				}
				if (!StringUtils.isEmpty(activationPassword)) {
					ContextDataManager.addEntryWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.UI);
				}
				context.showScreen(ScreenFactory.createActivationScreen((ActivityContext) this.activeProfile));

			} else {
				submitCollectedData();
			}

		}
	}

	/**
	 * This method parses the information extracted from the image, validates and stores it, then shows the next screen or submits the
	 * collected data. A value of 0 continues the flow instead.
	 * 
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	private void handleImageInput(int value) throws ControllerException {
		// Parses the scanned image data, validates and stores it, then picks the next screen;
		// value 0 continues the flow instead.
		if (value == 0) {
			continueFlow();
		} else {
			StandardActivation standardActivation = ((ActivityContext) this.activeProfile).getParameters();

			// Field 12 holds the image content and field 15 is parsed as an int, so a non-numeric
			// field 15 throws NumberFormatException, which dispatchOperation does not catch.
			Hashtable<String, String> activationData = ResponseParser.parseImageData(context.getFieldValue(12), Integer.parseInt(context.getFieldValue(15)), standardActivation, true);

			// Validation runs before anything is stored, so an invalid image leaves the stored
			// data unchanged.
			validateActivationData(activationData);

			String serialNumber = activationData.get("SN");
			String accessCode = activationData.get("AC");
			// Keys other than SN and AC may be absent, in which case get returns null and that
			// null is passed on to the store calls below.
			String activationPassword = activationData.get("ACTIVATION_PASSWORD");
			String userIdentifier = activationData.get("USERID");
			String erc = activationData.get("ERC");
			String challenge = activationData.get("CHALLENGE");

			ContextDataManager.addEntryWithOrigin(serialNumber, Type.SERIAL_NUMBER, Origin.SCANNER);
			ContextDataManager.addEntryWithOrigin(accessCode, Type.ACTIVATION_CODE, Origin.SCANNER);
			ContextDataManager.addEntryWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.SCANNER);
			ContextDataManager.addEntryWithOrigin(userIdentifier, Type.USER_ID, Origin.SCANNER);
			ContextDataManager.addEntryWithOrigin(erc, Type.ERC, Origin.SCANNER);
			ContextDataManager.addEntryWithOrigin(challenge, Type.CHALLENGE, Origin.SCANNER);

			FadDocument fad = StorageManager.getFad();
			// The activation screen is shown only for two-step activation with the password
			// deferred, a profile that is not locked, a user id either present or not mandatory,
			// and hints off.
			if (fad.isTwoStepActivation() && TransactionRules.isPasswordDeferred() && !standardActivation.isLocked() && (activationData.containsKey("USERID") || !TransactionRules.isLocked())
					&& !standardActivation.getUiSettings().isShowHints()) {
				context.showScreen(ScreenFactory.createActivationScreen((ActivityContext) this.activeProfile));
			} else if (fad.isTwoStepActivation() || standardActivation.isLocked() || !activationData.containsKey("USERID") && TransactionRules.isLocked()
					|| standardActivation.getUiSettings().isShowHints()) {
				// The last argument is true when the scanned user id is non-empty.
				context.showScreen(ScreenFactory.createActivationDataScreen((ActivityContext) this.activeProfile, serialNumber, accessCode, activationPassword, userIdentifier, erc,
						challenge, !StringUtils.isEmpty(userIdentifier)));
			} else {
				// Reached for example when not two-step, the profile is not locked, USERID is
				// present and hints are off.
				submitCollectedData();
			}
		}
	}

	/**
	 * Sends the data collected to the server in order to proceed to the activation.
	 * 
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	private void submitCollectedData() throws ControllerException {
		// Fields 9, 3, 5, 4, 8 and 11 are stored with UI origin when non-empty and otherwise fall
		// back only to SCANNER-origin entries, not UI or AUTOLAUNCH ones.
		String serialNumber = context.getFieldValue(9);
		String activationCode = context.getFieldValue(3);
		String activationPassword = context.getFieldValue(5);
		String userIdentifier = context.getFieldValue(4);
		String erc = context.getFieldValue(8);
		String challenge = context.getFieldValue(11);

		// Fields 2 and 14 are passed to the request as entered, without storing or fallback.
		String username = context.getFieldValue(2);
		String authorizationCode = context.getFieldValue(14);

		if (!StringUtils.isEmpty(serialNumber)) {
			ContextDataManager.addEntryWithOrigin(serialNumber, Type.SERIAL_NUMBER, Origin.UI);
		} else {
			serialNumber = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.SERIAL_NUMBER, Origin.SCANNER);
		}
		if (!StringUtils.isEmpty(activationCode)) {
			ContextDataManager.addEntryWithOrigin(activationCode, Type.ACTIVATION_CODE, Origin.UI);
		} else {
			activationCode = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.ACTIVATION_CODE, Origin.SCANNER);
		}
		if (!StringUtils.isEmpty(activationPassword)) {
			ContextDataManager.addEntryWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.UI);
		} else {
			activationPassword = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.ACTIVATION_PASSWORD, Origin.SCANNER);
		}
		if (!StringUtils.isEmpty(userIdentifier)) {
			ContextDataManager.addEntryWithOrigin(userIdentifier, Type.USER_ID, Origin.UI);
		} else {
			userIdentifier = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.USER_ID, Origin.SCANNER);
		}
		/* If Erc is lower case, make it upper case. */
		if (!StringUtils.isEmpty(erc)) {
			// The upper-cased value is the one stored and sent.
			erc = erc.toUpperCase();
			ContextDataManager.addEntryWithOrigin(erc, Type.ERC, Origin.UI);
		} else {
			erc = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.ERC, Origin.SCANNER);
		}
		if (!StringUtils.isEmpty(challenge)) {
			ContextDataManager.addEntryWithOrigin(challenge, Type.CHALLENGE, Origin.UI);
		} else {
			challenge = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.CHALLENGE, Origin.SCANNER);
		}

		// continueActivation runs only if the request does not throw.
		ActivationFlow.activateWithPassword(serialNumber, activationCode, activationPassword, userIdentifier, erc, challenge, username, authorizationCode);
		continueActivation();
	}

	/**
	 * Initializes the selected session before values given at launch are stored.
	 */
	private void prepareSubmission() throws ControllerException {
		// Kept as its own step so both entry points run the same session setup before storing or
		// showing anything.
		prepareSession();
	}

	/**
	 * Drops the collected credentials with the rest of the context data and resets the flow.
	 */
	private void clearCredentials() {
		// Delegates to resetFlow.
		resetFlow();
	}

	/**
	 * Shows the first screen of the activation.
	 */
	private void showDefaultScreen() {
		// Delegates to showNextScreen, so the default screen follows the profile rules there.
		showNextScreen();
	}

	/**
	 * Shows the password and user identifier screen once ActivationTask has stored the activation data received from the server. The user
	 * identifier is asked for only when it is mandatory and the server did not send one.
	 * 
	 * @throws ControllerException
	 *             thrown if the stored activation data cannot be read.
	 */
	public void showActivationData() throws ControllerException {
		// Parsing comes first, so stored data that cannot be read ends in a mapped error before
		// any screen is shown.
		try {
			FadDocument fadDocument = new FadDocument((String) ContextDataManager.findEntryByType(Type.FULL_ACTIVATION_DATA));
			String userIdFromServer = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.USER_ID, Origin.SERVER);
			// A SERVER-origin user id is preferred; otherwise any stored user id is used as the
			// prefill.
			String userId = userIdFromServer != null ? userIdFromServer : (String) ContextDataManager.findEntryByType(Type.USER_ID);
			// For example a locked rule with no SERVER user id and a stored UI id "x" shows the
			// screen prefilled with "x" and the prompt on.
			boolean isPromptRequired = TransactionRules.isLocked() && userIdFromServer == null;
			context.showScreen(ScreenFactory.createUserIdScreen((ActivityContext) activeProfile, userId, fadDocument.isTwoStepActivation(), fadDocument.getCount(), isPromptRequired));
		} catch (FadParseException e) {
			StandardActivation standardActivation = ((ActivityContext) activeProfile).getParameters();
			ErrorResult message = PasswordHelper.getErrorMessageFromResult(standardActivation, new EncryptedResponse(e.errorCode), 0);
			throw new ControllerException(message, e);
		}
	}

	/**
	 * Sends the stored activation data together with the entered username and authorization code;
	 * continueActivation follows only when sending does not throw.
	 */
	public void submitActivationData() throws ControllerException {
		String userIdentifier = context.getFieldValue(4);
		String username = context.getFieldValue(2);
		String authorizationCode = context.getFieldValue(14);
		// An empty field 4 falls back to the SERVER-origin user id only.
		String userId = StringUtils.isEmpty(userIdentifier) ? (String) ContextDataManager.findEntryByTypeAndOrigin(Type.USER_ID, Origin.SERVER)
				: userIdentifier;

		String fad = ((String) ContextDataManager.findEntryByType(Type.FULL_ACTIVATION_DATA));
		// The ERC entry is read under the name dongleId and passed as such to both request paths.
		String dongleId = (String) ContextDataManager.findEntryByType(Type.ERC);

		// The DSAPP path registers the device with the stored nonce and initial vector; the other
		// path sends the activation password and client nonce instead.
		if (TransactionRules.isDsappActivation()) {
			String dsAppServerNonce = (String) ContextDataManager.findEntryByType(Type.DSAPP_ENCRYPTED_SERVER_NONCE);
			String dsAppClientInitialVector = (String) ContextDataManager.findEntryByType(Type.DSAPP_CLIENT_INITIAL_VECTOR);
			RegistrationActivation.registerDevice(username, authorizationCode, userId, fad, dongleId, dsAppServerNonce, dsAppClientInitialVector);
		} else {
			String activationPassword = (String) ContextDataManager.findEntryByType(Type.ACTIVATION_PASSWORD);
			String clientNonce = (String) ContextDataManager.findEntryByType(Type.CLIENT_NONCE);
			ActivationFlow.activateWithFad(username, authorizationCode, userId, fad, dongleId, activationPassword, clientNonce);
		}
		continueActivation();
	}

	/**
	 * Shows the serial number screen filled with the given data.
	 * 
	 * @param serialNumber
	 *            The serial number
	 * @param accessCode
	 *            The access code
	 * @param erc
	 *            The ERC
	 * @param userIdentifier
	 *            The userIdentifier
	 * @param challenge
	 *            The challenge
	 * 
	 * @throws ControllerException
	 *             thrown if a problem happened during the activation request or if we cannot go to the next screen.
	 */
	public void submitWithCredentials(String serialNumber, String accessCode, String erc, String userIdentifier, String challenge)
			throws ControllerException {
		// The given values are not stored here; they only prefill the details screen, and the
		// session is prepared first as in activate.
		prepareSubmission();

		ActivityContext activityContext = (ActivityContext) this.activeProfile;

		context.showScreen(ScreenFactory.createActivationDetailsScreen(activityContext, serialNumber, accessCode, erc, userIdentifier, challenge));
	}

	/**
	 * The branches are tried in order and the first match wins, so for example a started offline
	 * activation is finished here even when the operation is 29.
	 */
	@Override
	public void finishFlow() {
		try {
			ActivityContext ac = (ActivityContext) activeProfile;

			if (started && !onlineStarted) {
				// The token is marked not pending and activated, and storage is saved before
				// continueActivation so the new state is persisted first.
				AbstractFlowManager.getInstance().getCurrentToken().setPending(false);
				AbstractFlowManager.getInstance().getCurrentToken().setActivated(true);

				StorageManager.getInstance().save();
				continueActivation();
			} else if (challengePending) {
				// The current context is handed to the flow manager before the restart, and the
				// pending flag is cleared only after restartFlow returns.
				AbstractFlowManager.getInstance().setContext(context);
				AbstractFlowManager.getInstance().restartFlow();
				challengePending = false;
			} else if (context.getOperation() == 11) {
				// Stored entries are cleared before going back, so the next attempt starts without
				// earlier values.
				ContextDataManager.clearEntries();
				context.showScreen(ScreenFactory.createOperationBackScreen(ac));
			} else if (context.getOperation() == 29 && !onlineStarted) {
				StandardActivation standardActivation = ac.getParameters();
				FadDocument fadDocument;

				try {
					String fad = ((String) ContextDataManager.findEntryByType(Type.FULL_ACTIVATION_DATA));
					fadDocument = new FadDocument(fad);
				} catch (FadParseException e) {
					ErrorResult message = PasswordHelper.getErrorMessageFromResult(standardActivation, new EncryptedResponse(e.errorCode), 0);
					throw new ControllerException(message, e);
				}

				// When identifierRequired is true nothing is shown, so the user stays on the
				// current screen to correct the identifier.
				if (!identifierRequired) {
					String userIdFromUI = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.USER_ID, Origin.UI);
					String userIdFromServer = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.USER_ID, Origin.SERVER);
					String userIdFromScanner = (String) ContextDataManager.findEntryByTypeAndOrigin(Type.USER_ID, Origin.SCANNER);
					// The prompt is needed only when the rule makes the user id mandatory and
					// neither the server nor a scan supplied one.
					boolean isPromptRequired = TransactionRules.isLocked() && userIdFromServer == null && userIdFromScanner == null;
					if (isPromptRequired) {
						context.showScreen(ScreenFactory.createUserIdScreen(ac, userIdFromUI, fadDocument.isTwoStepActivation(), fadDocument.getCount(), isPromptRequired));
					} else if (TransactionRules.isAllowed(true)) {
						context.showScreen(ScreenFactory.createIdentifierDefaultScreen(standardActivation));
					} else {
						continueFlow();
					}
				}
			} else if (context.getOperation() == 28 && !onlineStarted) {
				// Same guard as operation 29: the details screen is shown again only when the
				// identifier was accepted.
				if (!identifierRequired) {
					runSerialStep(0);
				}
			} else if (context.getOperation() == 16 && !onlineStarted) {
				// Entries are cleared before the info screen so a new scan starts from empty data.
				ContextDataManager.clearEntries();
				context.showScreen(ScreenFactory.createOperationInfoScreen(ac));
			} else if (started && !AbstractFlowManager.getInstance().retained) {
				// The OTP setting "multiple OTPs" is not in the profile (ConfigParser reads none), so it is off.
				boolean multipleOtpsStatus = false;
				// The strict flag is read from the flow manager's current token, which must be set
				// here.
				boolean strictOtpActivation = AbstractFlowManager.getInstance().getCurrentToken().isStrictOtpActivation();
				if (multipleOtpsStatus && !strictOtpActivation) {
					StorageManager.getInstance().getData().getItems().add(AbstractFlowManager.getInstance().getSelectedCard());
					StorageManager.getInstance().save();
					AbstractFlowManager.getInstance().setCurrentToken(null);
					render();
				} else {
					// Credentials are cleared before the activation is aborted.
					clearCredentials();
					AbstractFlowManager.getInstance().abortActivation();
				}
			} else if (context.getOperation() == 9 || context.getOperation() == 15
					|| TransactionRules.isAllowed(true) || TransactionRules.isRepeatActivation() || AbstractFlowManager.getInstance().retained) {
				// The remaining operations and rule combinations fall back to the superclass
				// handling.
				super.finishFlow();
			} else {
				showDefaultScreen();
			}
		} catch (ControllerException e) {
			// Errors from any branch, including the parse error mapped above, are shown with the
			// plain dialog.
			context.showError(PopupFactory.createExceptionDialog(e));
		}

	}

	@Override
	protected void showNextScreen() {
		// Session state is updated first so the checks below see it.
		updateSessionState();

		ActivityContext activityContext = (ActivityContext) this.activeProfile;
		StandardActivation standardActivation = activityContext.getParameters();

		// A pending profile either shows an offline screen or fetches activation data; otherwise
		// the screen depends on the UI settings.
		if (standardActivation.isPending()) {

			if (TransactionRules.isAllowed(true)) {// Offline
				// With exactly one attempt the back screen is shown; any other count shows the
				// identifier default screen.
				if (standardActivation.getOptions().getAttempts() == 1) {
					context.showScreen(ScreenFactory.createOperationBackScreen(activityContext));
				} else {
					context.showScreen(ScreenFactory.createIdentifierDefaultScreen(standardActivation));
				}
			} else {
				// The task gets null for all three credentials, since none have been entered yet.
				BackgroundTask task = new ActivationTask(this.context, null, null, null);
				task.start(ActivationTask.class.getName(), standardActivation.getLabel("GetActivationDataWaitMessage").getText(),
						"GetActivationDataWaitMessage");
			}

		} else {
			// An attempt count of 0 wins over image capture; with image capture enabled the info
			// screen is shown, otherwise an empty data screen with the scanned flag false.
			if (standardActivation.getUiSettings().getAttemptCount() == 0) {
				context.showScreen(ScreenFactory.createActivationDetailsDefaultScreen(activityContext));
			} else if (AbstractFlowManager.getInstance().isImageCaptureEnabled()) {
				context.showScreen(ScreenFactory.createOperationInfoScreen(activityContext));
			} else {
				context.showScreen(ScreenFactory.createActivationDataScreen(activityContext, null, null, null, null, null, null, false));
			}
		}
	}
}
