package app.fad;

/**
 * Holds minimum and maximum allowed lengths
 *
 */
class Range {

	/** Maximum allowed length. */
    public int max;
    
    /** Minimum allowed length. */
    public int min;
}
