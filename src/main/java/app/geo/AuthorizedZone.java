package app.geo;

/**
 * A zone where the device may be used, bounded by two latitudes (north, south) and two longitudes
 * (west, east), in degrees.
 */
public class AuthorizedZone {

	/**
	 * Values are stored as given, and all default to 0, so an unset zone is the single point at
	 * 0,0.
	 */
	private double north;
	private double west;
	private double south;
	private double east;

	public double getNorth() {
		return north;
	}

	public double getWest() {
		return west;
	}

	public double getSouth() {
		return south;
	}

	public double getEast() {
		return east;
	}

	public void setNorth(double north) {
		this.north = north;
	}

	public void setWest(double west) {
		this.west = west;
	}

	public void setSouth(double south) {
		this.south = south;
	}

	public void setEast(double east) {
		this.east = east;
	}
}
