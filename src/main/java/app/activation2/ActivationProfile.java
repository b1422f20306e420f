/*
 * Models the top-level activation page. One untyped items list holds mixed entries, and the typed
 * getters pull out each kind by runtime type. Each filtered getter builds a fresh list in
 * insertion order, so editing its result leaves the backing list unchanged. getItems instead
 * exposes the live list for filling. Status flags and the title, subtitle and message strings sit
 * alongside and do not affect one another.
 */
package app.activation2;

import java.util.ArrayList;
import java.util.List;

import app.items.OnlineHelpItem;
import app.items.ServiceEntry;
import app.style.ActivationTemplate;

public class ActivationProfile extends ActivationTemplate {
	/**
	 * Entries of unrelated types share this list. An object of a type no getter checks for is kept
	 * but never returned by the typed getters.
	 */
	private List<Object> items = new ArrayList<>();
	private boolean ready = false;
	private boolean loading = false;
	private boolean expired = false;
	private String title = null;
	private String subtitle = null;
	private String message = null;
	
 
	public ActivationProfile() {
		super("Activation");
	}


	public List<ActivityContext> getRecoveryItems() {
		ArrayList<ActivityContext> items = new ArrayList<ActivityContext>();
		for (Object i : this.items) {
			if (i instanceof ActivityContext) {
				items.add((ActivityContext) i);
			}
		}

		return items;
	}
	
	/**
	 * MultiDeviceActivation extends ActivationSection, so multi-device entries appear here as well
	 * as in getMultiDeviceSections.
	 */
	public List<ActivationSection> getActivationSections() {
		ArrayList<ActivationSection> items = new ArrayList<ActivationSection>();
		
		for (Object i : this.items) {
			if (i instanceof ActivationSection) {
				items.add((ActivationSection) i);
			}
		}
		
		return items;
	}

	public List<MultiDeviceActivation> getMultiDeviceSections() {
		ArrayList<MultiDeviceActivation> items = new ArrayList<MultiDeviceActivation>();
		
		for (Object i : this.items) {
			if (i instanceof MultiDeviceActivation) {
				items.add((MultiDeviceActivation) i);
			}
		}
		
		return items;
	}

	public List<ServiceEntry> getTextItems() {
		ArrayList<ServiceEntry> items = new ArrayList<ServiceEntry>();
		for (Object i : this.items) {
			if (i instanceof ServiceEntry) {
				items.add((ServiceEntry) i);
			}
		}
		return items;
	}

	public List<OnlineHelpItem> getImageItems() {
		ArrayList<OnlineHelpItem> items = new ArrayList<OnlineHelpItem>();
		for (Object i : this.items) {
			if (i instanceof OnlineHelpItem) {
				items.add((OnlineHelpItem) i);
			}
		}
		return items;
	}

	/**
	 * Returns the backing list itself, so anything added through it is seen by every typed getter.
	 */
	public List<Object> getItems() {
		return items;
	}
	
	public String getTitle() {
		return title;
	}    
    
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * Only ActivityContext entries count. A profile with sections, text or image items but no
	 * ActivityContext still reports false, and each call builds a throwaway filtered list.
	 */
	public boolean hasItems() {
		return getRecoveryItems().isEmpty() ? false : true;
	}

	public boolean isExpired() {
		return expired;
	}

	public boolean isLoading() {
		return loading;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setExpired(boolean expired) {
		this.expired = expired;
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public String getMessage() {
		return message;
	}
}
