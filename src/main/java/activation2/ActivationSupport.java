/*
 * Shared validation and persistence helpers for the activation controllers. They compare received
 * activation data against a reference key taken from the profile or the current entry. They
 * enforce password and challenge-length rules from a parsed activation document, and reject a
 * label already held by another stored entry. The validators report failure by throwing
 * ControllerException with a localized text looked up by error key. saveActivationData writes the
 * key blob into the flow's current entry, persists storage and then updates the secure key cache,
 * so the current entry must be set before it runs.
 */
package activation2;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import app.style.ActivationTemplate;

import java.util.List;

import app.rules.TransactionRules;

import app.fad.FadDocument;
import app.fad.LengthBounds;
import app.fad.StringUtil;

import app.auth.PasswordHelper;
import app.auth.SecureKeyCache;

import activation3.ActivationController;

import activation.RequestEntry;

import app.activation2.ResponseConfig;

import crypto.StringUtils;

public abstract class ActivationSupport {

    /**
     * Returns true when there is no reference key to compare against. Otherwise it checks that fad
     * starts with the reference key's hex form, ignoring two regions whose content may differ: the
     * seed bytes and the first three label characters.
     */
    protected static boolean checkActivationData(String fad) {
        byte[] key = null;

        // The profile's hex-encoded title takes priority; the current entry's stored key is used
        // only when that title is null.
        String wctActivation = AbstractCustomizationManager.getActiveProfile().getActivations().getTitle();
        if (wctActivation != null) {
            // Two hex digits make one byte, so a 40-character title yields a 20-byte key.
            key = new byte[wctActivation.length() / 2];
            System.arraycopy(StringUtils.hexToBytes(wctActivation), 0, key, 0,
                    wctActivation.length() / 2);
        } else if (AbstractFlowManager.getInstance().getCurrentEntry().getKey() != null) {
            key = new byte[AbstractFlowManager.getInstance().getCurrentEntry().getKey().length];
            System.arraycopy(AbstractFlowManager.getInstance().getCurrentEntry().getKey(), 0,
                    key, 0, AbstractFlowManager.getInstance().getCurrentEntry().getKey().length);
        }

       // With no reference bytes there is nothing to compare, so the data is accepted.
       if (StringUtils.isEmptyArray(key)) {
           return true;
        } else if (key.length * 2 > fad.length()) {
            return false;
        }

        // The reference key is itself parsed as an activation document so that its seed and label
        // can be located inside its own hex string.
        FadDocument activationData = new FadDocument(key);
        String completeFadHeader = StringUtils.toHex(key);
        // Takes a prefix of fad exactly as long as the reference hex, so both strings share the
        // same offsets.
        String incompleteFadHeader = fad.substring(0, completeFadHeader.length());
        // The offsets found in the reference hex are applied unchanged to the received prefix
        // below; the seed region is cut as 32 hex characters, i.e. 16 bytes.
        int digitCountIndex = completeFadHeader.indexOf(StringUtils.toHex(activationData.getSeedBytes()));
        // The three-character label prefix is cut as 6 hex characters, which assumes each of those
        // characters encodes to one byte.
        int validityIndex = completeFadHeader.indexOf(StringUtils.toHex(activationData.getLabel().substring(0, 3).getBytes()));
        StringBuilder completeHeaderStringBuilder;
        StringBuilder incompleteHeaderStringBuilder;
        // The two regions are removed in ascending order so each substring range stays increasing.
        // For example, with validityIndex 10 and digitCountIndex 40, the kept characters are
        // [0,10), [16,40) and [72,end).
        if (validityIndex < digitCountIndex) {
            completeHeaderStringBuilder = new StringBuilder(completeFadHeader.substring(0,validityIndex))
                    .append(completeFadHeader.substring(validityIndex + 6, digitCountIndex))
                    .append(completeFadHeader.substring(digitCountIndex + 32));
            incompleteHeaderStringBuilder = new StringBuilder(incompleteFadHeader.substring(0,validityIndex))
                    .append(incompleteFadHeader.substring(validityIndex + 6, digitCountIndex))
                    .append(incompleteFadHeader.substring(digitCountIndex + 32));
        } else {
            completeHeaderStringBuilder = new StringBuilder(completeFadHeader.substring(0,digitCountIndex))
                    .append(completeFadHeader.substring(digitCountIndex + 32, validityIndex))
                    .append(completeFadHeader.substring(validityIndex + 6));
            incompleteHeaderStringBuilder = new StringBuilder(incompleteFadHeader.substring(0,digitCountIndex))
                    .append(incompleteFadHeader.substring(digitCountIndex + 32, validityIndex))
                    .append(incompleteFadHeader.substring(validityIndex + 6));
        }
        // Equal only when every character outside the two removed regions matches.
        return completeHeaderStringBuilder.toString().equals(incompleteHeaderStringBuilder.toString());
    }

