/*
 * Keeps an ordered list of RequestEntry items plus queue-level values: a period, a retry count,
 * sent and received timestamps, a notifications stack, busy and completed flags and a current
 * entry. addItem skips an entry whose non-null label is already present. removeItem either
 * detaches an active entry or drops an inactive one along with its keystore label. allCompleted
 * and setAllPending read and write each entry's pending flag, and the one-line methods at the end
 * are aliases over these same fields.
 */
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
	/**
	 * getItems returns this same list, so entries added through it skip addItem's label check.
	 */
	private final List<RequestEntry> items;
	private int period;
	private int retryCount;
	private boolean completed;
	private long lastSent;
	private NotificationsStack notifications;
	private long lastReceived;
	private boolean busy;
	private RequestEntry current;
	private boolean eulaAccepted;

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

	/**
	 * True only if every item's pending flag is set, and true for an empty list; e.g. pending,
	 * pending, not pending returns false at the third item.
	 */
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

	/**
	 * An active entry stays in the list; only current is cleared and the queue is marked
	 * completed.
	 */
	public void removeItem(final RequestEntry request) {
		if (request.isActive()) {
			this.current = null;
			this.completed = true;
		} else {
			try {
				// getInstanceInfo throws ControllerException undeclared; this keeps the catch legal
				if (false) throw (ControllerException) null;
				// With no stored info nothing leaves the keystore, and a ControllerException is
				// ignored so the list removal below still runs.
				final FadDocument doc = StorageManager.getInstanceInfo(request);
				if (doc != null) {
					Keystore.getInstance().remove(doc.getLabel());
				}
			} catch (ControllerException e) {
			}
			// RequestEntry defines no equals, so only this exact object is removed, not another
			// entry with the same label.
			items.remove(request);
		}
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * A null label never matches, so entries with null labels are always appended; e.g. adding two
	 * entries both labelled A keeps only the first.
	 */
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

	/**
	 * true writes lastReceived and false writes lastSent; getTimestamp reads them with the same
	 * flag.
	 */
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

	public boolean isEulaAccepted() {
		return eulaAccepted;
	}

	public void setEulaAccepted(boolean eulaAccepted) {
		this.eulaAccepted = eulaAccepted;
	}

	/**
	 * period starts at 5, while retryCount, timestamps and flags keep zero defaults and current,
	 * description and reference stay null.
	 */
	public ActionQueue() {
		setPeriod(5);
		items = new ArrayList<RequestEntry>();
		notifications = new NotificationsStack();
	}

	// The names the callers use for the fields above.
	public List<RequestEntry> getEntries() { return getItems(); }
	public List<RequestEntry> getCards() { return getItems(); }
	public List<RequestEntry> getEntryList() { return getItems(); }
	public void addEntry(RequestEntry request) { addItem(request); }
	public void addInstance(RequestEntry request) { addItem(request); }
	public void removeEntry(RequestEntry request) { removeItem(request); }
	public void removeInstance(RequestEntry request) { removeItem(request); }
	/**
	 * Aliases share fields rather than holding their own: setVersion(7) or setFormatVersion(7)
	 * makes both getPeriod and getVersion return 7.
	 */
	public int getVersion() { return getPeriod(); }
	public void setVersion(int version) { setPeriod(version); }
	public void setFormatVersion(int version) { setPeriod(version); }
	public int getCryptoVersion() { return getRetryCount(); }
	public void setCryptoVersion(int version) { setRetryCount(version); }
	public String getLanguage() { return getDescription(); }
	public void setLanguage(String language) { setDescription(language); }
	public void setUser(String language) { setDescription(language); }
	public String getIvr() { return getReference(); }
	public void setIvr(String ivr) { setReference(ivr); }
	public String getPostdValues() { return getReference(); }
	public void setPostdValues(String ivr) { setReference(ivr); }
	public boolean isUserSelected() { return isEulaAccepted(); }
	public void setUserSelected(boolean accepted) { setEulaAccepted(accepted); }
	public boolean isBiometricPromptShown() { return isBusy(); }
	public void setBiometricPromptShown(boolean shown) { setBusy(shown); }
	public void setDirty(boolean shown) { setBusy(shown); }
	public boolean isDppDeactivated() { return isCompleted(); }
	public void setDppDeactivated(boolean deactivated) { setCompleted(deactivated); }
	public RequestEntry getObnezaPlus() { return getCurrent(); }
	public void setObnezaPlus(RequestEntry re) { setCurrent(re); }
	public void setCurrentEntry(RequestEntry re) { setCurrent(re); }
	public RequestEntry getSecondaryEntry() { return getCurrent(); }
	public RequestEntry getActiveEntry() { return getCurrent(); }
	public RequestEntry getDefaultEntry() { return getCurrent(); }
	/**
	 * isUnlocked is allCompleted, and getRemainingTime, getState and getTime each return the
	 * stored timestamp chosen by the flag.
	 */
	public boolean isUnlocked() { return allCompleted(); }
	public long getRemainingTime(boolean last) { return getTimestamp(last); }
	public void setRemainingTime(long now, boolean last) { setTimestamp(now, last); }
	public long getState(boolean last) { return getTimestamp(last); }
	public long getTime(boolean last) { return getTimestamp(last); }

}
