/*
 * Routes the app's screen events, popup results and back presses to the next screen or controller,
 * through one shared instance that a subclass registers in the static field. onViewEvent,
 * handleAction and handleBack forward to currentFlow when a controller is active; otherwise they
 * branch on the view's screen id or on the pending popup kept in state, and call private handlers.
 * Those handlers read the active profile and the stored entries, update selectedCard and
 * currentFlow, persist storage, and then show a screen, a popup or a new controller.
 * performSecurityChecks must run before startMainFlow picks the first flow. A TimeoutThread calls
 * onAction(0) after an idle period, and subclasses supply the device, root-status, readiness and
 * UI hooks.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.models.NotificationModel;

import activation.ActionQueue;
import activation.RequestEntry;
import app.activation2.ActivationProfile;
import app.activation2.ActivationSection;
import app.activation2.MultiDeviceActivation;
import activation3.ActivationController;
import activation3.ActivationController2;
import activation3.AuthenticationFlowController;
import activation3.AuthenticationStep;
import activation3.BaseController;
import activation3.InstanceRenameController;
import activation3.LicenseActivationController;
import activation3.SecureMessageHandler;
import activation3.SignatureListStep;
import activation3.TransactionFlowController;
import app.root.AppConfig;
import app.auth.AbstractNetworkManager;
import app.auth.KeyConfig;
import app.auth.Keystore;
import app.auth.PasswordHelper;
import app.auth.SecureKeyCache;
import obneza.codec.ActivationData;
import app.config.Context2;
import crypto.StringUtils;
import display.ErrorWrapper;
import app.fad.FadDocument;
import protocol.Session;
import app.net.request.ServerRequest;
import app.rules.PopupFactory;
import app.rules.ScreenFactory;
import app.rules.TransactionRules;
import app.screens.ActionScreen;
import app.screens.ApplicationListScreen;
import app.screens.SecureTransactionScreen;
import app.screens.TransactionSigningScreen;
import app.items.ServiceEntry;
import app.activation.ActivationSettings;
import app.tasks.BackgroundTask;
import app.tasks.NotificationTask;
import app.tasks.UpdateCheckTask;
import app.style.ActivationTemplate;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class AbstractFlowManager {

    /**
     * Static flag returned by isFlowActive; this class only reads it, so any change to it comes
     * from a subclass.
     */
    protected static boolean flowActive = false;
    public boolean retained = false;
    /**
     * Read only by handleBack on screen 2: when true, a new ActivationController2 starts and the
     * flag is cleared, so it fires once.
     */
    private boolean pendingNewFlow = false;
    /**
     * Static and shared across instances. It is set once the LATER choice popup has been shown, or
     * when startSelectedFlow opens signing itself, so that handleFlowAction does not offer the
     * popup again; only resetSession clears it.
     */
    private static boolean laterSelected;
    /**
     * Records which popup is open (8, 20, 800 or 801), so that handleAction can tell what a popup
     * result applies to; 800 also sends later steps back to the settings screen.
     */
    private int state;
    /**
     * Screen session used while no controller is active; getActiveView and setView prefer the
     * controller's own view when currentFlow is set.
     */
    protected Session view;
    /**
     * Entry the user is working with; null means none, and the signature mode, license flag and
     * biometric changes are all applied to it.
     */
    private RequestEntry selectedCard;
    /**
     * Active controller; while non-null, every view event, back press and popup result is
     * forwarded to it instead of the screen-id dispatch.
     */
    private BaseController currentFlow;
    /**
     * Cached root status, where -1 means not yet detected; getRootStatus fills it lazily and
     * performSecurityChecks overwrites it under the block policy.
     */
    private byte rootStatus = -1;
    private TimeoutThread timeoutThread;

    /**
     * Must be assigned by a subclass before any static helper runs, because getInstance throws
     * IllegalStateException while it is null.
     */
    protected static AbstractFlowManager instance;

    /**
     * Scans the application list for the item whose id equals the list's application name, and
     * returns the first index whose type-specific rule also passes, or -1. Example: with name "A"
     * and items [ActionScreen with result text "B", TransactionSigningScreen with id "A" that is
     * valid], the result is 1. Items of any other type never match.
     */
    private static int findDefaultItemIndex() {
        List<Object> list = AbstractCustomizationManager.getActiveProfile().getApplications().getItems();
        String id = AbstractCustomizationManager.getActiveProfile().getApplications().getApplicationName();
        // An empty application name returns -1 without scanning, and startSelectedFlow then goes
        // to the home screen.
        if (!StringUtils.isEmpty(id)) {
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                if (obj instanceof ActionScreen) {
                    ActionScreen action = (ActionScreen) obj;
                    if (id.equals(action.getResultText()) && TransactionRules.isEntryUsable(action)) {
                        return i;
                    }
                } else if (obj instanceof TransactionSigningScreen) {
                    TransactionSigningScreen tds = (TransactionSigningScreen) obj;
                    if (id.equals(tds.getTransactionId()) && TransactionRules.isItemValid(tds)) {
                        return i;
                    }
                } else if (obj instanceof SecureTransactionScreen) {
                    SecureTransactionScreen tda = (SecureTransactionScreen) obj;
                    if (id.equals(tda.getLastError()) && TransactionRules.hasSecondaryItem()) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Reads the static field once into a local, so the null check and the return see the same
     * value.
     */
    public static AbstractFlowManager getInstance() {
        AbstractFlowManager instance = AbstractFlowManager.instance;
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("AbstractFlowManager not initialized");
    }

    /**
     * Runs a NotificationTask on the current view, passing the localized wait text and the key of
     * the label it came from.
     */
    private void showServerTimeWaitMessage() {
        BackgroundTask task = new NotificationTask(view);
        String text = AbstractCustomizationManager.getActiveProfile().getSettings().getOnlineTimeScreen().getLabel("GetServerTimeWaitMessage").getText();
        task.execute(NotificationTask.class.getName(), text, "GetServerTimeWaitMessage");
    }

    /**
     * An empty password is rejected only when the rules make a password mandatory; otherwise, or
     * after that check, PasswordHelper validates the characters, using the two error keys for its
     * messages.
     */
    private void checkPasswordPolicy(String str, ActivationTemplate profile) throws ControllerException {
        if (StringUtils.isEmpty(str) && TransactionRules.isPasswordMandatory()) {
            throw new ControllerException(profile.getError("PasswordEmpty").getText());
        }
        PasswordHelper.checkPassword(str, "PasswordCharactersNotAlphanumeric", "PasswordCharactersNotNumeric", profile);
    }

    /**
     * Turns biometric login on. It checks and verifies the password, asks the keystore for a
     * biometric confirmation, and stores the password under the serial number of each affected
     * entry. It then persists and moves on to settings (state 800) or to the default flow.
     */
    private void authenticateBiometric(String xstr) throws ControllerException {
        try {
            // Channel mode 0 selects the fingerprint screen texts; any other mode uses the face
            // screen texts.
            boolean isForFingerpring = TransactionRules.getChannelMode() == 0;
            ActivationTemplate profile = isForFingerpring ? AbstractCustomizationManager.getActiveProfile().getSettings().getFingerprintScreen() : AbstractCustomizationManager.getActiveProfile().getSettings().getFaceScreen();
            checkPasswordPolicy(xstr, profile);
            String message;
            String error;
            if (isForFingerpring) {
                message = profile.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText();
                error = profile.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
            } else {
                message = profile.getLabel("BiometricFaceRecognitionDescriptionMessage").getText();
                error = profile.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
            }
            checkPasswordPolicy(xstr, profile);
            // With allEntriesValid, the password is verified for all apps and biometrics are
            // turned on for every stored entry; otherwise only the active entry and selectedCard
            // change.
            if (TransactionRules.allEntriesValid()) {
                PasswordHelper.verifyPasswordForApps(xstr, profile, true);
                Map.Entry<Integer, String> result = Keystore.getInstance().authenticate(message, TransactionRules.getChannelMode(), profile.getButton("Cancel").getText(), error, "", false);
                // Keystore result key 1 becomes a ControllerException through throwAuthFailure,
                // and key 2 raises FakeException, which the catch below turns into onBack; any
                // other key continues as success.
                if (result.getKey().intValue() == 1) {
                    throwAuthFailure(error, result);
                } else if (result.getKey().intValue() == 2) {
                    throw new FakeException();
                }
                List<RequestEntry> cards = StorageManager.getInstance().getData().getEntries();
                for (int i = cards.size() - 1; i >= 0; i--) {
                    cards.get(i).setBiometricEnabled(true);
                    FadDocument info = StorageManager.getInstanceInfo(cards.get(i));
                    // The same password is stored once per entry, keyed by that entry's serial
                    // number.
                    Keystore.getInstance().storePassword(xstr, info.getSerialNumber());
                }
            } else {
                // store the password to the keystore
                PasswordHelper.verifyPassword(xstr, profile);
                Map.Entry<Integer, String> result = Keystore.getInstance().authenticate(message, TransactionRules.getChannelMode(), profile.getButton("Cancel").getText(), error, "", false);
                if (result.getKey().intValue() == 1) {
                    throwAuthFailure(error, result);
                } else if (result.getKey().intValue() == 2) {
                    throw new FakeException();
                }
                // This path requires selectedCard to be set, because its flag is changed only
                // after the password has been stored.
                FadDocument info = StorageManager.getActiveInstanceInfo();
                Keystore.getInstance().storePassword(xstr, info.getSerialNumber());
                selectedCard.setBiometricEnabled(true);
            }
            // The cache is cleared and storage persisted so that the changed biometric flags
            // survive; state 800 means the request came from settings, so the flow returns there.
            SecureKeyCache.clear();
            StorageManager.getInstance().persist();
            if (state == 800) {
                view.showScreen(ScreenFactory.createSettingsScreen());
            } else {
                startDefaultFlow(true);
            }
        } catch (FakeException e) {
            onBack();
        }
    }

    /**
     * Always throws: it prefers the message returned by the keystore and falls back to the
     * localized failure text when that message is empty.
     */
    private void throwAuthFailure(String error, Map.Entry<Integer, String> result) throws ControllerException {
        if (StringUtils.isEmpty(result.getValue())) {
            throw new ControllerException(error);
        } else {
            throw new ControllerException(result.getValue());
        }
    }

    /**
     * Turns biometric login off. It asks for a biometric confirmation with no password check, then
     * clears the flag and deletes the stored password for all entries, or only for the active one,
     * and returns to settings.
     */
    private void confirmBiometric() throws ControllerException {
        try {
            String message;
            String error;
            String cancel;

            if (TransactionRules.getChannelMode() == 0) {
                ActivationTemplate profile = AbstractCustomizationManager.getActiveProfile().getSettings().getFingerprintScreen();
                message = profile.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText();
                error = profile.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                cancel = profile.getButton("Cancel").getText();
            } else {
                ActivationTemplate profile = AbstractCustomizationManager.getActiveProfile().getSettings().getFaceScreen();
                message = profile.getLabel("BiometricFaceRecognitionDescriptionMessage").getText();
                error = profile.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
                cancel = profile.getButton("Cancel").getText();
            }

            // Uses the same result convention as authenticateBiometric: key 1 fails with a message
            // and key 2 leads back through onBack.
            Map.Entry<Integer, String> result = Keystore.getInstance().authenticate(message, TransactionRules.getChannelMode(), cancel, error, "", false);

            if (result.getKey().intValue() == 1) {
                throwAuthFailure(error, result);
                return;
            } else if (result.getKey().intValue() == 2) {
                throw new FakeException();
            }

            if (TransactionRules.allEntriesValid()) {
                List<RequestEntry> entries = StorageManager.getInstance().getData().getEntries();
                for (int i = entries.size() - 1; i >= 0; i--) {
                    entries.get(i).setBiometricEnabled(false);
                    FadDocument info = StorageManager.getInstanceInfo(entries.get(i));
                    Keystore.getInstance().deletePassword(info.getSerialNumber());
                }
            } else {
                FadDocument instance = StorageManager.getActiveInstanceInfo();
                Keystore.getInstance().deletePassword(instance.getSerialNumber());
                selectedCard.setBiometricEnabled(false);
            }

            SecureKeyCache.clear();
            StorageManager.getInstance().persist();

            view.showScreen(ScreenFactory.createSettingsScreen());
        } catch (FakeException e) {
            onBack();
        }
    }

    /**
     * Static hook that restarts the idle countdown if the timer thread is running, then touches
     * the key cache; it throws if no instance is registered.
     */
    public static void releaseManager() {
        if (getInstance().timeoutThread != null) {
            getInstance().timeoutThread.resetTimer();
        }

        SecureKeyCache.touch();
    }

    /**
     * Handles events from screen 1. Fixed codes show screens or popups, and the ranges 100–199,
     * 500–599 and 600–699 address list items by offset; for example, event 503 opens a
     * SecureMessageHandler on item 3.
     */
    private void handleFlowAction(int event) throws ControllerException {
        if (event == 0) {
            if (TransactionRules.needsSpecialFlow()) {
                setSelectedCard(null);
                view.showScreen(ScreenFactory.createInstanceListScreen());
            } else {
                view.close();
            }
        } else if (event == 8) {
            ApplicationListScreen appScreen = AbstractCustomizationManager.getActiveProfile().getApplications();
            int selectedItem = appScreen.getSelectedIndex();
            // The selected index must point to a TransactionSigningScreen, or the cast fails.
            TransactionSigningScreen tds = (TransactionSigningScreen) appScreen.getItems().get(selectedItem);

            // A validated signing item can only run when allEntriesValid holds; otherwise the
            // integration error is raised before any flow starts.
            if (tds.isValidated() && !TransactionRules.allEntriesValid()) {
                throw new ControllerException("Integration issue: secure channel is not enabled on this device");
            }

            // In LATER mode a rejected item shows the choice popup once per session; state 8 lets
            // handleAction store the choice and then start the signing flow.
            if (!laterSelected && selectedCard != null && selectedCard.getSignatureMode().equals("LATER")) {
                if (tds.isRejected()) {
                    laterSelected = true;
                    state = 8;
                    view.showPopup(PopupFactory.createTdsChoicePopup());
                    return;
                }
            }

            currentFlow = new TransactionFlowController(tds, view);
            getCurrentFlow().start();
        } else if (event >= 500 && event < 600) {
            ApplicationListScreen appScreen = AbstractCustomizationManager.getActiveProfile().getApplications();
            currentFlow = new SecureMessageHandler(view, (SecureTransactionScreen) appScreen.getItems().get(event - 500));
            getCurrentFlow().start();
        } else if (event == 9) {
            view.showScreen(ScreenFactory.createSettingsScreen());
        } else if (event == 20) {
            // State 20 makes a result of 17 in handleAction create a new entry and start an
            // ActivationController2.
            state = 20;
            view.showPopup(PopupFactory.createDpPlusEnablePopup());
        } else if (event >= 100 && event < 200) {
            // For example, event 102 starts an AuthenticationStep for application index 2.
            currentFlow = new AuthenticationStep(view, event - 100);
            getCurrentFlow().start();
        } else if (event >= 600 && event < 700) {
            ApplicationListScreen appScreen = AbstractCustomizationManager.getActiveProfile().getApplications();
            ServiceEntry service = (ServiceEntry) appScreen.getItems().get(event - 600);
            // The 42 passed here is the same value onViewEvent routes to closeServiceScreen, which
            // leads back home.
            view.showScreen(ScreenFactory.createListScreen(service, 42));
        }
    }

    /**
     * A result of 0 leaves without changes, to settings in state 800 or to the default flow
     * otherwise; any other result takes the password from field 2 and enables biometrics.
     */
    private void handleConfirmAction(int event) throws ControllerException {
        if (event == 0) {
            if (state == 800) {
                view.showScreen(ScreenFactory.createSettingsScreen());
            } else {
                startDefaultFlow(true);
            }
        } else {
            String xstr = view.getFieldValue(2);
            authenticateBiometric(xstr);
        }
    }

    /**
     * Picks the first screen after startup. With needsSpecialFlow, stored entries lead to the
     * instance list and no entries start registration; otherwise the first entry, if any, becomes
     * selectedCard and the default flow runs.
     */
    private void resolveNextStep() throws ControllerException {
        List<RequestEntry> instancesList = StorageManager.getInstance().getData().getEntries();
        if (TransactionRules.needsSpecialFlow()) {
            if (instancesList.size() > 0) {
                // view can be null after resetSession, so it falls back to getActiveView, which
                // returns the controller's view when one is set; nothing is shown if both are
                // null.
                if (view == null) {
                    view = getActiveView();
                }
                if (view != null) {
                    view.showScreen(ScreenFactory.createInstanceListScreen());
                }
            } else {
                startRegistrationFlow(false);
            }
        } else {
            if (instancesList.size() > 0) {
                selectedCard = instancesList.get(0);
            }
            startDefaultFlow(true);
        }
    }

    /**
     * Handles events from screen 2: fixed codes open screens, controllers or popups, and 700–799
     * index the settings items, so event 702 opens item 2.
     */
    private void handleFlowSelection(int event) throws ControllerException {
        if (event == 0) {
            goHome();
        } else if (event == 400) {
            view.showScreen(ScreenFactory.createLanguageScreen());
        } else if (event == 13) {
            view.showScreen(ScreenFactory.createPasswordChangeScreen());
        } else if (event == 11) {
            view.showScreen(ScreenFactory.createProviderInfoScreen());
        } else if (event == 12) {
            // The device info screen gets one backup table per stored entry when allEntriesValid
            // holds, otherwise a single table for the active entry.
            List<Hashtable<String, String>> backups = new ArrayList<>();
            if (TransactionRules.allEntriesValid()) {
                List<RequestEntry> instancesList = StorageManager.getInstance().getData().getEntries();
                for (int i = 0; i < instancesList.size(); i++) {
                    backups.add(PasswordHelper.createBackup(instancesList.get(i)));
                }
            } else {
                backups.add(PasswordHelper.createActiveBackup());
            }
            view.showScreen(ScreenFactory.createDeviceInfoScreen(backups));
        } else if (event == 15) {
            view.showScreen(ScreenFactory.createServerTimeScreen());
        } else if (event >= 700 && event < 800) {
            ServiceEntry service = (ServiceEntry) AbstractCustomizationManager.getActiveProfile().getSettings().getItems().get(event - 700);
            // The 43 passed here is the same value onViewEvent routes to closeShortcutScreen,
            // which returns to settings.
            view.showScreen(ScreenFactory.createListScreen(service, 43));
        } else if (event == 800) {
            // State 800 ties the popup result to biometric toggling; hasDisabledOption chooses
            // between the deactivation popup and the activation popup, and the prompt-shown flag
            // is persisted only before the activation popup.
            state = 800;
            if (TransactionRules.hasDisabledOption()) {
                view.showPopup(PopupFactory.createBiometricDeactivationPopup(TransactionRules.getChannelMode() == 0));
            } else {
                StorageManager.getInstance().getData().setBiometricPromptShown(true);
                StorageManager.getInstance().persist();
                view.showPopup(PopupFactory.createBiometricActivationPopup(TransactionRules.getChannelMode() == 0));
            }
        } else if (event == 19) {
            currentFlow = new AuthenticationFlowController(view);
            getCurrentFlow().start();
        } else if (event == 14) {
            // The controller reuses the selected entry, and challengePending is set before start
            // so that the controller sees it when it begins.
            ActivationController factory = new ActivationController2(this.view);
            factory.currentSession = getInstance().getSelectedCard();
            factory.challengePending = true;
            currentFlow = factory;
            getCurrentFlow().start();
        } else if (event == 26) {
            currentFlow = new InstanceRenameController(view);
            getCurrentFlow().start();
        } else if (event == 25) {
            ActivationController flowFactory;
            // isNotDual chooses the license controller; otherwise ActivationController2 is used,
            // in both cases bound to the current selection.
            if (TransactionRules.isNotDual()) {
                flowFactory = new LicenseActivationController(this.view);
            } else {
                flowFactory = new ActivationController2(this.view);
            }
            flowFactory.currentSession = getInstance().getSelectedCard();
            currentFlow = flowFactory;
            getCurrentFlow().start();
        } else if (event == 27) {
            currentFlow = new SignatureListStep(view);
            getCurrentFlow().start();
        } else if (event == 16) {
            showServerTimeWaitMessage();
        }
    }

    /**
     * A non-zero result uploads a backup made from fields 0, 1 and 14; both results then return to
     * settings.
     */
    private void handleBackupAction(int event) throws ControllerException {
        if (event != 0) {
            String name = view.getFieldValue(0);
            String password = view.getFieldValue(1);
            PasswordHelper.uploadBackup(name, password, view.getFieldValue(14));
        }
        view.showScreen(ScreenFactory.createSettingsScreen());
    }

    /**
     * Confirming stores and persists the user-selected flag, the same flag startMainFlow checks
     * before showing the license screen, and then resolves the first screen; 0 closes the view.
     */
    private void handleCardRemoval(int event) throws ControllerException {
        if (event == 0) {
            view.close();
        } else {
            StorageManager.getInstance().getData().setUserSelected(true);
            StorageManager.getInstance().persist();

            resolveNextStep();
        }
    }

    private void handleUserSelection(int event) throws ControllerException {
        if (event == 0) {
            view.showScreen(ScreenFactory.createSettingsScreen());
        } else {
            // The event is offset by 400 into the user list, so event 401 picks users[1], whose
            // first element becomes the stored user before the profile is reloaded.
            String[] userProfile = (String[]) AbstractCustomizationManager.getInstance().getUsers().get(event - 400);
            StorageManager.getInstance().getData().setUser(userProfile[0]);
            StorageManager.getInstance().persist();

            AbstractCustomizationManager.getInstance().reload();
            view.showScreen(ScreenFactory.createSettingsScreen());
        }
    }

    /**
     * Decides what runs for the active entry, in priority order: registration when there is no
     * entry info, resumable registration when the entry is incomplete, the biometric popup, forced
     * signing for ALWAYS mode, and otherwise the selected application.
     */
    private void startDefaultFlow(boolean allowActivation) throws ControllerException {
        FadDocument instance = StorageManager.getActiveInstanceInfo();
        boolean forFingerprint = TransactionRules.getChannelMode() == 0;
        boolean forFaceRecognition = TransactionRules.getChannelMode() == 1;

        // no instance - start or add
        if (instance == null) {
            startRegistrationFlow(false);
        } else if (!instance.isComplete()) {
            // Resumable registration needs both an active current card and resumable entry info;
            // startRegistrationFlow then sets challengePending on the dual controller.
            startRegistrationFlow(TransactionRules.hasCurrentCardActive() && instance.isResumable());
        } else if (!TransactionRules.isBusy() && (forFingerprint || forFaceRecognition)) {
            // The popup is offered when the rules report not busy and channel mode is 0 or 1;
            // state 801 makes a declined popup continue into this method again.
            state = 801;
            StorageManager.getInstance().getData().setBiometricPromptShown(true);
            StorageManager.getInstance().persist();
            view.showPopup(PopupFactory.createBiometricActivationPopup(forFingerprint));
        } else if (!TransactionRules.isNotDual() && !TransactionRules.hasSecondaryItem() && selectedCard != null && "ALWAYS".equals(selectedCard.getSignatureMode())) {
            int selectedItem = AbstractCustomizationManager.getActiveProfile().getApplications().getSelectedIndex();
            TransactionSigningScreen tds = (TransactionSigningScreen) AbstractCustomizationManager.getActiveProfile().getApplications().getItems().get(selectedItem);

            setCurrentFlow(new TransactionFlowController(tds, view));
            getCurrentFlow().start();
        } else {
            startSelectedFlow(allowActivation);
        }
    }

    /**
     * With allowActivation and a matching default item, the flow for that item's type starts;
     * otherwise, including every call with false, it returns home without the shortcut.
     */
    public void startSelectedFlow(boolean allowActivation) throws ControllerException {
        int indexApp = findDefaultItemIndex();
        if (allowActivation && indexApp != -1) {
            Object obj = AbstractCustomizationManager.getActiveProfile().getApplications().getItems().get(indexApp);
            if (obj instanceof ActionScreen) {
                currentFlow = new AuthenticationStep(view, indexApp);
                getCurrentFlow().start();
            } else if (obj instanceof SecureTransactionScreen) {
                ApplicationListScreen appScreen = AbstractCustomizationManager.getActiveProfile().getApplications();
                currentFlow = new SecureMessageHandler(view, (SecureTransactionScreen) appScreen.getItems().get(indexApp));
                getCurrentFlow().start();
            } else {
                // Any other matching item is treated as a signing item: laterSelected suppresses
                // the LATER popup, and home is shown first.
                laterSelected = true;
                goHome();
                // the transaction signing flow is started once the home screen is shown
                new Thread() {
                    @Override
                    public void run() {
                        // The thread reads the list's selected index rather than indexApp, and
                        // assigns currentFlow from outside the calling thread.
                        int sel = AbstractCustomizationManager.getActiveProfile().getApplications().getSelectedIndex();
                        TransactionSigningScreen tds = (TransactionSigningScreen) AbstractCustomizationManager.getActiveProfile().getApplications().getItems().get(sel);

                        currentFlow = new TransactionFlowController(tds, view);
                        getCurrentFlow().start();
                    }
                }.start();
            }
        } else {
            returnToHome(false);
        }
    }

    private void handleCardAction(int event) throws ControllerException {
        // The key cache is cleared before every screen-25 event, whichever branch follows.
        SecureKeyCache.clear();
        if (event == 0) {
            view.close();
        } else if (event == 25) {
            selectedCard = null;
            if (TransactionRules.isNotDual()) {
                currentFlow = new LicenseActivationController(view);
            } else {
                currentFlow = new ActivationController2(view);
            }
            getCurrentFlow().start();
        } else if (event == 20) {
            state = 20;
            view.showPopup(PopupFactory.createDpPlusEnablePopup());
        } else if (event == 21) {
            // Event 21 selects the default stored entry and runs the default flow with activation
            // allowed.
            selectedCard = StorageManager.getInstance().getData().getDefaultEntry();
            startDefaultFlow(true);
        } else {
            // Other events address stored entries from 300; an out-of-range index, for example 302
            // with two entries, leaves selectedCard null before the default flow runs.
            int idx = event - 300;
            List<RequestEntry> list = StorageManager.getInstance().getData().getEntries();
            selectedCard = idx >= 0 && idx < list.size() ? list.get(idx) : null;
            continueWithSelectedCard();
        }
    }

    private void handleTimestampAction(int event) throws ControllerException {
        // Field 10 must hold a decimal long, because it is parsed directly into the time
        // correction.
        if (event != 0) {
            PasswordHelper.setTimeCorrection(Long.parseLong(view.getFieldValue(10)));
        }
        view.showScreen(ScreenFactory.createSettingsScreen());
    }

    /**
     * Uses the license flag of the selected entry, or false when none is selected, to choose which
     * stored remaining time to read.
     */
    public long getRemainingTime() {
        boolean isLicense = selectedCard != null ? selectedCard.isLicense() : false;
        return StorageManager.getInstance().getData().getRemainingTime(isLicense);
    }

    public Session getActiveView() {
        if (currentFlow == null) {
            return view;
        }

        return currentFlow.getView();
    }

    /**
     * Detection runs at most once per instance unless performSecurityChecks recomputes it.
     */
    public byte getRootStatus() throws ControllerException {
        if (rootStatus == -1) {
            rootStatus = detectRootStatus();
        }
        return rootStatus;
    }

    public void startTimeoutThread() {
        // Starts a timer only when the rules report an active session and none is running, so
        // repeated calls do not create extra threads.
        if (TransactionRules.isSessionActive() && timeoutThread == null) {
            timeoutThread = new TimeoutThread();
            timeoutThread.start();
        }
    }

    /**
     * Startup checks, run in order: reload the profile and storage, apply the root policy, repair
     * biometric state, fill in activation versions, check the multi-device index, start location
     * tracking, initialize keys, and detect a changed verification key or a missing location. Any
     * failure raises ControllerException for onViewEvent to show.
     */
    void performSecurityChecks(boolean isResume) throws ControllerException {
        AbstractCustomizationManager.getInstance().reload();
        StorageManager.instance.loadState();
        AbstractCustomizationManager.getInstance().loadResources();
        Context2 apctxt = AbstractCustomizationManager.getActiveProfile();
        AppConfig app = apctxt.getRootDetection();
        if ("block".equals(app.getPolicy())) {
            rootStatus = detectRootStatus();
            // Under the block policy only a detected status of 2 stops startup.
            if (rootStatus == 2) {
                throw new ControllerException("RootDetection", app.getError("RootDetection").getText());
            }
        }
        StorageManager storage = StorageManager.getInstance();
        ActionQueue actions = storage.getData();
        List<RequestEntry> instancesList = actions.getEntries();
        // Without a usable keystore, biometric entries are turned off and their stored passwords
        // deleted, so no later prompt relies on it.
        if (!Keystore.getInstance().isAvailable()) {
            for (int i = instancesList.size() - 1; i >= 0; i--) {
                if (instancesList.get(i).isBiometricEnabled()) {
                    instancesList.get(i).setBiometricEnabled(false);
                    FadDocument info = StorageManager.getInstanceInfo(instancesList.get(i));
                    Keystore.getInstance().deletePassword(info.getSerialNumber());
                }
            }
            StorageManager.getInstance().persist();
        }
        boolean ok = true;
        // One biometric, password-protected entry with no stored password is enough to set ok to
        // false.
        for (int i = instancesList.size() - 1; i >= 0; i--) {
            if (instancesList.get(i).isBiometricEnabled()) {
                FadDocument info = StorageManager.getInstanceInfo(instancesList.get(i));
                if (info.isPasswordProtected() && StringUtils.isEmpty(Keystore.getInstance().getPassword(info.getSerialNumber()))) {
                    ok = false;
                }
            }
        }
        // a stored password is missing: disable biometrics for all entries
        if (!ok) {
            for (int i = instancesList.size() - 1; i >= 0; i--) {
                FadDocument info = StorageManager.getInstanceInfo(instancesList.get(i));
                Keystore.getInstance().deletePassword(info.getSerialNumber());
                instancesList.get(i).setBiometricEnabled(false);
                // The password-stored flag and the prompt-shown flag are reset as well, and
                // storage is persisted only in this branch.
                instancesList.get(i).setPasswordStored(false);
            }
            actions.setBiometricPromptShown(false);
            storage.persist();
        }

        // assign an activation version to entries that have none
        List<RequestEntry> cards = StorageManager.getInstance().getData().getEntries();
        for (RequestEntry card : cards) {
            // Version 0 means unset; 2 is assigned when hardware crypto is supported and 1
            // otherwise.
            if (card.getActivationVersion() == 0) {
                if (TransactionRules.supportsHardwareCrypto()) {
                    card.setActivationVersion(2);
                } else {
                    card.setActivationVersion(1);
                }
            }
        }

        ActivationProfile ap = apctxt.getActivations();
        // The activation profile's title is read as hex and turned into entry info for the
        // readiness check; the error text comes from the first section, which must be a
        // MultiDeviceActivation.
        if (TransactionRules.isNotDual() && !TransactionRules.isChallengeReady(new FadDocument(StringUtils.hexToBytes(ap.getTitle())))) {
            ActivationTemplate template = ((MultiDeviceActivation) ap.getActivationSections().get(0)).getLicenseActivation();
            throw new ControllerException("MultiDeviceActivationCryptoApplicationIndexIncorrect", template.getError("MultiDeviceActivationCryptoApplicationIndexIncorrect").getText());
        }

        AbstractGeolocationManager locationManager = AbstractGeolocationManager.getInstance();

        // start tracking geolocation
        if (isGeolocationMissing()) {
            locationManager.startAcquisition();
        }

        KeyConfig.getInstance().initialize();
        storage.refresh();
        ActivationSettings settings = apctxt.getActivationSettings();

        // if the verification server changed
        if (settings.isLocationRequired() && instancesList.size() > 0 && !StringUtils.bytesToHex(instancesList.get(0).getVerificationKey()).equals(ap.getTitle())) {
            // reset the stored entries
            actions.getEntries().clear();
            actions.setCurrentEntry(null);
            storage.persist();
            selectedCard = null;
            // Screen id 31 makes handleBack restart the main flow once the error is dismissed.
            view.setScreenId(31);
            throw new ControllerException("SVModified", settings.getError("SVModified").getText());
        }

        // signal the location has not been acquired
        if (settings.getCryptoSettings().isEnabled() && !isResume && !locationManager.isAvailable()) {
            view.setScreenId(31);
            throw new ControllerException("LocationServiceDisabled", settings.getError("LocationServiceDisabled").getText());
        }
        // Reached only when every check above has passed.
        NotificationManager2.checkAndRunPending();
    }

    public void returnToHome(boolean fobidDrawer) throws ControllerException {
        // With fobidDrawer true and a single eligible entry and no list, instance switch or
        // option, the home screen is skipped and the default flow starts directly.
        if (fobidDrawer && TransactionRules.onlyOneEligible() && !TransactionRules.hasMultipleValid() && !TransactionRules.hasListItems() && !TransactionRules.isInstanceSwitchEnabled() && !TransactionRules.isOptionEnabled()) {
            startDefaultFlow(true);
        } else {
            // With no view, nothing is shown and the call returns quietly.
            if (view == null) {
                return;
            }
            view.showScreen(ScreenFactory.createHomeScreen());
        }
    }

    public void startRegistrationFlow(boolean networkOnly) {
        if (TransactionRules.isNotDual()) {
            ActivationController factory = new LicenseActivationController(this.view);
            currentFlow = factory;
        } else {
            ActivationController factory = new ActivationController2(this.view);
            currentFlow = factory;
            // networkOnly takes effect only on the dual path; the license controller ignores it.
            if (networkOnly) {
                factory.challengePending = true;
            }
        }
        getCurrentFlow().start();
    }

    /**
     * Binds a new view, then builds a LicenseActivationController whose active profile is the last
     * section whose identifier equals sessionId. The controller is read back through
     * getInstance(), so this object must be the registered instance.
     */
    public void startVerification(ActivationData parseActivationData, String sessionId, Session view, int indexOfInstance) {
        setViewAndClearFlow(view);
        ActivationController factory = new LicenseActivationController(this.view);
        ActivationProfile activationProfile = AbstractCustomizationManager.getActiveProfile().getActivations();
        for (ActivationSection section : activationProfile.getActivationSections()) {
            if (section.getIdentifier().equals(sessionId)) {
                factory.activeProfile = section;
            }
        }
        setCurrentFlow(factory);
        ((LicenseActivationController) getInstance().getCurrentFlow()).verify(indexOfInstance, parseActivationData);
    }

    /**
     * The thread only sets its flag and exits at its next one-second check without calling
     * onAction; clearing the field lets startTimeoutThread create a new one.
     */
    public void stopTimeoutThread() {
        TimeoutThread thread = this.timeoutThread;
        if (thread != null) {
            thread.interrupt();
            this.timeoutThread = null;
        }
    }

    /**
     * Selects the given entry and shows the matching screen.
     */
    public void selectCard(RequestEntry instance, Session view) throws ControllerException {
        // Closes when at most one entry is stored and none is passed. Otherwise it first drops the
        // selected entry if the active entry info is missing or invalid, then selects the given
        // entry or falls back to the application list or the instance list.
        setViewAndClearFlow(view);

        if (StorageManager.getInstance().getData().getEntries().size() <= 1 && instance == null) {
            this.view.close();
        } else {
            FadDocument instanceInfo = StorageManager.getActiveInstanceInfo();
            if (instanceInfo == null || instanceInfo.isInvalid()) {
                StorageManager.getInstance().getData().removeEntry(getInstance().getSelectedCard());
                StorageManager.getInstance().persist();
            }

            setSelectedCard(null);

            if (instance != null) {
                setSelectedCard(instance);
                showHomeScreen();
            } else if (TransactionRules.allEntriesValid()) {
                openApplicationList();
            } else if (TransactionRules.isInstanceSwitchEnabled() && getActiveView().getScreenId() != 25) {
                showInstanceList();
            } else {
                this.view.close();
            }
        }
    }

    /**
     * Dropping the controller sends later events to the screen-id dispatch on this view.
     */
    public void setViewAndClearFlow(Session view) {
        this.view = view;
        currentFlow = null;
    }

    public void refreshView() {
        if (currentFlow != null) {
            currentFlow.getView().refresh();
            return;
        }

        if (view != null) {
            view.refresh();
        }
    }

    /**
     * Network preparation runs before the subclass handles the request.
     */
    public void processEvent(ServerRequest serverRequest) throws ControllerException {
        AbstractNetworkManager.prepare(serverRequest);
        handleEvent(serverRequest);
    }

    /**
     * true clears all context data and false only transient data. A screen-6 AuthenticationStep
     * that needs a backup is first saved into the context, so that startMainFlow can resume it;
     * then tasks, cache, timer, selection, controller and view are all cleared.
     */
    public void resetSession(boolean invalidForLicenses) {
        if (invalidForLicenses) {
            ContextDataManager.reset();
        } else {
            ContextDataManager.resetTransient();
        }

        Context2 ap = AbstractCustomizationManager.getActiveProfile();

        if (ap != null && ap.getActivationSettings().isInternetRequired()) {
            if (currentFlow instanceof AuthenticationStep && currentFlow.getView().getScreenId() == 6) {
                AuthenticationStep step = (AuthenticationStep) currentFlow;
                if (step.isBackupNeeded()) {
                    String serialNumber = StorageManager.getActiveInstanceInfo().getLabel();
                    String[] dataFields = step.getDataFields();
                    // The action index is stored as a string because startMainFlow parses it back
                    // with Integer.parseInt.
                    String actionIndex = String.valueOf(step.getActionIndex());
                    ContextDataManager.addEntryWithStep(serialNumber, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UNDEFINED, ContextDataManager.FlowStep.SIGNATURE_BACKUP);
                    ContextDataManager.addEntryWithStep(dataFields, ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.UNDEFINED, ContextDataManager.FlowStep.SIGNATURE_BACKUP);
                    ContextDataManager.addEntryWithStep(actionIndex, ContextDataManager.Type.ACTION_INDEX, ContextDataManager.Origin.UNDEFINED, ContextDataManager.FlowStep.SIGNATURE_BACKUP);
                }
            }
        }

        BackgroundTask.cancelAll();
        onSessionReset();
        SecureKeyCache.clear();
        SecureKeyCache.release();
        stopTimeoutThread();
        laterSelected = false;
        selectedCard = null;
        currentFlow = null;
        view = null;
    }

    /**
     * Does nothing until the subclass reports ready; otherwise it goes back one step and
     * refreshes.
     */
    public void onError() {
        if (isReady()) {
            handleBack();
            refreshUi();
        }
    }

    /**
     * Applies a popup result. An active controller takes it first; then screen 45, then the
     * pending state. Status 17 is the only value that proceeds in states 20, 800 and 801, and
     * refreshUi runs after every handled result.
     */
    public void handleAction(int status) {
        if (isReady()) {
            try {
                if (currentFlow != null) {
                    currentFlow.onPopupResult(status);
                } else if (view.getScreenId() == 45) {
                    if (status == 17) {
                        // On screen 45 status 17 passes the update labels to handleEvent; any
                        // other status resets the screen id to 0 and starts the main flow.
                        handleEvent(AbstractCustomizationManager.getActiveProfile().getActivationSettings().getUpdateMessages().getLabels());
                    } else {
                        view.setScreenId(0);
                        startMainFlow();
                    }
                } else if (state == 8) {
                    // A status of 7 stores NEVER and 6 stores ALWAYS; any other status keeps the
                    // mode, and in every case the signing flow starts.
                    if (status == 7) {
                        // don't check the regular signature
                        selectedCard.setSignatureMode("NEVER");
                        StorageManager.getInstance().persist();
                    } else if (status == 6) {
                        // check for a regular signature
                        selectedCard.setSignatureMode("ALWAYS");
                        StorageManager.getInstance().persist();
                    }

                    int sel = AbstractCustomizationManager.getActiveProfile().getApplications().getSelectedIndex();
                    TransactionSigningScreen tds = (TransactionSigningScreen) AbstractCustomizationManager.getActiveProfile().getApplications().getItems().get(sel);

                    currentFlow = new TransactionFlowController(tds, view);
                    getCurrentFlow().start();
                } else if (state == 20) {
                    if (status == 17) {
                        SecureKeyCache.clear();
                        selectedCard = StorageManager.getInstance().createEntry();
                        currentFlow = new ActivationController2(view);
                        getCurrentFlow().start();
                    }
                } else if (state == 800 || state == 801) {
                    if (status == 17) {
                        // Enabled biometrics are confirmed for removal; otherwise
                        // password-protected entries show the authentication screen first, and the
                        // others enable with an empty password.
                        if (TransactionRules.hasDisabledOption()) {
                            confirmBiometric();
                        } else if (StorageManager.getActiveInstanceInfo().isPasswordProtected()) {
                            view.showScreen(ScreenFactory.createAuthenticationScreen());
                        } else {
                            authenticateBiometric("");
                        }
                    } else if (state == 801) {
                        startDefaultFlow(true);
                    }
                }
            } catch (ControllerException e) {
                view.showError(new ErrorWrapper(e));
            }
            refreshUi();
        }
    }

    /**
     * Writes the remaining time for the license or non-license slot chosen by the selected entry;
     * it does not persist.
     */
    public void setRemainingTime(long time) {
        boolean isLicense = selectedCard != null ? selectedCard.isLicense() : false;
        StorageManager.getInstance().getData().setRemainingTime(time, isLicense);
    }

    /**
     * Goes back one step: it forwards to the controller when one is active, otherwise it acts by
     * screen id. Errors are shown as dialogs rather than thrown.
     */
    public void handleBack() {
        try {
            if (getCurrentFlow() == null) {
                switch (view.getScreenId()) {
                    case 0:
                        view.close();
                        break;

                    case 31:
                        view.setScreenId(0);
                        startMainFlow();
                        break;

                    case 45:
                        // Screen 45 repeats the update prompt while an update is available,
                        // otherwise it restarts at screen 0.
                        if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().getUpdateMessages().isUpdateAvailable()) {
                            handleEvent(AbstractCustomizationManager.getActiveProfile().getActivationSettings().getUpdateMessages().getLabels());
                        } else {
                            view.setScreenId(0);
                            startMainFlow();
                        }
                        break;

                    case 2:
                        if (pendingNewFlow) {
                            currentFlow = new ActivationController2(view);
                            getCurrentFlow().start();
                            pendingNewFlow = false;
                        }
                        break;

                    case 3:
                    case 6:
                    case 7:
                    case 8:
                    case 19:
                        // When back is disabled by the rules, these screens ignore it entirely.
                        if (TransactionRules.isBackDisabled()) {
                            return;
                        }

                        // An entry that never became active is discarded, all entries in
                        // single-instance mode or just the selected one otherwise, before
                        // registration restarts.
                        if (!TransactionRules.hasCurrentCardActive()) {
                            if (TransactionRules.isSingleInstanceMode()) {
                                StorageManager.getInstance().getData().getEntries().clear();
                            } else {
                                StorageManager.getInstance().getData().removeEntry(selectedCard);
                            }

                            StorageManager.getInstance().persist();
                            getInstance().setSelectedCard(null);
                            selectedCard = null;
                        }

                        startRegistrationFlow(TransactionRules.hasCurrentCardActive());
                        break;

                    default:
                        break;
                }
            } else {
                getCurrentFlow().onBack();
            }

        } catch (ControllerException e) {
            view.showError(PopupFactory.createExceptionDialog(e));
        }
    }

    /**
     * Main event entry, gated by isReady. Each event first stops the idle timer, and 802 always
     * restarts the main flow. Otherwise an active controller receives the event; with no
     * controller, the view's screen id selects the handler. A CameraPermissionRequired error gets
     * the dialog variant with the extra true flag.
     */
    public void onViewEvent(int status) {
        if (isReady()) {
            stopTimeoutThread();
            try {
                if (status == 802) {
                    startMainFlow();
                } else if (getCurrentFlow() == null) {
                    if (view == null) {
                        return;
                    }

                    switch (view.getScreenId()) {
                        case 0:
                            // Screen 0 runs the startup checks first, so a failing check stops
                            // before any flow or update task starts.
                            performSecurityChecks(false);

                            if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isDeviceChecked()) {
                                BackgroundTask task = new UpdateCheckTask(view);
                                String text = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getUpdateMessages().getLabel("CheckUpdateMessage").getText();
                                task.execute(UpdateCheckTask.class.getName(), text, "CheckUpdateMessage");
                            } else {
                                startMainFlow();
                            }
                            break;

                        case 1:
                            handleFlowAction(status);
                            break;

                        case 2:
                            handleFlowSelection(status);
                            break;

                        case 3:
                            handleBackupAction(status);
                            break;

                        case 4:
                            closeInformationScreen();
                            break;

                        case 5:
                            handleCardRemoval(status);
                            break;

                        case 14:
                            closeDetailsScreen();
                            break;

                        case 22:
                            handleTimestampAction(status);
                            break;

                        case 25:
                            handleCardAction(status);
                            break;

                        case 27:
                            handleUserSelection(status);
                            break;

                        case 42:
                            closeServiceScreen();
                            break;

                        case 43:
                            closeShortcutScreen();
                            break;

                        case 44:
                            handleConfirmAction(status);
                            break;

                        case 45:
                            startMainFlow();
                            break;

                        default:
                            break;
                    }
                } else {
                    getCurrentFlow().onAction(status);
                }
            } catch (ControllerException e) {
                if ("CameraPermissionRequired".equals(e.getIdentifier())) {
                    view.showError(PopupFactory.createExceptionDialog(e, true));
                } else {
                    view.showError(PopupFactory.createExceptionDialog(e));
                }
            }
            refreshUi();
        }
    }

    /**
     * Attaches the view to whichever side currently owns the screen, the controller or this
     * manager.
     */
    public void setView(Session view) {
        if (currentFlow == null) {
            this.view = view;
        } else {
            currentFlow.setView(view);
        }
    }

    /**
     * Chooses the first flow in priority order: a ready notification opens its signing or
     * secure-message flow, a saved signature backup resumes its AuthenticationStep, the license
     * screen appears if still required, and otherwise resolveNextStep decides.
     */
    public void startMainFlow() throws ControllerException {
        NotificationModel model = StorageManager.getInstance().getData().getNotifications().getPending();
        String serialNumber = (String) ContextDataManager.get(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UNDEFINED, ContextDataManager.FlowStep.SIGNATURE_BACKUP);

        // indicate if the notification was received and ready
        if (NotificationManager2.isNotificationReady()) {
            NotificationManager2.setActive(false);

            ContextDataManager.remove(ContextDataManager.Type.DATA_FIELDS);
            ContextDataManager.remove(ContextDataManager.Type.ACTION_INDEX);

            String serialNum = model.getSerialNumber();
            String tdsId = model.getTransactionSigningId();
            String tdaId = model.getSecureActionId();
            // The entry is looked up by the notification's serial number before the flow is built.
            selectedCard = StorageManager.findInstanceByIdentifier(serialNum);

            ActivationTemplate item = null;
            for (ActivationTemplate profile : AbstractCustomizationManager.getActiveProfile().getNotifications().getItems()) {
                // The first notification profile whose id matches either the signing id or the
                // secure action id is used.
                if (profile instanceof TransactionSigningScreen && tdsId != null && ((TransactionSigningScreen) profile).getTransactionId().compareTo(tdsId) == 0
                        || profile instanceof SecureTransactionScreen && tdaId != null && ((SecureTransactionScreen) profile).getLastError().compareTo(tdaId) == 0) {
                    item = profile;
                    break;
                }
            }

            if (item instanceof TransactionSigningScreen) {
                currentFlow = new TransactionFlowController((TransactionSigningScreen) item, view);
            } else {
                // Any item that is not a TransactionSigningScreen goes to a SecureMessageHandler
                // marked as from a notification, carrying the data and the action id.
                SecureMessageHandler handler = new SecureMessageHandler(view, (SecureTransactionScreen) item);
                handler.setFromNotification();
                handler.setNotificationData(model.getData());
                handler.setActionId(tdaId);
                currentFlow = handler;
            }
            getCurrentFlow().start();
            return;
        }
        if (serialNumber != null) {
            // The serial number and action index come from the context entries that resetSession
            // saved.
            selectedCard = StorageManager.findInstanceByIdentifier(serialNumber);
            int actionIndex = Integer.parseInt((String) ContextDataManager.get(ContextDataManager.Type.ACTION_INDEX, ContextDataManager.Origin.UNDEFINED, ContextDataManager.FlowStep.SIGNATURE_BACKUP));
            currentFlow = new AuthenticationStep(view, actionIndex);
            getCurrentFlow().start();
        } else {
            // check if the selection needs to be displayed
            if (!AbstractCustomizationManager.getActiveProfile().getEula().isEnabled() && !StorageManager.getInstance().getData().isUserSelected()) {
                // Without the license screen, the flag is set and persisted so that later starts
                // skip this check.
                StorageManager.getInstance().getData().setUserSelected(true);
                StorageManager.getInstance().persist();
            }

            // if the "user select" screen is defined, but not selected
            if (AbstractCustomizationManager.getActiveProfile().getEula().isEnabled() && !StorageManager.getInstance().getData().isUserSelected()) {
                view.showScreen(ScreenFactory.createLicenseScreen());
            } else {
                resolveNextStep();
            }
        }
    }

    /**
     * Runs pending notifications, then calls startSelectedFlow(false), which always returns home.
     */
    public void resumeFlow() throws ControllerException {
        NotificationManager2.checkAndRunPending();
        startSelectedFlow(false);
    }

    public static boolean isFlowActive() {
        return flowActive;
    }

    private void closeServiceScreen() throws ControllerException {
        goHome();
    }

    private void closeInformationScreen() {
        view.showScreen(ScreenFactory.createSettingsScreen());
    }

    private void continueWithSelectedCard() throws ControllerException {
        // Passes false, so startSelectedFlow goes to the home screen instead of opening the
        // default item.
        startDefaultFlow(false);
    }

    private void closeDetailsScreen() {
        view.showScreen(ScreenFactory.createSettingsScreen());
    }

    private void closeShortcutScreen() {
        view.showScreen(ScreenFactory.createSettingsScreen());
    }

    public void openApplicationList() throws ControllerException {
        // With false, the call always ends in returnToHome(false), so the home screen is shown
        // when a view exists.
        startSelectedFlow(false);
    }

    public void showInstanceList() {
        view.showScreen(ScreenFactory.createInstanceListScreen());
    }

    public RequestEntry getSelectedCard() {
        return selectedCard;
    }

    public abstract String getDeviceId();

    public abstract String getUserId();

    /**
     * The result is cached by getRootStatus, and performSecurityChecks blocks on 2 under the block
     * policy.
     */
    public abstract byte detectRootStatus() throws ControllerException;

    public BaseController getCurrentFlow() {
        return this.currentFlow;
    }

    public abstract String getServerName();

    public String getVersion() {
        return "4.30.9";
    }

    public abstract void onStart();

    /**
     * Gates onViewEvent, handleAction and onError; while it is false those calls do nothing.
     */
    public abstract boolean isReady();

    public abstract boolean isLocked();

    public void goHome() throws ControllerException {
        // Passes true, so returnToHome may skip the home screen and start the default flow.
        returnToHome(true);
    }

    public void showHomeScreen() {
        // Shows the screen built by createSettingsScreen, the same one most settings handlers
        // return to.
        view.showScreen(ScreenFactory.createSettingsScreen());
    }

    public abstract void refreshUi();

    public abstract void handleEvent(ServerRequest serverRequest) throws ControllerException;

    public void reset() {
        // Full reset: clears all context data, not only transient data.
        resetSession(true);
    }

    public abstract void onSessionReset();

    public void setSelectedCard(RequestEntry instance) {
        this.selectedCard = instance;
    }

    public void setCurrentFlow(BaseController baseController) {
        this.currentFlow = baseController;
    }

    public boolean isGeolocationMissing() {
        // Location is missing while no secondary context entry of the acquired type exists.
        return ContextDataManager.findSecondaryEntryByType(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED) == null;
    }

    // Other names the callers use for the methods above.

    public void onAction(int status) {
        // The idle timer calls this with 0, which goes through the same isReady gate and dispatch
        // as a user event.
        onViewEvent(status);
    }

    public void onBack() {
        // Goes through onError, so it depends on isReady and refreshes the UI afterwards.
        onError();
    }

    public RequestEntry getCurrentEntry() {
        return getSelectedCard();
    }

    public RequestEntry getCurrentToken() {
        return getSelectedCard();
    }

    public RequestEntry getActiveInstance() {
        return getSelectedCard();
    }

    public void setCurrentToken(RequestEntry instance) {
        setSelectedCard(instance);
    }

    public BaseController getController() {
        return getCurrentFlow();
    }

    public BaseController getCurrentController() {
        return getCurrentFlow();
    }

    public BaseController getActiveController() {
        return getCurrentFlow();
    }

    public Session getNavigator() {
        return getActiveView();
    }

    public void setContext(Session view) {
        setViewAndClearFlow(view);
    }

    public void returnToMenu(boolean fobidDrawer) throws ControllerException {
        returnToHome(fobidDrawer);
    }

    public void tryDefaultHome() throws ControllerException {
        goHome();
    }

    public void restartFlow() throws ControllerException {
        startMainFlow();
    }

    public void completeActivation() throws ControllerException {
        startMainFlow();
    }

    public void abortActivation() throws ControllerException {
        startMainFlow();
    }

    public void startFlowWithoutPrompt() throws ControllerException {
        startMainFlow();
    }

    public void restoreFlow() throws ControllerException {
        resumeFlow();
    }

    public void continueSession() throws ControllerException {
        resumeFlow();
    }

    public void showDefaultScreen() throws ControllerException {
        openApplicationList();
    }

    public void showInstanceSelection() {
        showInstanceList();
    }

    public void showIdle() {
        showHomeScreen();
    }

    public void prepareScreen() {
        startTimeoutThread();
    }

    public void prepareTransaction() {
        startTimeoutThread();
    }

    public void prepareTransactionDisplay() {
        startTimeoutThread();
    }

    public long getTimeShift() {
        return getRemainingTime();
    }

    public void setTimeShift(long time) {
        setRemainingTime(time);
    }

    public void setTimeoutValue(long time) {
        setRemainingTime(time);
    }

    /**
     * These three all return the cached root status and share its lazy detection.
     */
    public byte getFlowType() throws ControllerException {
        return getRootStatus();
    }

    public byte getServiceType() throws ControllerException {
        return getRootStatus();
    }

    public byte getApplicationIndex() throws ControllerException {
        return getRootStatus();
    }

    public String getServiceLocation() {
        return getVersion();
    }

    public boolean isImageCaptureEnabled() {
        return isLocked();
    }

    // Calls onAction(0) once the configured timeout has elapsed without a reset.
    private class TimeoutThread extends Thread {
        /**
         * Own stop flag, separate from Thread's interrupt status; volatile because
         * stopTimeoutThread sets it from another thread.
         */
        private volatile boolean interrupted = false;
        /**
         * Volatile because resetTimer is called from other threads while run reads it.
         */
        private volatile long startTime;

        public void resetTimer() {
            // Restarting the start time postpones the timeout by a full period from now.
            startTime = System.currentTimeMillis();

            SecureKeyCache.touch();
        }

        @Override
        public void run() {
            try {
                // Without an active profile the loop is skipped and onAction(0) fires at once
                // unless the thread was stopped. Example: with a 60-second timeout and a reset at
                // 30 seconds, it fires at about 90 seconds, up to one second late because of the
                // one-second sleep.
                if (AbstractCustomizationManager.getActiveProfile() != null) {
                    int timeout = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getLockSettings().getTimeoutSeconds();
                    startTime = System.currentTimeMillis();

                    SecureKeyCache.touch();

                    while (!interrupted) {
                        if ((System.currentTimeMillis() - startTime) / 1000 >= timeout) {
                            break;
                        }
                        Thread.sleep(1000);
                    }
                }
            } catch (InterruptedException e) {
                // An InterruptedException still fires onAction(0) unless the stop flag was set.
                if (!interrupted) {
                    AbstractFlowManager.this.onAction(0);
                    return;
                }
            }

            if (!interrupted) {
                AbstractFlowManager.this.onAction(0);
            }
        }

        @Override
        public void interrupt() {
            // Only sets the flag; it does not wake the sleep, so the loop sees it within about a
            // second and exits without calling onAction.
            this.interrupted = true;
        }
    }
}
