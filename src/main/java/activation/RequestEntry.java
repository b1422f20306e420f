package activation;

public class RequestEntry {
	private String label;
	private boolean locked;
	private String status;
	private boolean visible;
	private String title;
	private byte[] key;
	private boolean active;
	private boolean pending;
	private String address;
	private byte[] hash;
	private boolean enabled;
	private int level;
	private int timeout;
	private String subtitle;

	public RequestEntry() {
		setLocked(false);
		setStatus("LATER");
		visible = false;
		pending = false;
		setLevel(1);
		this.timeout = 6;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public boolean isPending() {
		return this.pending;
	}

	public byte[] getHash() {
		return this.hash;
	}

	public String getStatus() {
		return this.status;
	}

	public int getLevel() {
		return this.level;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public String getAddress() {
		return this.address;
	}

	public String getLabel() {
		return this.label;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setHash(byte[] data) {
		this.hash = data;
	}

	public void setLocked(boolean isLocked) {
		this.locked = isLocked;
	}

	public void setKey(byte[] data) {
		setLocked(true);
		this.key = data;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public byte[] getKey() {
		return this.key;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
