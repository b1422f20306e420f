package com.cyvevex.dp4mobile.common.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NotificationsStackTest {

	@Test
	public void samePendingActionMovesToTopInsteadOfStackingTwice() {
		NotificationsStack stack = new NotificationsStack();
		NotificationModel first = new NotificationModel("SN1", "bank", "tds-1");
		NotificationModel channel = new NotificationModel("SN1", "bank", "key", "sc-1");
		stack.push(first);
		stack.push(channel);
		// Same first and last values as "first", different middle one. It replaces "first" instead
		// of adding a third entry.
		NotificationModel again = new NotificationModel("SN1", "renamed", "tds-1");
		stack.push(again);

		assertEquals(2, stack.getNotifications().size());
		assertSame(again, stack.peek());
		stack.pop();
		assertSame(channel, stack.peek());
		stack.pop();
		// One pop more than there are entries. peek on the empty stack then gives null rather than
		// failing.
		stack.pop();
		assertNull(stack.peek());
	}
}
