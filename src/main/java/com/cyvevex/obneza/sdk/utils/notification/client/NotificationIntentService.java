/*
 * Receives Firebase data messages and turns each one into either a direct activity launch or a
 * posted system notification. onMessageReceived strips the known keys out of the message map and
 * drops the message if title, subject or payload is missing. It wraps the rest in an AppContext,
 * whose leftover keys become custom attributes. dispatchNotification builds a typed ACTION_VIEW
 * intent. It starts that intent at once when foreground launch is enabled and the app is visible;
 * otherwise it passes it to buildNotification and showNotification. On Android O and later,
 * buildNotification first makes sure both notification channels exist.
 */
package com.cyvevex.obneza.sdk.utils.notification.client;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvevex.obneza.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

import notification.AppContext;
import notification.NotificationConfig;
import notification.StringHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NotificationIntentService extends FirebaseMessagingService {

    public static final String LOG_TAG = "com.cyvevex.obneza.sdk.utils.notification.client.NotificationIntentService";

    /**
     * Chooses a channel and priority from the heads-up flag, fills in title, subject, icon, color
     * and sound, and wraps the given intent as the tap action.
     */
    private Notification buildNotification(Intent intent, Context c, AppContext appContext) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId;
            final String channelIdForeground;
            channelId = appContext.getChannelId();
            // A channel's importance is fixed once it is created, so heads-up notifications get
            // their own channel with a ".high" suffix; for example, "alerts" and "alerts.high".
            channelIdForeground = channelId + ".high";

            ensureChannel(c, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            ensureChannel(c, channelIdForeground, NotificationManager.IMPORTANCE_HIGH);

            String newChannelId;
            if (!appContext.isHeadsUp()) {
                newChannelId = channelId;
            } else {
                newChannelId = channelIdForeground;
            }
            builder = new NotificationCompat.Builder(c, newChannelId);
        } else {
            builder = new NotificationCompat.Builder(c);
        }

        // Secret visibility keeps the notification off a secure lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        // Priority repeats the channel choice for devices below O, where there are no channels and
        // priority decides how the notification shows.
        if (appContext.isHeadsUp()) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        builder.setSmallIcon(getSmallIcon(c))
                .setContentTitle(appContext.getTitle())
                .setSound(soundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(appContext.getSubject()))
                .setContentText(appContext.getSubject())
                .setColor(NotificationConfig.getInstance(c).getColor())
                .setAutoCancel(true);

        final int PENDING_INTENT_FLAGS;

        // FLAG_IMMUTABLE exists only from API 23, so older devices get just FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE;
        else
            PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT;

        // Using the notification id as the request code keeps one PendingIntent per notification.
        // FLAG_UPDATE_CURRENT replaces its extras when the same id arrives again.
        builder.setContentIntent(PendingIntent.getActivity(c, appContext.getNotificationId(), intent, PENDING_INTENT_FLAGS));

        return builder.build();
    }

    /**
     * A resource id of 0 means no custom icon is configured, so the default icon is used instead.
     */
    private int getSmallIcon(Context c) {
        int scopedNotificationDrawableId = NotificationConfig.getInstance(c).getCustomSmallIcon();
        if (scopedNotificationDrawableId != 0) {
            return scopedNotificationDrawableId;
        }
        return NotificationConfig.getInstance(c).getDefaultSmallIcon();
    }

    private static final String NOTIFICATION_ID_KEY = "notificationId";
    private static final String TITLE_KEY = "title";
    private static final String SUBJECT_KEY = "subject";
    private static final String PAYLOAD_KEY = "vascoPayload";
    private static final String HEADS_UP_KEY = "headsUp";

    /**
     * Casting the 64-bit value keeps only its low 32 bits, giving a random int that may be
     * negative.
     */
    private int generateNotificationId() {
        return (int) UUID.randomUUID().getMostSignificantBits();
    }

    /**
     * Removing each known key leaves only the extra attributes in the map, which onMessageReceived
     * later copies into AppContext.
     */
    private String takeValue(Map<String, String> map, String key) {
        String value = map.get(key);
        map.remove(key);

        return value;
    }

    @Override
    public void onMessageReceived(RemoteMessage data) {
        Map<String, String> vascoPushData = data.getData();

        String notificationIdString = takeValue(vascoPushData, NOTIFICATION_ID_KEY);
        String title = takeValue(vascoPushData, TITLE_KEY);
        String subject = takeValue(vascoPushData, SUBJECT_KEY);
        String payload = takeValue(vascoPushData, PAYLOAD_KEY);
        // Heads-up is on only when the value is exactly "1"; an absent value or any other text
        // means off.
        boolean headsUp = "1".equals(takeValue(vascoPushData, HEADS_UP_KEY));

        int notificationId;
        // A missing or empty id, or the value -1, gets a random id. Text that is not a number
        // makes Integer.parseInt throw NumberFormatException.
        if (StringHelper.isNullOrEmpty(notificationIdString)) {
            notificationId = generateNotificationId();
        } else {
            notificationId = Integer.parseInt(notificationIdString);
            if (notificationId == -1) {
                notificationId = generateNotificationId();
            }
        }

        // A message lacking any of these three fields is dropped with no notification and no log
        // entry.
        if (title == null || subject == null || payload == null) {
            return;
        }

        // The remaining attributes are copied into a new HashMap, so AppContext holds its own map
        // apart from the message's.
        AppContext appContext = new AppContext(notificationId, title, subject, payload, getPackageName(), headsUp, new HashMap<>(vascoPushData));

        Context c = getBaseContext();

        dispatchNotification(c, appContext);
    }

    private void dispatchNotification(Context c, AppContext appContext) {
        try {
            // The configured MIME type lets Android pick the target activity for this implicit
            // ACTION_VIEW intent.
            String type = NotificationConfig.getInstance(c).getActivityMimeType();

            Intent i = new Intent();
            i.setType(type);
            i.putExtra("com.cyvevex.obneza.sdk.utils.notification.VASCO_PAYLOAD", appContext.getPayload());
            i.putExtra("com.cyvevex.obneza.sdk.utils.notification.CUSTOM_ATTRIBUTES", (HashMap)appContext.getCustomAttributes());
            i.setAction(Intent.ACTION_VIEW);

            // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK. The
            // FOREGROUND_NOTIFICATION extra tells the receiving activity which path launched it.
            if (NotificationConfig.getInstance(c).isForegroundLaunchEnabled() && isAppInForeground()) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                i.putExtra("com.cyvevex.obneza.sdk.utils.notification.FOREGROUND_NOTIFICATION", true);
                startActivity(i);
            } else {
                i.putExtra("com.cyvevex.obneza.sdk.utils.notification.FOREGROUND_NOTIFICATION", false);
                Notification notification = buildNotification(i, c, appContext);
                showNotification(c, appContext.getNotificationId(), notification);
            }
        } catch (NotificationSDKClientException e) {
            // Any NotificationSDKClientException from the block is logged and swallowed, so that
            // message yields no activity and no notification. For code -5450 the cause's message
            // is logged as well.
            Log.w(LOG_TAG, "NotificationSDKClientException caught with error code:" + e.getErrorCode());
            if (e.getErrorCode() == -5450) {
                Throwable rootCause = e.getCause();
                if (rootCause != null) {
                    Log.w(LOG_TAG, rootCause.getMessage());
                }
            }
        }
    }

    private void showNotification(Context c, int notificationId, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);

        // The fixed tag plus the notification id identify the notification, so a later message
        // with the same id replaces it.
        String tag = "com.cyvevex.obneza.sdk.utils.notification.client";

        notificationManager.notify(tag, notificationId, notification);
    }

    /**
     * getMyMemoryState fills in this process's importance. Both foreground and visible count as
     * being in the foreground.
     */
    private boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    @TargetApi(26)
    private void ensureChannel(Context ctx, String channelId, int importance) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        if (channel == null) {
            String channelName = NotificationConfig.getInstance(ctx).getChannelName();
            channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(NotificationConfig.getInstance(ctx).getChannelDescription());
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
