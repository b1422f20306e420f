package geo;

/**
 * A position in degrees, with its accuracy in metres and the time of the fix in seconds.
 */
public class GeoPoint {

    private final double latitude;
    private final double longitude;
    private final double accuracy;
    private final long time;

    /**
     * The fix time is in seconds; a millisecond clock value must be divided by 1000 first.
     */
    public GeoPoint(double latitude, double longitude, double accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public long getTime() {
        return time;
    }
}
