package notification;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyvevex.obneza.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

/**
 * Registers the application for push notifications with Firebase Cloud Messaging and hands the
 * registration token to a listener.
 */
public final class NotificationClient {

    /**
     * Gets the result of a registration.
     */
    public interface NotificationListener {

        void onSuccess(String token);

        void onError(NotificationSDKClientException e);
    }

    private NotificationClient() {
    }

    /**
     * Asks Firebase for the registration token. A null context is reported as -5457; a failure to
     * reach Firebase or to get the token as -5450 with its cause.
     */
    public static void register(Context context, final NotificationListener listener) {
        // A null context is refused before Firebase is touched; the listener gets -5457 and
        // nothing else.
        if (context == null) {
            listener.onError(new NotificationSDKClientException(-5457));
            return;
        }

        // A throw from getInstance or getToken is reported as -5450 with its cause, like an
        // asynchronous failure.
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String token) {
                            listener.onSuccess(token);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            listener.onError(new NotificationSDKClientException(-5450, e));
                        }
                    });
        } catch (Exception e) {
            listener.onError(new NotificationSDKClientException(-5450, e));
        }
    }
}
