package device;

import android.content.Context;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the static properties, read from a properties file of the application assets.
 * Serves the texts and values that are needed before the customization profile is loaded (the
 * error shown when the profile can not be verified, the splash-screen background colour).
 */
public class AssetStaticProperties extends AbstractStaticProperties {

	private static final long serialVersionUID = 4127865930211384521L;

	/** Name of the properties asset. */
	public static final String ASSET_NAME = "static.properties";

	private final Context context;

	private AssetStaticProperties(Context context) {
		this.context = context;
	}

	/**
	 * Creates the properties, assigns them to
	 * {@link AbstractStaticProperties#instance AbstractStaticProperties.instance} and loads the
	 * asset.
	 */
	public static void install(Context context) throws ControllerException {
		// The instance is assigned before loading, so if loadProperties throws,
		// AbstractStaticProperties.instance already holds this unloaded object; a later install
		// replaces it.
		AbstractStaticProperties.instance = new AssetStaticProperties(context);
		AbstractStaticProperties.instance.loadProperties();
	}

	@Override
	protected InputStream openStream() throws ControllerException {
		try {
			// Opened anew on every call; the asset must sit at the top level of the assets folder
			// under exactly this name.
			return context.getAssets().open(ASSET_NAME);
		}
		catch (IOException e) {
			// A missing asset surfaces as a ControllerException naming the file, with the
			// IOException as cause.
			throw new ControllerException("Unable to open " + ASSET_NAME, e);
		}
	}
}
