package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.NotificationModel;
import com.cyvevex.dp4mobile.common.models.NotificationsStack;

import activation.RequestEntry;
import app.auth.DeviceCrypto;
import crypto.StringUtils;
import app.fad.FadDocument;
import app.fad.StringUtil;
import parser.MessageParser;
import app.response.ObjectResponse;
import app.response.StringResponse;
import app.rules.TransactionRules;
import app.screens.SecureTransactionScreen;
import app.screens.TransactionSigningScreen;
import app.tasks.RetryNotificationTask;
import app.style.ActivationTemplate;

import java.util.List;
import java.util.Map;

/**
 * Abstract controller for notification management
 */
public abstract class NotificationManager2 {

    private static NotificationModel notification;
    protected static boolean active;

    protected static NotificationManager2 instance = null;

    protected abstract void onNotificationReady();

    /**
     * Stores the given {@link NotificationModel} to the {@link NotificationsStack} and persists changes.
     */
    public static void storeNotification(NotificationModel notification) throws ControllerException {
        NotificationsStack stack = StorageManager.getInstance().getData().getNotifications();
        stack.push(notification);
        StorageManager.getInstance().persist();
    }

    /**
     * Retrieves the currently initialized manager.
     *
     * @return The {@link NotificationManager2} controller.
     */
    public static NotificationManager2 getInstance() {
        if (NotificationManager2.instance == null) {
            throw new IllegalStateException("AbstractNotificationManager not initialized");
        }
        return NotificationManager2.instance;
    }

    /**
     * @return true if there's a notification available and both its instance and its action exist.
     */
    public static boolean hasValidNotification() throws ControllerException {
        NotificationModel notification = StorageManager.getInstance().getData().getNotifications().peek();
        if (notification == null) {
            return false;
        }
        try {
            String serial = notification.getSerialNumber();
            String tdsActionId = notification.getActionId();
            String secureChannelActionId = notification.getSecureChannelActionId();

            // A notification with no serial, or with neither action ID, can never be shown, so it
            // is popped from the stack.
            if (StringUtils.isEmpty(serial) || (StringUtils.isEmpty(tdsActionId) && StringUtils.isEmpty(secureChannelActionId))) {
                clearNotification();
                return false;
            }
            // serial should be an instance in the stored instances
            boolean serialExists = false;
            // Only initialized instances are compared, and the serial is compared without regard
            // to case. If no instance matches, the notification is cleared.
            for (RequestEntry requestEntry : StorageManager.getInstance().getData().getItems()) {
                if (requestEntry.isInitialized()) {
                    FadDocument instanceInfo = StorageManager.getInstanceInfo(requestEntry);
                    if (serial.compareToIgnoreCase(instanceInfo.getSerialNumber()) == 0) {
                        serialExists = true;
                        break;
                    }
                }
            }
            if (!serialExists) {
                clearNotification();
                return false;
            }
            // Action ID should be in the configured transaction/authentication signature screens
            boolean actionExists = false;
            List<ActivationTemplate> screens = AbstractCustomizationManager.getActiveProfile().getNotifications().getItems();
            for (ActivationTemplate screen : screens) {
                // A notification is valid if either of its action IDs matches a configured screen
                // of the corresponding type.
                if ((screen instanceof TransactionSigningScreen && tdsActionId != null && ((TransactionSigningScreen) screen).getTransactionId().compareTo(tdsActionId) == 0)
                        || (screen instanceof SecureTransactionScreen && secureChannelActionId != null && ((SecureTransactionScreen) screen).getLastError().compareTo(secureChannelActionId) == 0)) {
                    actionExists = true;
                    break;
                }
            }

            if (!actionExists) {
                clearNotification();
                return false;
            }
            return true;

        } catch (ControllerException e) {
            // Any storage failure during validation also discards the top notification, so a
            // notification that cannot be checked is not retried forever.
            clearNotification();
            return false;
        }
    }

    /**
     * Iterates through the current instances and registers the push token for every activated instance <br>
     * whose notification ID is missing or differs from the token.
     *
     * @param token The push notification token.
     */
    public static void sendPendingNotifications(String token) {
        List<RequestEntry> instances = StorageManager.getInstance().getData().getItems();
        for (RequestEntry instance : instances) {
            /* Instance is not activated or already registered with this token, do not register again */
            String notificationId = instance.getNotificationId();
            // Instances that are not post-activated are skipped, and so are those already
            // registered with exactly this token.
            if (!instance.isPostActivated() || (!StringUtils.isEmpty(notificationId) && token.compareTo(notificationId) == 0))
                continue;

            /* Instance has no or another notification ID */
            RetryNotificationTask task = new RetryNotificationTask(instance, token, 500);

            task.execute(RetryNotificationTask.class.getName(), null, null);

        }
    }

