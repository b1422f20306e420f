/*
 * Runs a background geolocation check using the active profile's geolocation settings, delegating
 * the measurement to the subclass's computeResult. The worker thread sets status to 0 at start,
 * then to 2 with the outcome in result on success, or to 1 on an exception. It then leaves a
 * single GEOLOCATION_STATUS_ACQUIRED secondary context entry so that other code can see the run
 * finished. Callers read getStatus and hasResult.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.obneza.sdk.utils.geolocation.GeolocationSDKException;
import app.geo.AuthorizedZone;
import app.geo.GeolocationSettings;

import java.util.List;

public abstract class AbstractGeolocationManager {

    protected static AbstractGeolocationManager instance;

    protected int status;
    protected boolean result;

    public static AbstractGeolocationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractGeolocationManager not initialized");
        }
        return instance;
    }

    public void startAcquisition() {
        final GeolocationSettings settings = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getCryptoSettings();
        // When disabled, no thread starts, and status and result keep their earlier values.
        if (settings.isEnabled()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        status = 0;
                        result = false;
                        final int timeoutSeconds = settings.getTimeout();
                        final int accuracy = settings.getAccuracy();
                        final List<AuthorizedZone> zones = settings.getAuthorizedZones();
                        try {
                            result = computeResult(timeoutSeconds, accuracy, zones);
                            status = 2;
                        }
                        catch (Exception e) {
                            // On failure, result stays false from the reset above.
                            status = 1;
                        }
                        // Create a flag in application context
                        ContextDataManager.removeSecondaryEntriesOfType(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
                        ContextDataManager.addSecondaryEntry(true, ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
                    }
                }).start();
        }
    }

    protected abstract boolean computeResult(int timeoutSeconds, int accuracy, List<AuthorizedZone> zones) throws GeolocationSDKException;

    protected abstract boolean isAvailable();

    public int getStatus() {
        return status;
    }

    public boolean hasResult() {
        return result;
    }

    /**
     * Whether the last acquisition found the device inside an authorized zone.
     */
    public boolean isEnabled() { return hasResult(); }
}
