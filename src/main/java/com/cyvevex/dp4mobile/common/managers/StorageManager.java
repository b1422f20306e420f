package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.obneza.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.NotificationsStack;

import activation.ActionQueue;
import activation.RequestEntry;
import app.auth.DeviceCrypto;
import crypto.StringUtils;
import app.fad.FadDocument;
import app.fad.StringUtil;
import app.rules.TransactionRules;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * Abstract controller class for local storage management
 */
public abstract class StorageManager {

    /**
     * Static reference for the singleton instance of {@link StorageManager}.
     */
    protected static StorageManager instance = null;

    /**
     * Private store for the local storage cache data object.
     */
    private final ActionQueue data = new ActionQueue();

    /**
     * Wraps internal errors for storage-related operations.
     *
     * @param exception The exception to wrap.
     */
    private void wrapInternalError(Exception exception) throws ControllerException {
        // Without an active profile the error is not rethrown, so the failing persist or load
        // returns without any signal.
        if (AbstractCustomizationManager.getActiveProfile() != null) {
            String errorMessage = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getError("InternalError").getText();
            if (!(exception instanceof ControllerException)) {
                // Exceptions that are not ControllerExceptions use the profile's InternalError
                // message with code -100; ControllerExceptions keep their own message.
                errorMessage = StringUtil.replace(errorMessage, "%_ErrorCode_%", "-100");
            } else {
                errorMessage = exception.getMessage();
            }
            throw new ControllerException("InternalError", errorMessage, exception);
        }
    }

    /**
     * Writes the state entries to the local storage.
     *
     * @param cache The cache object to write.
     */
    private void writeStateEntries(ActionQueue cache) throws ControllerException {
        writeString("v", cache.getVersion() + "");
        writeString("cVersion", cache.getCryptoVersion() + "");
        int instancesCount = cache.getItems().size();

        writeString("instCnt", instancesCount + "");
        writeString("lg", cache.getLanguage());
        writeString("eula", cache.isEulaAccepted() + "");
        writeString("ts", cache.getTimestamp(false) + "");

        writeString("ivr", cache.getIvr());
        // The notification stack is stored as Java-serialized bytes and read back by
        // deserializeStack.
        writeBytesIfPresent("notifStack", cache.getNotifications().serialize());

        // The deactivation flag is written once as dppPostAct=false and then reset, so later
        // persists neither repeat it nor write the OBNEZA+ vectors.
        if (cache.isDppDeactivated()) {
            writeString("dppPostAct", "false");
            cache.setDppDeactivated(false);
        } else if (cache.getObnezaPlus() != null) {
            // Non-null case.
            RequestEntry DPP = cache.getObnezaPlus();

            writeBytesIfPresent("dppSv", DPP.getStaticVector());
            writeBytesIfPresent("dppDv", DPP.getDynamicVector());
            writeString("dppPostAct", DPP.isPostActivated() + "");
            writeString("dppTs", cache.getTimestamp(true) + "");
        }

        // Write instances to Hashtable.
        for (int i = 0; i < instancesCount; i++) {
            RequestEntry instance = cache.getItems().get(i);
            // Instance fields are flattened under the keys "instance" + index + field, for example
            // "instance0name" or "instance1sv".
            String prefix = "instance" + i;

            writeString(prefix + "initialized", instance.isInitialized() + "");

            // Unnamed instances store only their initialized flag; readStateEntries drops them on
            // load.
            if (instance.getName() != null) {
                writeString(prefix + "name", instance.getName());
                writeBytesIfPresent(prefix + "sv", instance.getStaticVector());
                writeBytesIfPresent(prefix + "dv", instance.getDynamicVector());
                writeString(prefix + "uId", instance.getUserId());
                writeString(prefix + "rId", instance.getRegistrationId());
                writeString(prefix + "tds", instance.getTds());
                writeString(prefix + "postAct", instance.isPostActivated() + "");
                writeString(prefix + "biometricUsed", instance.isBiometricUsed() + "");
                writeString(prefix + "biometricAsked", instance.isBiometricAsked() + "");
                writeString(prefix + "notifId", instance.getNotificationId());
                writeString(prefix + "pwdFrmt", instance.getPasswordFormat() + "");
                writeString(prefix + "fingerprintVersion", instance.getFingerprintVersion() + "");
            }
        }

        // Erase the entries of the first index past the stored instances
        for (String key : readHashtable().keySet()) {
            if (key.startsWith("instance" + instancesCount)) {
                removeValue(key);
            }
        }
    }

