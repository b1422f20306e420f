package models;

import app.style.TextElement;
import display.DisplayItem;

/**
 * A date and time picker under its label, starting at the given time (milliseconds since the
 * epoch, shown as GMT). The chosen time is read back as the value of field 10.
 */
public class TimestampModel implements DisplayItem {

	/** The field id under which the chosen time is read */
	public static final int FIELD_ID = 10;

	private TextElement label;
	private long timeMillis;

	/**
	 * The time is in milliseconds, unlike the seconds of a GeoPoint.
	 */
	public TimestampModel(TextElement p_label, long p_timeMillis) {
		this.label = p_label;
		this.timeMillis = p_timeMillis;
	}

	public int getId() {
		// Every picker answers field 10, so a screen reads back a single chosen time.
		return FIELD_ID;
	}

	public TextElement getLabel() {
		return this.label;
	}

	public long getTimeMillis() {
		return this.timeMillis;
	}
}
