package app.root;

import app.style.ActivationTemplate;

/**
 * The "RootDetection" settings: the policy applied on a rooted device ("block" refuses to start)
 * and the texts shown then.
 */
public class AppConfig extends ActivationTemplate {

	private String policy;

	public AppConfig() {
		super("Root detection");
		// The default text of this error; a View of the profile can replace it.
		addError("RootDetection", "This application cannot be used on a rooted device.");
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}
}
