/*
 * Static helpers for password-protected operations on the stored request entries: verifying and
 * changing passwords, generating one-time passwords, responses and signatures, and turning parser
 * return codes into localized error results. Most operations follow one pattern. They read the
 * current entry from AbstractFlowManager and pass its encrypted data and data fields, with a key
 * from DeviceCrypto, to MessageParser. They then write the returned decrypted data back into the
 * entry, persist it through StorageManager and throw a ControllerException when the return code is
 * non-zero. Error texts come from an ActivationTemplate, with placeholders such as %_MinLength_%
 * or %_RemainingTries_% filled in. A successful generation or password change stores the password
 * used in SecureKeyCache, which later calls read back when no password is supplied.
 */
package app.auth;

import com.cyvevex.obneza.sdk.utils.clientscore.ClientScoreSDKException;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import activation.RequestEntry;
import app.activation2.ActivationProfile;
import app.activation2.ActivationSection;
import app.activation2.ResponseConfig;
import app.dtf.DtfTokens;
import app.fad.FadDocument;
import app.fad.StringUtil;
import app.response.EncryptedResponse;
import app.response.ExtraDataResponse;
import app.response.NamedResponse;
import app.response.PairedResponse;
import app.response.PayloadResponse;
import app.response.StringResponse;
import app.response.SyncResponse;
import app.rules.TransactionRules;
import app.screens.ActionScreen;
import app.screens.TransactionSigningScreen;
import crypto.StringUtils;
import obneza.codec.ActivationData;
import lombok.SneakyThrows;
import parser.MessageParser;
import app.net.request.ServerRequest;
import result.ErrorResult;
import score.ScoreItem;
import score.ScoreSet;
import app.score.ScoreSettings;
import app.style.ActivationTemplate;

/**
 * All members are static and the class declares no fields, so all shared state lives in the
 * singletons it calls: the flow, storage and customization managers and SecureKeyCache.
 */
public final class PasswordHelper {

	/**
	 * Checks a password against the stored entries, leaving out the current one unless allApps is
	 * set, and reports one outcome only after every entry was tried. An empty password or an empty
	 * entry list returns at once without any check. Errors rank ApplicationLocked (-4030) over
	 * PasswordWrong (-4029) over any other non-zero code. For example, one entry returning -4029
	 * and another returning -4030 gives ApplicationLocked.
	 */
	@SneakyThrows
	public static void verifyPasswordForApps(String password, ActivationTemplate activationTemplate, boolean allApps) {
		if (StringUtils.isEmpty(password)) {
			return;
		}

		List<RequestEntry> requestEntries = StorageManager.getInstance().getEntryStore().getEntries();
		if (requestEntries == null || requestEntries.size() <= 0) {
			return;
		}

		// indexOf returns -1 when the current entry is not in the list, so in that case no entry
		// is skipped even with allApps false.
		int requestIndex = requestEntries.indexOf(AbstractFlowManager.getInstance().getCurrentEntry());
		ExtraDataResponse response = null;
		boolean appsLocked = false;
		boolean passwordOK = true;
		// -1 marks "no other error": only a non-zero code other than -4029 and -4030 overwrites
		// it, and a later entry's code replaces an earlier one's.
		int returnCode = -1;
		int remainingTries = -1;

		for (int i = 0; i < requestEntries.size(); i++) { 
			// unless allApps is set, the current entry is skipped
			if (!allApps&&i==requestIndex) {
				continue;
			}
			RequestEntry reqEntry = requestEntries.get(i);
			// Each entry is verified with its own entry key, not with the device key that the OTP
			// paths use.
			String url = DeviceCrypto.getInstance().getEntryKey(reqEntry);
			response = MessageParser.verifyPassword(reqEntry.getEncryptedData(), reqEntry.getDataFields(),
					password, url);
			// Every entry's encrypted data is replaced by the parser's decrypted data, and the
			// store is saved once after the loop, before any error is thrown.
			reqEntry.setEncryptedData(response.getDecryptedData());
			if (response.getReturnCode() == -4029) {
				// remainingTries keeps the count from the last entry that answered -4029, and that
				// count fills %_RemainingTries_% in the PasswordWrong text below.
				remainingTries = response.getRemainingTries();
				passwordOK = false;
			} else if (response.getReturnCode() == -4030) {
				appsLocked = true;
			} else if (response.getReturnCode() != 0) {
				returnCode = response.getReturnCode();
			}
		}
		StorageManager.getInstance().save();
		if (appsLocked) {
			String errorDescr = (activationTemplate != null ? activationTemplate
					.getError("ApplicationLocked").getText()
					: "ApplicationLocked");
			throw new ControllerException(
					"ApplicationLocked", errorDescr);
		} else if (!passwordOK) {
			String errorDescr = (activationTemplate != null ? activationTemplate
					.getError("PasswordWrong").getText()
					: "PasswordWrong");
			String errorMessage = StringUtil.replaceAll(errorDescr,
					"%_RemainingTries_%",
					Integer.toString(remainingTries));
			throw new ControllerException(
					"PasswordWrong", errorMessage);
		} else if (returnCode != -1) {
			// The message is built through getErrorMessageFromResult from the response left in
			// response after the loop, with 0 as the transaction index.
			throw new ControllerException(getErrorMessageFromResult(activationTemplate, response, 0));
		}
	}