    /**
     * Reads from the given {@link Hashtable} properties and populates the provided {@link ActionQueue} object.
     *
     * @param values The {@link Hashtable} containing values to read
     * @param data   The {@link ActionQueue} object to populate
     */
    private void readStateEntries(Hashtable<String, Object> values, ActionQueue data) throws IOException {

        data.setVersion(getInt(values, "v"));
        data.setCryptoVersion(getInt(values, "cVersion"));
        data.setLanguage(getString(values, "lg"));
        data.setEulaAccepted(getBoolean(values, "eula"));

        // The timestamp is parsed as an int from its string form, so a value beyond the int range
        // makes loading fail.
        data.setTimestamp(getInt(values, "ts"), false);
        data.setIvr(getString(values, "ivr"));
        byte[] notifStack = getBytes(values, "notifStack");

        if (notifStack != null) {
            data.setNotifications(deserializeStack(notifStack));

        }
        /**
         * Fetch ObneZa+
         */
        if (values.containsKey("dppSv")) {
            if (getBoolean(values, "dppPostAct")) {
                RequestEntry DPP = getDppInstance();
                DPP.setStaticVector(getBytes(values, "dppSv"));
                DPP.setDynamicVector(getBytes(values, "dppDv"));
                DPP.setPostActivated(getBoolean(values, "dppPostAct"));

                data.setTimestamp(getInt(values, "dppTs"), true);
            }
        }

        // Read instances from Hashtable
        int instancesCount = getInt(values, "instCnt");
        for (int i = 0; i < instancesCount; i++) {
            RequestEntry instance = new RequestEntry();
            String prefix = "instance" + i;

            instance.setInitialized(getBoolean(values, prefix + "initialized"));

            // Uninitialized entries are skipped completely, so the instance indexes in memory can
            // differ from the ones in storage.
            if (instance.isInitialized()) {
                instance.setName(getString(values, prefix + "name"));
                instance.setStaticVector(getBytes(values, prefix + "sv"));
                instance.setDynamicVector(getBytes(values, prefix + "dv"));
                instance.setUserId(getString(values, prefix + "uId"));
                instance.setRegistrationId(getString(values, prefix + "rId"));
                instance.setTds(getString(values, prefix + "tds"));
                instance.setPostActivated(getBoolean(values, prefix + "postAct"));
                instance.setBiometricUsed(getBoolean(values, prefix + "biometricUsed"));
                instance.setBiometricAsked(getBoolean(values, prefix + "biometricAsked"));
                instance.setNotificationId(getString(values, prefix + "notifId"));
                instance.setPasswordFormat(getInt(values, prefix + "pwdFrmt"));

                /**
                 * A missing fingerprint version defaults to version 3
                 */
                int fingerprintVersion = getInt(values, prefix + "fingerprintVersion");
                // 0 is what getInt returns for a missing key, so entries written before the field
                // existed load as version 3.
                if (fingerprintVersion == 0) {
                    fingerprintVersion = 3;
                }
                instance.setFingerprintVersion(fingerprintVersion);

                /* Only keep named instances */
                if (instance.getName() != null) {
                    data.addInstance(instance);
                }
            }
        }
    }

    /**
     * Removes the given instance from the {@link ActionQueue} object when it is not activated or its instance info
     * marks it as stale, and persists changes to {@link StorageManager}.
     *
     * @param instancen The {@link RequestEntry} object to check.
     */
    private void removeInstanceIfStale(RequestEntry instancen) throws ControllerException {
        try {
            // Instances that are not post-activated are removed and the change is persisted at
            // once, once per removed instance.
            if (!instancen.isPostActivated()) {
                // Not activated, remove instance immediately
                data.removeInstance(instancen);
                persist();
            } else {
                FadDocument iInfo = getInstanceInfo(instancen);
                // Restricted regular instances are dropped unless the rules allow them; OBNEZA+
                // is exempt from this check.
                if ((!instancen.isActive() && (iInfo != null && iInfo.isExpired())) && !TransactionRules.hasExtraA()) {
                    data.removeInstance(instancen);
                    persist();
                } else {
                    if (iInfo == null || iInfo.isInvalid() || iInfo.isLocked()) {
                        data.removeInstance(instancen);
                        persist();
                    }
                }
            }
        } catch (Exception e) {
            // Drop the instance
            data.removeInstance(instancen);
            persist();
        }
    }

