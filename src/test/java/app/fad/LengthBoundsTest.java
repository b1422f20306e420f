package app.fad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.config.ConfigParser;
import app.screens.ActionScreen;
import testsupport.App;
import testsupport.Vectors;

/**
 * The lengths of an action's data fields: the profile's bounds where they lie within the
 * instance application's (0 to 16 characters in the test vector), else the application's.
 */
@RunWith(RobolectricTestRunner.class)
public class LengthBoundsTest {

	/**
	 * Port 1 puts a port in the URLs, but none of these tests sends a request. The edits are
	 * passed unchanged to the profile builder.
	 */
	private static List<Object> actions(String... edits) throws Exception {
		String xml = App.standardProfile(1, edits);
		return ConfigParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getApplications().getItems();
	}

	@Test
	public void theProfilesBoundsApplyWithinTheApplications() throws Exception {
		// The instance application's own bounds (0 to 16) come from this vector.
		FadDocument instance = new FadDocument(Vectors.staticVector(0));
		List<Object> actions = actions();
		// The challenge: 4 to 8 characters.
		ActionScreen challenge = (ActionScreen) actions.get(1);
		assertEquals(4, LengthBounds.minLength(challenge, instance, 0));
		assertEquals(8, LengthBounds.maxLength(challenge, instance, 0));
		assertEquals(false, LengthBounds.isLengthOutOfRange(challenge, instance, 0, "1234"));
		// The empty string is below the minimum of 4.
		assertEquals(true, LengthBounds.isLengthOutOfRange(challenge, instance, 0, ""));
		// Nine characters exceed the maximum of 8.
		assertEquals(true, LengthBounds.isLengthOutOfRange(challenge, instance, 0, "123456789"));
		// The signature's third field, filled at run time, has no bounds of its own.
		ActionScreen signature = (ActionScreen) actions.get(2);
		// With no profile bounds, both limits are the application's 0 and 16.
		assertEquals(0, LengthBounds.minLength(signature, instance, 2));
		assertEquals(16, LengthBounds.maxLength(signature, instance, 2));
	}

	@Test
	public void boundsBeyondTheApplicationsFallBackToThem() throws Exception {
		FadDocument instance = new FadDocument(Vectors.staticVector(0));
		// A maximum of 20 exceeds the application's 16. The minimum then falls back too, not only
		// the maximum.
		ActionScreen challenge = (ActionScreen) actions("minLength=\"4\" maxLength=\"8\"", "minLength=\"4\" maxLength=\"20\"").get(1);
		assertEquals(0, LengthBounds.minLength(challenge, instance, 0));
		assertEquals(16, LengthBounds.maxLength(challenge, instance, 0));
	}
}
