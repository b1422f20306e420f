/*
 * Display switches plus an attempt counter and limit for the activation screen. All are plain
 * values with no checks, so comparing attemptCount with maxAttempts is up to callers.
 */
package app.activation2;

public class UiSettings {

	private boolean showHints = false;
	private boolean showProgress = false;

	private int attemptCount = 0;
	/**
	 * Defaults are hints and progress off, zero attempts against a limit of two, and enabled on.
	 */
	private int maxAttempts = 2;

	private boolean enabled = true;

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public int getAttemptCount() {
		return attemptCount;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public boolean isShowHints() {
		return showHints;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public void setShowHints(boolean showHints) {
		this.showHints = showHints;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public void setAttemptCount(int attemptCount) {
		this.attemptCount = attemptCount;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
