/*
 * Holds one activation attempt's user identifier, password and four boolean switches with no
 * logic, so callers read and write each value through its paired getter and setter.
 */
package app.activation2;

public class ActivationFlags {
	
	private String userIdentifier;
	private String password;
	private boolean remembered = false;
	private boolean biometric = false;
	private boolean confirmed = false;
	/**
	 * Active starts true and the other three flags start false; the two strings stay null until
	 * their setters run.
	 */
	private boolean active = true;
	
	public String getUserIdentifier() {
		return userIdentifier;
	}
	
	public String getPassword() {
		return password;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isBiometric() {
		return biometric;
	}
	
	public boolean isRemembered() {
		return remembered;
	}
	
	public boolean isConfirmed() {
		return confirmed;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setUserIdentifier(String userIdentifier) {
		this.userIdentifier = userIdentifier;
	}
	
	public void setBiometric(boolean biometric) {
		this.biometric = biometric;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setRemembered(boolean remembered) {
		this.remembered = remembered;
	}
	
	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

}
