/*
 * Static predicates and small computations that read the active customization profile, the stored
 * entries, the flow manager and the keystore to decide which screens, choices and input rules
 * apply. Each method queries those singletons on every call, so a result reflects the state at
 * call time and nothing is cached here. The predicates build on one another. allEntriesValid feeds
 * hasDisabledOption, hasDistinctEntries, hasSecondaryItem, needsSpecialFlow and getSelectedId.
 * isEntryUsable and isItemValid feed the screen counts in hasMultipleValid and onlyOneEligible and
 * the selected-item checks. Per-entry data comes from FadDocument.findEntryById: its checksum
 * value serves as a field count, and LengthBounds gives per-field minimum and maximum lengths.
 */
package app.rules;

import java.util.List;

import app.response.SyncResponse;

import activation.RequestEntry;

import activation3.ActivationController;
import activation3.ActivationController2;
import activation3.BaseController;
import activation3.LicenseActivationController;

import app.activation2.ActivationProfile;
import app.activation2.ActivationSection;
import app.activation2.ActivityContext;
import app.activation2.MultiDeviceActivation;
import app.activation2.MultiDeviceLicenseActivation;
import app.activation2.ResponseConfig;
import app.activation2.StandardActivation;

import app.auth.Keystore;
import app.auth.SecureKeyCache;

import app.fad.FadDocument;
import app.fad.LengthBounds;
import app.fad.RandomBytes;

import app.screens.ActionScreen;
import app.screens.DataFieldConfig;
import app.screens.SecureTransactionScreen;
import app.screens.TransactionSigningScreen;

import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import crypto.StringUtils;

import markers.ListMarker;

// Rules that decide how screens and flows behave, based on the stored configuration and card data.
public final class TransactionRules {

    /**
     * Both branches require a change-password index other than -1. A short-form card also needs
     * its flag, so the result equals index set and (long form or flagged). getCurrentCard may fall
     * back to the first stored entry when no instance is active.
     */
    public static boolean hasCardSelection() {
        if (getCurrentCard().isShortForm() && getCurrentCard().isFlagged() && AbstractCustomizationManager.getActiveProfile().getSettings().getChangePasswordIndex() != -1) {
            // Short form but flag required
            return true;
        } else if (!getCurrentCard().isShortForm() && AbstractCustomizationManager.getActiveProfile().getSettings().getChangePasswordIndex() != -1) {
            // Long form, only show card selection if the application requires a card selection
            return true;
        }

        return false;
    }

    /**
     * The checks short-circuit in order. A type one or three active instance wins first, then more
     * than one remaining activation section, then multi-instance mode with at least two entries,
     * counting the secondary entry.
     */
    public static boolean needsChoice() {
        return hasCurrentCardActive() || hasMultipleRemaining() || (hasFlag() && countEntries() > 1);
    }

    /**
     * Channel mode 2 means neither card index applies, so no option is disabled. For modes 0 and
     * 1, visibility is taken from a source that depends on allEntriesValid.
     */
    public static boolean hasDisabledOption() {
        boolean useSecondaryCard = getChannelMode() == 0;
        boolean useTertiaryCard = getChannelMode() == 1;

        if (!useSecondaryCard && !useTertiaryCard) {
            return false;
        } else {
            // When an entry qualifies in allEntriesValid, the first stored entry decides;
            // otherwise the card selected in the flow manager does.
            if (allEntriesValid()) {
                return StorageManager.getInstance().getData().getEntries().get(0).isVisible();
            } else {
                return AbstractFlowManager.getInstance().getSelectedCard().isVisible();
            }
        }
    }

    /**
     * This is the reverse of canUseBiometric on the cached secret. Offline use needs no cached
     * secret, no disabled option and an active instance that requires a password.
     */
    public static boolean canUseOffline() {
        return !hasDisabledOption() && !SecureKeyCache.hasSecret() && StorageManager.getActiveInstanceInfo().isRequired();

    }

    /**
     * True when the crypto settings list at least one authorized zone; an empty list gives false.
     */
    public static boolean hasPositiveLimit() {
        return AbstractCustomizationManager.getActiveProfile().getActivationSettings().getCryptoSettings().getAuthorizedZones().size() > 0;
    }

    /**
     * getSelectedId falls back to the profile retry count, so this can hold even with no entry or
     * selected card.
     */
    public static boolean isLevelTwo() {
        return getSelectedId() == 2;
    }

