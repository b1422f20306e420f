package app.style;

/**
 * An RGB colour of the customization profile, each component from 0 to 255. A new colour is black
 * until its components are set.
 */
public class ColorModel {

	private int red;
	private int green;
	private int blue;

	public ColorModel() {
		// (0, 0, 0) is black.
		this(0, 0, 0);
	}

	public ColorModel(int red, int green, int blue) {
		// Stored as given: nothing here checks or clamps the 0 to 255 range.
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public void setRed(int red) {
		this.red = red;
	}

	public void setGreen(int green) {
		this.green = green;
	}

	public void setBlue(int blue) {
		this.blue = blue;
	}
}
