package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.ConfigParser;
import app.style.ColorModel;

import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetStaticPropertiesTest {

	@Test
	public void installedPropertiesServeTheKeysReadBeforeTheProfile() throws Exception {
		// Must run before any getProperty. These keys are read before a profile exists: the
		// signing-error text and the splash colour.
		AssetStaticProperties.install(RuntimeEnvironment.getApplication());

		assertTrue(AbstractStaticProperties.getProperty("xmlSigningErrorMessage").startsWith("The customization profile"));
		ColorModel splash = new ColorModel();
		// parseColor fills the model passed in rather than returning one.
		ConfigParser.parseColor(AbstractStaticProperties.getProperty("splashscreenBackgroundColor"), splash);
		assertEquals(255, splash.getGreen());
	}
}