	/**
	 * Verifies the password against the current entry only. It has the same empty-password early
	 * return and the same write-back of decrypted data as verifyPasswordForApps. Codes are checked
	 * in the order -4029, -4030, then any other non-zero value, and StorageManager.save runs only
	 * when the code is 0.
	 */
	@SneakyThrows
	public static void verifyPassword(String password,
			ActivationTemplate activationTemplate) {
		if (StringUtils.isEmpty(password)) {
			return;
		}
		RequestEntry reqEntry = AbstractFlowManager.getInstance().getCurrentEntry();
		String url = DeviceCrypto.getInstance().getEntryKey(reqEntry);
		ExtraDataResponse response = MessageParser.verifyPassword(reqEntry.getEncryptedData(), reqEntry.getDataFields(),
				password, url);
		reqEntry.setEncryptedData(response.getDecryptedData());
		if (response.getReturnCode() == -4029) {
			int remainingTries = response.getRemainingTries();
			String errorDescr = (activationTemplate != null ? activationTemplate
					.getError("PasswordWrong").getText()
					: "PasswordWrong");
			String errorMessage = StringUtil.replaceAll(errorDescr,
					"%_RemainingTries_%", ""+remainingTries);
			throw new ControllerException(
					"PasswordWrong", errorMessage);
		} else if (response.getReturnCode() == -4030) {
			String errorDescr = (activationTemplate != null ? activationTemplate
					.getError("ApplicationLocked").getText()
					: "ApplicationLocked");
			throw new ControllerException(
					"ApplicationLocked", errorDescr);
		} else if (response.getReturnCode() != 0) {
			// -1 is passed instead of the response's own code, so buildErrorMessage takes its
			// default branch and the InternalError text shows -1 as the code.
			throw new ControllerException(getErrorMessageAt(activationTemplate, -1, 0));
		}
		StorageManager.getInstance().save();
	}
	
	/**
	 * Generates a one-time password for the current entry from the entry store time and the device
	 * key, and returns the parser's name field as the result. updateTimeShift is handed to
	 * getTime; generateOtp always passes false.
	 */
	@SneakyThrows
	public static String generateOtpFor(String password, String challenge,
			boolean updateTimeShift) {

		NamedResponse response;
		FadDocument fad = StorageManager.getFadDocument();
		ActivationProfile profile = AbstractCustomizationManager
				.getActiveProfile().getActivations();
		int pinSize = 0;
		// Only the first activation section's profile supplies the error texts and the retry
		// count. With no activation profile, config stays null and the error ids themselves are
		// used as texts.
		ResponseConfig config = profile != null ? ((ActivationSection) profile
				.getActivationSections().get(0)).getProfile() : null;

		// Only null falls back to the cached secret. An empty string is kept and, when the FAD
		// document requires a password, fails with PasswordEmpty.
		if (password == null) {
			password = SecureKeyCache.getSecret();
		}
		if (fad != null && fad.isPasswordRequired() && StringUtils.isEmpty(password)) {
			throw new ControllerException("PasswordEmpty",
					(config != null ? config.getError("PasswordEmpty").getText()
							: "PasswordEmpty"));
		}

		byte[] encryptedData = AbstractFlowManager.getInstance().getCurrentEntry().getEncryptedData();
		byte[] dataFields = AbstractFlowManager.getInstance().getCurrentEntry().getDataFields();
		long time = StorageManager.getInstance()
				.getEntryStore().getTime(updateTimeShift);
		if (config != null) {
			// pinSize stays 0 without a config; otherwise the value of getRetryCount() is what the
			// parser receives in this argument.
			pinSize = config.getRetryCount();
		}

		response = MessageParser.generateOtp(encryptedData, dataFields,
				password, time, pinSize,
				DeviceCrypto.getInstance().getKey(), challenge);

		// handleReturnCode saves the entry's new data and throws on a non-zero code, so the
		// password is cached below only after a successful generation.
		handleReturnCode(config, response, false, null,
				pinSize, (byte) 0);

		SecureKeyCache.store(password);

		return response.getName();

	}

	
	/**
	 * Builds three weighted score sets and lets ClientScoreCalculator reduce them to one byte.
	 * set1 combines "flow type is 2" under the rooting weight with a platform version mismatch.
	 * set2 combines "no password required" with the password weight and, when the keystore is
	 * available, the biometry item. set3 holds only "geolocation disabled". Each set is checked
	 * against its own threshold from ScoreSettings.
	 */
	public static byte computeClientScore(ActivationTemplate errorTemplate,int appId) throws ControllerException {
		try {
			ScoreSettings src = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getStorageHelper();
			Vector<ScoreItem> items = new Vector<ScoreItem>();

			items.add(new ScoreItem(AbstractFlowManager.getInstance().getFlowType() == 2,
					(float) src.getRootingWeight()));

			String uniqueId = AbstractScoringManager.getInstance().getUniqueId();
			boolean doesnotmatch = false;
			float score = 0;
			// The scoring state picks which version string and weight apply: states 0 to 3 each
			// select one platform-specific pair from ScoreSettings. Any other state leaves
			// doesnotmatch false and score 0, so the item is neither flagged nor weighted.
			switch (AbstractScoringManager.getInstance().getState()) {
			case 0:
				doesnotmatch = !StringUtil.isEqual(uniqueId, src.getAndroidVersion());
				score = (float) src.getAndroidWeight();
				break;

			case 1:
				doesnotmatch = !StringUtil.isEqual(uniqueId, src.getIosVersion());
				score = (float) src.getIosWeight();
				break;

			case 2:
				doesnotmatch = !StringUtil.isEqual(uniqueId, src.getBlackBerryVersion());
				score = (float) src.getBlackBerryWeight();
				break;

			case 3:
				doesnotmatch = !StringUtil.isEqual(uniqueId, src.getWindowsPhoneVersion());
				score = (float) src.getWindowsPhoneWeight();
				break;
			}

			// The version item joins the rooting item in the same vector, so both count toward
			// set1's rooting threshold.
			items.addElement(new ScoreItem(doesnotmatch, score));
			ScoreSet set1 = new ScoreSet(items, (float) src.getRootingThreshold());

			items = new Vector<ScoreItem>();
			items.addElement(new ScoreItem(!StorageManager.getFadDocument().isPasswordRequired(),
					(float) src.getPasswordWeight()));

			// Biometry only counts when the keystore is available; otherwise set2 holds just the
			// password item.
			if (Keystore.getInstance().isAvailable()) {
				items.addElement(new ScoreItem(!TransactionRules.hasDisabledOption(),
						(float) src.getBiometryWeight()));
			}
			ScoreSet set2 = new ScoreSet(items, (float) src.getUserThreshold());

			items = new Vector<ScoreItem>();
			items.addElement(new ScoreItem(!AbstractGeolocationManager.getInstance()
					.isEnabled(), (float) src.getGeolocationWeight()));

			ScoreSet set3 = new ScoreSet(items,
					(float) src.getContextThreshold());

			byte clientScore = com.cyvevex.obneza.sdk.utils.clientscore.ClientScoreCalculator.calculateScore(set1, set2, set3);

			return clientScore;
		} catch (ClientScoreSDKException e) {
			// SDK failures use the passed template's InternalError text with the SDK's error code
			// in %_ErrorCode_%; with a null template the bare string "InternalError" is the text.
			String errorDescr = (errorTemplate != null ? errorTemplate
					.getError("InternalError").getText()
					: "InternalError");

			String errorMessage = StringUtil.replaceAll(errorDescr,
					"%_ErrorCode_%", Integer.toString(e.getErrorCode()));

			throw new ControllerException(errorMessage, e);
		} catch (Exception e) {
			// Any other exception, including one thrown while reading the settings above, takes
			// its text from the active profile's activation settings instead of errorTemplate.
			String message = AbstractCustomizationManager
					.getActiveProfile().getActivationSettings().getError("InternalError")
					.getText();
			throw new ControllerException("InternalError", message,
					e);
		}
	}


