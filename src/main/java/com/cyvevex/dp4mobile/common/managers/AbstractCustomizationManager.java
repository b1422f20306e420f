/*
 * Loads signed, encrypted configuration profiles from storage that subclasses supply, and picks
 * one default and one alternate profile for the current language. Each primary or secondary entry
 * is UTF-8 text of the form tag¨extension¨base¨hexPayload, and loadIndex maps each tag to its
 * payload. selectProfile picks a payload by stored language, locale, locale prefix and then "00".
 * decryptPayload verifies an RSA/SHA-256 signature over the ciphertext before AES-CBC decryption,
 * and parseProfile turns the clear bytes into a Context2. A subclass must assign instance and call
 * loadIndexes before getActiveProfile or the other profile getters are used.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.config.ConfigParser;
import app.config.Context2;
import app.screens.ApplicationListScreen;
import app.session.SessionState;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;
import crypto.StringUtils;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import app.crypto.padding.PaddedBufferedCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import app.keys.KeyFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Subclasses supply the storage access and the locale, and assign the static instance.
 */
public abstract class AbstractCustomizationManager {    
	
    // Keys for configuration decryption
    private static final byte[] firstKey =  { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * Each key array is combined with its hex string by StringUtils.deriveKey; the encoded result
     * is the key actually used, and it is wiped after use.
     */
    private static final byte[] secondKey =  { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * After derivation this is parsed by KeyFactory.parsePublicKeyBytes as the public key that
     * verifies payload signatures.
     */
    private static final String secondKeyHex = "E3EF0A18B68672F1F44235FF72AA99BF7C4AABDB6FA350B48525F372A93DEA5CDA5EA03FF85F97518570435D5E8C89F6E5577D4EFB5425108BCD7EB5564E19D298622F3C4C5EED01C54B53BBB89EF5D4CCADF22DD877343F37DDF5D0EE34E5F056C7E345AAC8AEDE21F8489701470F458C927E72DC6E0C67F0D4556C17194B7E2DCBF975ACA1B4E020D3C29ED8BBFDCD7D80FDDC3CA93C9BFD77C74F362243C506D3073FCF55D6D85E7D0799DC4E0565FF70448C7D96CEFB8E3ACFD1374EC7A982ED9E0714719B0A34169E9EA01A7FBEDAC626068B1446ED61AD88CF0814D71FEF934918EFB1DDE1EFEF34EED691509E8844793206102297D43C221013111B9416B201402645CE5B466D81774E235783422B6597BD8D07E51A518AEDEB85AB2CB6B15866DDD7";
    /**
     * After derivation this is the AES key that decryptBlock uses on the ciphertext part of a
     * payload.
     */
    private static final String firstKeyHex = "E21E64E5AE69AC5DC9614C1DB0A1B356C3F1E17E004E853D2EB12B4293D74A4B";
    
    /** Default customization profile. */
    private Context2 defaultProfile;
    /** Alternate customization profile, used when the selected card requests it. */
    private Context2 alternateProfile;
    /** Non-default index entries of primary profiles. */
    private List<String[]> primaryLists;
    /** Primary index, which maps languages to encrypted profile data.  */
    private Hashtable<String, String> primaryIndex;
    /** Non-default index entries of secondary profiles. */
    private List<String[]> secondaryLists;
    /** Secondary index, which maps languages to encrypted profile data.  */
    private Hashtable<String, String> secondaryIndex;

    /** Singleton instance. */
    protected static AbstractCustomizationManager instance;

    /**
     * Decrypt a block with the given key.
     */
    private static byte[] decryptBlock(byte[] key, byte[] b) throws ControllerException {
        try {
            BufferedBlockCipher cipher = new PaddedBufferedCipher(new CBCBlockCipher(new AESEngine()));
            KeyParameter dp = new KeyParameter(key);
            // false puts the cipher in decrypt mode.
            cipher.init(false, dp);

            // getOutputSize is only an upper bound. The real length is what processBytes and
            // doFinal report, so only that many bytes are copied out.
            byte[] out = new byte[cipher.getOutputSize(b.length)];
            int length = cipher.processBytes(b, 0, b.length, out, 0);
            int length2 = cipher.doFinal(out, length);
            byte[] decrypted = new byte[length + length2];
            System.arraycopy(out, 0, decrypted, 0, length + length2);

            return decrypted;
        }
        catch (Exception e) {
            // Any cipher failure, such as a wrong key or bad padding, is reported as a
            // ControllerException with the xmlSigningErrorMessage text.
            throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), e);
        }
    }

