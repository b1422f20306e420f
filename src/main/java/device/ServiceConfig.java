package device;

import app.auth.KeyConfig;
import app.fad.CryptoHelper;

/**
 * Supplies the encoded key material and its length to {@link KeyConfig}.
 */
public class ServiceConfig extends KeyConfig
{
    ///////////////
    // Constants //
    ///////////////

    private static final String PASS = "58630CF0762FE433C15B2628463F0994";
    /**
     * The pair is decoded only through CryptoHelper.decode in getKeyMaterial.
     */
    private static final String SALT = "C03AFAB3DFA68859B12C5A182B02F35315960D825BEABE6AAB98D0C58C5DBBF6B3550E1141E326662F3EAA8C10ED759EDDEE7D902724FD5B55BC6621401DBE08";

    /////////////////////////
    // Method's definition //
    /////////////////////////

    @Override
    protected String getKeyMaterial() { return CryptoHelper.decode(PASS, SALT); }

    /**
     * Fixed key length reported to KeyConfig.
     */
    @Override
    protected int getKeyLength() { return 12; }


    /**
     * Installs this configuration as the shared instance.
     */
    public static void install()
    {
        // Registers this configuration as the shared KeyConfig instance.
        KeyConfig.instance = new ServiceConfig();
    }
}