    public static boolean isLevelThree() {
        return getSelectedId() == 3;
    }

    public static boolean hasListItems() {
        return AbstractCustomizationManager.getActiveProfile().getSettings().getItems().size() >= 1;
    }

    public static boolean isSessionActive() {
        // The session of the global password: present in the profile, it locks the application
        // after its expiration.
        return AbstractCustomizationManager.getActiveProfile().getActivationSettings().getLockSettings().isEnabled();
    }

    public static boolean isOptionEnabled() {
        return AbstractCustomizationManager.getActiveProfile().getSettings().isEnabled();
    }

    /**
     * Needs a cached secret, biometrics enabled in the activation settings and a
     * password-requiring active instance. Unlike canUseOffline, it does not consult
     * hasDisabledOption.
     */
    public static boolean canUseBiometric() {
        return SecureKeyCache.hasSecret() && AbstractCustomizationManager.getActiveProfile().getActivationSettings().isBiometricEnabled() && StorageManager.getActiveInstanceInfo().isRequired();
    }

    /**
     * The flag selects the cast. True expects the active controller to be an ActivationController2
     * holding an ActivityContext. False expects a LicenseActivationController holding a
     * MultiDeviceActivation. Any other controller throws ClassCastException. In both kinds, a
     * non-pending activation returns false.
     */
    public static boolean isAllowed(boolean isActivation) {
        BaseController activeController = AbstractFlowManager.getInstance().getActiveController();

        if (isActivation) {
            // Standard activation
            StandardActivation activeProfile = ((ActivityContext) ((ActivationController2) activeController).activeProfile).getParameters();

            if (activeProfile.isPending()) {
                return activeProfile.isLocked() || activeProfile.getOptions().isFingerprintEnabled() || activeProfile.getOptions().isFaceEnabled();
            } else {
                return false;
            }
        } else {
            // Multi device activation
            MultiDeviceLicenseActivation activeProfile = ((MultiDeviceActivation) ((LicenseActivationController) activeController).activeProfile).getLicenseActivation();

            if (activeProfile.isPending()) {
                return activeProfile.isLocked() || activeProfile.getOptions().isSessionActive() || activeProfile.getOptions().isReviewed();
            } else {
                return false;
            }
        }
    }

    /**
     * The flag must match the section's concrete type, as with hasMultipleRemaining passing
     * profile2.hasItems(). A pending activation is single-choice when its options allow exactly
     * one attempt.
     */
    public static boolean hasSingleChoice(ActivationSection section, boolean isProfile2) {
        if (isProfile2) {
            StandardActivation activeProfile = ((ActivityContext) (section)).getParameters();

            // A standard activation that is not pending reads its UI attempt count instead, while
            // the multi-device branch below treats a non-pending activation as single-choice
            // outright.
            if (!activeProfile.isPending()) {
                return activeProfile.getUiSettings().getAttemptCount() == 1;
            } else {
                if (activeProfile.getOptions().getAttempts() == 1) {
                    return true;
                }

                return false;
            }
        } else {
            MultiDeviceLicenseActivation activeProfile = ((MultiDeviceActivation) (section)).getLicenseActivation();

            if (!activeProfile.isPending()) {
                return true;
            } else {
                if (activeProfile.getOptions().getAttempts() == 1) {
                    return true;
                }

                return false;
            }
        }
    }

