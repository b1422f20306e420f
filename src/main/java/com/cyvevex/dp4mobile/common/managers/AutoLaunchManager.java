/*
 * Turns an incoming launch URI into an activation or authentication flow. handleUri runs the flow
 * manager's security checks and splits the URI into an action and lower-cased query parameters. It
 * then takes one of three paths: the app-to-app secure channel handler, an activation section
 * whose identifier matches the action, or an action screen on a stored card chosen by serial
 * number. Where URI parameters are submitted, they are validated for length and character set
 * before a controller is installed as the flow manager's current flow, so a rejected value leaves
 * the current flow unchanged. Each ControllerException raised along the way is routed by handleUri
 * either back through the secure channel handler or to the active view as an ErrorWrapper.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import java.util.Hashtable;
import java.util.List;

import display.ErrorWrapper;

import app.auth.PasswordHelper;

import activation3.ActivationController;
import activation3.ActivationController2;
import activation3.AuthenticationStep;
import activation3.LicenseActivationController;

import app.activation2.ActivationProfile;
import app.activation2.ActivationSection;
import app.activation2.ActivityContext;
import app.activation2.MultiDeviceActivation;

import activation.RequestEntry;

import app.config.Context2;

import app.screens.ActionScreen;

import app.response.SyncResponse;

import app.fad.FadDocument;
import app.fad.LengthBounds;
import app.fad.StringUtil;

import app.rules.TransactionRules;

import crypto.StringUtils;

/**
 * This manager is used to handle external actions.
 * If the initial external request is given through a URI, the URI is parsed into additional parameters using this manager.
 * Parameters are then passed down to the various controller in order to perform the initial activation
 * (if any is required) and then perform authentication.
 */
public class AutoLaunchManager {
    /**
     * Rejects any non-empty identifier, activation code or activation password longer than 40
     * characters, and any activation code that ActivationController.isValidActivationCode refuses;
     * null or empty values are skipped, and every rejection uses the same AutoLaunchError code
     * with feedbackStr as the message.
     */
    private static void validateActivationParams(String feedbackStr, String serial, String activationCode, String activationPassword) throws ControllerException {
        // Identifier
        if (!StringUtils.isNullOrEmpty(serial)) {
            if (serial.length() > 40) {
                throw new ControllerException("AutoLaunchError", feedbackStr);
            }
        }

        // Activation code
        if (!StringUtils.isNullOrEmpty(activationCode)) {
            // Length is tested first, so a 41-character code is rejected without calling the
            // validity check.
            if (activationCode.length() > 40 || !ActivationController.isValidActivationCode(activationCode)) {
                throw new ControllerException("AutoLaunchError", feedbackStr);
            }
        }

        // Activation password
        if (!StringUtils.isNullOrEmpty(activationPassword)) {
            if (activationPassword.length() > 40) {
                throw new ControllerException("AutoLaunchError", feedbackStr);
            }
        }
    }

    /**
     * Checks the credential fields from activateWithCredentials against the active instance:
     * serial at most 10 characters, activation code at most getDigitLength() characters, ERC at
     * most 91, user ID at most 40, and the challenge against a per-entry limit; empty fields pass,
     * and any failure throws AutoLaunchError with feedbackStr.
     */
    private static void validateActivationRequest(String feedbackStr, ActivityContext sectionBase, String serial, String code, String response, String pin, String challenge) throws ControllerException {
        FadDocument fad = StorageManager.getActiveInstanceInfo();

        // Serial Number
        if (!StringUtils.isNullOrEmpty(serial)) {
            if (serial.length() > 10) {
                throw new ControllerException("AutoLaunchError", feedbackStr);
            }
        }

        // Activation code
        if (!StringUtils.isNullOrEmpty(code)) {
            // A locked instance expects hexadecimal digits and an unlocked one decimal digits, so
            // a code such as "1A2B" can pass only when fad.isLocked() is true.
            boolean stringInvalid = (fad.isLocked() && !StringUtils.isHexadecimal(code)) || (!fad.isLocked() && !StringUtils.isDecimal(code));
            boolean sizeInvalid = code.length() > TransactionRules.getDigitLength();
            if (stringInvalid || sizeInvalid) {
                throw new ControllerException("AutoLaunchError", feedbackStr);
            }
        }

        // ERC
        if (!StringUtils.isNullOrEmpty(response)) {
            // The ERC follows the same locked/unlocked digit rule; activateWithCredentials
            // upper-cases it before calling this check.
            boolean stringInvalid = (fad.isLocked() && !StringUtils.isHexadecimal(response)) || (!fad.isLocked() && !StringUtils.isDecimal(response));
            boolean sizeInvalid = response.length() > 91;
            if (stringInvalid || sizeInvalid) {
                throw new ControllerException("AutoLaunchError", feedbackStr);
            }
        }

        // User ID
        if (!StringUtils.isNullOrEmpty(pin)) {
            if (pin.length() > 40) {
                throw new ControllerException("AutoLaunchError", feedbackStr);
            }
        }

        // The challenge is only length-checked when both TransactionRules conditions hold;
        // otherwise any challenge length is accepted here.
        boolean controlOk = TransactionRules.isCurrentOk() && TransactionRules.isFirstCardValid();

        // Challenge
        if (!StringUtils.isNullOrEmpty(challenge) && controlOk) {
            // The limit is the first hash byte of the instance entry whose id is the section
            // profile's retry count; for example, a first byte of 8 rejects a 9-character
            // challenge.
            if (challenge.length() > fad.findEntryById(sectionBase.getProfile().getRetryCount()).getHashBytes()[0]) {
                throw new ControllerException("AutoLaunchError", feedbackStr);
            }
        }
    }

