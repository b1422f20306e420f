package com.cyvevex.obneza.mobile.android.core;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.App;

/**
 * The start command (README): starts the launcher Activity under Robolectric, as the device would,
 * and prints what the screen shows. Without options the app starts as shipped; with -Dplain the
 * tests' plain profile is used behind the profile's signature check, as the tests do.
 * Run: mvn -q test -Dtest=StartApp [-Dplain]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Only the property's presence counts, not its value. Port 0 is used because no provider
		// server runs here.
		if (System.getProperty("plain") != null) {
			App.useProfile(App.standardProfile(0));
		}
		MainActivity activity = App.start();
		System.out.println("screen " + activity.getState() + ": " + App.texts(activity));
		// Only an AlertDialog is printed. Its message view may be absent, so an empty text is
		// printed then.
		if (App.dialog() instanceof AlertDialog) {
			TextView message = App.dialog().findViewById(android.R.id.message);
			System.out.println("dialog: " + (message == null ? "" : message.getText()));
		}
	}
}
