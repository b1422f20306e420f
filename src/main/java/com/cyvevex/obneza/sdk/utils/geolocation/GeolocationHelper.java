/*
 * Gets one device location fix within a time limit, and tests whether a point, widened by its
 * accuracy, lies inside any of a list of latitude and longitude boxes. acquireLocation creates a
 * private instance whose lock, searching flag and looper are shared by three threads. The caller
 * waits on the lock, a timer thread clears searching when time is up, and a looper thread
 * registers GPS and network listeners and stores each new fix. The caller stops at the first fresh
 * fix that is accurate enough or at the timeout, and its finally block tears all three down.
 */
package com.cyvevex.obneza.sdk.utils.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import geo.GeoBounds;
import geo.GeoPoint;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeolocationHelper {

    /**
     * Guards searching and the collector's last location; the timer and each location update call
     * notifyAll on it to wake the waiting caller.
     */
    private final Object lock = new Object();
    /**
     * Only the timer task clears this flag; the wait loop in acquireLocation runs while it is
     * true.
     */
    private boolean searching = true;
    /**
     * Set on the background thread once its Looper is prepared; quitting it ends that thread's
     * Looper.loop.
     */
    private Looper looper;

    private GeolocationHelper() {

    }

    /**
     * Receives updates on the looper thread and keeps only the newest fix; provider enable,
     * disable and status events are ignored.
     */
    private class LocationCollector implements LocationListener {

        private Location lastLocation;
        private GeolocationHelper owner;

        protected LocationCollector(GeolocationHelper context) {
            owner = context;
        }

        public void onLocationChanged(Location location) {
            // The fix is stored under the owner's lock, and the caller reads getLocation inside
            // the same lock, so the caller sees the new fix when it wakes.
            synchronized (owner.lock) {
                lastLocation = location;
                owner.lock.notifyAll();
            }
        }

        public void onProviderDisabled(String str) {

        }

        public void onProviderEnabled(String str) {

        }

        public void onStatusChanged(String str, int a, Bundle bundle) {

        }

        public Location getLocation() {
            return lastLocation;
        }
    }

    private static GeoPoint toGeoPoint(Location location) {
        // Location time is milliseconds since the epoch, and integer division truncates it to
        // whole seconds.
        return new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime() / 1000); // in
        // secs
    }

    private static GeoPoint offsetLatitude(GeoPoint location, double distance) {
        // Meters in one degree of latitude at this latitude, from a cosine series. At the equator
        // this is 111132.954 - 559.822 + 1.175 = 110574.307, so 100 m moves the point about
        // 0.000904 degrees.
        double metersPerLatitudeDegree = 111132.954 - 559.822 * Math.cos(Math.toRadians(location.getLatitude()) * 2) + 1.175 * Math.cos(Math.toRadians(location.getLatitude()) * 4);
        if (metersPerLatitudeDegree < 0)
            metersPerLatitudeDegree = -metersPerLatitudeDegree;

        double deltaLatitude = distance / metersPerLatitudeDegree;

        return new GeoPoint(location.getLatitude() + deltaLatitude, location.getLongitude(), 0, 0);
    }

    private static GeoPoint offsetLongitude(GeoPoint location, double distance) {
        double e = 0.99664719;
        double a = 6378137;
        // Meters in one degree of longitude, which shrinks with the cosine of the latitude once
        // its tangent is scaled by e. At the equator this is pi/180 * 6378137 ≈ 111319.49, so 100
        // m moves the point about 0.000898 degrees. Near ±90 the divisor nears zero and the offset
        // grows very large.
        double metersPerLongitudeDegree = (Math.PI / 180) * a * Math.cos(Math.atan(e * Math.tan(Math.toRadians(location.getLatitude()))));
        if (metersPerLongitudeDegree < 0)
            metersPerLongitudeDegree = -metersPerLongitudeDegree;

        double deltaLongitude = distance / metersPerLongitudeDegree;

        return new GeoPoint(location.getLatitude(), location.getLongitude() + deltaLongitude, 0, 0);
    }

    /**
     * Requests updates from a new thread with its own Looper, because requestLocationUpdates
     * without a Looper argument delivers callbacks on the calling thread's Looper.
     */
    private void startLocationUpdates(final Context context, final LocationCollector listener) {
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();

                looper = Looper.myLooper();
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // Each provider is requested in its own try, so if one request fails the other can
                // still register.
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
                } catch (Exception e) {
                    // ignored
                }

                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                } catch (Exception e) {
                    // ignored
                }

                Looper.loop();
            }
        }).start();
    }

    private static boolean isValidLatitude(double latitude) {
        return latitude >= -90 && latitude <= 90;
    }

    private static boolean isValidLongitude(double longitude) {
        return longitude >= -180 && longitude <= 180;
    }

    /**
     * Checks for null, then the range of each coordinate, then that min is strictly below max on
     * each axis. Equal min and max, or a min longitude above the max, is rejected with -4713 or
     * -4716.
     */
    private static void validateBounds(GeoBounds bounds) throws GeolocationSDKException {
        if (bounds == null) {
            throw new GeolocationSDKException(-4710);
        }
        if (!isValidLatitude(bounds.getMinLatitude())) {
            throw new GeolocationSDKException(-4711);
        }
        if (!isValidLongitude(bounds.getMinLongitude())) {
            throw new GeolocationSDKException(-4714);
        }
        if (!isValidLatitude(bounds.getMaxLatitude())) {
            throw new GeolocationSDKException(-4712);
        }
        if (!isValidLongitude(bounds.getMaxLongitude())) {
            throw new GeolocationSDKException(-4715);
        }
        if (bounds.getMinLatitude() >= bounds.getMaxLatitude()) {
            throw new GeolocationSDKException(-4713);
        }
        if (bounds.getMinLongitude() >= bounds.getMaxLongitude()) {
            throw new GeolocationSDKException(-4716);
        }
    }

    private static void validatePoint(GeoPoint point) throws GeolocationSDKException {
        if (point == null) {
            throw new GeolocationSDKException(-4705);
        }
        if (!isValidLatitude(point.getLatitude())) {
            throw new GeolocationSDKException(-4706);
        }
        if (!isValidLongitude(point.getLongitude())) {
            throw new GeolocationSDKException(-4707);
        }
    }

    /**
     * Null and empty lists are rejected; otherwise each box is validated and the first bad one
     * throws.
     */
    private static void validateBoundsList(List<GeoBounds> boundsList) throws GeolocationSDKException {
        if (boundsList == null) {
            throw new GeolocationSDKException(-4708);
        }
        if (boundsList.isEmpty()) {
            throw new GeolocationSDKException(-4709);
        }

        for (GeoBounds geoBounds : boundsList) {
            validateBounds(geoBounds);
        }
    }

    /**
     * Widens the point by its accuracy in meters in all four directions and requires that whole
     * box to lie within bounds, edges included. Example: at latitude 0 with accuracy 100, latitude
     * spans about ±0.000904 degrees, so bounds with a minimum latitude of -0.0005 fail. With
     * accuracy 0 this reduces to an inclusive point check.
     */
    private static boolean isWithinBounds(GeoPoint point, GeoBounds bounds) {
        boolean isLatitudeInsideMin = offsetLatitude(point, -point.getAccuracy()).getLatitude() >= bounds.getMinLatitude();
        boolean isLatitudeInsideMax = offsetLatitude(point, point.getAccuracy()).getLatitude() <= bounds.getMaxLatitude();

        boolean isLongitudeInsideMin = offsetLongitude(point, -point.getAccuracy()).getLongitude() >= bounds.getMinLongitude();
        boolean isLongitudeInsideMax = offsetLongitude(point, point.getAccuracy()).getLongitude() <= bounds.getMaxLongitude();

        return isLatitudeInsideMin && isLatitudeInsideMax && isLongitudeInsideMin && isLongitudeInsideMax;
    }

    /**
     * The timeout is in seconds and must be positive; accuracy is compared with
     * Location.getAccuracy and must not be negative. Returns the first fresh fix at or under that
     * accuracy, or, when time runs out, the last fresh fix seen whatever its accuracy.
     */
    public static GeoPoint acquireLocation(int acquisitionTimeout, Context context, double accuracy) throws GeolocationSDKException {
        if (acquisitionTimeout <= 0) {
            throw new GeolocationSDKException(-4701);
        }
        if (context == null) {
            throw new GeolocationSDKException(-4718);
        }
        if (accuracy < 0) {
            throw new GeolocationSDKException(-4702);
        }

        GeolocationHelper geoLocalizer = new GeolocationHelper();
        Timer timer = null;
        LocationCollector listener = null;
        Location result = null;

        try {
            int neededPermissions = 0; // no permission needed by default

            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            int targetSdkVersion = packageManager.getApplicationInfo(packageName, 0).targetSdkVersion;

            // Runtime permissions are checked only when both the app's target SDK and the device
            // are at M or later; either coarse or fine location is enough.
            if (targetSdkVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean permissionCoarseLocation = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean permissionFineLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (!permissionCoarseLocation && !permissionFineLocation) {
                    neededPermissions = 1;
                }
            }
            if (neededPermissions != 0) {
                throw new GeolocationSDKException(-4717);

            }

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isNetworkGpsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (isNetworkGpsEnabled || isGpsEnabled) {

                listener = geoLocalizer.new LocationCollector(geoLocalizer);
                timer = new Timer();

                // Fires once after the timeout; clearing searching and notifying ends the wait
                // loop even when no fix has arrived.
                timer.schedule(new TimerTask() {
                    public void run() {
                        synchronized (geoLocalizer.lock) {
                            geoLocalizer.searching = false;
                            geoLocalizer.lock.notifyAll();
                        }
                    }
                }, 1000 * acquisitionTimeout);

                geoLocalizer.startLocationUpdates(context, listener);

                synchronized (geoLocalizer.lock) {
                    while (geoLocalizer.searching) {
                        // wait releases the lock until a location update or the timer calls
                        // notifyAll; after each wake the latest fix is checked before searching is
                        // tested again.
                        geoLocalizer.lock.wait();

                        Location currentLocation = listener.getLocation();
                        if (currentLocation == null) {
                            continue;
                        }

                        // ignore location older than n seconds
                        int numOfSeconds = Math.max(acquisitionTimeout, 60);
                        // Fixes older than the larger of the timeout and 60 seconds are skipped,
                        // so a timeout of 10 accepts fixes up to 60 s old and a timeout of 120
                        // accepts fixes up to 120 s old.
                        if (currentLocation.getTime() < System.currentTimeMillis() - (numOfSeconds * 1000)) {
                            continue;
                        }

                        // Every fresh fix replaces the result, so an inaccurate one is still
                        // returned if the timeout ends the loop first.
                        result = currentLocation;
                        if (currentLocation.getAccuracy() <= accuracy) {
                            break;
                        }
                    }
                }

                if (result != null) {
                    return toGeoPoint(result);
                } else
                    throw new GeolocationSDKException(-4704);
            } else
                throw new GeolocationSDKException(-4703);

        } catch (GeolocationSDKException ex) {
            // Codes thrown above pass through unchanged; any other exception, such as an unknown
            // package name or an interrupted wait, becomes -4700.
            throw ex;
        } catch (Exception ex) {
            throw new GeolocationSDKException(-4700, ex);
        } finally {
            // Runs on every exit path: ends the background thread's loop, stops the timer and
            // unregisters the listener from both providers.
            if (geoLocalizer.looper != null) {
                geoLocalizer.looper.quit();
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            if (listener != null) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(listener);
            }
        }
    }

    /**
     * Returns true at the first box that fully contains the widened point, and false if none does.
     * Validation errors escape undeclared through throwUnchecked, so the compiler sees no checked
     * exception here and a caller must catch a broader type to handle them.
     */
    public static boolean isInAnyBounds(GeoPoint point, List<GeoBounds> bounds) {
        try {
            validatePoint(point);
            validateBoundsList(bounds);

            for (GeoBounds geoBounds : bounds) {
                if (isWithinBounds(point, geoBounds)) {
                    return true;
                }
            }
        } catch (GeolocationSDKException ex) {
            throw throwUnchecked(ex);
        } catch (Exception ex) {
            throw throwUnchecked(new GeolocationSDKException(-4700, ex));
        }

        return false;
    }

    /**
     * True when either the network or the GPS provider is enabled; a null context throws -4718 and
     * any other failure throws -4700.
     */
    public static boolean isLocationEnabled(Context context) throws GeolocationSDKException {
        try {
            if (context == null) {
                throw new GeolocationSDKException(-4718);
            }

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isNetworkLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            return isNetworkLocationEnabled || isGPSEnabled;
        } catch (GeolocationSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new GeolocationSDKException(-4700, e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception is thrown as is, while the
        // compiler infers T as unchecked at each call.
        throw (T) thrown;
    }
}
