/*
 * Registers a scoring manager that reports the Android release string as its name and a score
 * threshold of zero.
 */
package device;

import android.os.Build;

import app.auth.AbstractScoringManager;

/**
 * Pass device info that's not a security score.
 */
public class AndroidPlatformInfo extends AbstractScoringManager
{
	public static void install()
	{
		AbstractScoringManager.instance = new AndroidPlatformInfo();
	}

	@Override
	public int getScoreThreshold()
	{
		return 0;
	}

	@Override
	public String getScoringName()
	{
		return Build.VERSION.RELEASE;
	}
}