    /**
     * Removes current notification and persists changes to {@link StorageManager}.
     */
    public static void clearNotification() throws ControllerException {
        // Only the top of the stack is removed; older pending notifications stay and are
        // persisted.
        StorageManager.getInstance().getData().getNotifications().pop();
        StorageManager.getInstance().persist();
    }

    /**
     * Replaces placeholders in template by the values passed through [returnedValues]
     *
     * @param text           {String} Template
     * @param returnedValues {Map} Key/values
     * @return {String}
     */
    private static String replacePlaceholders(String text, Map<String, String> returnedValues) {
        if (returnedValues != null && returnedValues.size() > 0) {
            for (Map.Entry<String, String> entry : returnedValues.entrySet()) {
                // Each key K replaces the placeholder "%_K_%"; for example the key "Amount"
                // replaces "%_Amount_%". A null or empty map leaves the text unchanged.
                text = StringUtil.replaceAll(text, String.format("%%_%s_%%", entry.getKey()), entry.getValue());
            }
        }
        return text;
    }

    /**
     * @return true if there's a notification ready to be shown.
     */
    public static boolean isNotificationReady() throws ControllerException {
        // A notification is ready only when it is valid and the active flag is set.
        return hasValidNotification() ? getActive() : false;
    }

    /**
     * Fires the pending notification callback once the configuration and the rules are ready for it.
     */
    static void checkAndRunPending() {
        try {
            // The callback fires only when both the template config and the transaction rules are
            // ready; any exception, including a missing manager, is ignored so callers never fail
            // here.
            boolean initialized = AbstractCustomizationManager.getActiveProfile().getNotifications().isEnabled();
            initialized &= TransactionRules.anyCardActive();
            if (initialized) {
                NotificationManager2.getInstance().onNotificationReady();
            }
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Builds the notification <br>
     * Matches the serial number of the message with a stored instance <br>
     * Also resolves the action ID and the message template to be displayed
     * later on, stores the notification and optionally opens the notification screen.
     * <p>
     * Returns NotificationModel for the given Push notification message.
     */
    public static NotificationModel buildNotification(String messageJSON, Map<String, String> returnedValues, boolean openScreen, boolean waitPwd)
            throws ControllerException {

        NotificationModel notificationModel = null;
        // Messages of fewer than 15 characters are dropped before anything else runs, because the
        // plain path reads the serial from characters 2 to 11 and the action ID from character 14
        // onward.
        if (StringUtils.isEmpty(messageJSON) || messageJSON.length() < 15) {
            return null;
        }

        // Hide the notification screen first
        setActive(false);

        List<RequestEntry> instances = StorageManager.getInstance().getData().getItems();

        // No instance yet: run the security checks and read the instances again
        if (instances.size() == 0) {
            if (waitPwd) {
                try {
                    AbstractFlowManager.getInstance().performSecurityChecks(false);
                } catch (ControllerException e) {
                    // While a password is awaited, only the "LocationServiceDisabled" failure is
                    // swallowed; any other failure is thrown again with the same identifier and
                    // message.
                    if (!e.getIdentifier().equals("LocationServiceDisabled")) {
                        throw new ControllerException(e.getIdentifier(), e.getMessage());
                    }
                }
            } else
                AbstractFlowManager.getInstance().performSecurityChecks(false);

            instances = StorageManager.getInstance().getData().getItems();
        }

        
        String serial = "";
        String actionId = null;
        String tdsActionId = null;
        String secureChannelActionId = null;
        String userId = "";
        boolean secureChannel;

        ObjectResponse parsedMessage = MessageParser.parseMessage(messageJSON);

        // A return code of 0 from the parser means the message is a secure channel message; any
        // other code sends it down the plain path.
        secureChannel = parsedMessage.getReturnCode() == 0;

        /**
         * Do we have some secrets from the push message ?
         */
        if (secureChannel) {
            serial = parsedMessage.getPayload().serialNumber;
        } else {
            // Plain messages carry the serial at a fixed position: substring(2, 12) takes the ten
            // characters at indexes 2 through 11.
            serial = messageJSON.substring(2, 12);
        }

        String cleanActivationId;

        RequestEntry instanceEntry = null;

        for (RequestEntry r : instances) {
            // Match the serial number with the stored instances
            if (r.isInitialized()) {
                FadDocument record = StorageManager.getInstanceInfo(r);
                cleanActivationId = record.getSerialNumber();
                if (serial.compareToIgnoreCase(cleanActivationId) == 0) {
                    instanceEntry = r;
                    break;
                }
            }

        }

        // When no initialized instance matches the serial, null is returned and nothing is stored.
        if (instanceEntry == null) {
            return notificationModel;
        }

        userId = instanceEntry.getUserId();

        if (secureChannel) {

            try {
                StringResponse decryptedSecrets = MessageParser.decryptMessage(instanceEntry.getStaticVector(), instanceEntry.getDynamicVector(),
                        parsedMessage.getPayload(), DeviceCrypto.getInstance().getDeviceCode(instanceEntry));

                if (decryptedSecrets.getReturnCode() != 0) {
                    // A nonzero return code is turned into an exception so the catch below can
                    // handle it the same way as a parse failure.
                    throw new ControllerException("");
                }

                // The decrypted output is hex that decodes to a semicolon-separated list; field 1
                // is the secure channel action ID and field 2 the action ID. A list of fewer than
                // three fields raises an index error, which the catch below handles.
                String[] secrets = new String(StringUtils.hexToBytes(decryptedSecrets.getText())).split(";");

                secureChannelActionId = secrets[1];
                actionId = secrets[2];

            } catch (Exception e) {

                // Any failure on the secure path falls back to the plain layout, taking the action
                // ID from character 14 onward and handling the rest of the message as non-secure.
                tdsActionId = messageJSON.substring(14);
                secureChannel = false;

            }

        } else {

            tdsActionId = messageJSON.substring(14);

        }

        String notification = "";

        // Resolve the message template of the matching action screen
        List<ActivationTemplate> screens = AbstractCustomizationManager.getActiveProfile().getNotifications().getItems();
        for (int i = 0; i < screens.size(); i++) {
            ActivationTemplate tileScreen = screens.get(i);

            // Only one of the two action IDs is set at this point, so at most one branch can
            // match. The first matching screen wins.
            if (tileScreen instanceof TransactionSigningScreen && tdsActionId != null) {

                if (tdsActionId
                        .equals(((TransactionSigningScreen) tileScreen)
                                .getTransactionId())) {
                    TransactionSigningScreen tdsTileScreen = (TransactionSigningScreen) tileScreen;
                    // Only transaction signing messages get the caller's returnedValues
                    // placeholders; secure transaction messages keep their template text as it is.
                    notification = replacePlaceholders(tdsTileScreen.getSerialTemplate(), returnedValues);

                    break;

                }
            }
            if (tileScreen instanceof SecureTransactionScreen
                    && secureChannelActionId != null) {

                if (secureChannelActionId
                        .equals(((SecureTransactionScreen) tileScreen)
                                .getLastError())) {
                    SecureTransactionScreen scTransactionTileScreen = (SecureTransactionScreen) tileScreen;
                    notification = scTransactionTileScreen.getSerialTemplate();
                    break;
                }
            }

        }

        // The fixed placeholders are replaced after the caller's values. When no screen matched,
        // the message stays an empty string.
        notification = StringUtil.replaceAll(notification, "%_SerialNumber_%", serial);
        notification = StringUtil.replaceAll(notification, "%_SecureChannelActionID_%", secureChannelActionId);
        notification = StringUtil.replaceAll(notification, "%_TDSActionID_%", tdsActionId);
        notification = StringUtil.replaceAll(notification, "%_UserIdentifier_%", userId);

        /**
         * Save notification before displaying it
         */
        if (secureChannel) {
            saveSecureNotification(serial, notification, actionId, secureChannelActionId);
            notificationModel = new NotificationModel(serial, notification, actionId, secureChannelActionId);
        } else {
            saveNotification(serial, notification, tdsActionId);
            notificationModel = new NotificationModel(serial, notification, tdsActionId);
        }

        // The screen is not opened while a password is still awaited, even when openScreen is
        // true.
        if (openScreen && !waitPwd) {
            setActive(true);
            if (AbstractFlowManager.getInstance().getNavigator() != null) {
                AbstractFlowManager.getInstance().startMainFlow();
            }
        }

        return notificationModel;
    }

    public static NotificationModel getNotification() {
        return notification;
    }

    public static void setNotification(NotificationModel notification) {
        NotificationManager2.notification = notification;
    }

    public static boolean getActive() {
        return NotificationManager2.active;
    }

    public static void setActive(boolean active) {
        NotificationManager2.active = active;
    }

    /**
     * @return true if there's notifications not shown.
     */
    public static boolean hasPendingInstances() {
        // This counts every queued notification, not only valid ones.
        return StorageManager.getInstance().getData().getNotifications().getNotifications().size() > 0;
    }

    /**
     * Save notification for secured Channel
     */
    private static void saveSecureNotification(String serial, String notification, String actionId, String secureChannelActionId) throws ControllerException {
        NotificationModel notificationObject = new NotificationModel(serial, notification, actionId, secureChannelActionId);
        storeNotification(notificationObject);
    }

    /**
     * Save notification for non-secured Channel
     */
    private static void saveNotification(String serial, String notification, String tdsActionId) throws ControllerException {
        NotificationModel notificationObject = new NotificationModel(serial, notification, tdsActionId);
        storeNotification(notificationObject);
    }
}
