/*
 * Holds one notification's serial, name and the ids it refers to, built either for a tds action
 * (challenge key and secure channel id set to "") or for a challenge key with a secure channel
 * action (tds action id set to ""). isSameAs lets NotificationsStack spot duplicates, and the
 * alias getters return the same fields under other names.
 */
package com.cyvevex.dp4mobile.common.models;

import java.io.Serializable;

/*
    Object class that represents a notification.
*/
public class NotificationModel implements Serializable {
    private String serial;
    private String name;
    private String tdsActionId;
    private String challengeKey;
    private String secureChannelActionId;

    public NotificationModel(String serial, String name, String tdsActionId) {
        this.serial = serial;
        this.name = name;
        this.tdsActionId = tdsActionId;
        challengeKey = "";
        secureChannelActionId = "";
    }

    /**
     * Compares serial and the three ids but not name; it calls equals on otherNotif's values, so
     * otherNotif and those values must be non-null.
     */
    public boolean isSameAs(NotificationModel otherNotif) {
        return (otherNotif.getSerial().equals(serial) && otherNotif.getTdsActionId().equals(tdsActionId)
                && otherNotif.getChallengeKey().equals(challengeKey) && otherNotif.getSecureChannelActionId().equals(secureChannelActionId));
    }

    public NotificationModel(String serial, String name, String challengeKey, String secureChannelActionId) {
        this.serial = serial;
        this.name = name;
        this.tdsActionId = "";
        this.challengeKey = challengeKey;
        this.secureChannelActionId = secureChannelActionId;
    }

    public String getChallengeKey() {
        return challengeKey;
    }

    public String getName() {
        return name;
    }

    public String getSecureChannelActionId() {
        return secureChannelActionId;
    }

    public String getSerial() {
        return serial;
    }

    public String getTdsActionId() {
        return tdsActionId;
    }

    // The names the callers use for the fields above.
    public String getSerialNumber() {
        return serial;
    }

    public String getActionId() {
        return tdsActionId;
    }

    /**
     * getActionId and getTransactionSigningId both return tdsActionId.
     */
    public String getTransactionSigningId() {
        return tdsActionId;
    }

    public String getSecureActionId() {
        return secureChannelActionId;
    }

    public String getData() {
        return challengeKey;
    }
}
