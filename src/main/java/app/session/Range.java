package app.session;

/**
 * A start and end pair that can be changed. Nothing checks that start is no greater than end.
 */
public class Range {
	
	/** The selected interval start. */
	private int start;
	
	private int end;

	/**
	 * Instantiates a new range.
	 *
	 * @param start the start
	 * @param end the end
	 */
	public Range(int start, int end) {
		super();
		this.start = start;
		this.end = end;
	}
	
	/**
	 * Instantiates a new range.
	 */
	public Range() {
		// The default range is 0 to 16.
		this(0, 16);
		
	}

	/**
	 * Gets the selected interval end.
	 *
	 * @return the end
	 * 			the end
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * Gets the selected interval start.
	 *
	 * @return the start
	 * 			the start
	 */
	public int getStart() {
		return start;
	}
	
	/**
	 * Sets the selected interval end.
	 *
	 * @param end
	 * 			the new end
	 */
	public void setEnd(int end) {
		// Neither setter checks the new value against the other bound.
		this.end = end;
	}
	
	/**
	 * Sets the selected interval start.
	 *
	 * @param start
	 * 			the new start
	 */
	public void setStart(int start) {
		this.start = start;
	}

}
