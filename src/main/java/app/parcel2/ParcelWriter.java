/*
 * Writes values into an Android Parcel as tagged fields whose first int carries a caller-chosen id
 * in the low 16 bits and the payload size in the high 16 bits, or 0xFFFF there with the size in a
 * following int. Fixed-size values give their size directly; variable-size values write a
 * placeholder size, then the payload, then seek back to patch in the measured length. beginHeader
 * and finishHeader expose that same pair so a caller can wrap a group of fields.
 */
package app.parcel2;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {

    /**
     * Every nullable writer follows this rule: a null value writes nothing unless nullable is
     * true, in which case only a tag with size 0 is written.
     */
    public static void writeBinder(Parcel dest, int id, IBinder self, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        var pos = writeVariableHeader(dest, id);
        dest.writeStrongBinder(self);
        finishVariableHeader(dest, pos);
    }

    public static void writeParcelable(Parcel dest, int id, Parcelable self, int flags, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        var pos = writeVariableHeader(dest, id);
        self.writeToParcel(dest, flags);
        finishVariableHeader(dest, pos);
    }

    /**
     * Booleans are stored as a 4-byte int, 1 for true and 0 for false.
     */
    public static void writeBoolean(Parcel dest, int id, boolean self) {
        writeTagAndSize(dest, id, 4);
        dest.writeInt(self ? 1 : 0);
    }

    public static void writeBooleanObject(Parcel dest, int id, Boolean self, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        writeTagAndSize(dest, id, 4);
        dest.writeInt(self.booleanValue() ? 1 : 0);
    }

    public static void writeInt(Parcel dest, int id, int self) {
        writeTagAndSize(dest, id, 4);
        dest.writeInt(self);
    }

    /**
     * Longs and doubles take size 8; ints, floats and booleans take 4.
     */
    public static void writeLong(Parcel dest, int id, long self) {
        writeTagAndSize(dest, id, 8);
        dest.writeLong(self);
    }

    public static void writeFloat(Parcel dest, int id, float self) {
        writeTagAndSize(dest, id, 4);
        dest.writeFloat(self);
    }

    public static void writeString(Parcel dest, int id, String self, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        var pos = writeVariableHeader(dest, id);
        dest.writeString(self);
        finishVariableHeader(dest, pos);
    }

    public static void writeStringList(Parcel dest, int id, List<String> self, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        var pos = writeVariableHeader(dest, id);
        dest.writeStringList(self);
        finishVariableHeader(dest, pos);
    }

    public static void writeDoubleObject(Parcel dest, int id, Double self, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        writeTagAndSize(dest, id, 8);
        dest.writeDouble(self);
    }

    public static void writeFloatObject(Parcel dest, int id, Float self, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        writeTagAndSize(dest, id, 4);
        dest.writeFloat(self);
    }

    public static void writeLongObject(Parcel dest, int id, Long self, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        writeTagAndSize(dest, id, 8);
        dest.writeLong(self);
    }

    public static void writeBundle(Parcel dest, int id, Bundle self, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        var pos = writeVariableHeader(dest, id);
        dest.writeBundle(self);
        finishVariableHeader(dest, pos);
    }

    /**
     * The payload is the element count followed, per element, by 0 for null or by a size int and
     * the element's own bytes.
     */
    public static <T extends Parcelable> void writeParcelableArray(Parcel dest, int id, T[] self, int flags, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        var pos = writeVariableHeader(dest, id);
        int length = self.length;
        dest.writeInt(length);

        for(var i = 0; i < length; i++) {
            T item = self[i];
            if(item == null) {
                dest.writeInt(0);
            } else {
                writeParcelableItem(dest, item, flags);
            }
        }
        finishVariableHeader(dest, pos);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel dest, int id, List<T> self, boolean nullable) {
        if(self == null) {
            if(nullable) writeTagAndSize(dest, id, 0);
            return;
        }

        var pos = writeVariableHeader(dest, id);
        int length = self.size();
        dest.writeInt(length);

        for(var i = 0; i < length; i++) {
            T item = self.get(i);
            if(item == null) {
                dest.writeInt(0);
            } else {
                // Unlike writeParcelableArray, list items are always written with flags 0.
                writeParcelableItem(dest, item, 0);
            }
        }
        finishVariableHeader(dest, pos);
    }

    /**
     * Returns the payload start position; write the content, then pass that value to finishHeader
     * so the placeholder size gets patched.
     */
    public static int beginHeader(Parcel dest) {
        return writeVariableHeader(dest, 0x4F45);
    }

    public static void finishHeader(Parcel dest, int pos) {
        finishVariableHeader(dest, pos);
    }

    private static int writeVariableHeader(Parcel dest, int id) {
        // Setting the high 16 bits to 0xFFFF marks a separate size int; for id 3 the int is
        // 0xFFFF0003, and the 0 after it is the placeholder size.
        dest.writeInt((int) (id | 0xFFFF0000));
        dest.writeInt(0);
        return dest.dataPosition();
    }

    /**
     * The 1 written first is a placeholder that gets overwritten with the item's byte length, so a
     * present item appears as its size followed by its bytes.
     */
    private static <T extends Parcelable> void writeParcelableItem(Parcel dest, T item, int flags) {
        var start = dest.dataPosition();
        dest.writeInt(1);
        var itemStart = dest.dataPosition();
        item.writeToParcel(dest, flags);
        var end = dest.dataPosition();
        dest.setDataPosition(start);
        dest.writeInt(end - itemStart);
        dest.setDataPosition(end);
    }

    /**
     * start points just past the placeholder, so start - 4 is the size slot; a payload running
     * from 108 to 120 writes 12 at 104, then the position returns to 120.
     */
    private static void finishVariableHeader(Parcel dest, int start) {
        var end = dest.dataPosition();
        var length = end-start;
        dest.setDataPosition(start - 4);
        dest.writeInt(length);
        dest.setDataPosition(end);
    }

    /**
     * Sizes below 0xFFFF share one int with the id: id 5 with size 4 gives 0x00040005. Larger
     * sizes use the 0xFFFF marker and a second int.
     */
    private static void writeTagAndSize(Parcel dest, int id, int size) {
        if(size >= 0xFFFF) {
            dest.writeInt((int) (id | 0xFFFF0000));
            dest.writeInt(size);
        } else {
            dest.writeInt(id | (size << 16));
        }
    }
}