    /**
     * An empty list reaches the else branch. allEntriesValid then returns false on it, so the
     * result is false as well.
     */
    public static boolean hasDistinctEntries() {
        List<RequestEntry> accountList = StorageManager.getInstance().getData().getEntries();

        if (accountList.size() == 1) {
            return false;
        } else {
            if (allEntriesValid()) {
                if (accountList.size() == 2) { // Two entries: distinct only if their labels differ
                    String title1 = StorageManager.getInstanceInfo(accountList.get(0)).getLabel();
                    String title2 = StorageManager.getInstanceInfo(accountList.get(1)).getLabel();
                    return !title1.equals(title2);
                } else {
                    // Three or more entries count as distinct without comparing labels.
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Entries with no stored document are skipped. The scan stops at the first document of type
     * one or three.
     */
    public static boolean anyCardActive() {
        List<RequestEntry> accountList = StorageManager.getInstance().getData().getEntries();

        for (int i = 0; i < accountList.size(); i++) {
            FadDocument fad = StorageManager.getInstanceInfo(accountList.get(i));
            if (fad != null && fad.isTypeOneOrThree()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts qualifying screens and returns as soon as the count reaches two. Example:
     * [ListMarker, usable ActionScreen, any other screen] gives 0, then 1, then 2, so it returns
     * true on the third item. hasSecondaryItem does not depend on the screen, so each
     * SecureTransactionScreen counts when it holds.
     */
    public static boolean hasMultipleValid() {
        int validGeneration = 0;

        List<Object> screens = AbstractCustomizationManager.getActiveProfile().getApplications().getItems();

        for (int s = 0; s < screens.size(); s++) {
            Object screen = screens.get(s);

            boolean isValid = true;

            if (screen instanceof ActionScreen) {
                ActionScreen otpScreen = (ActionScreen) screen;
                isValid = isEntryUsable(otpScreen);

            } else if (screen instanceof TransactionSigningScreen) {
                TransactionSigningScreen signingScreen = ((TransactionSigningScreen) screen);
                isValid = isItemValid(signingScreen);
            } else if (screen instanceof SecureTransactionScreen) {
                isValid = hasSecondaryItem();
            } else {
                // Any other screen counts, except a list marker
                isValid = !(screen instanceof ListMarker);
            }

            if (isValid) {
                validGeneration++;
            }

            // This early exit avoids evaluating the remaining screens, which call into storage and
            // the keystore.
            if (validGeneration > 1) {
                return true;
            }
        }

        return validGeneration > 1;
    }

    /**
     * Stricter than hasMultipleValid. Any non-ready ActionScreen, any valid signing or secure
     * screen, or any screen that is not a list marker returns false at once. Exactly one usable
     * ActionScreen must remain. Example: [ListMarker, ready usable ActionScreen whose entry has
     * checksum 0, offline use off] ends with a count of 1 and returns true.
     */
    public static boolean onlyOneEligible() {
        int validGeneration = 0;

        List<Object> screens = AbstractCustomizationManager.getActiveProfile().getApplications().getItems();

        for (int s = 0; s < screens.size(); s++) {
            Object screen = screens.get(s);

            boolean isValid = true;

            if (screen instanceof ActionScreen) {
                ActionScreen otpScreen = (ActionScreen) screen;
                if (!otpScreen.isReady()) {
                    return false;
                }

                isValid = isEntryUsable(otpScreen);

                if (isValid) {

                    validGeneration++;
                    if (validGeneration > 1) { // More than one usable screen
                        return false;
                    }

                    // Even the single usable screen disqualifies the result when offline use is
                    // possible.
                    if (canUseOffline()) {
                        return false;
                    }

                    FadDocument cachedData = StorageManager.getActiveInstanceInfo();
                    // The entry is looked up in the active instance's document, and it must carry
                    // no data fields (checksum 0) for the single-screen case.
                    SyncResponse.ResponseInfo account = cachedData.findEntryById(otpScreen.getSelectedIndex());
                    if (account.getChecksum() != 0) {
                        return false;
                    }
                }

            } else if (screen instanceof TransactionSigningScreen) {
                TransactionSigningScreen signingScreen = ((TransactionSigningScreen) screen);
                isValid = isItemValid(signingScreen);

                if (isValid) {
                    return false;
                }
            } else if (screen instanceof SecureTransactionScreen) {
                isValid = hasSecondaryItem();

                if (isValid) {
                    return false;
                }
            } else {
                // Screens of other types end the check unless they are list markers. Invalid
                // signing and secure screens fall through and are ignored.
                if (!(screen instanceof ListMarker)) {
                    return false;
                }
            }
        }

        return validGeneration == 1;
    }

    public static boolean needsSpecialFlow() {
        // True when multi-instance mode or a secondary entry exists and no stored entry qualifies
        // in allEntriesValid.
        return ((AbstractCustomizationManager.getActiveProfile().getMultiInstance().isEnabled() || hasSecondaryCard()) && !allEntriesValid());
    }

    public static boolean hasSecondaryItem() {
        // The profile's SecureTransactionScreen counts only once an entry qualifies in
        // allEntriesValid; otherwise the screen list is not read.
        if (allEntriesValid()) {
            List<Object> screens = AbstractCustomizationManager.getActiveProfile().getApplications().getItems();

            for (Object screen : screens) {
                if (screen instanceof SecureTransactionScreen) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean allEntriesValid() {
        List<RequestEntry> accountList = StorageManager.getInstance().getData().getEntries();

        boolean allValid = false;

        // The loop stops once allValid becomes true, and later entries are never read. The result
        // is therefore true as soon as any entry has a type one or three document that is expired.
        // Example: [null document, expired type-one document] sets false, then true, and returns
        // true. An empty list returns false.
        for (int s = 0; s < accountList.size() && !allValid; s++) {
            FadDocument fad = StorageManager.getInstanceInfo(accountList.get(s));

            if (fad == null) {
                allValid = false;
            } else {
                if (fad.isTypeOneOrThree() && fad.isExpired()) {
                    allValid = true;
                } else {
                    allValid = false;
                }
            }
        }

        return allValid;
    }

    public static boolean anyEntryTrue() {
        List<RequestEntry> accountList = StorageManager.getInstance().getData().getEntries();

        boolean hasExpired = false;

        // Same scan as allEntriesValid without the type test. It returns true once any entry's
        // document is expired, and null documents are passed over.
        for (int s = 0; s < accountList.size() && !hasExpired; s++) {
            FadDocument fad = StorageManager.getInstanceInfo(accountList.get(s));

            if (fad == null) {
                hasExpired = false;
            } else {
                if (fad.isExpired()) {
                    hasExpired = true;
                } else {
                    hasExpired = false;
                }
            }
        }

        return hasExpired;
    }

    public static boolean hasSecondaryCard() {
        return StorageManager.getInstance().getData().getSecondaryEntry() != null;
    }

    public static int countEntries() {
        // Example: two stored entries plus a secondary entry give 3, which isInstanceSwitchEnabled
        // and needsChoice compare against 1.
        return StorageManager.getInstance().getData().getEntries().size() + (StorageManager.getInstance().getData().getSecondaryEntry() == null ? 0 : 1);
    }

    public static boolean hasMultipleRemaining() {
        ActivationProfile profile2 = AbstractCustomizationManager.getActiveProfile().getActivations();

        // Starts from the total section count. Unless the flow manager is locked, it subtracts
        // each section that offers a single choice. Example: three sections with one single-choice
        // section leave 2, giving true. While locked, all three count.
        int remainingCards = profile2.getActivationSections().size();
        if (!AbstractFlowManager.getInstance().isLocked()) {
            for (ActivationSection section : profile2.getActivationSections()) {
                if (hasSingleChoice(section, profile2.hasItems())) {
                    remainingCards--;
                }
            }
        }
        return remainingCards > 1;
    }

    public static boolean isVerificationRequired() {
        // Only an activation in progress asks for it: the action screens call this with their own
        // controller active.
        if (AbstractCustomizationManager.getActiveProfile().getActivations().hasItems() && AbstractFlowManager.getInstance().getActiveController() instanceof ActivationController) {
            // The hasItems test guards this cast, which assumes a standard-activation
            // ActivityContext profile. The fingerprint flag is returned only while that activation
            // is pending.
            ActivityContext controller = (ActivityContext) ((ActivationController) AbstractFlowManager.getInstance().getActiveController()).activeProfile;
            if (controller.getParameters().isPending()) {
                return controller.getParameters().getOptions().isFingerprintEnabled();
            }
        }

        return false;
    }

    public static boolean isFirstCardValid() {
        // Uses the first activation section's retry count as the entry id to test in the active
        // instance's document.
        return isFirstChallengeSingle(StorageManager.getActiveInstanceInfo());
    }

    public static int getDigitLength() {
        FadDocument cachedData = StorageManager.getActiveInstanceInfo();
        return computeLength(cachedData);
    }

    /**
     * Steps run in a fixed order: start at 20, subtract 4 if locked, double if hidden, add 1 if
     * enabled. Example: locked, hidden and enabled gives (20 - 4) * 2 + 1 = 33. Hidden alone gives
     * 40, and locked alone gives 16. Doubling before subtracting would give 37 instead of 33.
     */
    public static int computeLength(FadDocument document) {
        int displayMaxLength = 20;

        if (document.isLocked()) {
            displayMaxLength -= 4;
        }

        if (document.isHidden()) {
            displayMaxLength *= 2;
        }

        if (document.isEnabled()) {
            displayMaxLength += 1;
        }

        return displayMaxLength;
    }


    public static boolean isModeTwo() {
        // getPinMode returns the activation settings' retry count, so the modes are values of that
        // count.
        return getPinMode() == 2;
    }

    public static boolean isPending() {
        // isWaiting and isLocked below read the same isReady flag, so the three always return the
        // same value.
        return AbstractCustomizationManager.getActiveProfile().getActivations().isReady();
    }

    public static boolean isWaiting() {
        return AbstractCustomizationManager.getActiveProfile().getActivations().isReady();
    }

    public static boolean isLocked() {
        return AbstractCustomizationManager.getActiveProfile().getActivations().isReady();
    }

    public static boolean isModeThree() {
        return getPinMode() == 3;
    }

    public static boolean isReadyWithExtra() {
        // hasExtraB is read only when isTokenReady holds.
        return isTokenReady() && hasExtraB();
    }

    public static boolean isTokenReady() {
        // The active instance must be read-only and pass isChallengeReady before the first
        // activation section's enabled state is consulted.
        if (!StorageManager.getActiveInstanceInfo().isReadOnly()) {
            return false;
        }

        if (!isCurrentOk()) {
            return false;
        }

        if (AbstractCustomizationManager.getActiveProfile().getActivations().hasItems()) {
            return AbstractCustomizationManager.getActiveProfile().getActivations().getActivationSections().get(0).isEnabled();
        } else {
            return true;
        }
    }

    public static boolean hasExtraB() {
        // -1 marks a setting index that is absent; any other value, including 0, counts as
        // present.
        return AbstractCustomizationManager.getActiveProfile().getSettings().getTokenIndex() != -1;
    }

    public static boolean hasExtraA() {
        return AbstractCustomizationManager.getActiveProfile().getSettings().getAddInstanceIndex() != -1;
    }

    public static boolean hasFlag() {
        return AbstractCustomizationManager.getActiveProfile().getMultiInstance().isEnabled();
    }

    // Returns 0 for the initial card, 1 for the scratch card and 2 when neither is used.
    public static int getChannelMode() {
        boolean initialCard = AbstractCustomizationManager.getActiveProfile().getSettings().getFingerprintIndex() != -1;
        boolean scratchCard = AbstractCustomizationManager.getActiveProfile().getSettings().getFaceIndexValue() != -1;

        if (!initialCard && !scratchCard) {
            return 2;
        } else {
            // Get security information about secure keys
            boolean keyForLockingAvailable = Keystore.getInstance().isLockingKeyAvailable();
            boolean currentKeysPermanent = Keystore.getInstance().isKeyPermanent();

            // Trace with both indices set. No permanent key and no locking key give 2. Permanent
            // key only gives 1. Locking key only gives 0. Both keys give 1, because the scratch
            // card is preferred. With only the initial index set, the permanent-only case yields
            // 2, since the scratch card is required there.
            if (!currentKeysPermanent && !keyForLockingAvailable) {
                return 2;
            }

            if (currentKeysPermanent && !keyForLockingAvailable) {
                if (scratchCard) {
                    return 1;
                } else {
                    return 2;
                }
            } else if (!currentKeysPermanent && keyForLockingAvailable) {
                if (initialCard) {
                    return 0;
                } else {
                    return 2;
                }
            } else {
                if (scratchCard) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    public static boolean isNotDual() {
        return !AbstractCustomizationManager.getActiveProfile().getActivations().hasItems();
    }

    public static boolean hasCurrentCardActive() {
        // Reads the active instance twice; a null active instance gives false without a type
        // check.
        return StorageManager.getActiveInstanceInfo() != null && StorageManager.getActiveInstanceInfo().isTypeOneOrThree();
    }

    public static int getPinMode() {
        return AbstractCustomizationManager.getActiveProfile().getActivationSettings().getRetryCount();
    }

    /**
     * Order of precedence: first stored entry when an entry qualifies in allEntriesValid, then the
     * flow manager's selected card, then the profile retry count.
     */
    public static int getSelectedId() {
        if (allEntriesValid()) {
            return StorageManager.getInstance().getData().getEntries().get(0).getLevel();
        } else if (AbstractFlowManager.getInstance().getSelectedCard() != null) {
            return AbstractFlowManager.getInstance().getSelectedCard().getLevel();
        } else {
            return getPinMode();
        }
    }

    public static boolean isFirstSlotUsed(ActionScreen screen) {
        return hasSlotOfType(screen, 0);
    }

    public static boolean hasNoErrorsAt(FadDocument cachedData, ActionScreen otpScreen, int dataFieldIndex) {
        int minDataSize = LengthBounds.minLength(otpScreen, cachedData, dataFieldIndex);
        int maxDataSize = LengthBounds.maxLength(otpScreen, cachedData, dataFieldIndex);

        // A field whose minimum and maximum lengths are both zero counts as empty. hasSlotOfType
        // skips such fields.
        return (minDataSize == 0 && maxDataSize == 0);
    }

    // True when a data field of the given type has a non-empty length range.
    private static boolean hasSlotOfType(ActionScreen otpScreen, int slotType) {
        FadDocument cachedData = StorageManager.getActiveInstanceInfo();
        // Examines the first checksum-many data fields of the screen's entry in the active
        // instance, so the screen's field array must be at least that long. Example: checksum 2,
        // field 0 of type 1 with range 0..0 and field 1 of type 1 with range 4..8 finds type 1 at
        // field 1.
        int rawBytesDataSize = cachedData.findEntryById(otpScreen.getSelectedIndex()).getChecksum();

        if (rawBytesDataSize > 0) {
            DataFieldConfig[] otpScreenDataFields = otpScreen.getDataFields();

            for (int i = 0; i < rawBytesDataSize; i++) {
                if (!hasNoErrorsAt(cachedData, otpScreen, i)) {
                    if (otpScreenDataFields[i].getValue() == slotType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSecondSlotUsed(ActionScreen otpScreen) {
        return hasSlotOfType(otpScreen, 1);
    }

    public static boolean isThirdSlotUsed(ActionScreen otpScreen) {
        return hasSlotOfType(otpScreen, 2);
    }

    public static boolean hasSelectedSecondSlotItem() {
        List<Object> screens = AbstractCustomizationManager.getActiveProfile().getApplications().getItems();

        // The application name is compared with each screen's identifying text. An empty name, as
        // reported by StringUtils.isEmpty, returns false without scanning.
        String currentlySelectedId = AbstractCustomizationManager.getActiveProfile().getApplications().getApplicationName();
        if (!StringUtils.isEmpty(currentlySelectedId)) {
            for (int s = 0; s < screens.size(); s++) {
                Object screen = screens.get(s);
                if (screen instanceof ActionScreen) {
                    ActionScreen otpScreen = (ActionScreen) screen;

                    // An ActionScreen matches only when it is usable and also uses a type 1 data
                    // field. A SecureTransactionScreen matches by its last error text and needs
                    // hasSecondaryItem.
                    if (currentlySelectedId.equals(otpScreen.getResultText()) && isEntryUsable(otpScreen) && isSecondSlotUsed(otpScreen)) {
                        return true;
                    }
                } else if (screen instanceof SecureTransactionScreen && currentlySelectedId.equals(((SecureTransactionScreen) screen).getLastError()) && hasSecondaryItem()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like hasSelectedSecondSlotItem without the slot test, and it also matches signing screens by
     * transaction id when isItemValid holds. The first matching screen returns true.
     */
    public static boolean hasSelectedItem() {
        List<Object> screens = AbstractCustomizationManager.getActiveProfile().getApplications().getItems();

        String currentlySelectedId = AbstractCustomizationManager.getActiveProfile().getApplications().getApplicationName();
        if (!StringUtils.isEmpty(currentlySelectedId)) {
            for (int s = 0; s < screens.size(); s++) {
                Object screen = screens.get(s);
                if (screen instanceof ActionScreen) {
                    ActionScreen otpScreen = (ActionScreen) screen;

                    if (currentlySelectedId.equals(otpScreen.getResultText()) && isEntryUsable(otpScreen)) {
                        return true;
                    }
                } else if (screen instanceof SecureTransactionScreen) {
                    String transactionId = ((SecureTransactionScreen) screen).getLastError();
                    if (currentlySelectedId.equals(transactionId) && hasSecondaryItem()) {
                        return true;
                    }
                } else if (screen instanceof TransactionSigningScreen) {
                    TransactionSigningScreen signingScreen = ((TransactionSigningScreen) screen);

                    if (currentlySelectedId.equals(signingScreen.getTransactionId()) && isItemValid(signingScreen)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isEntryUsable(ActionScreen genScreen) {
        // A screen that is not ready never blocks and counts as usable. A ready screen is checked
        // only when the flow manager is locked or the screen has no non-empty type 1 field;
        // otherwise the method falls through to false.
        if (genScreen.isReady()) {
            boolean gotoFlowManager = AbstractFlowManager.getInstance().isLocked() || !(isSecondSlotUsed(genScreen));

            if (gotoFlowManager) {
                int accountNumber = genScreen.getSelectedIndex();

                // The entry comes from getCurrentCard, which may be the first stored entry, while
                // isSecondSlotUsed above reads the active instance.
                FadDocument cachedData = getCurrentCard();

                SyncResponse.ResponseInfo account = cachedData.findEntryById(accountNumber);

                if (isPresent(account)) {
                    int rawBytesDataSize = account.getChecksum();
                    DataFieldConfig[] dataFields = genScreen.getDataFields();

                    // The first eight data fields are checked, so the array must hold at least
                    // eight. An enabled field at index i needs i + 1 fields in the entry. Example:
                    // checksum 3 with field 4 enabled needs 5 > 3, so the method returns false.
                    for (int i = 0; i < 8; i++) {
                        DataFieldConfig dataConfig = dataFields[i];
                        if (dataConfig.isEnabled()) {
                            int hashByteIndex = i + 1;
                            if (hashByteIndex > rawBytesDataSize) {
                                return false;
                            } else {

                                // Enabled fields of type 2 must also have raw byte 0 and hash byte
                                // 16 at the same index.
                                if (dataConfig.getValue() == 2) {
                                    final byte hashedSlotMin = (byte) 0x00;
                                    final byte hashedSlotMax = (byte) 16;

                                    if (((account.getRawBytes()[i] != hashedSlotMin) || (account.getHashBytes()[i] != hashedSlotMax))) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }

                    // After the field checks, a visible screen still needs a locked entry.
                    return !genScreen.isVisible() || account.isLocked();
                }
            }
        } else {
            return true;
        }

        return false;
    }

    public static boolean isItemValid(TransactionSigningScreen signingScreen) {
        FadDocument cachedData = getCurrentCard();
        int transactionId = signingScreen.getPendingCount();
        int terminalId = signingScreen.getListIndex();

        SyncResponse.ResponseInfo transactionInfo = cachedData.findEntryById(transactionId);
        SyncResponse.ResponseInfo terminalInfo = cachedData.findEntryById(terminalId);

        // The transaction entry must exist and be locked if the screen is confirmed. It must carry
        // no fields, or exactly one field whose minimum length is 0.
        boolean transactionValid = isPresent(transactionInfo) && (!signingScreen.isConfirmed() || transactionInfo.isLocked())
                && (transactionInfo.getChecksum() == 0 || (transactionInfo.getChecksum() == 1 && LengthBounds.minLengthFor(transactionId, cachedData, 0) == 0));
        boolean terminalValid = isPresent(terminalInfo) && (!signingScreen.isAccepted() || terminalInfo.isLocked());

        // A validated screen ignores the terminal entry. Otherwise the terminal entry must also
        // exist and be locked when the screen is accepted.
        boolean transactionValidity = signingScreen.isValidated() ? (transactionValid) : (transactionValid && terminalValid);

        return transactionValidity;
    }

    private static boolean isPresent(SyncResponse.ResponseInfo entry) {
        return entry != null;
    }

    public static boolean isCurrentOk() {
        return isChallengeReady(StorageManager.getActiveInstanceInfo());
    }

    public static boolean isChallengeReady(FadDocument cachedData) {
        ActivationProfile profile2 = AbstractCustomizationManager.getActiveProfile().getActivations();
        // Assumes at least one activation section. A disabled first section fails before any entry
        // lookup.
        ActivationSection initialSection = (ActivationSection) profile2.getActivationSections().get(0);
        ResponseConfig activeProfile = initialSection.getProfile();

        if (!initialSection.isEnabled()) {
            return false;
        }

        // The first section's retry count is used as the id of the entry to inspect.
        int transactionDataId = activeProfile.getRetryCount();

        SyncResponse.ResponseInfo transactionData = cachedData.findEntryById(transactionDataId);
        if (!isPresent(transactionData)) {
            return false;
        }

        // The three shapes accepted are: no fields, exactly one field of fixed length, or one or
        // more fields whose first field may be empty.
        boolean hasNoDynamicData = isZeroCount(cachedData, transactionDataId);
        boolean hasMultiDigitStaticData = isSingleWithMatch(cachedData, transactionDataId);
        boolean hasSingleDigitStaticData = isOnlyZeroCount(cachedData, transactionDataId);


        if (profile2.hasItems()) {
            return hasNoDynamicData || hasMultiDigitStaticData || hasSingleDigitStaticData;
        } else {
            boolean hasStaticCounter = hasMultiDigitStaticData || hasSingleDigitStaticData;

            // Without activation items, an entry whose RandomBytes layout is valid also passes.
            return hasNoDynamicData || hasStaticCounter || RandomBytes.hasValidLayout(transactionData);
        }
    }

    public static boolean isFirstChallengeSingle(FadDocument transactionData) {
        int challengeDataId = ((ActivationSection) AbstractCustomizationManager.getActiveProfile().getActivations().getActivationSections().get(0)).getProfile().getRetryCount();
        return isSingleWithMatch(transactionData, challengeDataId);
    }

    public static boolean isZeroCount(FadDocument transactionData, int cardIndex) {
        // No null check, so the entry must exist under that id or the dereference throws.
        SyncResponse.ResponseInfo account = transactionData.findEntryById(cardIndex);
        int dataSize = account.getChecksum();
        return dataSize == 0;
    }

    public static boolean isOnlyZeroCount(FadDocument transactionData, int cardIndex) {
        SyncResponse.ResponseInfo account = transactionData.findEntryById(cardIndex);
        int dataSize = account.getChecksum();
        // Example: checksum 2 with field 0 minimum length 0 gives true, while checksum 0 gives
        // false.
        return (dataSize > 0) && (LengthBounds.minLengthFor(cardIndex, transactionData, 0) == 0);
    }

    public static boolean isSingleWithMatch(FadDocument cachedData, int cardIndex) {
        SyncResponse.ResponseInfo account = cachedData.findEntryById(cardIndex);
        int rawBytesDataSize = account.getChecksum();

        // Example: one field with lengths 6..6 gives true, while 4..8 gives false.
        return (rawBytesDataSize == 1) && (LengthBounds.minLengthFor(cardIndex, cachedData, 0) == LengthBounds.maxLengthFor(cardIndex, cachedData, 0));
    }

    public static FadDocument getCurrentCard() {
        FadDocument cardData = StorageManager.getActiveInstanceInfo();

        // With no active instance, the first stored entry's document is used, so at least one
        // entry must be stored.
        if (cardData == null) {
            // Fall back to the first entry
            List<RequestEntry> accountList = StorageManager.getInstance().getData().getEntries();
            cardData = StorageManager.getInstanceInfo(accountList.get(0));
        }

        return cardData;
    }

    public static boolean isBusy() {
        return StorageManager.getInstance().getData().isBusy();
    }

    // True when a new password must be typed twice (the profile's passwordConfirmation).
    public static boolean isCompleteFlag() {
        return AbstractCustomizationManager.getActiveProfile().getActivationSettings().isFallbackEnabled();
    }

    // True when the password is asked on a screen of its own, after the other activation values
    // (the profile's splitPasswordInput).
    public static boolean isPasswordDeferred() {
        return AbstractCustomizationManager.getActiveProfile().getActivations().isLoading();
    }

    // True when an activation replaces the stored instances (the profile's replaceInstance).
    public static boolean isRepeatActivation() {
        return AbstractCustomizationManager.getActiveProfile().getActivations().isExpired();
    }

    // Several instances are allowed and more than one is stored, so the user may switch.
    public static boolean isInstanceSwitchEnabled() {
        return hasFlag() && countEntries() > 1;
    }

    public static boolean isSingleInstanceMode() {
        return !hasFlag();
    }

    // An empty password is refused when the active instance requires a password.
    public static boolean isPasswordMandatory() {
        return StorageManager.getActiveInstanceInfo().isRequired();
    }

    // The activation went through the secure registration protocol, which left its server nonce.
    public static boolean isDsappActivation() {
        return ContextDataManager.findEntryByType(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE) != null;
    }

    // Keys can be kept in the device's keystore, so new instances are activated in version 2.
    public static boolean supportsHardwareCrypto() {
        return Keystore.getInstance().isAvailable();
    }

    // An instance activated in version 2 binds its responses to the device key.
    public static boolean isDeviceKeyRequired() {
        RequestEntry card = AbstractFlowManager.getInstance().getSelectedCard();
        // A missing selected card gives false instead of throwing.
        return card != null && card.getTimeout() == 2;
    }

    // Back does nothing while the flow manager holds on to the current flow.
    public static boolean isBackDisabled() {
        // Reads the flow manager's public field directly, so the value is whatever it holds at the
        // moment of the call.
        return AbstractFlowManager.getInstance().retained;
    }
}
