/*
 * When notifications become ready, starts registration on a new thread. On each failure it sleeps,
 * doubles the delay and registers again with the same listener until one attempt succeeds; success
 * passes the token to sendPendingNotifications.
 */
package device;

import android.content.Context;

import com.cyvevex.obneza.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.dp4mobile.common.managers.NotificationManager2;
import notification.NotificationClient;

/**
 * Registers for notifications on a background thread, retrying with a growing delay on failure.
 */
public class NotificationRetryTask extends NotificationManager2
{
	private final Context context;
	/**
	 * Starts at 500 ms and doubles after each completed sleep (500, 1000, 2000 ms and so on). It
	 * is never reset.
	 */
	private int retryDelayMillis = 500;

	public NotificationRetryTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected void onNotificationReady()
	{
		final NotificationClient.NotificationListener listener = new NotificationClient.NotificationListener()
		{
			@Override
			public void onError(NotificationSDKClientException e)
			{
				// Wait and retry
				try
				{
					Thread.sleep(retryDelayMillis);
					retryDelayMillis = retryDelayMillis * 2;
				}
				catch (InterruptedException e2)
				{
					// Ignored
				}

				// Passing this re-registers with the same listener, so the delay keeps growing
				// across attempts. An interrupted sleep skips the doubling but still retries.
				NotificationClient.register(context, this);
			}

			@Override
			public void onSuccess(String token)
			{
				// Successful registration
				sendPendingNotifications(token);
			}
		};

		Thread retryThread = new Thread()
		{
			@Override
			public void run()
			{
				NotificationClient.register(context, listener);
			}
		};

		retryThread.start();
	}

	public static void install(Context context)
	{
		NotificationManager2.instance = new NotificationRetryTask(context);
	}
}
