package com.cyvevex.dp4mobile.common.managers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContextDataManager {
    /** Extra data stored in the context */
    private static final List<DataEntry> entries = new ArrayList<DataEntry>();

    /** Extra data stored in the context */
    private static final List<DataEntry> secondaryEntries = new ArrayList<DataEntry>();

    /**
     * Remove all primary extra data stored in the context
     */
    public static void clearEntries() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /**
     * Removes all data stored in the context
     */
    public static void clearAll() {
        clearEntries();
        clearSecondaryEntries();
    }

    /**
     * Remove all secondary extra data stored in the context
     */
    public static void clearSecondaryEntries() {
        synchronized (secondaryEntries) {
            secondaryEntries.clear();
        }
    }

    /**
     * Finds and retrieves a DataEntry of a certain type with an origin and a step
     * 
     * @return the value of the DataEntry if it was found or null if not
     */
    public static Object findEntry(Type type, Origin origin, FlowStep step) {
        synchronized (entries) {
            for (DataEntry entry : entries) {
                // A null criterion acts as a wildcard, so findEntry(null, null, null) returns the
                // oldest primary entry of any type.
                boolean matchType = (type == null) || (entry.type == type);
                boolean matchOrigin = (origin == null) || (entry.origin == origin);
                boolean matchStep = (step == null) || (entry.step == step);
                // Entries are scanned in insertion order and the first match wins, so adding a
                // second value of the same type does not replace the first; remove the old one
                // first.
                if (matchType && matchOrigin && matchStep) {
                    return entry.value;
                }
            }
        }
        return null;
    }

    /**
     * Finds and retrieves an entry of a certain type with a list of origins
     * 
     * @return the value of the first DataEntry that matches the type and any origin specified
     */
    public static Object findEntryByOrigins(Type type, Origin[] origins) {
        // Origins are tried in array order, so the array's order sets priority: with {UI, SERVER},
        // a UI entry is returned even if a SERVER entry was added earlier. A null array throws.
        for (Origin origin : origins) {
            Object obj = findEntry(type, origin, null);
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Finds and retrieves a secondary DataEntry of a certain type with an origin and a step
     * 
     * @return the value of the DataEntry if it was found or null if not
     */
    public static Object findSecondaryEntry(Type type, Origin origin, FlowStep step) {
        synchronized (secondaryEntries) {
            for (DataEntry entry : secondaryEntries) {
                boolean matchType = (type == null) || (entry.type == type);
                boolean matchOrigin = (origin == null) || (entry.origin == origin);
                boolean matchStep = (step == null) || (entry.step == step);
                if (matchType && matchOrigin && matchStep) {
                    return entry.value;
                }
            }
        }
        return null;
    }

    /**
     * Removes entries of a certain type.
     * 
     * @param type The type of entry to remove
     */
    public static void removeEntriesOfType(Type type) {
        synchronized (entries) {
            // A null type removes nothing; it is not treated as a wildcard here, unlike in the
            // find methods.
            if (type != null) {
                Iterator<DataEntry> iter = entries.iterator();
                while (iter.hasNext()) {
                    if (iter.next().type == type) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Removes secondary entries of a certain type.
     * 
     * @param type The type of entry to remove
     */
    public static void removeSecondaryEntriesOfType(Type type) {
        synchronized (secondaryEntries) {
            if (type != null) {
                Iterator<DataEntry> iter = secondaryEntries.iterator();
                while (iter.hasNext()) {
                    if (iter.next().type == type) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Removes all data stored in the context, as clearAll does.
     */
    public static void reset() {
        clearAll();
    }

    /**
     * Add primary extra data to the context
     * 
     * @param data Object. The object to add to the context
     * @param type The type of object to add to the context
     */
    public static void addEntry(Object data, Type type) {
        synchronized (entries) {
            // Null data is silently dropped, which keeps a null result from a find method meaning
            // "not found".
            if (data != null) {
                entries.add(new DataEntry(data, type));
            }
        }
    }

    /**
     * Add primary extra data to the context
     * 
     * @param data Object. The object to add to the context
     * @param type The type of object to add to the context
     */
    public static void addEntryWithOrigin(Object data, Type type, Origin origin) {
        synchronized (entries) {
            if (data != null) {
                entries.add(new DataEntry(data, type, origin));
            }
        }
    }

    /**
     * Add primary extra data to the context
     * 
     * @param data Object. The object to add to the context
     * @param type The type of object to add to the context
     */
    public static void addEntryWithStep(Object data, Type type, Origin origin, FlowStep step) {
        synchronized (entries) {
            if (data != null) {
                entries.add(new DataEntry(data, type, origin, step));
            }
        }
    }

    /**
     * Add secondary extra data to the context
     * 
     * @param data Object. The object to add to the context
     * @param type The type of object to add to the context
     */
    public static void addSecondaryEntry(Object data, Type type) {
        synchronized (secondaryEntries) {
            if (data != null) {
                secondaryEntries.add(new DataEntry(data, type));
            }
        }
    }

    /**
     * Finds and retrieves a DataEntry of a certain type from the context
     * 
     * @return the value of the DataEntry if it was found or null if not
     */
    public static Object findEntryByType(Type type) {
        return findEntry(type, null, null);
    }

    /**
     * Finds and retrieves a DataEntry of a certain type and origin from the context
     * 
     * @return the value of the DataEntry if it was found or null if not
     */
    public static Object findEntryByTypeAndOrigin(Type type, Origin origin) {
        return findEntry(type, origin, null);
    }

    /**
     * Same as findEntryByType(Type), for secondary entries.
     */
    public static Object findSecondaryEntryByType(Type type) {
        return findSecondaryEntry(type, null, null);
    }

    /**
     * Subclass that regroups information on an entry: its value, type, origin and step.
     */
    private static class DataEntry {
        Object value;
        Type type;
        Origin origin;
        FlowStep step;

        public DataEntry(Object value, Type type) {
            // Entries added without an origin or step get UNDEFINED, not null, so they match only
            // a null or UNDEFINED criterion when searched by origin or step.
            this(value, type, Origin.UNDEFINED, FlowStep.UNDEFINED);
        }

        public DataEntry(Object value, Type type, Origin origin) {
            this(value, type, origin, FlowStep.UNDEFINED);
        }

        public DataEntry(Object value, Type type, Origin origin, FlowStep step) {
            this.value = value;
            this.type = type;
            this.origin = origin;
            this.step = step;
        }
    }


    public static enum Type {
        ACTION_INDEX,
        ACTIVATION_CODE, ACTIVATION_PASSWORD,
        AUTHORIZATION_CODE,
        CHALLENGE, CLIENT_NONCE,
        DATA_FIELDS,
        DSAPP_CLIENT_INITIAL_VECTOR, DSAPP_ENCRYPTED_SERVER_NONCE, ERC,
        USER_ID, REGISTRATION_ID,
        FULL_ACTIVATION_DATA, INSTANCE_ACTIVATION_MESSAGE, LICENSE_ACTIVATION_MESSAGE,
        PASSWORD,
        RESPONSE,
        SECURE_CHANNEL_MESSAGE,
        SELECTED_TRANSACTION,
        SERIAL_NUMBER,
        TRANSACTION_LIST,
        TRANSACTION_ACTION_ID,
        GEOLOCATION_STATUS_ACQUIRED,
        SECURE_CHANNEL_ACTION_ID,
        CHALLENGE_KEY,
    }

    /**
     * Origin indicates where the data in a DataEntry is from.
     */
    public static enum Origin {
        UNDEFINED, AUTOLAUNCH, UI, SCANNER, SERVER, NOTIFICATION,
    }

    /**
     * FlowStep indicates what is the step of a flow.
     */
    public static enum FlowStep {
        UNDEFINED, SIGNATURE_BACKUP,
    }

    // The names the callers use for the methods above.
    public static Object get(Type type, Origin origin, FlowStep step) {
        return findEntry(type, origin, step);
    }

    public static void put(Object data, Type type, Origin origin, FlowStep step) {
        addEntryWithStep(data, type, origin, step);
    }

    public static void remove(Type type) {
        removeEntriesOfType(type);
    }

    public static void resetTransient() {
        clearEntries();
    }
}
