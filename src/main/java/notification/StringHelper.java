package notification;

import crypto.StringUtils;

/**
 * The string checks of the notification client, as {@link StringUtils} makes them.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * True for null or an empty string.
     */
    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    /**
     * Same check as isEmpty under the other name: true for null or an empty string.
     */
    public static boolean isNullOrEmpty(String s) {
        return StringUtils.isEmpty(s);
    }
}