	/**
	 * Checks a password's character class against two TransactionRules flags and throws with the
	 * matching token. An existing password is checked against the level rules, a new one against
	 * the mode rules. The numeric check runs first, so a password breaking both rules reports
	 * numericToken. The token serves both as the exception id and as the template error key;
	 * without a template the token itself is the text.
	 */
	@SneakyThrows
	public static void checkPasswordCharacters(String password,
			String alphanumericToken, String numericToken,
			ActivationTemplate errorTemplate, boolean newPassword) {
		boolean withNumber = TransactionRules.isLevelThree();
		boolean withAlphanumeric = TransactionRules.isLevelTwo();
		if (newPassword) {
			withNumber=TransactionRules.isModeThree();
			withAlphanumeric=TransactionRules.isModeTwo();
		}
		if (withNumber && !StringUtils.isNumeric(password)) {
			throw new ControllerException(numericToken,
					(errorTemplate != null ? errorTemplate.getError(
							numericToken).getText() : numericToken));
		}
		if (withAlphanumeric && !StringUtils.isAlphanumeric(password)) {
			throw new ControllerException(alphanumericToken,
					(errorTemplate != null ? errorTemplate.getError(
							alphanumericToken).getText()
							: alphanumericToken));
		}
	}
	
	


	/**
	 * Computes a token response for the current entry with the device key. A non-zero code becomes
	 * an error whose device status argument is activationData.messageType, which selects among the
	 * signature and image texts for -4071 and -4068 to -4070.
	 */
	public static String getTokenResponse(ActivationData activationData,
			ActivationTemplate errorTemplate) throws ControllerException {
		StringResponse response = MessageParser.computeTokenResponse(AbstractFlowManager.getInstance().getCurrentEntry().getEncryptedData(),
				AbstractFlowManager.getInstance().getCurrentEntry().getDataFields(), activationData,
				DeviceCrypto.getInstance().getKey());

		if (response.getReturnCode() != 0) {
			throw new ControllerException(getErrorMessageFor(errorTemplate, response.getReturnCode(), activationData.messageType));
		}
		return response.getText();

	}


	/**
	 * Shorthand for handleReturnCode with no policy string, so any password-policy lookup during
	 * error building uses the stored FAD document.
	 */
	public static void handleResultCode(ActivationTemplate errorTemplate,
			EncryptedResponse response, boolean formatError, int transactionIndex,
			byte deviceStatus) {
		handleReturnCode(errorTemplate, response, formatError, null,
				transactionIndex, deviceStatus);
	}

	/**
	 * Writes back decrypted data when the response carries any, saves the store in every case,
	 * then throws for any non-zero return code. A null response counts as code -1, which is
	 * non-zero. transactionIndex is passed on as buildErrorMessage's formatType.
	 */
	@SneakyThrows
	public static void handleReturnCode(ActivationTemplate errorTemplate,
			EncryptedResponse response, boolean formatError,
			String policyString, int transactionIndex, byte deviceStatus) {
		if ((response!=null? response.getDecryptedData():null) != null) {
			AbstractFlowManager.getInstance().getCurrentEntry().setEncryptedData(response.getDecryptedData());
		}
		// Saving before the code check keeps the written-back data even when the call then throws.
		StorageManager.getInstance().save();
		if ((response!=null? response.getReturnCode():-1) != 0) {
			throw new ControllerException(buildErrorMessage(errorTemplate,
					response, formatError, deviceStatus, policyString,
					transactionIndex));
		}
	}

	
	/**
	 * Reads the payload stored in the entry, passing 1 as the byte argument and the entry's own
	 * key. Returns null on any non-zero code, so callers must test for null rather than catch an
	 * exception.
	 */
	public static ActivationData readApplicationData(RequestEntry reqEntry,
			String password) {
		PayloadResponse responseData = MessageParser.readPayload(
				reqEntry.getEncryptedData(), reqEntry.getDataFields(), password,
				(byte) 1,
				DeviceCrypto.getInstance()
						.getEntryKey(reqEntry));
		if (responseData.getReturnCode() == 0) {
			return responseData.getPayload();
		}
		return null;
	}
	
	/**
	 * Generates a response for the given application index from the entry store time, without
	 * updating the time shift. The password first passes through checkPasswordPolicy, which may
	 * swap in the cached secret or throw. With useClientScore the score is computed first, and
	 * computeClientScore may throw before the parser is reached.
	 */
	public static PairedResponse generateResponse(String password,
			ActivationData data, int index, ActivationTemplate errorTemplate,
			boolean useClientScore) throws ControllerException {
		PairedResponse response;

		password = checkPasswordPolicy(password, StorageManager.getFadDocument(),
				errorTemplate);

		RequestEntry reqEntry = AbstractFlowManager.getInstance().getCurrentEntry();

		String url = DeviceCrypto.getInstance().getEntryKey(reqEntry);

		long time = StorageManager.getInstance()
				.getEntryStore().getTime(false);
		if (useClientScore) {
			response = MessageParser.generateResponseWithScore(
					reqEntry.getEncryptedData(), reqEntry.getDataFields(), data, password,
					time, index, url,
					computeClientScore(errorTemplate, index));
		} else {
			response = MessageParser.generateResponse(
					reqEntry.getEncryptedData(), reqEntry.getDataFields(), data, password,
					time, index, url);
		}

		handleResultCode(errorTemplate, response, false, index,
				(byte) 0);

		SecureKeyCache.store(password);

		return response;
	}

	
	/**
	 * Starts from the copy() of the screen's text resources and passes it to
	 * PostdHelper.appendPostd. fillTemplate fills its tags afterwards.
	 */
	public static ServerRequest getTemplate(ActionScreen screen) {
		ServerRequest request = screen
				.getSettings().getTextResources().copy();
		PostdHelper.appendPostd(request);
		return request;
	}

