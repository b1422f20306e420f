/*
 * Serves customization profiles from the app's bundled assets, and install sets it as the shared
 * customization manager. Three asset directories back the three kinds of entries the base class
 * asks for: certificate files ending in ".pem" under "cert", primary profiles ending in ".xml"
 * under "xml", and secondary profiles ending in ".xml" under "xmldpplus". Each list method returns
 * bare file names, and the matching open method prepends the same directory, so a name from a list
 * call can be passed straight back to its open call. Any failure is rethrown as a
 * ControllerException with the original as cause.
 */
package device;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of the Customization Manager for loading profiles from assets.
 * Serves to parse and/or manage the customization profile information loaded from the internal assets.
 */
public class AssetProfileStore extends AbstractCustomizationManager {

    ////////////////////////////
    // Public methods section //
    ////////////////////////////

    /**
     * Creates a new AssetProfileStore and assigns it to
     * {@link AbstractCustomizationManager#instance AbstractCustomizationManager.instance}.
     */
    public static void install() {
        AbstractCustomizationManager.instance = new AssetProfileStore();
    }

    @Override
    public String getLocale() {
        final String language = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        // Joins language and country with a hyphen only when the country code has at least two
        // characters, so "en" and "US" give "en-US", while an empty country leaves just "en".
        return (country.length() > 1 ? language + "-" + country : language);
    }

    /** Lists files matching a given extension in an asset directory. */
    private List<String> listFiles(final String directory, final String extension) throws IOException {
        final List<String> result = new ArrayList<String>();

        // Matching is a case-sensitive suffix test, so "root.PEM" is skipped when the extension is
        // ".pem"; the returned names carry no directory prefix.
        for (final String file : DPMobileApplication.getAssetManager().list(directory)) {
            if (file.endsWith(extension)) {
                result.add(file);
            }
        }

        return result;
    }

    /** Opens an asset stream using the asset manager. */
    private InputStream openAsset(final String path) throws IOException {
        return DPMobileApplication.getAssetManager().open(path);
    }

    @Override
    protected InputStream openEntryStream(final String identifier) throws ControllerException {
        try {
            // The identifier must be a bare name such as one from listEntryNames, because "cert/"
            // is prepended here.
            return this.openAsset("cert/" + identifier);
        }
        catch (final Exception e) {
            throw new ControllerException("Unable to open the selected profile.", e);
        }
    }

    @Override
    protected List<String> listEntryNames() throws ControllerException {
        try {
            return this.listFiles("cert", ".pem");
        }
        catch (final Exception e) {
            throw new ControllerException("Unable to parse the certificate list.", e);
        }
    }

    @Override
    protected InputStream openPrimaryStream(final String identifier) throws ControllerException {
        try {
            return this.openAsset("xml/" + identifier);
        }
        catch (final Exception e) {
            throw new ControllerException("Unable to open the selected profile.", e);
        }
    }

    @Override
    protected List<String> listPrimaryNames() throws ControllerException {
        try {
            return this.listFiles("xml", ".xml");
        }
        catch (final Exception e) {
            throw new ControllerException("Unable to parse the profile list.", e);
        }
    }

    @Override
    protected InputStream openSecondaryStream(final String identifier) throws ControllerException {
        try {
            return this.openAsset("xmldpplus/" + identifier);
        }
        catch (final Exception e) {
            throw new ControllerException("Unable to open the selected DP PLUS profile.", e);
        }
    }

    @Override
    protected List<String> listSecondaryNames() throws ControllerException {
        try {
            return this.listFiles("xmldpplus", ".xml");
        }
        catch (final Exception e) {
            throw new ControllerException("Unable to parse the DP PLUS profile list.", e);
        }
    }
}
