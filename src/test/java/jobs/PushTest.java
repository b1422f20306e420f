package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvevex.dp4mobile.common.managers.NotificationManager2;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.cyvevex.obneza.sdk.utils.notification.client.NotificationIntentService;
import com.google.firebase.messaging.RemoteMessage;
import com.expersoft_amone_authenticator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import notification.NotificationConfig;
import server.ProviderServer;
import testsupport.Activation;
import testsupport.App;

/**
 * Push notifications: the messaging service gets a message and posts a notification carrying its
 * payload, which opens the pending transaction in the app; each activated instance registers the
 * push token with the provider; a message without its required keys is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private ProviderServer server;
	private MainActivity activity;

	@Before
	public void activate() throws Exception {
		// The provider must be running before the profile is built, since the profile takes its
		// port.
		server = ProviderServer.start(Activation.user());
		App.useProfile(App.standardProfile(server.port()));
		activity = App.start();
		Activation.online(activity);
		activity = App.restart(activity);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		set(null, "instance", null);
	}

	@Test
	public void tokenRegisteredOncePerActivatedInstance() {
		// What the registration listener does with the token the messaging service gives.
		NotificationManager2.sendPendingNotifications("token-1");
		// Registration is asynchronous: the server is only read once the stored entry holds the
		// token.
		App.pump(() -> "token-1".equals(StorageManager.getInstance().getData().getItems().get(0).getNotificationId()));
		assertEquals("token-1", server.userWithSerial(Activation.SERIAL_NUMBER).pushToken);

		// An instance already registered with this token is not registered again; a new token is.
		NotificationManager2.sendPendingNotifications("token-1");
		NotificationManager2.sendPendingNotifications("token-2");
		App.pump(() -> "token-2".equals(StorageManager.getInstance().getData().getItems().get(0).getNotificationId()));
		assertEquals(2, server.requests("/push/register").size());
		assertEquals("token-2", server.userWithSerial(Activation.SERIAL_NUMBER).pushToken);
	}

	@Test
	public void messagePostsNotificationThatOpensThePendingTransaction() throws Exception {
		// The transaction is queued on the server first, so the app finds it when the
		// notification's payload opens it.
		server.transactions.add(new ProviderServer.Transaction(Activation.SERIAL_NUMBER, "T-1", "Transfer", "FR7612345", "100.00"));
		NotificationIntentService service = configuredService();
		// The payload: the serial number at 2 to 11, the notification's action at 14.
		String payload = "01" + Activation.SERIAL_NUMBER + "01TDS-PUSH";
		service.onMessageReceived(message("7", "Bank", "A transaction to sign", payload));

		// The notification is found by the service's package as tag and by the message's
		// notificationId, 7, as id.
		Notification notification = shadowOf(notifications(service)).getNotification("com.cyvevex.obneza.sdk.utils.notification.client", 7);
		assertEquals("Bank", shadowOf(notification).getContentTitle());
		assertEquals("A transaction to sign", shadowOf(notification).getContentText());
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// This MIME type is the one set on the config in configuredService.
		assertEquals("application/x-test-push", opened.getType());
		// The payload is looked for among the extra values, whatever their key.
		assertTrue(extras(opened).contains(payload));

		// The payload the app is opened with is stored as the pending notification, and its
		// transaction opens.
		NotificationManager2.buildNotification(payload, new HashMap<String, String>(), true, false);
		Activation.shows(activity, "Transaction Data Signing");
		Activation.type(activity, R.id.field_password, Activation.PASSWORD);
		Activation.ok(activity);
		App.pump(() -> App.texts(activity).contains("Transfer"));
	}

	@Test
	public void inTheForegroundTheAppOpensAtOnce() throws Exception {
		NotificationIntentService service = configuredService();
		set(NotificationConfig.getInstance(service), "openInForeground", true);
		String payload = "01" + Activation.SERIAL_NUMBER + "01TDS-PUSH";
		service.onMessageReceived(message("9", "Bank", "A transaction to sign", payload));

		Intent opened = shadowOf(service).getNextStartedActivity();
		assertEquals("application/x-test-push", opened.getType());
		assertTrue(extras(opened).contains(payload));
		// Opened at once, the intent carries a true extra beside the payload, and no notification
		// is posted.
		assertTrue(extras(opened).contains(true));
		assertEquals(0, shadowOf(notifications(service)).size());
	}

	@Test
	public void messageWithoutItsPayloadIsDropped() throws Exception {
		NotificationIntentService service = configuredService();
		service.onMessageReceived(message("8", "Bank", "A transaction to sign", null));

		assertEquals(0, shadowOf(notifications(service)).size());
		// The message is dropped without a notification and without a log line under the service's
		// tag.
		assertTrue(ShadowLog.getLogsForTag(NotificationIntentService.LOG_TAG).isEmpty());
	}

	/**
	 * The service, with the notification settings in place: the app reads them from an asset that
	 * the provider ships with the app, which this build does not have.
	 */
	private static NotificationIntentService configuredService() throws Exception {
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		// allocateInstance makes the object without running any constructor, so nothing is read
		// from the asset; every field the service needs is set below by reflection.
		NotificationConfig config = (NotificationConfig) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, NotificationConfig.class);
		set(config, "mimeType", "application/x-test-push");
		set(config, "iconResId", android.R.drawable.ic_dialog_info);
		set(config, "channelName", "Default");
		set(config, "instance", config);
		// The config must be in place before the service is created.
		return Robolectric.setupService(NotificationIntentService.class);
	}

	/** A message with the given data; the payload goes under the service's own key. */
	private static RemoteMessage message(String id, String title, String subject, String payload) throws Exception {
		// The key is read from the service itself, so the test follows it if it changes; the field
		// must be static, as it is read with a null target.
		Field key = NotificationIntentService.class.getDeclaredField("PAYLOAD_KEY");
		key.setAccessible(true);
		Bundle data = new Bundle();
		data.putString("notificationId", id);
		data.putString("title", title);
		data.putString("subject", subject);
		// A null payload leaves the key out altogether, which is the case the drop test needs.
		if (payload != null) {
			data.putString((String) key.get(null), payload);
		}
		return new RemoteMessage(data);
	}

	private static NotificationManager notifications(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<Object> extras(Intent intent) {
		List<Object> values = new java.util.ArrayList<Object>();
		for (String name : intent.getExtras().keySet()) {
			values.add(intent.getExtras().get(name));
		}
		return values;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// Fields are always looked up on NotificationConfig: the target is a config, or null for a
		// static field.
		Field field = NotificationConfig.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