	/**
	 * Returns the effective password: the given one, or the cached secret when the given one is
	 * empty. Checks run only when a FAD document exists and requires a password, in this order:
	 * non-empty, character class, minimum length, then verification against all entries when
	 * TransactionRules.allEntriesValid(). With minimum length 6, "1234" throws PasswordTooShort
	 * with %_MinLength_% set to 6. Otherwise the value is returned unchecked, possibly null or
	 * empty.
	 */
	@SneakyThrows
	private static String checkPasswordPolicy(String password,
			FadDocument fadDoc, ActivationTemplate errorTemplate) {
		String currentPassword = password;
		if (StringUtils.isEmpty(password)) {
			currentPassword = SecureKeyCache.getSecret();
		}
		if (fadDoc != null && fadDoc.isPasswordRequired()) {
			if (StringUtils.isEmpty(currentPassword)) {
				throw new ControllerException("PasswordEmpty",
						(errorTemplate != null ? errorTemplate.getError("PasswordEmpty").getText()
								: "PasswordEmpty"));
			}
			// The character check and the shared-password check see the effective password, the
			// cached one when none was entered.
			checkPassword(currentPassword, "PasswordCharactersNotAlphanumeric",
					"PasswordCharactersNotNumeric",
					errorTemplate);

			int minLength = fadDoc.getMinPasswordLength();
			if (currentPassword.length() < minLength) {
				String errorDescr = (errorTemplate != null ? errorTemplate
						.getError("PasswordTooShort").getText()
						: "PasswordTooShort");
				String errorMessage = StringUtil.replaceAll(errorDescr,
						"%_MinLength_%", Integer.toString(minLength));
				throw new ControllerException(
						"PasswordTooShort", errorMessage);
			}
			if (TransactionRules.allEntriesValid()) {
				// Passing true makes verifyPasswordForApps check the current entry as well.
				verifyPasswordForApps(currentPassword, errorTemplate, true); // check that the password is valid for the associated apps
			}

		}
		return currentPassword;
	}

	/**
	 * Maps a return code to an ErrorResult without a caller-supplied template. When no
	 * customization manager exists, the id is null and the text is a fixed sentence: code -4100
	 * gives "An internal error occurred with code : -4100.". Otherwise the active profile's
	 * activation settings serve as the template.
	 */
	public static ErrorResult buildErrorFromCode(EncryptedResponse response)
	throws ControllerException {
		ErrorResult error;

		if (AbstractCustomizationManager.getInstance() == null) {
				String errorDescr = "An internal error occurred with code : %_ErrorCode_%.";
				String errorMessage = StringUtil.replaceAll(errorDescr,
						"%_ErrorCode_%",
						Integer.toString(response.getReturnCode()));
				error = new ErrorResult(null, errorMessage);
		} else {
			ActivationTemplate errorTemplate = AbstractCustomizationManager
					.getActiveProfile()
					.getActivationSettings();
			error = buildErrorMessage(errorTemplate, response, false,
					(byte) 0, null, 0);
		}
		return error;
	}

	/**
	 * Returns the counter of the info whose application index equals idx. The loop does not stop
	 * at a match, so the last match wins, and 0 is returned when none matches.
	 */
	private static long findAppCounter(SyncResponse responseSync, int idx) {
		long counter = 0;
		for (int j = 0; j < responseSync.getInfos().length; j++) {
			SyncResponse.ResponseInfo info = responseSync
					.getInfos()[j];
			if (info.getApplicationIndex() == idx) {
				counter = info.getCounter();
			}
		}
		return counter;
	}

	/**
	 * Fills the screen's request template with the serial number, the sequence number, the OTP
	 * text and the extra data values, and with challenge and user identifier when they apply.
	 * extraData[i] replaces DtfTokens.tokens[i], so extraData must not be longer than the token
	 * array.
	 */
	public static ServerRequest fillTemplate(ActionScreen screen,
			String response, String[] extraData) {
		ServerRequest template = getTemplate(screen);

		FadDocument fadDoc = StorageManager.getFadDocument();
		StringUtil.replaceTag(template,
				"%_SerialNumber_%", (fadDoc != null ? fadDoc.getSerialNumber()
						: ""));
		// Unlike the serial number line above, this reads the FAD document again without a null
		// check, so a stored FAD document is required at this point.
		StringUtil.replaceTag(
				template,
				"%_SequenceNumber_%",
				Integer.toString(StorageManager.getFadDocument().getSequenceNumber()));
		StringUtil.replaceTag(template, "%_OTP_%", response);

		if (extraData != null) {
			for (int i = 0; i < extraData.length; i++) {
				StringUtil.replaceTag(template, DtfTokens.tokens[i], extraData[i]);
			}
		}

		// When the rule holds for the selected index, %_Challenge_% gets extraData[0], the same
		// value that already replaced the first DTF token.
		if (fadDoc!=null&&TransactionRules.isSingleWithMatch(fadDoc,
				screen.getSelectedIndex())) {
			StringUtil.replaceTag(template, "%_Challenge_%",
					(extraData != null ? extraData[0] : null));
		}

		String userIdentifier = AbstractFlowManager
				.getInstance().getCurrentEntry().getUserIdentifier();
		// With an empty user identifier the %_UserIdentifier_% tag is left in place.
		if (!StringUtils.isEmpty(userIdentifier)) {
			StringUtil
					.replaceTag(template, "%_UserIdentifier_%", userIdentifier);
		}
		return template;
	}

