package app.config;

import app.style.TextStyle;

/**
 * The default styles of the dynamics that show a secure channel message: its title, the keys and
 * the values of its rows, and its free text. A screen copies them when it registers the dynamics,
 * so the profile's styles for one screen do not change the others.
 */
public final class ScreenTextKeys {

	/**
	 * These are shared mutable instances. Changing one directly changes the default for every
	 * screen that copies it afterwards.
	 */
	public static final TextStyle title = new TextStyle();
	public static final TextStyle keys = new TextStyle();
	public static final TextStyle values = new TextStyle();
	public static final TextStyle freeText = new TextStyle();

	private ScreenTextKeys() {
	}
}
