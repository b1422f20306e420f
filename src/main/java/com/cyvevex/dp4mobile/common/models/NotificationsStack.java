/*
 * Keeps notifications in an ArrayList whose last element is the top: push appends after removing
 * an earlier duplicate found by isSameAs, peek and getPending read the top, and pop drops it. The
 * whole stack, including its NotificationModel items, can be written to bytes through Java
 * serialization.
 */
package com.cyvevex.dp4mobile.common.models;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/*
    Simple stack class to keep track of notifications.
*/
public class NotificationsStack implements Serializable {
    private ArrayList<NotificationModel> notificationsStack = new ArrayList<NotificationModel>();

    public void push(NotificationModel newNotif) {
        // Check if a notification with same parameter exists
        for (int i = 0; i < notificationsStack.size(); ++i) {
            // Only the first duplicate is removed before the new one goes to the top, so pushing B
            // onto [A, B, C] gives [A, C, B].
            if (newNotif.isSameAs(notificationsStack.get(i))) {
                // Delete duplicate and add at the end
                notificationsStack.remove(i);
                notificationsStack.add(newNotif);
                return;
            }
        }

        notificationsStack.add(newNotif);
    }

    public NotificationModel peek() {
        int stackSize = notificationsStack.size();

        if (stackSize == 0) {
            // An empty stack gives null rather than throwing.
            return null;
        } else {
            return notificationsStack.get(stackSize - 1);
        }
    }

    public void pop() {
        // Popping an empty stack does nothing.
        if (notificationsStack.size() > 0) {
            notificationsStack.remove(notificationsStack.size() - 1);
        }
    }

    /**
     * The bytes are taken from the buffer before the streams are closed; any exception returns a
     * zero-length array instead.
     */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            ObjectOutput objectOutStream = new ObjectOutputStream(byteOutStream);
            objectOutStream.writeObject(this);
            final byte[] bytes = byteOutStream.toByteArray();
            objectOutStream.close();
            byteOutStream.close();
            return bytes;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public ArrayList<NotificationModel> getNotifications() {
        // Returns the live list, so changes made by the caller alter the stack.
        return notificationsStack;
    }

    public byte[] serialize() {
        return toBytes();
    }

    public NotificationModel getPending() {
        return peek();
    }
}