	public static Hashtable<String, String> getCurrentProperties() {
		RequestEntry entry = AbstractFlowManager.getInstance().getCurrentEntry();
		return getAccountProperties(entry);
	}

	/**
	 * Collects an entry's sync information into a string table. It holds the serial number, an
	 * optional sequence number, the identifier and user id when not empty, and APPCOUNTER_<index>
	 * keys for active applications that have a counter. GMTTIME and CSTIMESHIFT are added when any
	 * application considered is time based.
	 */
	public static Hashtable<String, String> getAccountProperties (RequestEntry entry) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		SyncResponse responseSync = MessageParser.getSyncInfo(entry.getEncryptedData(), entry.getDataFields());
		table.put("SERIALNUMBER", responseSync.getSerialNumber());

		if (responseSync.hasSequenceNumber()) {
			table.put("SEQUENCENUMBER",
					Integer.toString(responseSync.getSequenceNumber()));
		}

		String identifier = entry.getIdentifier();
		if (!StringUtils.isEmpty(identifier)) {
			table.put("IDENTIFIER", identifier);
		}
		String userId = entry.getUserIdentifier();
		if (!StringUtils.isEmpty(userId)) {
			table.put("USERID", userId);
		}

		List<Object> screens = AbstractCustomizationManager.getActiveProfile()
				.getApplications().getItems();
		boolean synchronize=false;
		// With all entries valid and a secondary item, every active info from getInfos() counts.
		// Otherwise only the applications linked to usable screens of the active profile count.
		if (TransactionRules.allEntriesValid()&&TransactionRules.hasSecondaryItem()) {
			SyncResponse.ResponseInfo[] infos = responseSync.getInfos();
			for (int entryId = 0; entryId < infos.length; entryId++) {
				if (infos[entryId].isActive()) {
					if (infos[entryId].isTimeBased()) {
						synchronize = true;
					}
					if (infos[entryId].hasCounter()) {
						// The application index is cast to int so the key holds its number, for
						// example APPCOUNTER_3.
						table.put("APPCOUNTER_" + (int) infos[entryId].getApplicationIndex(),
							Long.toString(infos[entryId].getCounter()));
					}
				}
			}
		} else {
			boolean synchronize1 = false;
			boolean synchronize2 = false;

			for (int j = 0; j < screens.size(); j++) {
				if (screens.get(j) instanceof ActionScreen) {
					ActionScreen action_screen = ((ActionScreen) screens.get(j));
					if (!TransactionRules.isEntryUsable(action_screen)) continue;
					if (!action_screen.isReady()) continue;
			
					// getEntries() is indexed from 0 while the selected index counts from 1, so
					// index 1 reads element 0; a selected index of 0 would be out of range.
					SyncResponse.ResponseInfo info = responseSync.getEntries()[action_screen.getSelectedIndex() - 1];
					if (info == null) continue;
					if (!info.isActive()) continue;
					if (info.isTimeBased()) synchronize1=true;
					if (info.hasCounter()) {
						// The counter comes from findAppCounter over getInfos(), not from the info
						// read above.
						table.put("APPCOUNTER_"
								+ action_screen.getSelectedIndex(), Long
								.toString(findAppCounter(responseSync,
										action_screen.getSelectedIndex())));
					}
					continue;
				}
				if (screens.get(j) instanceof TransactionSigningScreen) {
					TransactionSigningScreen tsScreen=((TransactionSigningScreen) screens.get(j));
					if (!TransactionRules.isItemValid(tsScreen)) continue;
					
					// A transaction signing screen links two applications, its pending count and
					// its list index, both counted from 1. Both must be present and active, or the
					// whole screen is skipped.
					SyncResponse.ResponseInfo info1 = responseSync.getEntries()[tsScreen.getPendingCount() - 1];
					SyncResponse.ResponseInfo info3 = responseSync.getEntries()[tsScreen.getListIndex() - 1];
					if (info1 == null || !info1.isActive()) continue;
					if (info3 == null || !info3.isActive()) continue;
					if (info1.isTimeBased() || info3.isTimeBased()) synchronize2=true;
					if (info1.hasCounter()) {
						table.put("APPCOUNTER_" + tsScreen.getPendingCount(), Long
							.toString(findAppCounter(responseSync, tsScreen.getPendingCount())));
					}
					if (info3.hasCounter()) {
						table.put("APPCOUNTER_" + tsScreen.getListIndex(), Long
								.toString(findAppCounter(responseSync, tsScreen.getListIndex())));
					}
				}
			
			}
			// Either screen type being time based turns on the time properties below.
			synchronize=synchronize1||synchronize2;
		}
		if (synchronize) {
			/* Add current time to props */
			table.put("GMTTIME", Long.toString(responseSync.getGmtTime()));

			/* Add time shift to props */
			table.put("CSTIMESHIFT", String
					.valueOf(AbstractFlowManager.getInstance().getTimeShift()));
		}
		return table;
	}

	/**
	 * Uses the stored FAD document when no policy string is given, otherwise parses the string. A
	 * parse failure becomes a ControllerException whose message is built from the parse error
	 * code, with formatType passed on as the transaction index.
	 */
	private static FadDocument parsePasswordPolicy(
			ActivationTemplate errorTemplate, String policyString, int formatType) throws ControllerException {
		FadDocument fadDoc;

		if (policyString == null) {
			fadDoc = StorageManager.getFadDocument();
		} else {
			try {
				fadDoc = new FadDocument(policyString);
			} catch (FadParseException e) {
				throw new ControllerException(getErrorMessageFromResult(errorTemplate, new EncryptedResponse(e.errorCode),formatType), e);
			}
		}
		return fadDoc;
	}

	/**
	 * Maps a parser return code to an error id and a localized text from the template. Some codes
	 * take their id from formatError or deviceStatus. -4026 and -4035 fill %_MinLength_% from the
	 * password policy, and unknown codes use InternalError with the code in %_ErrorCode_%. A null
	 * template gives an ErrorResult with null id and text. Any exception raised during the lookup,
	 * including a policy parse error, is rethrown wrapped in a ControllerException.
	 */
	private static ErrorResult buildErrorMessage(ActivationTemplate errorTemplate,
			EncryptedResponse response, boolean formatError, byte deviceStatus,
			String policyString, int formatType) throws ControllerException {
		String errorId;
		String errorDescr;

		if (errorTemplate != null) {
			try {
				switch (response.getReturnCode()) {
				case -4524:
					errorId = "ActivationPasswordInvalid";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4023:
					// formatError switches -4023, -4013 and -4012 from the activation code texts
					// to the password or activation data texts.
					errorId = (formatError ? "ActivationPasswordInvalid"
							: "ActivationCodeInvalid");
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4074:
					errorId = "MultiDeviceLicenseActivationMessageGroupIncorrect";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4065:
					errorId = "DataFieldsNotContiguous";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4063:
					errorId = "TokenDerivationNotSupported";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4044:
					errorId = "DataFieldsCharactersInvalid";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4035:
					// The challenge minimum is the first of the minimum lengths in the application
					// info for formatType; a first value of 4 turns %_MinLength_% into 4.
					byte minChallengeLength = parsePasswordPolicy(errorTemplate,
							policyString, formatType).getApplicationInfo(formatType)
							.getMinimumLengths()[0];
					errorId = "ChallengeTooShort";
					errorDescr = StringUtil.replaceAll(
							errorTemplate.getError(errorId).getText(),
							"%_MinLength_%", Integer.toString(minChallengeLength));
					break;
				case -4077:
					errorId = "MultiDeviceInstanceActivationMessageDeviceIdIncorrect";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4076:
					errorId = "MultiDeviceInstanceActivationMessageLicenseIncorrect";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4026:
					errorId = "PasswordTooShort";

					int minLength = parsePasswordPolicy(errorTemplate,
							policyString,formatType).getMinPasswordLength();
					errorDescr = StringUtil.replaceAll(
							errorTemplate.getError(errorId).getText(),
							"%_MinLength_%", Integer.toString(minLength));
					break;
				case -4025:
					errorId = "PasswordEmpty";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4010:
					errorId = "SerialNumberIncorrectLength";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4009:
					errorId = "SerialNumberEmpty";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4071:
					// deviceStatus picks the message kind: 0 license activation, 1 instance
					// activation, 2 deactivate, 3 transaction. Any other value gives a null id.
					if (deviceStatus == 0) {
						errorId = "MultiDeviceLicenseActivationMessageSignatureNotValid";
					} else if (deviceStatus == 1) {
						errorId = "MultiDeviceInstanceActivationMessageSignatureNotValid";
					} else if (deviceStatus == 3) {
						errorId = "TransactionMessageSignatureNotValid";
					} else if (deviceStatus == 2) {
						errorId = "DeactivateMessageSignatureNotValid";
					} else {
						errorId = null;
					}
					errorDescr = (errorId != null ? errorTemplate.getError(errorId).getText() : null);
					break;
				case -4070:
				case -4069:
				case -4068:
					if (deviceStatus == 0) {
						errorId = "MultiDeviceLicenseActivationMessageImageNotValid";
					} else if (deviceStatus == 1) {
						errorId = "MultiDeviceInstanceActivationMessageImageNotValid";
					} else if (deviceStatus == 3) {
						errorId = "TransactionMessageImageNotValid";
					} else if (deviceStatus == 2) {
						errorId = "DeactivateMessageNotValid";
					} else {
						errorId = null;
					}
					errorDescr = (errorId != null ? errorTemplate.getError(errorId).getText() : null);
					break;
				case -4030:
					errorId = "ApplicationLocked";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4029:
					errorId = "PasswordWrong";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4028:
					errorId = "PasswordWeak";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4021:
				case -4015:
					errorId = "EventReactivationCounterIncorrectFormat";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4020:
				case -4014:
					errorId = "EventReactivationCounterIncorrectLength";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4019:
					errorId = "ActivationDataIncorrectFormat";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4018:
					errorId = "ActivationDataIncorrectLength";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4016:
					errorId = "EventReactivationCounterInvalid";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4013:
					errorId = (formatError ? "ActivationDataIncorrectFormat"
							: "ActivationCodeIncorrectFormat");
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4012:
					errorId = (formatError ? "ActivationDataIncorrectLength"
							: "ActivationCodeIncorrectLength");
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4003:
					errorId = "StaticVectorIncorrectFormat";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				case -4002:
				case -4001:
					errorId = "StaticVectorIncorrectLength";
					errorDescr = errorTemplate.getError(errorId).getText();
					break;
				default:
					errorId = "InternalError";
					errorDescr = StringUtil.replaceAll(
							errorTemplate.getError(errorId).getText(),
							"%_ErrorCode_%",
							Integer.toString(response.getReturnCode()));
				}
				/* Replace error message parameters */
				if (errorDescr.indexOf("%_RemainingTries_%") != -1) {
					// Any text containing %_RemainingTries_% gets the policy's remaining tries,
					// whatever the code, which also covers the -4029 PasswordWrong text.
					errorDescr = StringUtil.replaceAll(errorDescr,
							"%_RemainingTries_%", Integer
							.toString(parsePasswordPolicy(errorTemplate,
									policyString, formatType).getRemainingTries()));
				}
			} catch (Exception e) {
				// The caught exception is kept as the cause, and its message becomes the new
				// exception's message.
				throw new ControllerException(e.getMessage(), e);
			}
		} else {
			errorId = null;
			errorDescr = null;
		}/* Else the error template is not valid */
		return new ErrorResult(errorId, errorDescr);
	}


	/**
	 * Generates a signature or an application OTP for the given index, using the flow manager's
	 * time shift. The signature path is taken only when the FAD document's application info for
	 * the index has data fields and extraData is given; otherwise an OTP is generated. Each path
	 * has a client-score variant, and the password is cached only after handleResultCode succeeds.
	 */
	public static PairedResponse generateChallengeResponse(
			ActivationTemplate errorTemplate, int index, String password,
			String[] extraData, boolean clientScore) throws ControllerException {
		PairedResponse response;

		FadDocument fadDoc = StorageManager.getFadDocument();
		password = checkPasswordPolicy(password, fadDoc, errorTemplate);

		SyncResponse.ResponseInfo providerEntryInfo = null;
		if (fadDoc != null) {
			providerEntryInfo = fadDoc
					.getApplicationInfo(index);
		}
		byte dt;

		if (fadDoc != null) {
			dt = fadDoc.getAlgorithmType();
		} else {
			dt = 0;
		}

		String url;

		// The device key is used when the algorithm type is at least 3 and not 56, or whenever
		// TransactionRules requires it. Type 3 always uses the key, while types 56 and 2 use it
		// only when required. Without a FAD document the type counts as 0.
		if ((dt != 56)
				&& (dt >= 3)
				|| TransactionRules
						.isDeviceKeyRequired()) {
			url = DeviceCrypto.getInstance().getKey();
		} else {
			url = null;
		}

		if ((providerEntryInfo != null) && providerEntryInfo.getDataFieldCount() > 0
				&& (extraData != null)) {

			// Null values in the first getDataFieldCount() slots become empty strings in place, so
			// the caller's array is changed and must hold at least that many elements.
			for (int i = 0; i < providerEntryInfo.getDataFieldCount(); i++) {
				String data = extraData[i];
				if (data == null) {
					data = "";
				}
				extraData[i] = data;
			}

			if (clientScore) {
				response = MessageParser.generateSignatureWithScore(
					AbstractFlowManager.getInstance().getCurrentEntry().getEncryptedData(),
						AbstractFlowManager.getInstance().getCurrentEntry().getDataFields(),
					extraData, password, AbstractFlowManager.getInstance().getTimeShift(), index, url,
					computeClientScore(errorTemplate, index));
			} else {
				response = MessageParser.generateSignature(
					AbstractFlowManager.getInstance().getCurrentEntry().getEncryptedData(), AbstractFlowManager.getInstance().getCurrentEntry().getDataFields(),
					extraData, password, AbstractFlowManager.getInstance().getTimeShift(), index, url);
			}
		} else {

			if (clientScore) {
				response = MessageParser.generateApplicationOtpWithScore(
					AbstractFlowManager.getInstance().getCurrentEntry().getEncryptedData(), AbstractFlowManager.getInstance().getCurrentEntry().getDataFields(),
					password, AbstractFlowManager.getInstance().getTimeShift(), index, url, computeClientScore(
							errorTemplate, index));
			} else {
				response = MessageParser.generateApplicationOtp(
					AbstractFlowManager.getInstance().getCurrentEntry().getEncryptedData(), AbstractFlowManager.getInstance().getCurrentEntry().getDataFields(),
					password, AbstractFlowManager.getInstance().getTimeShift(), index, url);
			}
		}

		handleResultCode(errorTemplate, response, false, index, (byte) 0);

		SecureKeyCache.store(password);

		return response;
	}

	/**
	 * Changes the password on all entries or only the current one, after validating the inputs
	 * against the change-password screen's template. Checks run in order: emptiness, minimum
	 * length, characters of the old then the new password, then the confirmation when
	 * TransactionRules.isCompleteFlag() is true. The stored FAD document is used without a null
	 * check. The new password is cached only after every step succeeds.
	 */
	public static void changePassword(String oldPassword, String newPassword,
			String passwordConfirmation) throws ControllerException {
		ActivationTemplate errorTemplate = AbstractCustomizationManager
				.getActiveProfile().getSettings().getChangePasswordScreen();
		FadDocument fadDoc = StorageManager.getFadDocument();

		// An empty old password passes when no password is required; an empty new password is
		// always rejected.
		if (StringUtils.isEmpty(oldPassword) && fadDoc.isPasswordRequired()) {
			throw new ControllerException("OldPasswordEmpty", errorTemplate
					.getError("OldPasswordEmpty").getText());
		} else if (StringUtils.isEmpty(newPassword)) {
			throw new ControllerException("NewPasswordEmpty", errorTemplate
					.getError("NewPasswordEmpty").getText());
		}

		int minLength = fadDoc.getMinPasswordLength();

		// The old password's length is checked only when a password is required, while the new
		// one's is always checked, against the same minimum.
		if (fadDoc.isPasswordRequired() && oldPassword.length() < minLength) {
			String errorDescr = errorTemplate.getError("OldPasswordTooShort").getText();
			String errorMessage = StringUtil.replaceAll(errorDescr, "%_MinLength_%",
					Integer.toString(minLength));
			throw new ControllerException("OldPasswordTooShort",
					errorMessage);
		} else if (newPassword.length() < minLength) {
			String errorDescr = errorTemplate.getError("NewPasswordTooShort").getText();
			String errorMessage = StringUtil.replaceAll(errorDescr, "%_MinLength_%",
					Integer.toString(minLength));
			throw new ControllerException("NewPasswordTooShort",
					errorMessage);
		}
		// The last argument makes the old password face the level rules and the new one the mode
		// rules.
		checkPasswordCharacters(oldPassword,
				"OldPasswordCharactersNotAlphanumeric",
				"OldPasswordCharactersNotNumeric", errorTemplate,false);
		checkPasswordCharacters(newPassword,
				"NewPasswordCharactersNotAlphanumeric",
				"NewPasswordCharactersNotNumeric", errorTemplate,true);

		if (TransactionRules.isCompleteFlag()) {
			if (!newPassword.equals(passwordConfirmation)) {
				throw new ControllerException(
							"ConfirmationPasswordIncorrect", errorTemplate
							.getError("ConfirmationPasswordIncorrect")
							.getText());
			}
		}
		
		
		if (TransactionRules.allEntriesValid()) {
			/* Change the password for all entries */
			List<RequestEntry> requestEntries = StorageManager.getInstance().getEntryStore().getEntries();
			EncryptedResponse response;
			
			// passwordWrong starts true and is cleared by any entry returning -4029; a false value
			// then raises PasswordWrong. After the loop the errors rank ApplicationLocked, then
			// PasswordWeak, then PasswordWrong, then any other non-zero code as InternalError with
			// that code.
			boolean passwordWeak = false;
			boolean passwordWrong = true;
			boolean appsLocked = false;
			int returnCode =-1;
			for (int i = 0; i < requestEntries.size(); i++) {
				RequestEntry reqEntry = requestEntries.get(i);
				String url = DeviceCrypto.getInstance().getEntryKey(reqEntry);
				response = MessageParser.changePassword(reqEntry.getEncryptedData(),
						reqEntry.getDataFields(), oldPassword, newPassword, url);
				// Every entry takes the parser's decrypted data, and all are saved once before any
				// error is thrown.
				reqEntry.setEncryptedData(response.getDecryptedData());
				if (response.getReturnCode() == -4029) {
					passwordWrong = false;
				} else if (response.getReturnCode() == -4028) {
					passwordWeak = true;
				} else if (response.getReturnCode() == -4030) {
					appsLocked = true;
				} else if (response.getReturnCode() != 0) {
					returnCode = response.getReturnCode();
				}
			}

			StorageManager.getInstance().save();
			if (appsLocked) {
				String errorDescr = errorTemplate
						.getError("ApplicationLocked").getText();
				throw new ControllerException(
						"ApplicationLocked", errorDescr);
			}else if (passwordWeak) {
				String errorDescr = errorTemplate
						.getError("PasswordWeak").getText();
				throw new ControllerException(
						"PasswordWeak", errorDescr);
			}else if (!passwordWrong) {
				String errorDescr = errorTemplate
						.getError("PasswordWrong").getText();
				throw new ControllerException(
						"PasswordWrong", errorDescr);
			}else if (returnCode!=-1) {
				String errorDescr = errorTemplate
						.getError("InternalError").getText();
				String errorMessage = StringUtil.replaceAll(errorDescr, "%_ErrorCode_%", Integer.toString(returnCode));
				throw new ControllerException("InternalError", errorMessage);
			}

			// When the selected id differs from the pin mode, every entry takes the pin mode as
			// its password policy and the store is saved again.
			if (TransactionRules.getSelectedId()!=TransactionRules.getPinMode()) {
				RequestEntry entry;
				for (int i=0;i<requestEntries.size();i++) {
					entry = requestEntries.get(i);
					entry.setPasswordPolicy(TransactionRules.getPinMode());
				}
			    StorageManager.getInstance().save();
			}
		} else {
			// Single-entry change: handleResultCode saves and throws on failure, and only after it
			// returns is the selected card's policy updated.
			RequestEntry reqEntry = AbstractFlowManager.getInstance().getCurrentEntry();
			 String url = DeviceCrypto.getInstance().getEntryKey(reqEntry);
			EncryptedResponse response = MessageParser.changePassword(reqEntry.getEncryptedData(), reqEntry.getDataFields(), oldPassword,
					newPassword, url);

			handleResultCode(errorTemplate, response, false, 0, (byte) 0);

			if (TransactionRules.getSelectedId()!=TransactionRules.getPinMode()) {
				AbstractFlowManager.getInstance().getSelectedCard().setPasswordPolicy(TransactionRules.getPinMode());
				StorageManager.getInstance().save();
			}
		}

		SecureKeyCache.store(newPassword);
	}

	public static void setTimeShift(long serverTime) throws ControllerException {
		// Integer division by 1000 is applied before the shift is computed, so 12345 becomes 12;
		// the shift is then stored in the flow manager and saved.
		long newTimeShift = MessageParser.computeTimeShift(serverTime / 1000);

		AbstractFlowManager.getInstance()
				.setTimeShift(newTimeShift);

		StorageManager.getInstance().save();
	}

	public static String generateOtp(String password, String challenge)
	{
		// Passes false, so the entry store time is read without updating the time shift.
		return generateOtpFor(password, challenge, false);
	}

	public static void checkPassword(String password,
			String alphanumericToken, String numericToken,
			ActivationTemplate errorTemplate) {

		// Checks an existing password: false selects the level rules rather than the mode rules.
		checkPasswordCharacters(password, alphanumericToken,
				numericToken, errorTemplate,false);
	}


	public static ErrorResult getErrorMessage(int returnCode)
	throws ControllerException {
		// Goes through buildErrorFromCode, so it needs no template and works before customization
		// is loaded.
		return buildErrorFromCode(new EncryptedResponse(returnCode));
	}


	public static ErrorResult getErrorMessageFor(
			ActivationTemplate errorTemplate, int returnCode, byte type) 
	throws ControllerException {
		// type serves as the device status that selects the -4071 and -4068 to -4070 texts; no
		// policy string is given and format type 0 is used.
		return buildErrorMessage(errorTemplate, new EncryptedResponse(
				returnCode), false, type, null, 0);
	}


	public static ErrorResult getErrorMessageAt(
			ActivationTemplate errorTemplate, int returnCode,
			int transactionIndex) throws ControllerException {
		// Wraps the code in a response and uses transactionIndex as the format type for policy
		// lookups.
		return getErrorMessageFromResult(errorTemplate, new EncryptedResponse(returnCode),
				transactionIndex);
	}


	public static ErrorResult getErrorMessageFromResult(
			ActivationTemplate errorTemplate, EncryptedResponse response, int transactionIndex)
	throws ControllerException {
		// formatError false and device status 0 make code-dependent cases pick the activation code
		// and license activation texts.
		return buildErrorMessage(errorTemplate, response, false, (byte) 0, null,
				transactionIndex);
	}

	// The names the flow manager and the controllers use.

	public static Hashtable<String, String> createBackup(RequestEntry entry) {
		return getAccountProperties(entry);
	}

	public static Hashtable<String, String> createActiveBackup() {
		return getCurrentProperties();
	}

	public static void uploadBackup(String oldPassword, String newPassword,
			String passwordConfirmation) throws ControllerException {
		// The three values go to changePassword unchanged, with its checks and caching.
		changePassword(oldPassword, newPassword, passwordConfirmation);
	}

	public static void setTimeCorrection(long serverTime) throws ControllerException {
		setTimeShift(serverTime);
	}

	public static ServerRequest createEvent(ActionScreen screen) {
		return getTemplate(screen);
	}

	public static String generatePassword(String password, String challenge) {
		// Goes through generateOtp, so the time shift is not updated.
		return generateOtp(password, challenge);
	}
}
