package activation;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.dp4mobile.common.models.NotificationsStack;

import app.auth.Keystore;
import app.fad.FadDocument;

import java.util.ArrayList;
import java.util.List;

public class ActionQueue {

	private String description;
	private String reference;
	private final List<RequestEntry> items;
	private int period;
	private int retryCount;
	private boolean completed;
	private long lastSent;
	private NotificationsStack notifications;
	private long lastReceived;
	private boolean busy;
	private RequestEntry current;

	public RequestEntry getCurrent() {
		return current;
	}

	public boolean isBusy() {
		return busy;
	}

	public String getDescription() {
		return description;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCurrent(RequestEntry re) {
		this.current = re;
	}

	public void setCompleted(final boolean isCompleted) {
		this.completed = isCompleted;
	}

	public String getReference() {
		return reference;
	}

	public boolean allCompleted() {
		for (int i = 0; i < items.size(); i++) {
			RequestEntry re = items.get(i);
			if (!re.isPending())
				return false;
		}
		return true;
	}

	public void setBusy(final boolean isBusy) {
		this.busy = isBusy;
	}

	public void setNotifications(final NotificationsStack notifications) {
		this.notifications = notifications;
	}

	public void setAllPending(final boolean isPending) {
		for (int i = 0; i < items.size(); i++) {
			RequestEntry re = items.get(i);
			re.setPending(isPending);
		}
	}

	public void removeItem(final RequestEntry request) {
		if (request.isActive()) {
			this.current = null;
			this.completed = true;
		} else {
			try {
				final FadDocument doc = StorageManager.getInstanceInfo(request);
				if (doc != null) {
					Keystore.getInstance().remove(doc.getLabel());
				}
			} catch (ControllerException e) {
			}
			items.remove(request);
		}
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void addItem(final RequestEntry request) {
		final String label = request.getLabel();
		boolean found = false;
		for (int i = 0; i < items.size(); i++) {
			final RequestEntry re = items.get(i);
			if (label == null || !label.equals(re.getLabel())) {
				continue;
			}
			found = true;
			break;
		}
		if (!found) {
			items.add(request);
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPeriod() {
		return period;
	}

	public NotificationsStack getNotifications() {
		return notifications;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setTimestamp(final long now, final boolean last) {
		if (last) {
			this.lastReceived = now;
		} else {
			this.lastSent = now;
		}
	}

	public List<RequestEntry> getItems() {
		return items;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public long getTimestamp(boolean last) {
		if (last) {
			return lastReceived;
		}
		return lastSent;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public ActionQueue() {
		setPeriod(5);
		items = new ArrayList<RequestEntry>();
		notifications = new NotificationsStack();
	}

}
