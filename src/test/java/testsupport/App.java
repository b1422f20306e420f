package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.obneza.mobile.android.core.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.config.ConfigParser;
import crypto.StringUtils;
import app.config.Context2;
import app.ui.CommandIdProvider;
import device.AssetProfileStore;

/**
 * Starts the app behind the customization profile's signature check, as the tests' host: the
 * plain test profile is parsed and set as the customization manager's profile, in place of the
 * signed profiles of the assets, which this build can't verify.
 */
public final class App {

	private App() {
	}

	/** The plain test profile, with the given port in its URLs and each {from, to} edit applied. */
	public static String profileXml(int port, String... edits) throws Exception {
		InputStream in = App.class.getResourceAsStream("/profiles/plain-profile.xml");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The profile's placeholder static vector is replaced by the test vector, so the instances
		// the profile creates match Activation.user().
		String xml = new String(out.toByteArray(), StandardCharsets.UTF_8).replace("{PORT}", Integer.toString(port))
				.replace("staticVector=\"0102030405060708\"", "staticVector=\"" + StringUtils.toHex(Vectors.staticVector(0)) + "\"");
		// Edits come in {from, to} pairs, each a literal replace of every occurrence; an odd last
		// edit is ignored.
		for (int i = 0; i + 1 < edits.length; i += 2) {
			xml = xml.replace(edits[i], edits[i + 1]);
		}
		return xml;
	}

	/**
	 * The test profile for the standard activations (online and offline): the app reads a profile
	 * as either standard or multi-device, so the multi-device activation is left out.
	 */
	public static String standardProfile(int port, String... edits) throws Exception {
		// (?s) lets .*? span lines; being lazy, it stops at the first closing tag.
		return profileXml(port, edits).replaceAll("(?s)<MultiDeviceActivation .*?</MultiDeviceActivation>", "");
	}

	/**
	 * The test profile for the multi-device activation, without the standard activations, and with
	 * the multi-device static vector.
	 */
	public static String multiDeviceProfile(int port, String... edits) throws Exception {
		return profileXml(port, edits).replaceAll("(?s)<StandardActivation .*?</StandardActivation>", "")
				.replace(StringUtils.toHex(Vectors.staticVector(0)), StringUtils.toHex(Vectors.multiDeviceVector()));
	}

	/** Makes the parsed profile the customization manager's, with no signed profile to load. */
	public static void useProfile(String xml) throws Exception {
		Context2 profile = ConfigParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// With no primary or secondary names, no signed profile is loaded and the default profile
		// is the one used.
		AbstractCustomizationManager store = new AssetProfileStore() {
			@Override
			protected List<String> listPrimaryNames() {
				return Collections.emptyList();
			}

			@Override
			protected List<String> listSecondaryNames() {
				return Collections.emptyList();
			}
		};
		set(AbstractCustomizationManager.class, null, "instance", store);
		set(AbstractCustomizationManager.class, store, "defaultProfile", profile);
	}

	/**
	 * Sets the root status the signed root-detection rules would give (1 not rooted, 2 rooted),
	 * which this build can't verify; the multi-device activation binds it to the instance.
	 */
	public static void rootStatus(int status) throws Exception {
		set(AbstractFlowManager.class, AbstractFlowManager.getInstance(), "rootStatus", (byte) status);
	}

	/** Starts the launcher Activity and waits for the first screen after the splash. */
	public static MainActivity start() {
		// setup() runs the Activity through create, start and resume.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// State 0 is before the first screen; a dialog at start also ends the wait.
		pump(() -> activity.getState() != 0 || dialog() != null);
		return activity;
	}

	/**
	 * The next start of the app: the Activity is closed, the flow manager's session is dropped as the
	 * end of the process drops it, and the launcher Activity starts anew (the stored state stays).
	 */
	public static MainActivity restart(MainActivity activity) {
		activity.finish();
		AbstractFlowManager.getInstance().resetSession(true);
		return start();
	}

	/** Runs the UI thread and the background tasks until the condition holds (10 s at most). */
	public static void pump(BooleanSupplier until) {
		// 1000 rounds of 10 ms sleep give the 10 s, plus the time spent idling.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (until.getAsBoolean()) {
				// Idles once more so work posted by the step that met the condition runs too.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Turns an interrupt into a failure of the test.
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("timed out waiting for the app");
	}

	/** The texts shown on the current screen, in order. */
	public static List<String> texts(MainActivity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts, null);
		return texts;
	}

	/** Clicks the button or tile that sends the given command, and waits for the screen to change. */
	public static void click(MainActivity activity, int command) {
		// A screen is drawn on the UI thread just after its id is set: its button may come a moment later.
		View[] button = new View[1];
		try {
			// The one-element array carries the button out of the lambda.
			pump(() -> (button[0] = button(activity, command)) != null);
		} catch (AssertionError e) {
			// The timeout is rethrown with the command and the texts on screen, to show which
			// screen lacked it.
			throw new AssertionError("no button for command " + command + " on " + texts(activity));
		}
		button[0].performClick();
	}

	/** Clicks the button of the popup on top that sends the given command. */
	public static void answer(int command) {
		List<View> views = new ArrayList<View>();
		pump(() -> dialog() != null);
		collect(dialog().getWindow().getDecorView(), null, views);
		for (View view : views) {
			// collect gathers only CommandIdProvider views, so the cast holds.
			if (((CommandIdProvider) view).getCommandId() == command) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("no popup button for command " + command);
	}

	private static View button(MainActivity activity, int command) {
		List<View> views = new ArrayList<View>();
		collect(activity.getWindow().getDecorView(), null, views);
		for (View view : views) {
			if (((CommandIdProvider) view).getCommandId() == command) {
				return view;
			}
		}
		return null;
	}

	/** The dialog on top, if one is showing. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be dismissed already; only a showing one counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static void collect(View view, List<String> texts, List<View> commands) {
		// Hidden views and everything in them are skipped, as are empty texts.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (texts != null && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (commands != null && view instanceof CommandIdProvider) {
			commands.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts, commands);
			}
		}
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// The fields set are private, some static, hence setAccessible and the null target for the
		// static one.
		field.setAccessible(true);
		field.set(target, value);
	}
}
