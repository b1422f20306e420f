package app.auth;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;

import activation.RequestEntry;
import crypto.OperationResult;
import crypto.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * What binds the application to this device: the device identifier sent to the servers, the device
 * code the token engine binds the instances' keys to, the keys of the local store (one per key
 * version) and an encryption under a secret. The identification method ("device_serial" or the
 * device id) comes from the active profile. Singleton set by a concrete subclass; getInstance throws
 * until then.
 */
public abstract class DeviceCrypto {

    /**
     * This is assigned by the concrete subclass. Every static accessor reads this one field.
     */
    protected static DeviceCrypto instance = null;

    public static DeviceCrypto getInstance() {
        if (instance == null)
            throw new IllegalStateException("DeviceCrypto not initialized");
        return instance;
    }

    /**
     * The identifier of the device as sent in requests.
     */
    protected abstract String getDeviceIdentifier();

    /**
     * The device binding for the given identification method: the current key version.
     */
    protected abstract String getBindingKey(String identifierType) throws ControllerException;

    /**
     * The device binding of the previous key version.
     */
    protected abstract String getSerialBindingKey(String identifierType) throws ControllerException;

    /**
     * The identifier of the oldest key version; may be null when it cannot be read.
     */
    protected abstract String getSerialOrIdentifier() throws ControllerException;

    protected abstract String getDeviceSerial() throws ControllerException;

    /**
     * The device code given to the token engine with every instance. Null when the binding cannot be
     * derived, which the engine then reports as a mismatch.
     */
    public String getDeviceCode() {
        try {
            // The identification method is read from the active profile on every call, so
            // switching profiles can change the code.
            return getBindingKey(getIdentifierType());
        } catch (ControllerException e) {
            // Every failure collapses to null, so a caller cannot tell why the binding is missing.
            return null;
        }
    }

    /**
     * The device part of the local store's key for a key version: 5 is the current binding, 4 the
     * previous one, and older versions the oldest identifier, which may be null.
     */
    public String getStorageKey(int version) throws ControllerException {
        // Versions above 5 and below 4 both fall to the oldest identifier.
        switch (version) {
            case 5:
                return getBindingKey(getIdentifierType());
            case 4:
                return getSerialBindingKey(getIdentifierType());
            default:
                return getSerialOrIdentifier();
        }
    }

    /**
     * Without the flag, the data is not bound to the device.
     */
    public byte[] encrypt(byte[] data, String secret, byte algorithm) {
        return crypt(true, data, secret, algorithm, false);
    }

    public byte[] encrypt(byte[] data, String secret, byte algorithm, boolean deviceBound) {
        return crypt(true, data, secret, algorithm, deviceBound);
    }

    public byte[] decrypt(byte[] data, String secret, byte algorithm) {
        return crypt(false, data, secret, algorithm, false);
    }

    public byte[] decrypt(byte[] data, String secret, byte algorithm, boolean deviceBound) {
        return crypt(false, data, secret, algorithm, deviceBound);
    }

    // The other names the callers use for the methods above. Every instance is bound to the same
    // device code, so the entry does not change it.

    public String getKey() { return getDeviceCode(); }

    public String getDeviceData() { return getDeviceCode(); }

    public String getDeviceKey() { return getDeviceCode(); }

    public String getEntryKey(RequestEntry entry) { return getDeviceCode(); }

    public String getDeviceCode(RequestEntry entry) { return getDeviceCode(); }

    public byte[] decryptLegacy(byte[] data, String secret, byte algorithm, boolean deviceBound) {
        return decrypt(data, secret, algorithm, deviceBound);
    }

    private static String getIdentifierType() {
        return AbstractCustomizationManager.getActiveProfile().getActivationSettings().getDeviceIdKey();
    }

    /**
     * Algorithm 2 is triple DES and 3 is AES, in CTR mode from a zero counter, so the output is as
     * long as the input and encrypting twice gives the data back. The key is the SHA-256 of the
     * secret, followed by the device identifier when the data is bound to the device (its first 24
     * bytes for triple DES). Returns null when the cipher refuses the arguments.
     */
    private byte[] crypt(boolean forEncryption, byte[] data, String secret, byte algorithm, boolean deviceBound) {
        // The key depends only on the joined string: secret "ab" with identifier "cd" gives the
        // same key as "abc" with "d".
        String material = deviceBound ? secret + getDeviceIdentifier() : secret;
        byte[] key = StringUtils.hash((byte) 3, material.getBytes(StandardCharsets.UTF_8)).getData();
        if (algorithm == 2) {
            byte[] full = key;
            // Triple DES takes 24 of the 32 digest bytes, and the full digest is wiped.
            key = Arrays.copyOf(full, 24);
            StringUtils.wipe(full);
        }

        // The counter is one zeroed cipher block, 16 bytes for AES and 8 for triple DES. The same
        // data and secret therefore always give the same output.
        byte[] counter = new byte[algorithm == 3 ? 16 : 8];
        OperationResult result = forEncryption
                ? StringUtils.encrypt(algorithm, (byte) 4, key, counter, data)
                : StringUtils.decrypt(algorithm, (byte) 4, key, counter, data);
        // The key is wiped before returning, whether or not the cipher succeeded.
        StringUtils.wipe(key);
        return result.getData();
    }
}
