package com.cyvevex.obneza.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import activation3.ActivationController2;
import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void shippedStartShowsTheSigningError() {
		// No profile is substituted, so the shipped one meets the signature check. The dialog
		// appears later, hence the pump.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		App.pump(() -> App.dialog() != null);
		TextView message = App.dialog().findViewById(android.R.id.message);
		assertEquals(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), message.getText().toString());
		// The error leaves the activity in its initial state 0.
		assertEquals(0, activity.getState());
	}

	@Test
	public void startBehindTheCheckShowsTheActivationMenuAndAMenuEntryReachesItsController() throws Exception {
		// Port 1: the flow below stops at the form and sends no request.
		App.useProfile(App.standardProfile(1));
		MainActivity activity = App.start();

		// Nothing is activated: the activation menu (screen 21) with one tile per activation.
		assertEquals(21, activity.getState());
		List<String> texts = App.texts(activity);
		assertTrue(texts.toString(), texts.containsAll(List.of("Activation", "Online activation", "Offline activation")));

		// Opens the online activation. The pump waits for its form's labels, since the screen is
		// built after the click returns.
		App.click(activity, 1000);
		App.pump(() -> App.texts(activity).containsAll(List.of("Online activation", "Registration identifier", "Authorization code")));
		assertTrue(AbstractFlowManager.getInstance().getCurrentFlow() instanceof ActivationController2);
	}
}