    /**
     * This method takes a query string and splits it into parameters which are then stored in an hashtable.
     * Parameter names are converted to lower case.
     *
     * @param query Query string to be parsed.
     * @return Parsed parameters.
     */
    private static Hashtable<String, String> parseQueryString(String query) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        String[] params = StringUtil.splitOn(query, "&");
        for (int i = 0; i < params.length; i++) {
            String[] param = StringUtil.splitOn(params[i], "=");
            // Pieces that do not split into exactly a name and a value, such as "flag" with no
            // "=", are dropped; names are lower-cased but values are kept as given, and a repeated
            // name keeps its last value.
            if (param.length == 2) {
                result.put(param[0].toLowerCase(), param[1]);
            }
        }
        // Returns an empty table, not null, when no pair qualifies.
        return result;
    }

    /**
     * This method takes a URI and parses it in order to launch the application.
     * If the secure channel action is found, the operation is delegated to the {@link SecureChannelLaunchManager}.
     * If a serial number is given, that card instance will be used, otherwise the first one will be.
     * If the action is found in the section list, the activation process will be launched.
     *
     * @param dataUri URI with parameters and action to be parsed.
     */
    public static void handleUri(String dataUri) {
        // Set once the action is recognised as the secure channel request; the catch block uses it
        // to decide whether errors go back through the secure channel handler.
        boolean isSecureChannelAction = false;
        ControllerException generatedException = null;

        // A failed security check is held in generatedException rather than thrown, so the URI can
        // still be parsed and a secure channel request configured before the failure is raised.
        try {
            AbstractFlowManager.getInstance().performSecurityChecks(true);
        } catch (ControllerException e) {
            generatedException = e;
        }

        try {
            // Get initial request information
            String action = null;
            Hashtable<String, String> params = null;
            String request = dataUri.substring(dataUri.indexOf("://") + "://".length()); // Retrieve everything after the scheme
            String[] requests = StringUtil.splitOn(request, "?");
            // With a query part, the action is the text before "?" and params holds the parsed
            // pairs; without one, params stays null, which the activation methods below check
            // before reading it.
            if (requests.length > 1) {
                // Get action
                action = requests[0];
                params = parseQueryString(requests[1]);
            } else if (requests.length == 1) {
                action = requests[0];
            }

            // App-to-app secure channel request
            if ("app2app_secure_channel".equalsIgnoreCase(action)) {
                // This is configured before the stored security-check failure is rethrown, so for
                // this action even that failure is reported through the secure channel handler.
                app.auth.AutoLaunchManager.getInstance().configure(params);
                isSecureChannelAction = true;
            }

            // Report a failed security check
            if (generatedException != null) {
                throw generatedException;
            }

            // Secure storage enabled but locked ?
            if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().getLockSettings().isEnabled() && !StorageManager.getInstance().getData().isUnlocked()) {
                // The lock check comes before the action checks, so a locked store raises view
                // event 18 whatever the action is.
                AbstractFlowManager.getInstance().onViewEvent(18);
                return;
            }

            // An empty action, such as a URI ending in "://", raises the same view event.
            if (StringUtils.isNullOrEmpty(action)) {
                AbstractFlowManager.getInstance().onViewEvent(18);
                return;
            }

            if (isSecureChannelAction) {
                // Secure Channel Action used, redirect, and quit the method.
                app.auth.AutoLaunchManager.getInstance().launch();
                return;
            }

            ActivationProfile profile = AbstractCustomizationManager.getActiveProfile().getActivations();

            // Search for a specific section in which the action is within
            List<ActivationSection> activationSections = profile.getActivationSections();
            // The first section whose identifier equals the action, ignoring case, handles the
            // request; profile.hasItems() selects the credential path, which casts the section to
            // ActivityContext, or the standard path, which casts it to MultiDeviceActivation.
            for (int i = 0; i < activationSections.size(); ++i) {
                ActivationSection activationSection = activationSections.get(i);
                if (activationSection.getIdentifier().equalsIgnoreCase(action)) {
                    if (profile.hasItems()) {
                        activateWithCredentials((ActivityContext) activationSection, params);
                    } else {
                        activateStandard((MultiDeviceActivation) activationSection, params);
                    }
                    return;
                }
            }

            // No section matched, so the action is treated as the result text of an action screen
            // on a stored card.
            activateBySerialNumber(action, params);

        } catch (ControllerException e) {
            // Routing depends on whether the action was the secure channel one, and that includes
            // failures from the stored security check.
            if (isSecureChannelAction) {
                app.auth.AutoLaunchManager.getInstance().redirectWithException(e);
            } else {
                AbstractFlowManager.getInstance().getActiveView().onResult(new ErrorWrapper(e));
            }
        }
    }

    /**
     * Selects a card by the serialnumber parameter, or the first stored card when none is given,
     * finds the ActionScreen named by the action, collects its data fields from the parameters,
     * stores them and starts an AuthenticationStep for that screen.
     */
    private static void activateBySerialNumber(String action, Hashtable<String, String> params) throws ControllerException {
        Context2 profile = AbstractCustomizationManager.getActiveProfile();
        String exceptionCodeAutolaunchError = "AutoLaunchError";
        // Both error texts are looked up before any check so each throw below can use them.
        String message = profile.getActivationSettings().getError(exceptionCodeAutolaunchError).getText();
        String exceptionCode = "AutoLaunchSerialNumberNotFound";
        String messageSerialNotFound = profile.getActivationSettings().getError(exceptionCode).getText();

        String serial = null;
        if (params != null) {
            // remove takes the serial out of params, so the later data-field lookups never see it.
            serial = params.remove("serialnumber");
        }

        // When TransactionRules.hasFlag() is true, a serial number is required.
        if (StringUtils.isNullOrEmpty(serial) && TransactionRules.hasFlag()) {
            throw new ControllerException(exceptionCodeAutolaunchError, message);
        }

        List<RequestEntry> requestInfos = StorageManager.getInstance().getData().getCards();
        FadDocument saveInfo = null;
        if (!StringUtils.isNullOrEmpty(serial)) {
            RequestEntry matchingRequestEntry = null;
            // The loop has no break, so if two cards share a serial (compared ignoring case) the
            // last one is selected.
            for (int i = 0; i < requestInfos.size(); i++) {
                RequestEntry requestInfo = requestInfos.get(i);
                FadDocument candidateInfo = StorageManager.getInstanceInfo(requestInfo);

                // Match the serial number
                if (serial.equalsIgnoreCase(candidateInfo.getSerialNumber())) {
                    matchingRequestEntry = requestInfo;
                    saveInfo = candidateInfo;
                }
            }
            if (matchingRequestEntry == null) {
                throw new ControllerException(exceptionCode, messageSerialNotFound);
            } else {
                AbstractFlowManager.getInstance().setSelectedCard(matchingRequestEntry);
            }
        } else if (requestInfos.size() > 0) {
            // If no serial number is given, set the default instance
            AbstractFlowManager.getInstance().setSelectedCard(requestInfos.get(0));
            saveInfo = StorageManager.getInstanceInfo(requestInfos.get(0));
        } else {
            // With no stored cards, the instance info is requested for a null entry and no card is
            // selected.
            saveInfo = StorageManager.getInstanceInfo(null);
        }

        // A missing or invalid instance ends the launch with view event 18 instead of an error.
        if (saveInfo == null || !saveInfo.isValid()) {
            AbstractFlowManager.getInstance().onViewEvent(18);
            return;
        }

        // Parse action
        ActionScreen screen = null;
        List<Object> screens = AbstractCustomizationManager.getActiveProfile().getApplications().getItems();
        // The screen == null condition stops the loop at the first match; only ActionScreens with
        // retry count 1 or 2 qualify, and result text is compared ignoring case.
        for (int i = 0; screen == null && i < screens.size(); i++) {
            if (screens.get(i) instanceof ActionScreen) {
                ActionScreen actionScreen = (ActionScreen) screens.get(i);
                if (actionScreen.getResultText().equalsIgnoreCase(action)
                        && (actionScreen.getRetryCount() == 1
                        || actionScreen.getRetryCount() == 2)) {
                    screen = actionScreen;
                }
            }
        }

        if (screen == null) {
            throw new ControllerException(exceptionCodeAutolaunchError, message);
        }

        // A screen that is not ready is handed to the flow manager as a PasswordHelper event, and
        // authentication is not started here.
        if (!screen.isReady()) {
            AbstractFlowManager.getInstance().processEvent(PasswordHelper.createEvent(screen));
            return;
        }

        SyncResponse.ResponseInfo entry = saveInfo.findEntryById(screen.getSelectedIndex());

        if (!TransactionRules.isEntryUsable(screen)) {
            AbstractFlowManager.getInstance().onViewEvent(18);
            return;
        }

        // The number of data fields comes from the entry's checksum byte and is forced to zero
        // when TransactionRules.isSecondSlotUsed(screen) is true; with zero, the array is empty
        // and no checks run.
        byte maxSizeCheck = entry.getChecksum();
        if (TransactionRules.isSecondSlotUsed(screen)) {
            maxSizeCheck = 0;
        }
        String[] challenges = new String[maxSizeCheck];
        if (maxSizeCheck > 0) {
            if (params != null) {
                // A single field is read from "challenge"; more fields use numbered keys, so 3
                // fields read "dtf1", "dtf2" and "dtf3".
                if (maxSizeCheck == 1) {
                    challenges[0] = params.get("challenge");
                } else {
                    for (int i = 0; i < maxSizeCheck; i++) {
                        challenges[i] = params.get("dtf" + (i + 1));
                    }
                }
            }
            // Each slot is range-checked even when params was null or the key was absent, so a
            // null value can reach LengthBounds.isLengthOutOfRange.
            for (int i = 0; i < maxSizeCheck; i++) {
                if (LengthBounds.isLengthOutOfRange(screen, saveInfo, i, challenges[i])) {
                    throw new ControllerException(exceptionCodeAutolaunchError, message);
                }
            }
        }

        // The fields are stored with AUTOLAUNCH origin before the authentication flow is created;
        // an empty array is stored too.
        ContextDataManager.addEntryWithOrigin(challenges, ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.AUTOLAUNCH);

        // Set selected action
        int selectedActionIndex = screens.indexOf(screen);

        // The step receives the screen's position in the full application item list, which also
        // counts non-ActionScreen items, and reload is called only after it is set as the current
        // flow.
        AbstractFlowManager.getInstance().setCurrentFlow(new AuthenticationStep(AbstractFlowManager.getInstance().getActiveView(), selectedActionIndex));
        AbstractFlowManager.getInstance().getCurrentFlow().reload();
    }

    /**
     * Starts license activation for the matched section. It fails when a card is already active
     * and TransactionRules.hasFlag() is false; otherwise it installs a LicenseActivationController
     * for the section and either shows its start screen or submits the URI parameters, depending
     * on isPending().
     */
    private static void activateStandard(MultiDeviceActivation activationSection, Hashtable<String, String> params) throws ControllerException {
        Context2 section = AbstractCustomizationManager.getActiveProfile();
        String exceptionCode = "AutoLaunchError";
        String message = section.getActivationSettings().getError(exceptionCode).getText();
        String exceptionCodeSerialAlreadyActivated = "SerialNumberAlreadyActivated";
        String messageSerialAlreadyActivated = activationSection.getLicenseActivation().getError(exceptionCodeSerialAlreadyActivated).getText();

        // Is the device already activated by the default instance ?
        if (TransactionRules.anyCardActive() && !TransactionRules.hasFlag()) {
            throw new ControllerException(exceptionCodeSerialAlreadyActivated, messageSerialAlreadyActivated);
        }

        // Activate
        ActivationController activationController = new LicenseActivationController(AbstractFlowManager.getInstance().getActiveView());
        activationController.activeProfile = activationSection;

        // When activation is not pending, the URI parameters are ignored and the user begins at
        // the start screen.
        if (!activationSection.getLicenseActivation().isPending()) {
            AbstractFlowManager.getInstance().setCurrentFlow(activationController);
            ((LicenseActivationController) AbstractFlowManager.getInstance().getCurrentFlow()).showStartScreen();
        } else {
            handleActivationParams(params, activationController, message);
        }
    }

    /**
     * Activation path used when the profile has items, with the same already-active check as
     * activateStandard; a pending section submits its parameters through handleActivationParams,
     * otherwise serialnumber, activationcode, erc, userid and challenge are validated and passed
     * to submitWithCredentials.
     */
    private static void activateWithCredentials(ActivityContext sectionBase, Hashtable<String, String> params) throws ControllerException {
        Context2 profile = AbstractCustomizationManager.getActiveProfile();
        String exceptionCode = "AutoLaunchError";
        String message = profile.getActivationSettings().getError(exceptionCode).getText();
        String exceptionCodeSerialAlreadyActivated = "SerialNumberAlreadyActivated";
        String messageSerialAlreadyActivated = sectionBase.getParameters().getError(exceptionCodeSerialAlreadyActivated).getText();

        // Is the device already activated by the default instance ?
        if (TransactionRules.anyCardActive() && !TransactionRules.hasFlag()) {
            throw new ControllerException(exceptionCodeSerialAlreadyActivated, messageSerialAlreadyActivated);
        }

        // Activate
        if (sectionBase.getParameters().isPending()) {
            ActivationController2 activationController = new ActivationController2(AbstractFlowManager.getInstance().getActiveView());
            activationController.activeProfile = sectionBase;
            handleActivationParams(params, activationController, message);
        } else {
            String urlEncodedSerial = null;
            String urlEncodedActivation = null;
            String urlEncodedErc = null;
            String urlEncodedPin = null;
            String challenge = null;

            // Missing params leave all five values null, and the validator skips null values.
            if (params != null) {
                urlEncodedSerial = params.get("serialnumber");
                urlEncodedActivation = params.get("activationcode");
                urlEncodedErc = params.get("erc");
                urlEncodedPin = params.get("userid");
                challenge = params.get("challenge");
            }

            String decodedSerial = urlEncodedSerial;
            String decodedActivation = urlEncodedActivation;

            String decodedErc = urlEncodedErc;
            if (!StringUtils.isNullOrEmpty(decodedErc)) {
                // Only the ERC is upper-cased; the other values are passed on as read.
                decodedErc = decodedErc.toUpperCase();
            }

            String decodedPin = urlEncodedPin;
            String decodedResponse = challenge;

            // Validation runs before the controller becomes the current flow, so a rejected value
            // leaves the flow unchanged.
            validateActivationRequest(message, sectionBase, decodedSerial, decodedActivation, decodedErc, decodedPin, decodedResponse);

            ActivationController2 activationController = new ActivationController2(AbstractFlowManager.getInstance().getActiveView());
            activationController.activeProfile = sectionBase;
            AbstractFlowManager.getInstance().setCurrentFlow(activationController);
            ((ActivationController2) AbstractFlowManager.getInstance().getCurrentFlow()).submitWithCredentials(decodedSerial, decodedActivation, decodedErc, decodedPin, decodedResponse);
        }
    }

    /**
     * Reads identifier, authorizationcode, activationpassword and userid, validates the first
     * three, then installs the given controller as the current flow and calls activate; userid is
     * passed without a length check here, and a validation failure throws before the flow changes.
     */
    private static void handleActivationParams(Hashtable<String, String> params, ActivationController activationController, String message) throws ControllerException {
        String urlEncodedServer = null;
        String urlEncodedSerial = null;
        String urlEncodedActivationCode = null;
        String urlEncodedPassword = null;

        if (params != null) {
            // The identifier value is checked as the serial argument of validateActivationParams
            // and passed as the first argument of activate.
            urlEncodedServer = params.get("identifier");
            urlEncodedActivationCode = params.get("authorizationcode");
            urlEncodedPassword = params.get("activationpassword");
            urlEncodedSerial = params.get("userid");
        }

        String decodedActivationServer = urlEncodedServer;
        String decodedActivationCode = urlEncodedActivationCode;
        String decodedActivationPassword = urlEncodedPassword;
        String decodedActivationSerial = urlEncodedSerial;

        validateActivationParams(message, decodedActivationServer, decodedActivationCode, decodedActivationPassword);

        AbstractFlowManager.getInstance().setCurrentFlow(activationController);
        ((ActivationController) AbstractFlowManager.getInstance().getCurrentFlow()).activate(decodedActivationServer, decodedActivationCode, decodedActivationPassword, decodedActivationSerial);
    }
}