    /**
     * Applies only when the document is challenge-ready and its first challenge is single. It then
     * rejects an empty challenge, one shorter than the minimum, or one longer than the maximum,
     * checked in that order; otherwise it returns without effect.
     */
    public static void validateChallenge(FadDocument parsedFad, String challenge)
            throws ControllerException {

        if (TransactionRules.isChallengeReady(parsedFad)
                && (TransactionRules.isFirstChallengeSingle(parsedFad))) {
            ResponseConfig c = ((ActivationController) AbstractFlowManager
                    .getInstance().getCurrentFlow()).activeProfile.getProfile();
            // The profile's retry count is what is passed as the mode to both length-bound
            // lookups.
            int transactionMode = c.getRetryCount();
            // Emptiness is tested before length so an empty challenge gets its own message rather
            // than the too-short one.
            if (StringUtils.isEmpty(challenge)) {
                throw new ControllerException("ChallengeEmpty",
                        c.getError("ChallengeEmpty").getText());
            }

            int minChallengeLength = LengthBounds.minLengthFor(transactionMode, parsedFad, 0);
            if (challenge.length() < minChallengeLength) {
                // The bound is inserted into the localized text; with a minimum of 6,
                // "%_MinLength_%" becomes "6".
                String minLengthError =
                        StringUtil.replaceAll(
                                c.getError("ChallengeTooShort").getText(),
                                "%_MinLength_%",
                                Integer.toString(minChallengeLength));
                throw new ControllerException("ChallengeTooShort", minLengthError);
            }

            int maxChallengeLength = LengthBounds.maxLengthFor(transactionMode, parsedFad, 0);
            if (challenge.length() > maxChallengeLength) {
                String maxLengthError =
                        StringUtil
                                .replaceAll(c.getError("ChallengeTooLong").getText(),
                                        "%_MaxLength_%",
                                        Integer.toString(maxChallengeLength));
                throw new ControllerException("ChallengeTooLong",
                        maxLengthError);
            }
        }
    }

    /**
     * Skips every check when requiresPasswordCheck is false. Otherwise the order is emptiness,
     * then character rules, then confirmation match; the first failure throws.
     */
    public static void validatePassword(FadDocument parsedFad, String password,
                                        String confirmPassword, ActivationTemplate errorTemplate)
            throws ControllerException {

        if (requiresPasswordCheck(parsedFad)) {
            if (StringUtils.isEmpty(password)) {
                throw new ControllerException("PasswordEmpty",
                        errorTemplate.getError("PasswordEmpty").getText());
            }

            PasswordHelper.checkPasswordCharacters(password,
                    "PasswordCharactersNotAlphanumeric",
                    "PasswordCharactersNotNumeric", errorTemplate, false);

            // The confirmation is compared only when the complete-flag rule holds, so callers may
            // pass any confirmation value otherwise.
            if (TransactionRules.isCompleteFlag()
                    && !password.equals(confirmPassword)) {
                throw new ControllerException(
                        "ConfirmationPasswordIncorrect",
                        errorTemplate.getError("ConfirmationPasswordIncorrect").getText());
            }
        }
    }

