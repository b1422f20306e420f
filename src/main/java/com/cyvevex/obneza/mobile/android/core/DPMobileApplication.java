package com.cyvevex.obneza.mobile.android.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import device.AndroidPlatformInfo;
import device.AssetProfileStore;
import device.AssetStaticProperties;
import device.BaseActivity;
import device.BiometricAuthHandler;
import device.DeviceIdentityProvider;
import device.FallbackPromptHandler;
import device.FileBackedStorage;
import device.GeofenceChecker;
import device.HttpTransport;
import device.NotificationRetryTask;
import device.SecureStorageImpl;
import device.ServiceConfig;

/**
 * The application: installs every manager at start and keeps the Activity in the foreground,
 * which the managers and views use as their context.
 */
public class DPMobileApplication extends Application implements Application.ActivityLifecycleCallbacks {

	private static DPMobileApplication application;

	private static Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any manager is installed, as the static getters below read it; calling them
		// before onCreate would throw a NullPointerException.
		application = this;
		// Registered before the installs, so the first Activity created is recorded as the current
		// one.
		registerActivityLifecycleCallbacks(this);

		// The flow manager comes first: the other managers read the selected card through it.
		BaseActivity.install();
		AssetProfileStore.install();
		SecureStorageImpl.install(this);
		FileBackedStorage.install(this);
		DeviceIdentityProvider.install();
		ServiceConfig.install();
		BiometricAuthHandler.install(this);
		GeofenceChecker.install(this);
		NotificationRetryTask.install(this);
		HttpTransport.install();
		AndroidPlatformInfo.install();
		FallbackPromptHandler.install();
		try {
			// The only install that can fail with a checked exception; the app doesn't start
			// without its static properties.
			AssetStaticProperties.install(this);
		} catch (ControllerException e) {
			// Rethrown unchecked, so a failure stops the process at start.
			throw new IllegalStateException("Unable to read the static properties.", e);
		}
	}

	/**
	 * The device identifier (the Android id).
	 */
	@SuppressLint("HardwareIds")
	public static String getAndroidId() {
		// Resolved on each call through the application's ContentResolver.
		return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static AssetManager getAssetManager() {
		return application.getAssets();
	}

	/**
	 * The hardware serial number, which needs the READ_PHONE_STATE permission.
	 *
	 * @throws SecurityException without that permission.
	 */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	public static String getHardwareSerial() {
		return Build.getSerial();
	}

	/**
	 * The screen density in dots per inch.
	 */
	public static int getDensityDpi() {
		return application.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * The Activity in the foreground, used as the context of the views and dialogs.
	 */
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// The Activity is recorded on create and again on resume, and the reference is never
		// cleared, so the last one created or resumed stays current.
		currentActivity = activity;
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