    /**
     * Gets the active customization profile (main or alternate).
     */
    public static Context2 getActiveProfile() {
    	// A null selected card falls back to the default profile. The alternate profile may still
    	// be null if no secondary index produced one.
    	if (AbstractFlowManager.getInstance().getSelectedCard() != null && AbstractFlowManager.getInstance().getSelectedCard().usesAlternateProfile()) {
    		return getInstance().alternateProfile;
    	}
    	else {
    		return getInstance().defaultProfile;
    	}
    }

    /**
     * Verifies and decrypts a payload with the hard-coded keys.
     */
    private static byte[] decryptPayload(String hex) throws ControllerException {
        try {
            // The derived public key is built before the payload is split so that it can be wiped
            // on both the success and the failure branch.
            byte[] secondKey_clear = StringUtils.deriveKey(secondKey, StringUtils.decodeHex(secondKeyHex)).getEncoded();
            byte[] encryptedData = StringUtils.decodeHex(hex);
            byte[] signature = new byte[256];
            // Payload layout is 256 signature bytes followed by ciphertext. For example, 1000
            // decoded bytes give 256 bytes of signature and 744 bytes of ciphertext. Fewer than
            // 256 bytes makes the array copy fail, and the catch below wraps that failure.
            System.arraycopy(encryptedData, 0, signature, 0, signature.length);
            byte[] encrypted = new byte[encryptedData.length - 256];
            System.arraycopy(encryptedData, 256, encrypted, 0, encrypted.length);
            // The signature covers the ciphertext, not the clear text. The AES key is derived only
            // after verification succeeds.
            if (verifySignature(secondKey_clear, encrypted, signature)) {
                StringUtils.wipe(secondKey_clear);
                byte[] firstKey_clear = StringUtils.deriveKey(firstKey, StringUtils.decodeHex(firstKeyHex)).getEncoded();
                byte[] clear = decryptBlock(firstKey_clear, encrypted);
                StringUtils.wipe(firstKey_clear);
                return clear;
            }
            else {
                StringUtils.wipe(secondKey_clear);
                throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"));
            }
        }
        catch (ControllerException cex) {
            // Rethrown as is, so that decryption and signature errors are not wrapped a second
            // time by the generic handler.
            throw cex;
        }
        catch (Exception e) {
            throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), e);
        }
    }

    public static AbstractCustomizationManager getInstance() {
        // getActiveProfile and the flow code reach the manager only through here, so a subclass
        // must set instance first.
        if (instance == null) {
            throw new IllegalStateException("AbstractCustomizationManager not initialized");
        }
        return instance;
    }

    /**
     * Parses the decrypted payload and returns the equivalent profile.
     */
    private Context2 parseProfile(byte[] xml) throws ControllerException {
        Context2 profile = null;
        InputStream configStream = null;
        IOException exception = null;
        try {
            configStream = new ByteArrayInputStream(xml);
            profile = ConfigParser.parse(configStream);
        }
        catch (ControllerException ce) {
            // Parser errors pass through unchanged; only a failure to close the stream is
            // converted below.
            throw ce;
        }
        finally {
            try {
                if (configStream != null) {
                    configStream.close();
                }
            }
            catch (IOException e) {
                // A close failure is kept and thrown after the finally block, so a profile that
                // parsed is still discarded.
                exception = e;
            }
        }

        if (exception != null) {
            throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), exception);
        }

        return profile;
    }

    /**
     * Decrypts the configuration file index.
     */
    private Hashtable<String, String> loadIndex(boolean alternate) throws ControllerException {
        List<String> nameList = null;
        if (alternate) {
            nameList = listSecondaryNames();
            // The entry list is replaced only when names exist. Otherwise the field keeps its
            // previous value, which may be null.
            if (nameList != null && nameList.size() > 0) {
                this.secondaryLists = new ArrayList<String[]>();
            }
        }
        else {
            nameList = listPrimaryNames();
            if (nameList != null && nameList.size() > 0) {
                this.primaryLists = new ArrayList<String[]>();
            }
        }

        Hashtable<String, String> indexTable = new Hashtable<String, String>();
        if (nameList != null) {
            try {
                for (int i = 0; i < nameList.size(); i++) {
                    // Each entry is read whole and decoded as UTF-8; readAll closes the stream.
                    byte[] chunkData = alternate ? readAll(openSecondaryStream(nameList.get(i))) : readAll(openPrimaryStream(nameList.get(i)));
                    String fileName = new String(chunkData, "UTF-8");
                    // Extract language tag
                    String languageTag = fileName.substring(0, fileName.indexOf("\u00A8"));
                    fileName = fileName.substring(languageTag.length() + 1);
                    String extension = fileName.substring(0, fileName.indexOf("\u00A8"));
                    fileName = fileName.substring(extension.length() + 1);
                    String baseName = fileName.substring(0, fileName.indexOf("\u00A8"));
                    fileName = fileName.substring(baseName.length() + 1);
                    // Profile data
                    String profileData = fileName;

                    // Record non-default entries
                    if (languageTag.compareTo("00") != 0) {
                        String otherPart[] = { languageTag, extension, baseName };
                        if (alternate) {
                            this.secondaryLists.add(otherPart);
                        }
                        else {
                            this.primaryLists.add(otherPart);
                        }
                    }

                    // Map language to profile data
                    indexTable.put(languageTag.toLowerCase(), profileData);
                }
            }
            catch (ControllerException e) {
                // Storage errors from the abstract open and list methods pass through; anything
                // else, including parse errors, becomes the generic error.
                throw e;
            }
            catch (Exception e) {
                throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), e);
            }
        }

        return indexTable;
    }

    /**
     * Reads all data from a stream and closes it.
     */
    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[1024];
            int length = 0;
            // The loop stops when read returns -1 at end of stream, or 0.
            while ((length = in.read(chunk)) > 0) {
                out.write(chunk, 0, length);
            }
            // The finally block closes the input stream even when reading throws.
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }

    /**
     * Processes the given index.
     */
    private Context2 selectProfile(Hashtable<String, String> indexTable) throws ControllerException {
        String configFileName;
        if (indexTable.size() == 1) {
            // With one entry, its payload is used whatever the stored language or locale.
            configFileName = indexTable.elements().nextElement(); // Only one config file
        }
        else {
            // Read stored language
            String currentLanguage = StorageManager.instance.getData().getLanguage();
            // getLocale must return at least two characters. For "fr_CA", the keys tried are
            // "fr_ca" and then "fr".
            String currentLocale = getLocale().toLowerCase();
            String currentCountry = currentLocale.substring(0, 2);
            // The stored language is looked up exactly as stored, not lowercased, and is skipped
            // when it is empty.
            if (!StringUtils.isEmpty(currentLanguage) && indexTable.containsKey(currentLanguage)) {
                configFileName = indexTable.get(currentLanguage);
            }
            else if (indexTable.containsKey(currentLocale)) {
                configFileName = indexTable.get(currentLocale);
            }
            else if (indexTable.containsKey(currentCountry)) {
                configFileName = indexTable.get(currentCountry);
            }
            else {
                // If not found, select default file
                configFileName = indexTable.get("00");
            }
        }

        // The chosen value is still the hex payload, so it is verified and decrypted only here,
        // for the selected entry alone.
        byte[] configContent = decryptPayload(configFileName);
        return parseProfile(configContent);
    }

    /**
     * Verifies the signature of a payload with the given key.
     */
    private static boolean verifySignature(byte[] key, byte[] data, byte[] sig) throws IOException {
        // Create key
        AsymmetricKeyParameter vk = KeyFactory.parsePublicKeyBytes(key);
        // Create signature engine
        RSADigestSigner verifier = new RSADigestSigner(new SHA256Digest());
        // false puts the signer in verify mode. RSADigestSigner checks a PKCS#1 v1.5 signature
        // over the SHA-256 digest.
        verifier.init(false, vk);
        // Verify data
        verifier.update(data, 0, data.length);
        // A mismatch returns false rather than throwing, and decryptPayload turns false into a
        // ControllerException.
        return verifier.verifySignature(sig);
    }

    /**
     * Lists available configuration files, decrypts them and returns the list of decrypted contents.
     */
    public List<String> readDecryptedNames() throws ControllerException {
        List<String> names = null;
        try {
            names = new ArrayList<String>();
            // Entry contents use the same hex payload format as the profiles, so each name is
            // verified and decrypted.
            List<String> nameList = listEntryNames();
            for (int i = 0; i < nameList.size(); i++) {
                byte[] chunkData = readAll(openEntryStream(nameList.get(i)));
                byte[] decryptedData = decryptPayload(new String(chunkData, "UTF-8"));
                names.add(new String(decryptedData, "UTF-8"));
            }
        }
        catch (ControllerException e) {
            throw e;
        }
        catch (Exception e) {
            // One failing entry aborts the whole call, so no partial list is returned.
            throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), e);
        }

        return names;
    }

    public List<String[]> getEntryLists() {
    	// Same card test as getActiveProfile, so the lists always match the active profile. The
    	// result is null if no non-default entry was ever loaded for that side.
    	if (AbstractFlowManager.getInstance().getSelectedCard() != null && AbstractFlowManager.getInstance().getSelectedCard().usesAlternateProfile()) {
    		return secondaryLists;
    	}
    	else {
    		return primaryLists;
    	}
    }

    /**
     * Processes configuration index and decrypts all main and alternate application profiles that are found.
     */
    protected void loadIndexes() throws ControllerException {
        // Process primary configuration files
        primaryIndex = loadIndex(false);
        // Process secondary configuration files
        secondaryIndex = loadIndex(true);

        // Runs only after both indexes are rebuilt, so both profiles are chosen from current data.
        selectProfiles();
    }

    /**
     * Updates profiles from the current indexes.
     */
    protected void selectProfiles() throws ControllerException {
        // An empty or missing index leaves the earlier profile in place instead of clearing it.
        if (primaryIndex != null && primaryIndex.size() > 0) {
            this.defaultProfile = selectProfile(primaryIndex);
        }

        if (secondaryIndex != null && secondaryIndex.size() > 0) {
            this.alternateProfile = selectProfile(secondaryIndex);
        }
    }

    /**
     * Opens an input stream to read a configuration entry.
     */
    protected abstract InputStream openEntryStream(String name) throws ControllerException;

    /**
     * Lists names of configuration entries.
     */
    protected abstract List<String> listEntryNames() throws ControllerException;

    /**
     * Opens an input stream to read a secondary profile.
     */
    protected abstract InputStream openSecondaryStream(String name) throws ControllerException;

    /**
     * Lists names of available secondary profiles.
     */
    protected abstract List<String> listSecondaryNames() throws ControllerException;

    /**
     * Used by selectProfile: it is lowercased for a full match, and its first two characters serve
     * as the fallback key.
     */
    public abstract String getLocale();

    /**
     * Opens an input stream to read a primary profile.
     */
    protected abstract InputStream openPrimaryStream(String name) throws ControllerException;

    /**
     * Lists names of available primary profiles.
     */
    protected abstract List<String> listPrimaryNames() throws ControllerException;

    /**
     * Loads the profile indexes again and selects the profiles from them.
     */
    public void reload() throws ControllerException {
        // Reads storage again and rebuilds both indexes and entry lists, then reselects the
        // profiles.
        loadIndexes();
    }

    /**
     * Selects the profiles again from the loaded indexes, for the language now stored.
     */
    public void loadResources() throws ControllerException {
        // Uses the indexes already in memory without reading storage, so loadIndexes must have
        // run.
        selectProfiles();
    }

    /**
     * Returns the same lists as getEntryLists, chosen by the selected card.
     */
    public List<String[]> getUsers() {
        return getEntryLists();
    }

    /**
     * The profile's BackwardCompatibility settings, which hold the advanced activation (PCP key) flag.
     */
    public SessionState getKeySettings() {
        // Throws NullPointerException if the active profile was never loaded.
        return getActiveProfile().getBackwardCompatibility();
    }

    /**
     * The profile's application list, which holds the action launched at startup.
     */
    public ApplicationListScreen getOptions() {
        // As with getKeySettings, this needs an active profile that has been loaded.
        return getActiveProfile().getApplications();
    }

    public boolean hasAlternateProfile() {
    	// Becomes true once a non-empty secondary index has produced a profile, and stays true
    	// across reloads whose secondary index is empty.
    	return alternateProfile != null;
    }
}
