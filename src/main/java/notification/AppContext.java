package notification;

import java.util.Map;

/**
 * One push message as the messaging service received it: its notification id, title, subject and
 * payload, whether it asks for a heads-up notification, and the remaining data entries as custom
 * attributes. The notification channel is named after the application package.
 */
public class AppContext {

    private final int notificationId;
    private final String title;
    private final String subject;
    private final String payload;
    private final String channelId;
    private final boolean headsUp;
    private final Map<String, String> customAttributes;

    /**
     * The package name becomes the channel id, so every message of the application shares one
     * channel.
     */
    public AppContext(int notificationId, String title, String subject, String payload, String packageName,
            boolean headsUp, Map<String, String> customAttributes) {
        this.notificationId = notificationId;
        this.title = title;
        this.subject = subject;
        this.payload = payload;
        this.channelId = packageName;
        this.headsUp = headsUp;
        // The map is kept as given, not copied; changes by the caller show through
        // getCustomAttributes.
        this.customAttributes = customAttributes;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return subject;
    }

    public String getPayload() {
        return payload;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isHeadsUp() {
        return headsUp;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }
}
