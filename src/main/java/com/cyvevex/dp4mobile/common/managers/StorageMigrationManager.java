package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import activation.ActionQueue;
import activation.ActivationRecord;
import activation.RequestEntry;
import app.auth.DeviceCrypto;
import app.auth.PasswordHelper;
import crypto.OperationResult;
import crypto.StringUtils;
import app.fad.FadDocument;
import app.fad.StringUtil;
import parser.MessageParser;
import app.response.DataResponse;

import java.io.IOException;

/**
 * Abstract class for migrating storage data.
 */
public abstract class StorageMigrationManager {

    /**
     * Singleton reference for the instance of {@link StorageMigrationManager}.
     */
    protected static StorageMigrationManager instance;

    /**
     * Retrieves the instance of the storage migration manager.
     *
     * @return The instance of the storage migration manager.
     */
    public static StorageMigrationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractStorageMigrationManager not initialized");
        }
        return instance;
    }

    /**
     * Encrypts or decrypts the given data with the device crypto.
     *
     * @param data           The data to process.
     * @param mode           0 to encrypt, any other value to decrypt.
     * @param useInitialized Flag passed on to the encryption.
     * @return The processed data as a byte array.
     */
    protected byte[] cryptData(byte[] data, int mode, boolean useInitialized) throws ControllerException {
        // Mode 0 encrypts; every other mode decrypts.
        if (mode == 0) {
            String initialized = "";

            // The embedded secret is decrypted only when no flow is active; otherwise the
            // encryption gets an empty string.
            if (!AbstractFlowManager.isFlowActive()) {
                byte[] authData = StringUtils.hexToBytes("DED08A211B6DBBBC34294AC18750CE4D" + "2C543157588BC9987EBB5C495DC45AD5" + "549DBBD8927278D47342E60362D2F26A" + "E7B7F021CEBAA4FC743C");
                byte[] keyData = StringUtils.hexToBytes("B71B085A4E2E7E30E00962B852EC81A5");

                OperationResult authOperation = StringUtils.decrypt(keyData, authData);
                if (authOperation.getCode() != 0) {
                    throw new ControllerException(PasswordHelper.getErrorMessage(authOperation.getCode()));
                }

                initialized = new String(authOperation.getData());
            }

            // Keep only the first 56 bytes of the encrypted data
            byte[] encryptedDataLong = DeviceCrypto.getInstance().encrypt(data, initialized, (byte) 2, useInitialized);

            // The output is cut to exactly 56 bytes; output shorter than 56 bytes makes arraycopy
            // throw.
            byte[] encryptedData = new byte[56];
            System.arraycopy(encryptedDataLong, 0, encryptedData, 0, 56);

            return encryptedData;
        } else {
            byte[] to = StringUtils.hexToBytes("DED08A211B6DBBBC34294AC18750CE4D" + "2C543157588BC9987EBB5C495DC45AD5" + "549DBBD8927278D47342E60362D2F26A" + "E7B7F021CEBAA4FC743C");
            byte[] keyData = StringUtils.hexToBytes("B71B085A4E2E7E30E00962B852EC81A5");

            OperationResult authOperation = StringUtils.decrypt(keyData, to);
            if (authOperation.getCode() != 0) {
                throw new ControllerException(PasswordHelper.getErrorMessage(authOperation.getCode()));
            }

            String initialized = new String(authOperation.getData());

            return DeviceCrypto.getInstance().decrypt(data, initialized, (byte) 3);
        }
    }

    /**
     * Migrates data from the legacy storage.
     *
     * @param data The active storage cache data.
     */
    public void migrate(ActionQueue data) throws ControllerException, IOException {
        boolean migration = migrateFromStringPayload(data);

        // The legacy record is tried only when no string payload exists. The result is not
        // returned to the caller.
        if (!migration) {
            migration = migrateLegacyInstance(data);
        }
    }

    /**
     * Commits any migrated storage changes to the local storage.
     */
    public abstract void commitMigration();

    /**
     * Rolls back any migrated storage changes in the local storage.
     */
    public abstract void rollbackMigration();

    /**
     * Retrieves the slot index from legacy storage.
     *
     * @return The slot index used for the key derivation.
     */
    protected abstract int getSlotIndex();

    /**
     * Reads the legacy database record for migration.
     *
     * @return The {@link ActivationRecord} read or null if unavailable.
     */
    protected abstract ActivationRecord readLegacyData() throws ControllerException, IOException;

    /**
     * Reads the legacy encrypted payload for migration.
     *
     * @return The read legacy payload, or null if not found.
     */
    protected abstract String readLegacyPayload() throws IOException;

    /**
     * Decrypts the legacy payload.
     */
    private String decryptLegacyPayload(String payload) throws ControllerException {
        // Get the storage key version
        int random1 = StorageManager.getInstance().getData().getCryptoVersion();
        // Get slot data
        int kdfIndex = getSlotIndex();

        String dev = StorageManager.getInstance().getStorageSeed();

        // Get the storage key of that version
        String key = DeviceCrypto.getInstance().getStorageKey(random1);

        // Derive the decryption key
        byte[] encryptionKey = StringUtils.deriveKey((byte) 3, key.getBytes(), dev.getBytes(), kdfIndex, 32).getData();

        OperationResult out = StringUtils.decrypt((byte) 3, (byte) 3, encryptionKey, null, StringUtils.hexToBytes(payload));

        if (out.getCode() != 0) {
            throw new ControllerException(PasswordHelper.getErrorMessage(out.getCode()));
        }

        return new String(out.getData());
    }

    /**
     * Parse legacy instance payload data.
     */
    private void parseLegacyPayload(String decryptedPayload, ActionQueue data) {
        // The payload nests three separators: "§" between entries, "¨" between key and value, and
        // "¦" and "¯" for the fields inside an instance.
        String[] splitEntryTokens = StringUtil.split(decryptedPayload, "§");

        RequestEntry dppEntry = new RequestEntry();
        dppEntry.setName("OBNEZA+");
        dppEntry.setObnezaPlus(true);

        // Loop through fields
        for (int fieldIndex = 0; fieldIndex < splitEntryTokens.length; fieldIndex++) {
            String entery = splitEntryTokens[fieldIndex]; // Get the field data
            String[] splitFieldTokens = StringUtil.split(entery, "¨");

            // Check if the field fits expected type of field: {@code key¨value}
            if (splitFieldTokens.length == 2) {
                // Split key and value
                String key = splitFieldTokens[0];
                String value = splitFieldTokens[1];

                if ("lg".equals(key)) {
                    data.setLanguage(value);
                } else if ("eula".equals(key)) {
                    data.setEulaAccepted(value.equals("true"));
                } else if ("ivr".equals(key)) {
                    data.setIvr(value);
                } else if ("ts".equals(key)) {
                    data.setTimestamp(Integer.parseInt(value), false);
                } else if ("dppSv".equals(key)) {
                    // The OBNEZA+ entry is attached as soon as any of its fields appears, so one
                    // shared object collects all of them.
                    data.setObnezaPlus(dppEntry);
                    dppEntry.setStaticVector(StringUtils.hexToBytes(value));
                } else if ("dppDv".equals(key)) {
                    data.setObnezaPlus(dppEntry);
                    dppEntry.setDynamicVector(StringUtils.hexToBytes(value));
                } else if ("dppPostAct".equals(key)) {
                    data.setObnezaPlus(dppEntry);
                    dppEntry.setPostActivated(value.equals("true"));
                } else if ("dppTs".equals(key)) {
                    data.setTimestamp(Integer.parseInt(value), true);
                } else if ("instance".equals(key)) {
                    // Create a new instance
                    RequestEntry instance = new RequestEntry();
                    // Add new instance to active instances
                    data.getItems().add(instance);

                    // Split fields for instance value field
                    String[] splitInstanceTokens = StringUtil.split(value, "¦");

                    // Set all the fields for the instance
                    for (int instHex = 0; instHex < splitInstanceTokens.length; instHex++) {
                        String splitInstanceData = splitInstanceTokens[instHex];
                        String[] splitInstanceTokenData = StringUtil.split(splitInstanceData, "¯");

                        // Check if the field fits expected type of field: {@code
                        // key¯value}
                        if (splitInstanceTokenData.length == 2) {

                            // Split key and value
                            String instanceKey = splitInstanceTokenData[0];
                            String instanceValue = splitInstanceTokenData[1];

                            // Write value to instance
                            if ("name".equals(instanceKey)) {
                                instance.setName(instanceValue);
                            } else if ("sv".equals(instanceKey)) {
                                instance.setStaticVector(StringUtils.hexToBytes(instanceValue));
                            } else if ("dv".equals(instanceKey)) {
                                instance.setDynamicVector(StringUtils.hexToBytes(instanceValue));
                            } else if ("uId".equals(instanceKey)) {
                                instance.setUserId(instanceValue);
                            } else if ("rId".equals(instanceKey)) {
                                instance.setRegistrationId(instanceValue);
                            } else if ("tds".equals(instanceKey)) {
                                instance.setTds(instanceValue);
                            } else if ("postAct".equals(instanceKey)) {
                                instance.setPostActivated(instanceValue.equals("true"));
                            } // End if
                        } // End if
                    } // End for instance parsing
                } // End if instance
            } // End if field length
        } // End for entry parsing
    }

    /**
     * Attempt to migrate if legacy instances present.
     */
    private boolean migrateLegacyInstance(ActionQueue data) throws ControllerException, IOException {
        ActivationRecord activationRecord = readLegacyData();

        if (activationRecord == null)
            return false; // no legacy instance

        // Add the legacy instance
        data.setCryptoVersion(1);
        data.setVersion(5);
        data.setTimestamp(activationRecord.getTimestamp(), false);
        data.setIvr(activationRecord.getIvr());
        data.setEulaAccepted(activationRecord.isEulaAccepted());

        if (activationRecord.getStaticVector() != null && activationRecord.getDynamicVector() != null) {
            RequestEntry instance = new RequestEntry();
            instance.setPostActivated(true);
            instance.setStaticVector(activationRecord.getStaticVector());
            instance.setDynamicVector(activationRecord.getDynamicVector());
            instance.setRegistrationId(activationRecord.getRegistrationId());
            instance.setUserId(activationRecord.getUserId());
            instance.setTds(activationRecord.getTds());
            FadDocument instanceWrapper = StorageManager.getInstanceInfo(instance);
            // The instance is kept only when its info is valid, and it takes its serial number as
            // its name.
            if (!instanceWrapper.isInvalid()) {
                instance.setName(instanceWrapper.getSerialNumber());
                data.getItems().add(instance);
            }
        }

        return true;
    }

    /**
     * Attempt to migrate v2 data set if present.
     */
    private boolean migrateFromStringPayload(ActionQueue data) throws ControllerException, IOException {
        // Clear all instances before adding instance payload data
        data.getItems().clear();

        String v2Payload = this.readLegacyPayload();

        // No OLD payloads detected
        if (v2Payload == null) {
            return false;
        }

        // Retrieve version data
        int opinionDataVersion = Integer.parseInt(v2Payload.substring(0, 4));
        data.setVersion(opinionDataVersion);

        data.setCryptoVersion(2);

        v2Payload = v2Payload.substring(4);
        v2Payload = decryptLegacyPayload(v2Payload);
        parseLegacyPayload(v2Payload, data);

        // Set the local data version to the new data's version
        data.setVersion(5);

        return true;
    }
}
