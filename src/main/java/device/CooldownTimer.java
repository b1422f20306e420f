/*
 * Process-wide countdown whose clock starts lazily on the first remainingMillis call.
 * restartIfExpired restarts it from now once the set duration has passed, and reset returns it to
 * the unstarted state.
 */
package device;

/**
 * Countdown timer that restarts once expired.
 */
public class CooldownTimer
{
	private static CooldownTimer instance;

	private int durationMillis;
	/**
	 * Long.MAX_VALUE marks the timer as not started.
	 */
	private long startMillis = Long.MAX_VALUE;

	private CooldownTimer()
	{}

	public static CooldownTimer getInstance()
	{
		if (instance == null)
			instance = new CooldownTimer();

		return instance;
	}

	public long remainingMillis()
	{
		if (startMillis == Long.MAX_VALUE)
			startMillis = System.currentTimeMillis();

		return durationMillis - (System.currentTimeMillis() - startMillis);
	}

	public boolean restartIfExpired()
	{
		// With 1000 ms set and 1200 ms elapsed, remaining is -200, so the timer counts as expired
		// and restarts. Exactly zero does not yet count as expired.
		boolean expired = remainingMillis() < 0;

		if (expired)
			startMillis = System.currentTimeMillis();

		return expired;
	}

	public void reset()
	{
		startMillis = Long.MAX_VALUE;
	}

	public void setDurationMillis(int millis)
	{
		this.durationMillis = millis;
	}
}
