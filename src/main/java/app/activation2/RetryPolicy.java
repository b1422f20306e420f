package app.activation2;

/**
 * Holds only the retry limit, two by default.
 */
public class RetryPolicy {
	
	private int maxRetries = 2;

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	
}
