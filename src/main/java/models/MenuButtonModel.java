package models;

import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;

import app.activation.ThemeSettings;
import app.style.AlphaColor;
import app.style.ColorModel;
import app.style.MenuItemStyle;
import display.DisplayItem;

/**
 * A tile of a menu: its entry (text, icon, style), the command id it sends, and the colours of
 * the profile's layout it is drawn with.
 */
public class MenuButtonModel implements DisplayItem {

	private MenuItemStyle style;
	private int commandId;
	/** Does a long press on the tile ask for an extra instance (command 20) */
	private boolean longPress;
	/** Is the entry shown as an icon in the top bar instead of a tile */
	private boolean inTopBar;
	/** The background of a selected tile */
	private AlphaColor background;
	/** The colour of the tile's border */
	private ColorModel borderColor;

	public MenuButtonModel(MenuItemStyle p_style, int p_commandId) {
		// Neither long press nor top-bar placement.
		this(p_style, p_commandId, false, false);
	}

	public MenuButtonModel(MenuItemStyle p_style, int p_commandId, boolean p_longPress) {
		this(p_style, p_commandId, p_longPress, false);
	}

	/**
	 * An active profile must exist when a tile is built: its colours are read here, once, so a
	 * later theme change does not reach tiles already built.
	 */
	public MenuButtonModel(MenuItemStyle p_style, int p_commandId, boolean p_longPress, boolean p_inTopBar) {
		this.style = p_style;
		this.commandId = p_commandId;
		this.longPress = p_longPress;
		this.inTopBar = p_inTopBar;

		// The colours are the layout's, the same for every tile of the profile.
		ThemeSettings theme = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getThemeSettings();
		this.background = theme.getShadowColor();
		this.borderColor = theme.getSecondaryColor();
	}

	public MenuItemStyle getStyle() {
		return this.style;
	}

	public int getCommandId() {
		return this.commandId;
	}

	public boolean isLongPress() {
		return this.longPress;
	}

	public boolean isInTopBar() {
		return this.inTopBar;
	}

	public AlphaColor getBackground() {
		return this.background;
	}

	public ColorModel getBorderColor() {
		return this.borderColor;
	}
}