    /**
     * Checks the password chosen for the new instance and its confirmation.
     */
    public static void checkIdentifier(FadDocument parsedFad, String password,
                                       String confirmPassword, ActivationTemplate errorTemplate)
            throws ControllerException {
        // Delegates with the same arguments, so it behaves exactly like validatePassword.
        validatePassword(parsedFad, password, confirmPassword, errorTemplate);
    }

    /**
     * Throws SerialNumberAlreadyActivated when a stored entry other than the current one carries
     * this label, case-insensitively.
     */
    public static void checkSerialNotActivated(String label, ActivationTemplate errorTemplate) throws ControllerException {
        if (isSerialNumberActivated(label)) {
            throw new ControllerException("SerialNumberAlreadyActivated",
                    errorTemplate.getError("SerialNumberAlreadyActivated").getText());
        }
    }

    /**
     * Sets the key on the current entry and fills its label from the active instance only when
     * none is set, so an existing label is kept. It then persists storage, and only after that
     * updates the key cache.
     */
    protected static void saveActivationData(byte[] dataToPersist,
                                            String password) throws ControllerException {
        AbstractFlowManager.getInstance().getCurrentEntry().setKey(dataToPersist);
        if (AbstractFlowManager.getInstance().getCurrentEntry().getLabel() == null) {
            AbstractFlowManager.getInstance().getCurrentEntry()
                    .setLabel(StorageManager.getActiveInstanceInfo().getLabel());
        }
        StorageManager.getInstance().persist();

        // An empty password wipes the secure key cache; a non-empty one is stored in it.
        if (StringUtils.isEmpty(password)) {
            SecureKeyCache.wipe();
        } else {
            SecureKeyCache.store(password);
        }
    }

    /**
     * Stores the instance created by the activation, protected by the password.
     */
    protected static void completeActivation(byte[] dataToPersist,
                                             String password) throws ControllerException {
        saveActivationData(dataToPersist, password);
    }

    /**
     * Flagged documents always need the check. Otherwise, when isNotDual is false the check is
     * skipped. When it is true, the check is required only if more than one entry is stored and
     * the first entry's document is both expired and required.
     */
    public static boolean requiresPasswordCheck(FadDocument parsedFad) {
        boolean requiresPasswordCheck = true;

        if (parsedFad.isFlagged()) {
            requiresPasswordCheck = true;
        } else {

            if (!TransactionRules.isNotDual()) {
                requiresPasswordCheck = false;
            } else {
                List<RequestEntry> requestEntryList = StorageManager.getInstance().getData().getEntries();
                requiresPasswordCheck = false;
                if (requestEntryList.size() > 1) {

                    // The first stored entry serves as the reference; entries after it are not
                    // inspected.
                    FadDocument parsedFirstFad = StorageManager.getInstanceInfo(requestEntryList.get(0));

                    if (parsedFirstFad.isExpired() && parsedFirstFad.isRequired()) {
                        requiresPasswordCheck = true;
                    }
                }
            }
        }
        return requiresPasswordCheck;
    }

    /**
     * Scans the stored entries and stops at the first case-insensitive label match.
     */
    public static boolean isSerialNumberActivated(String serialNumber) {
        boolean isSerialNumberActivated = false;
        List<RequestEntry> requestEntryList = StorageManager.getInstance().getData().getEntries();
        RequestEntry activeEntry = AbstractFlowManager.getInstance().getCurrentEntry();
        // indexOf relies on equals; -1 when there is no current entry or it is not in the list, in
        // which case no entry is skipped.
        int activeRqIndex = activeEntry == null ? -1 : requestEntryList.indexOf(activeEntry);

        for (int i = 0; i < requestEntryList.size() && !isSerialNumberActivated; i++) {
            // Skipping the current entry stops an entry being reactivated from matching its own
            // label.
            if (i != activeRqIndex) {
                RequestEntry rq = requestEntryList.get(i);
                FadDocument info = StorageManager.getInstanceInfo(rq);

                // Entries whose document info is null are ignored.
                if (info != null && serialNumber.compareToIgnoreCase(info.getLabel()) == 0) {
                    isSerialNumberActivated = true;
                }
            }
        }
        return isSerialNumberActivated;
    }
}