    /**
     * Deserializes the notification stack from the given byte array.
     *
     * @param data The byte array representation of the serialized stack.
     */
    private NotificationsStack deserializeStack(byte[] data) throws IOException {
        NotificationsStack opinion = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            ObjectInput objectInput = new ObjectInputStream(byteArrayInputStream);
            opinion = (NotificationsStack) objectInput.readObject();

        } catch (ClassNotFoundException classNotFoundException) {
            // Fall back on an empty stack
            opinion = new NotificationsStack();

        }
        return opinion;
    }

    /**
     * Returns whether the value for the given key is "true".
     *
     * @param values The {@link Hashtable} containing values to read
     * @param key    The key to look for.
     * @return The boolean value for the given key, see return description.
     */
    private boolean getBoolean(Hashtable<String, Object> values, String key) {
        // Only the exact string "true" reads as true; a missing key or any other value reads as
        // false.
        return "true".equals(values.get(key));
    }

    /**
     * Retrieves the instance info of the active instance.
     *
     * @return {@link FadDocument} object.
     */
    public static FadDocument getActiveInstanceInfo() {
        RequestEntry currentActiveInstance = null;

        if (TransactionRules.allEntriesValid()) {
            currentActiveInstance = AbstractFlowManager.getInstance().getActiveInstance();
            if (currentActiveInstance == null) {
                // Fall back on the first stored instance
                List<RequestEntry> instances = StorageManager.getInstance().getData().getItems();
                // In OBNEZA+ mode with no active instance, the first stored instance is used;
                // with none stored, the default FAD path below is taken.
                currentActiveInstance = (instances.size() > 0) ? instances.get(0) : null;
            }

        } else {
            currentActiveInstance = AbstractFlowManager.getInstance().getActiveInstance();
        }
        return getInstanceInfo(currentActiveInstance);
    }

    public static FadDocument getInstanceInfo(RequestEntry instance) {
        // Without both vectors, fall back on the default FAD of the active profile
        if (instance == null || instance.getStaticVector() == null || instance.getDynamicVector() == null) {
            String obnezaPlusDefaultFAD = AbstractCustomizationManager.getActiveProfile().getActivations().getTitle();

            if (obnezaPlusDefaultFAD != null) {

                return new FadDocument(StringUtils.hexToBytes(obnezaPlusDefaultFAD));

            } else {

                return null;

            }
        }

        return new FadDocument(instance);
    }

    /**
     * Retrieves the fallback instance info for the currently active authentication instance.
     *
     * @return The instance info.
     */
    public static FadDocument getFallbackInstanceInfo() {
        return resolveInstanceInfo(AbstractFlowManager.getInstance().getActiveInstance());
    }

    /**
     * Resolves the fallback instance info for the provided entry.
     *
     * @param entry The entry to resolve.
     * @return The fallback instance info when the entry lacks its vectors, or null otherwise or if not available.
     */
    private static FadDocument resolveInstanceInfo(RequestEntry entry) {
        if (entry == null || entry.getStaticVector() == null || entry.getDynamicVector() == null) {
            String obnezaPlusDefaultFad = AbstractCustomizationManager.getActiveProfile().getActivations().getSubtitle();

            if (obnezaPlusDefaultFad != null) {
                return new FadDocument(StringUtils.hexToBytes(obnezaPlusDefaultFad));
            }

            return null;
        }

        // Entries that have both vectors get no fallback info.
        return null;
    }

    /**
     * Retrieves the currently initialized manager.
     *
     * @return The {@link StorageManager} controller.
     */
    public static StorageManager getInstance() {
        if (StorageManager.instance == null) {
            throw new IllegalStateException("AbstractStorageManager not initialized");
        }
        return StorageManager.instance;
    }

    /**
     * Finds an instance by the serial number of its instance info.
     *
     * @param identifier The serial number to search for.
     * @return The {@link RequestEntry} entry if found, or {@code null} if not found.
     */
    protected static RequestEntry findInstanceByIdentifier(String identifier) {
        List<RequestEntry> instances = getInstance().getData().getItems();

        RequestEntry entry = null;
        int i = 0;
        while (entry == null && i < instances.size()) {
            FadDocument info = getInstanceInfo(instances.get(i));

            // This stops at the first exact, case-sensitive serial match.
            if (identifier.equals(info.getSerialNumber())) {
                entry = instances.get(i);
            }

            i++;
        }

        return entry;
    }

    private int getInt(Hashtable<String, Object> values, String key) {
        String stringValue = (String) values.get(key);

        // A missing key reads as 0; a non-numeric value throws NumberFormatException.
        stringValue = stringValue == null ? "0" : stringValue;

        return Integer.parseInt(stringValue);
    }

    private void writeString(String key, String value) throws ControllerException {
        // Null or empty values are never written, so an older value under the same key stays in
        // storage.
        if (!StringUtils.isEmpty(value)) {
            writeToStorage(key, value);
        }
    }

    /**
     * Retrieves a byte array from given {@link Hashtable} object by key.
     *
     * @param values The {@link Hashtable} object.
     * @param key    The key to search for.
     * @return byte [] array from given {@link Hashtable} object.
     */
    private byte[] getBytes(Hashtable<String, Object> values, String key) {
        return (byte[]) values.get(key);
    }

    /**
     * retrieves the string from given {@link Hashtable} object by key.
     *
     * @param values The {@link Hashtable} object.
     * @param key    The key to search for.
     * @return The string from given {@link Hashtable}.
     */
    private String getString(Hashtable<String, Object> values, String key) {
        return (String) values.get(key);
    }

    /**
     * Returns the storage manager.
     *
     * @return {@link ActionQueue} data.
     */
    public ActionQueue getData() {
        return data;
    }

    /**
     * Writes a byte array to permanent storage.
     *
     * @param key   The key to write to.
     * @param value The value to write.
     */
    private void writeBytesIfPresent(String key, byte[] value) throws ControllerException {
        if (value != null) {
            writeBytes(key, value);
        }
    }

    /**
     * Writes the {@link ActionQueue} to permanent storage.
     */
    public void persist() throws ControllerException {
        try {
            // The storage key is built from key version 5 plus the device storage seed; loadState
            // must open the store with the same value.
            String random = DeviceCrypto.getInstance().getStorageKey(5);

            random += getStorageSeed();

            // Entries are staged before the save call commits them under the key.
            writeStateEntries(data);
            writeToStorage(random);

        } catch (Exception e) {
            wrapInternalError(e);
        }
    }

    /**
     * Removes any stale instance entries in the local storage list.
     */
    public void cleanupInstances() throws ControllerException {
        for (int i = data.getItems().size() - 1; i >= 0; i--) {
            RequestEntry instance = data.getItems().get(i);
            removeInstanceIfStale(instance);
        }

        if (data.getObnezaPlus() != null) {
            removeInstanceIfStale(data.getObnezaPlus());
        }
    }

    /**
     * Retrieves the ObneZa plus instance or creates it if no instances were found. The newly created one will have an
     * uninitialized status.
     */
    public RequestEntry getDppInstance() {
        if (data.getObnezaPlus() == null) {
            RequestEntry instance = new RequestEntry();
            instance.setName("OBNEZA+");
            instance.setObnezaPlus(true);

            data.setObnezaPlus(instance);
        }

        return data.getObnezaPlus();
    }

    public void loadState() throws ControllerException {
        try {
            // The instance list is cleared first so that a repeated load does not duplicate
            // instances.
            data.getItems().clear();

            String random2 = DeviceCrypto.getInstance().getStorageKey(5);

            random2 += getStorageSeed();
            // The current store is opened under "dfms4142". Older stores are tried only when it is
            // empty and migration is enabled.
            writeSecureEntry("dfms4142", random2);

            Hashtable<String, Object> values = readHashtable();

            // Restore instances!
            if (!values.isEmpty()) {
                readStateEntries(values, data);
            } else if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isSecured()) {
                // Fall back on the storage of the previous key version
                String random_v1 = DeviceCrypto.getInstance().getStorageKey(4);

                if (random_v1 != null) {

                    random_v1 += getStorageSeed();

                    writeSecureEntry("dfms48", random_v1);

                    values = readHashtable();
                }
                if (!values.isEmpty()) {

                    readStateEntries(values, data);

                    // Migrated data is marked version 5 and written to the current store before
                    // the old entry is removed, so a failure before removal leaves the old data
                    // readable.
                    data.setVersion(5);

                    writeSecureEntry("dfms4142", random2);

                    persist();

                    removeValueOrIgnore("dfms48");
                } else {
                    // Fall back on the storage of the oldest key version
                    String randomV1 = DeviceCrypto.getInstance().getStorageKey(3);

                    if (randomV1 != null) {

                        randomV1 += getStorageSeed();

                        writeSecureEntry("dfms", randomV1);
                        values = readHashtable();
                    }
                    if (!values.isEmpty()) {

                        readStateEntries(values, data);

                        data.setVersion(5);

                        writeSecureEntry("dfms4142", random2);

                        persist();

                        // Remove old key contents after migration is
                        // complete!
                        removeValueOrIgnore("dfms");
                    } // Otherwise migrate from the legacy storage
                    else {

                        StorageMigrationManager migrationManager = StorageMigrationManager.getInstance();

                        migrationManager.migrate(data);

                        data.setVersion(5);

                        writeSecureEntry("dfms4142", random2);

                        // Commit all data to disk
                        persist();

                        // The commit runs before the rollback; both are abstract, so their
                        // combined effect depends on the subclass.
                        migrationManager.commitMigration();

                        migrationManager.rollbackMigration();
                    }
                }

            }
        } catch (Exception exception) {
            wrapInternalError(exception);
        }
    }

    /**
     * Removes a value from permanent storage.
     *
     * @param key The key to remove.
     */
    protected abstract void removeValue(String key) throws ControllerException;

    /**
     * Writes a value to permanent storage.
     *
     * @param key   A type of field we want to write.
     * @param value The value we want to write.
     */
    protected abstract void writeToStorage(String key, String value) throws ControllerException;

    /**
     * Saves the written values to permanent storage.
     *
     * @param key The storage key.
     */
    protected abstract void writeToStorage(String key) throws ControllerException;

    /**
     * Removes the storage with the given name.
     *
     * @param key The name to remove.
     */
    protected abstract void removeValueOrIgnore(String key) throws ControllerException;

    /**
     * Writes a secure storage entry.
     *
     * @param key   The key to write.
     * @param value The value to write.
     */
    protected abstract void writeSecureEntry(String key, String value) throws SecureStorageSDKException, ControllerException;

    /**
     * Reads the permanent storage contents.
     *
     * @return The {@link Hashtable} object representing the contents of permanent storage.
     */
    protected abstract Hashtable<String, Object> readHashtable() throws ControllerException;

    /**
     * Returns local storage seed.
     *
     * @return A String value of the local storage seed.
     */
    protected abstract String getStorageSeed();

    /**
     * Writes a byte array to permanent storage.
     *
     * @param key   The key to write to.
     * @param value The value to write.
     */
    protected abstract void writeBytes(String key, byte[] value) throws ControllerException;

    // The names the callers use for the methods above.
    public void save() throws ControllerException {
        persist();
    }

    public void refresh() throws ControllerException {
        cleanupInstances();
    }

    public RequestEntry createEntry() {
        return getDppInstance();
    }

    public ActionQueue getEntryStore() {
        return data;
    }

    public ActionQueue getRequests() {
        return data;
    }

    public List<RequestEntry> getTokens() {
        return data.getItems();
    }

    public static FadDocument getFad() {
        return getActiveInstanceInfo();
    }

    public static FadDocument getFadDocument() {
        return getActiveInstanceInfo();
    }

    public static FadDocument getDividedFad() {
        return getFallbackInstanceInfo();
    }
}
