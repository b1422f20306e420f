package geo;

/**
 * A zone given by its north-west corner and its south-east corner, in degrees.
 */
public class GeoBounds {

    private final double maxLatitude;
    private final double minLongitude;
    private final double minLatitude;
    private final double maxLongitude;

    /**
     * Arguments go corner by corner: north and west of the north-west corner, then south and east
     * of the south-east one.
     */
    public GeoBounds(double north, double west, double south, double east) {
        this.maxLatitude = north;
        this.minLongitude = west;
        this.minLatitude = south;
        this.maxLongitude = east;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }
}
