/*
 * Tests the XML profile parser under Robolectric. The read helper loads a classpath resource as
 * UTF-8 text. The first test replaces its {PORT} placeholder, passes the bytes to
 * ConfigParser.parse and checks the resulting object section by section. The second test feeds a
 * truncated copy of the same resource and expects a ControllerException carrying the parser's
 * message prefix.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.activation2.ActivationProfile;
import app.activation2.ActivityContext;
import app.activation2.MultiDeviceActivation;
import app.activation2.StandardActivation;
import app.items.OnlineHelpItem;
import app.items.ServiceEntry;
import app.net.request.ServerRequest;
import app.screens.ActionScreen;
import app.screens.SecureTransactionScreen;
import app.screens.TransactionSigningScreen;
import app.style.TextStyle;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

	/** The test profile, with {PORT} in its URLs. */
	static final String PROFILE = "/profiles/plain-profile.xml";

	/** Reads the test profile, puts the given port in its URLs and parses it. */
	static Context2 parseProfile(int port) throws Exception {
		String xml = read(PROFILE).replace("{PORT}", Integer.toString(port));
		return ConfigParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void plainProfileIsParsedIntoItsSections() throws Exception {
		// No server is started here; the port only appears in the URLs, which are compared as
		// plain strings.
		Context2 profile = parseProfile(48123);

		// Header from the root element, its first section, and activations: online, offline and
		// multi-device, in the order of the file.
		assertEquals("Test Bank", profile.getName());
		assertEquals("none", profile.getRootDetection().getPolicy());
		ActivationProfile activations = profile.getActivations();
		assertEquals("0102030405060708", activations.getTitle());
		assertTrue(activations.isReady());
		List<ActivityContext> standard = activations.getRecoveryItems();
		assertEquals(2, standard.size());
		StandardActivation online = standard.get(0).getParameters();
		assertTrue(online.isPending());
		assertTrue(online.isLocked());
		ServerRequest activationRequest = online.getOptions().getTexts();
		assertEquals("http://127.0.0.1:48123/activation/data", activationRequest.getUrl());
		assertEquals("POST", activationRequest.getMethod());
		// The %_Name_% placeholders stay in the body unexpanded, so parsing does not substitute
		// them.
		assertEquals("registrationIdentifier=%_RegistrationIdentifier_%&authorizationCode=%_AuthorizationCode_%&nonce=%_Nonce_%&publicKey=%_PublicKey_%&initialVector=%_InitialVector_%",
				activationRequest.getBody());
		assertFalse(standard.get(1).getParameters().isPending());
		assertEquals("XXX XXX", standard.get(1).getProfile().getResultStore().getUserIdentifier());
		MultiDeviceActivation multi = activations.getMultiDeviceSections().get(0);
		assertEquals("MULTI", multi.getIdentifier());
		ServerRequest license = multi.getLicenseActivation().getOptions().getKeyStore();
		assertEquals(2, license.getPriority());
		// Only the JSON prefix is checked, unlike the form-encoded body of the online activation
		// above.
		assertTrue(license.getBody().startsWith("{\"registrationIdentifier\":\"%_RegistrationIdentifier_%\","));
		assertEquals(1, activations.getImageItems().size());
		assertEquals("http://127.0.0.1:48123/help", ((OnlineHelpItem) activations.getImageItems().get(0)).getServerRequest().getUrl());

		// Actions: OTP, challenge and signature, transaction signing, secure channel.
		List<Object> actions = profile.getApplications().getItems();
		// The actions are indexed by their order in the profile file: 0 is the OTP screen, 2 the
		// signature, 4 transaction signing, 5 the secure channel and 7 a service entry, so
		// reordering the resource breaks these casts.
		ActionScreen sign = (ActionScreen) actions.get(2);
		assertEquals("SIGN", sign.getResultText());
		assertEquals(3, sign.getSelectedIndex());
		assertEquals(2, sign.getDataFields()[2].getPosition());
		assertTrue(sign.getSettings().isLocked());
		assertEquals("http://127.0.0.1:48123/otp/validate", sign.getSettings().getTextResources().getUrl());
		TransactionSigningScreen tds = (TransactionSigningScreen) actions.get(4);
		assertEquals("http://127.0.0.1:48123/transactions/reject", tds.getDetailData().getUrl());
		assertEquals(4, profile.getApplications().getSelectedIndex());
		assertEquals("SC", ((SecureTransactionScreen) actions.get(5)).getLastError());

		// Settings screens, each reachable through its index.
		assertEquals("http://127.0.0.1:48123/time", profile.getSettings().getOnlineTimeScreen().getTimeSync().getUrl());
		assertEquals("Change password", profile.getSettings().getChangePasswordScreen().getMenuItemStyle().getValue());
		assertEquals("Delete the OBNEZA", profile.getSettings().getDeleteScreen().getViewTitle());

		// Texts: a screen's own, then the list's, then the general ones.
		assertEquals("Send", ((ActionScreen) actions.get(0)).getButton("Action").getText());
		assertEquals("Yes", sign.getButton("Yes").getText());
		assertEquals("No network. Please connect and try again.", sign.getError("NetworkNotReachable").getText());
		assertEquals("Beneficiary account.", sign.getField("DataField1").getComment());
		assertEquals("Locating your device, please wait...", profile.getActivationSettings().getLabel("GeolocationWaitMessage").getText());

		// Colours and styles: the text layouts are copied into the texts naming them.
		assertEquals(0x0B, profile.getActivationSettings().getThemeSettings().getAccentColor().getRed());
		TextStyle response = ((ActionScreen) actions.get(0)).getDynamic("ResultResponse").getStyle();
		assertEquals(28, response.getSize());
		assertTrue(response.isUnderline());
		assertEquals(TextStyle.ALIGN_LEFT, ((ServiceEntry) actions.get(7)).getTextList().getElements().get(0).getStyle().getAlign());
		assertEquals("http://127.0.0.1:48123/push/register", profile.getNotifications().getRegistrationRequest().getUrl());
	}

	@Test
	public void malformedProfileIsRefusedWithTheParsersError() throws Exception {
		String xml = read(PROFILE);
		// Cut in the middle of the file: the document ends inside an open element.
		String truncated = xml.substring(0, xml.indexOf("<Applications>") + 20);

		try {
			ConfigParser.parse(new ByteArrayInputStream(truncated.getBytes(StandardCharsets.UTF_8)));
			// fail throws an AssertionError, which the ControllerException catch below does not
			// catch, so an accepted profile fails the test.
			fail("a truncated profile was accepted");
		}
		catch (ControllerException e) {
			// The message is also passed as the assertion text, so a mismatch reports the actual
			// message.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to parse the XML file: "));
		}
	}

	private static String read(String resource) throws IOException {
		// A leading slash resolves the name from the classpath root; a missing resource gives
		// null, so the first read throws a NullPointerException.
		InputStream in = ConfigParserTest.class.getResourceAsStream(resource);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop; with a 4096-byte buffer it
			// does not return 0, so "> 0" stops only at the end.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// The bytes are decoded once at the end, so a multibyte UTF-8 character split across
			// two buffer reads is still decoded correctly.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		finally {
			// The stream is closed in finally, even when a read throws.
			in.close();
		}
	}
}
