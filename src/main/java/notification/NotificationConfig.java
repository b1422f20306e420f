/*
 * Loads notification settings once from a properties file in the app's assets and exposes them
 * through getters. The constructor finds and loads the file, then reads each key in a fixed order,
 * resolving icon and channel names against the app's resources. The first invalid value aborts
 * with a coded NotificationSDKClientException. Because instance is assigned only after the
 * constructor returns, a failed load leaves it null and the next getInstance call tries again.
 * Checked exceptions leave the constructor unchecked through rethrow, so getInstance and init
 * declare nothing.
 */
package notification;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;

import com.cyvevex.obneza.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NotificationConfig {
    /**
     * Created lazily and shared by every caller; once a load succeeds, nothing here replaces it.
     */
    private static NotificationConfig instance;
    private int iconResId;
    /**
     * Stays 0 when the optional Lollipop icon key is absent.
     */
    private int iconLollipopResId;
    /**
     * Stays 0, which is fully transparent, when no colour is configured.
     */
    private int iconBackgroundColorLollipop;
    private boolean openInForeground;
    private String mimeType;
    private String channelDescription;
    private String channelName;

    private NotificationConfig(Context context) {
        try {
            // This order decides which error wins when several keys are bad: a missing MIME type
            // is reported before any icon problem.
            Properties properties = loadProperties(context);
            readMimeType(properties);
            readIconName(properties, context);
            readIconNameLollipop(properties, context);
            this.parseIconBackgroundColor(properties);
            readChannelName(properties, context);
            readChannelDescription(properties);
            readOpenInForeground(properties);
        } catch (NotificationSDKClientException e) {
            throw rethrow(e);
        } catch (Exception e) {
            // Any other failure, such as a resource lookup throwing, is reported as -5459, the
            // same code as a missing properties file.
            throw rethrow(new NotificationSDKClientException(-5459));
        }
    }

    public static NotificationConfig getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationConfig(context);
        }

        return instance;
    }

    private void parseIconBackgroundColor(Properties properties) throws NotificationSDKClientException {
        String color = properties.getProperty("notificationIconBackgroundColorLollipop");
        if (!StringHelper.isEmpty(color)) {
            try {
                // parseColor accepts forms such as #RRGGBB or #AARRGGBB and known colour names.
                // For example, #FF0000 gives 0xFFFF0000.
                this.iconBackgroundColorLollipop = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                throw new NotificationSDKClientException(-5466);
            }
        }

    }

    private void readChannelName(Properties properties, Context context) {
        String name = properties.getProperty("notificationChannelName");
        if (!StringHelper.isEmpty(name)) {
            // A value such as app_channel is first looked up as a string resource. getIdentifier
            // returns 0 when none exists, and the raw text is then used as the name.
            int identifier = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (identifier != 0) {
                this.channelName = context.getString(identifier);
            } else {
                this.channelName = name;
            }
        } else {
            this.channelName = "Default";
        }

    }

    private static Properties loadProperties(Context context) throws NotificationSDKClientException {
        // A null context fails early with its own code.
        if (context == null) {
            throw new NotificationSDKClientException(-5457);
        } else {
            Properties properties = new Properties();
            InputStream stream = null;

            try {
                AssetManager assets = context.getAssets();
                // Only root-level asset names are scanned, and the first one containing either
                // accepted file name wins. A name with an extra prefix or suffix therefore also
                // matches.
                String[] names = assets.list("");
                int count = names.length;
                int i = 0;

                String fileName;
                while(true) {
                    if (i >= count) {
                        fileName = null;
                        break;
                    }

                    fileName = names[i];
                    if (fileName != null && (fileName.contains("onespan-notifications.properties") || fileName.contains("vasco-notifications.properties"))) {
                        break;
                    }

                    ++i;
                }

                if (fileName == null) {
                    throw new NotificationSDKClientException(-5459);
                }

                stream = assets.open(fileName);
                properties.load(stream);
                return properties;
            } catch (NullPointerException | IOException e) {
                // A null listing surfaces as a NullPointerException on names.length and, like read
                // errors, maps to -5459.
                throw new NotificationSDKClientException(-5459);
            } finally {
                // Close failures are ignored so they cannot replace the result or an exception
                // already under way.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }

            }
        }
    }

    private void readChannelDescription(Properties properties) {
        this.channelDescription = properties.getProperty("notificationChannelDescription");
    }

    private void readIconName(Properties properties, Context context) throws NotificationSDKClientException {
        String iconName = properties.getProperty("notificationIconName");
        if (StringHelper.isEmpty(iconName)) {
            throw new NotificationSDKClientException(-5464);
        } else if (!iconName.endsWith(".png")) {
            throw new NotificationSDKClientException(-5463);
        } else {
            // Strips the four-character .png suffix, so ic_push.png becomes ic_push, the drawable
            // resource name.
            iconName = iconName.substring(0, iconName.length() - 4);
            this.iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no such drawable exists in the app package.
            if (this.iconResId == 0) {
                throw new NotificationSDKClientException(-5464);
            }
        }
    }

    private void readMimeType(Properties properties) throws NotificationSDKClientException {
        this.mimeType = properties.getProperty("notificationMIMEType");
        // This key is required; an absent or empty value stops loading.
        if (StringHelper.isEmpty(this.mimeType)) {
            throw new NotificationSDKClientException(-5462);
        }
    }

    private void readIconNameLollipop(Properties properties, Context context) throws NotificationSDKClientException {
        String iconName = properties.getProperty("notificationIconNameLollipop");
        // The key is optional, and when it is absent the id stays 0. When present it must follow
        // the same .png rule as the main icon, but a missing drawable fails with its own code.
        if (!StringHelper.isEmpty(iconName)) {
            if (!iconName.endsWith(".png")) {
                throw new NotificationSDKClientException(-5463);
            }

            iconName = iconName.substring(0, iconName.length() - 4);
            this.iconLollipopResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if (this.iconLollipopResId == 0) {
                throw new NotificationSDKClientException(-5465);
            }
        }

    }

    private void readOpenInForeground(Properties properties) throws NotificationSDKClientException {
        String value = properties.getProperty("notificationOpenInForeground");
        if (!StringHelper.isEmpty(value)) {
            try {
                // parseBoolean yields true only for true in any letter case; yes, 1 or any other
                // text gives false.
                this.openInForeground = Boolean.parseBoolean(value);
            } catch (IllegalArgumentException e) {
                throw new NotificationSDKClientException(-5466);
            }
        } else {
            this.openInForeground = false;
        }

    }

    public static void init(Context context) {
        // Forces the load up front, so configuration errors surface here rather than at a later
        // first use.
        getInstance(context);
    }

    public int getIconBackgroundColorLollipop() {
        return this.iconBackgroundColorLollipop;
    }

    public String getChannelDescription() {
        return this.channelDescription;
    }

    public String getChannelName() {
        return this.channelName;
    }

    public int getIconResId() {
        return this.iconResId;
    }

    public int getIconLollipopResId() {
        return this.iconLollipopResId;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public boolean isOpenInForeground() {
        return this.openInForeground;
    }

    // The names the messaging service uses. The configuration is read when first used, and its
    // errors come through the first call.

    public int getColor() { return getIconBackgroundColorLollipop(); }

    /**
     * Returns 0 when no Lollipop icon was configured. getDefaultSmallIcon, by contrast, is never 0
     * on a loaded instance, because readIconName rejects 0.
     */
    public int getCustomSmallIcon() { return getIconLollipopResId(); }

    public int getDefaultSmallIcon() { return getIconResId(); }

    public String getActivityMimeType() throws NotificationSDKClientException { return getMimeType(); }

    public boolean isForegroundLaunchEnabled() { return isOpenInForeground(); }

    // Throws the given exception without it being declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the original checked exception
        // propagates unchanged. The return type only lets callers write throw rethrow(...), so the
        // compiler sees that branch end.
        throw (T) thrown;
    }
}
